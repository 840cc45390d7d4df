package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToTheHub() {
        UnifileActivity activity = AppDriver.start();
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));
    }
}
