/*
 * Robolectric tests that run the Box provider end to end against a local BoxApiServer serving a
 * temporary folder, covering OAuth sign-in, browsing, download, reuse of stored tokens, token
 * refresh and a failed sign-in. Before each test the folder is filled, the server is started and
 * its URL is put in the unifile.boxApi system property. After each test the server is stopped and
 * the property cleared. The helpers started and settings are also used by DropboxProviderTest.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.galdetro.stubs.box.BoxApiServer;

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
public class BoxProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BoxApiServer server;
    private File report;

    @Before
    public void serveFolder() throws Exception {
        // The root gets one folder and one file, so the first listing is expected as Reports, then
        // notes.txt; writeStringToFile creates the Reports folder as well.
        File root = tmp.newFolder("box");
        report = new File(root, "Reports/q1.txt");
        FileUtils.writeStringToFile(report, "first quarter figures", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "notes.txt"), "notes", StandardCharsets.UTF_8);
        server = new BoxApiServer(root, 0);
        // Set here, before each test starts the app, so the server's URL is in place from the
        // first request.
        System.setProperty("unifile.boxApi", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that a later test does not pick up the URL of a stopped server.
        System.clearProperty("unifile.boxApi");
    }

    /** Waits for the app to start an activity of the given class or action. */
    static Intent started(final String classOrAction) {
        // Each getNextStartedActivity call takes one intent off the queue, so intents that do not
        // match are dropped while polling. A match is by action, as for ACTION_VIEW, or by the
        // explicit component's class name, as for OAuthActivity; waitFor keeps polling while this
        // returns null.
        return AppDriver.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && (classOrAction.equals(next.getAction()) || next.getComponent() != null
                    && classOrAction.equals(next.getComponent().getClassName())) ? next : null;
        });
    }

    static String settings(UnifileActivity activity, String provider) throws Exception {
        // Reads filesDir/<containerName>/<provider>/Provider-Settings.txt, using whatever
        // container UnifileActivity.containerName holds at the moment of the call.
        return FileUtils.readFileToString(new File(activity.getFilesDir() + "/" + UnifileActivity.containerName + "/" + provider
                + "/Provider-Settings.txt"), StandardCharsets.UTF_8);
    }

    @Test
    public void signsInBrowsesDownloadsAndReopensWithStoredTokens() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Box", "Work Box", "", "", "");
        AppDriver.tap(activity, "Work Box");
        // Robolectric records started activities without running them, so the test builds the
        // sign-in activity itself from the intent the app started.
        Robolectric.buildActivity(OAuthActivity.class, started(OAuthActivity.class.getName())).setup();
        AppDriver.waitFor(() -> AppDriver.tiles(activity).contains("notes.txt"));
        assertEquals(Arrays.asList("Reports", "notes.txt"), AppDriver.tiles(activity));
        // Sign-in has left a refresh token in the provider's settings file.
        assertTrue(settings(activity, "Work Box").contains("refresh_token"));

        AppDriver.tap(activity, "Reports");
        AppDriver.waitFor(() -> AppDriver.tiles(activity).equals(Arrays.asList("q1.txt")));
        AppDriver.tap(activity, "q1.txt");
        Intent view = started(Intent.ACTION_VIEW);
        // The file handed to the viewer must equal the served file byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(report), FileUtils.readFileToByteArray(new File(view.getData().getPath())));

        // A second open uses the stored tokens without signing in.
        final UnifileActivity again = AppDriver.start();
        // AppDriver.start resets the static state, so this open can only find the tokens in the
        // settings file.
        AppDriver.tap(again, "Work Box");
        AppDriver.waitFor(() -> AppDriver.tiles(again).contains("notes.txt"));
        // No sign-in activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once the access token has run out, an open refreshes the tokens and stores the new ones.
        final String stored = settings(again, "Work Box");
        server.expireAccessTokens();
        final UnifileActivity third = AppDriver.start();
        AppDriver.tap(third, "Work Box");
        // settings throws while the file can't be read and returns the old text until the
        // refreshed tokens are written; waitFor treats both as not yet.
        AppDriver.waitFor(() -> !stored.equals(settings(again, "Work Box")));
        // boxjavalibv2 leaves the retry after a refresh to the caller: this open fails, and the listing the
        // refresh queued ends before the next case starts.
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith(third.getString(R.errorMessage.Download)));
        // Waits for the background listing task to end so that it cannot run into the next test.
        AppDriver.waitFor(() -> ((AsyncTask<?, ?, ?>) UnifileActivity.providerFactory.getBackgroundTask()).getStatus()
                == AsyncTask.Status.FINISHED);
    }

    @Test
    public void tokensRefreshedInADownloadAreKept() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Box", "Work Box", "", "", "");
        AppDriver.tap(activity, "Work Box");
        Robolectric.buildActivity(OAuthActivity.class, started(OAuthActivity.class.getName())).setup();
        AppDriver.waitFor(() -> AppDriver.tiles(activity).contains("notes.txt"));
        AppDriver.tap(activity, "Reports");
        AppDriver.waitFor(() -> AppDriver.tiles(activity).equals(Arrays.asList("q1.txt")));

        // The service hands out new tokens once the access token has run out; the old ones are spent.
        final String stored = settings(activity, "Work Box");
        server.expireAccessTokens();
        AppDriver.tap(activity, "q1.txt");
        // The token refresh done inside the download is written to the settings file.
        AppDriver.waitFor(() -> !stored.equals(settings(activity, "Work Box")));
        // boxjavalibv2 leaves the retry after a refresh to the caller: this download fails, the next one works.
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith(activity.getString(R.errorMessage.Download)));
        // Dismisses the error dialog so that the next tap reaches the grid.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.tap(activity, "q1.txt");
        // The second download uses the newly stored tokens and starts the viewer.
        started(Intent.ACTION_VIEW);
    }

    @Test
    public void signInWithoutTheServiceShowsCredentialsError() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Box", "Work Box", "", "", "");
        AppDriver.tap(activity, "Work Box");
        // Stopping the server after the tap but before the sign-in activity runs makes the token
        // exchange fail.
        server.stop();
        Robolectric.buildActivity(OAuthActivity.class, started(OAuthActivity.class.getName())).setup();
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith(activity.getString(R.errorMessage.Credentials)));
        // A failed sign-in stores no refresh token.
        assertFalse(settings(activity, "Work Box").contains("refresh_token"));
    }
}
