/*
 * Robolectric tests of the Dropbox provider, which the DropboxAPI.FOLDER_SETTING system property
 * points at a temporary folder for each test. They cover sign-in, browsing, a binary download,
 * reopening with the stored token and a cancelled sign-in. They use BoxProviderTest.started to
 * wait for the sign-in and viewer intents, and BoxProviderTest.settings to read what the provider
 * stored.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AuthActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DropboxProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File photo;

    @Before
    public void serveFolder() throws Exception {
        File root = tmp.newFolder("dropbox");
        photo = new File(root, "Photos/beach.png");
        // The bytes include 0 and 0xff, so the byte comparison below catches any text conversion
        // of the download.
        FileUtils.writeByteArrayToFile(photo, new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff});
        FileUtils.writeStringToFile(new File(root, "todo.txt"), "todo", StandardCharsets.UTF_8);
        // Set before each test starts the app, and cleared after it.
        System.setProperty(DropboxAPI.FOLDER_SETTING, root.getPath());
    }

    @After
    public void clearSetting() {
        System.clearProperty(DropboxAPI.FOLDER_SETTING);
    }

    @Test
    public void signsInBrowsesDownloadsAndReopensWithStoredToken() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Dropbox", "My Dropbox", "", "", "");
        AppDriver.tap(activity, "My Dropbox");
        // The test completes the sign-in by running the started AuthActivity itself.
        Robolectric.buildActivity(AuthActivity.class, BoxProviderTest.started(AuthActivity.class.getName())).setup();
        AppDriver.waitFor(() -> AppDriver.tiles(activity).contains("todo.txt"));
        assertEquals(Arrays.asList("Photos", "todo.txt"), AppDriver.tiles(activity));
        // Kept to check later that reopening does not rewrite the settings.
        String stored = BoxProviderTest.settings(activity, "My Dropbox");

        AppDriver.tap(activity, "Photos");
        AppDriver.waitFor(() -> AppDriver.tiles(activity).equals(Arrays.asList("beach.png")));
        AppDriver.tap(activity, "beach.png");
        Intent view = BoxProviderTest.started(Intent.ACTION_VIEW);
        assertArrayEquals(FileUtils.readFileToByteArray(photo), FileUtils.readFileToByteArray(new File(view.getData().getPath())));

        final UnifileActivity again = AppDriver.start();
        AppDriver.tap(again, "My Dropbox");
        AppDriver.waitFor(() -> AppDriver.tiles(again).contains("todo.txt"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Reopening reads the stored token and writes nothing new.
        assertEquals(stored, BoxProviderTest.settings(again, "My Dropbox"));
    }

    @Test
    public void cancelledSignInShowsCredentialsError() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Dropbox", "My Dropbox", "", "", "");
        AppDriver.tap(activity, "My Dropbox");
        // The user leaves the sign-in page without signing in.
        Intent signIn = BoxProviderTest.started(AuthActivity.class.getName());
        // The sign-in page is an activity that the app declares.
        assertEquals(activity.getPackageName(), activity.getPackageManager().resolveActivity(signIn, 0).activityInfo.packageName);
        ((ResultReceiver) signIn.getParcelableExtra(AuthActivity.EXTRA_RESULT_RECEIVER)).send(Activity.RESULT_CANCELED, new Bundle());
        // dialogMessage is null until the dialog shows; waitFor catches the resulting
        // NullPointerException and keeps polling.
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith(activity.getString(R.errorMessage.Credentials)));
        // No access token is stored after a cancelled sign-in.
        assertFalse(BoxProviderTest.settings(activity, "My Dropbox").contains("access_token"));
    }
}
