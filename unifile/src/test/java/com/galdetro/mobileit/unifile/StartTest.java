/*
 * Starts the app fresh and checks the hub's first screen, the files written at start and the help
 * overlay. The overlay must show on the first start, stay hidden on the next start and open again
 * from the help button.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToTheHub() {
        UnifileActivity activity = AppDriver.start();
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));
        for (String name : new String[]{"Personal/SupportedProvidersList.txt", "AesKey.txt",
                "Managed-App-Security.txt", "Notification-Tags.txt"}) {
            // Each of these files must exist in the app's files directory after a single start.
            assertTrue(name, new File(activity.getFilesDir(), name).isFile());
        }
    }

    @Test
    public void helpOverlayShowsOnceThenFromTheHelpButton() {
        AppDriver.start();
        Dialog overlay = helpOverlay();
        assertEquals(3, ((ViewPager) overlay.findViewById(R.id.pager)).getAdapter().getCount());
        overlay.findViewById(R.id.btnClose).performClick();
        assertFalse(overlay.isShowing());
        // Closing the overlay also clears this static flag, which every activity instance shares.
        assertFalse(UnifileActivity.isHelpOpen);

        // Clears Robolectric's record of shown dialogs, so helpOverlay only sees dialogs from the
        // second activity.
        ShadowDialog.reset();
        UnifileActivity second = Robolectric.buildActivity(UnifileActivity.class).setup().get();
        assertNull(helpOverlay());
        second.findViewById(R.id.help).performClick();
        assertTrue(helpOverlay().isShowing());
    }

    /**
     * Finds the overlay as the showing dialog that holds the pager view. It returns null when none
     * is showing.
     */
    private static Dialog helpOverlay() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.pager) != null) {
                return dialog;
            }
        }
        return null;
    }
}
