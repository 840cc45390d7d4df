/*
 * Runs the Google Drive provider against a local Drive server serving a temporary folder, whose
 * URL the app reads from the unifile.googleDriveServer property. signedIn drives the sign-in:
 * tapping the provider starts GoogleDriveAuthActivity, and that activity's dialog holds a WebView.
 * The test feeds the page's redirect to the WebView's client and expects the root listing. The
 * tests then check the stored tokens, reuse and renewal of those tokens, backing out of sign-in,
 * and a failed download.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galdetro.mobileit.unifile.googledrive.GoogleDriveAuthActivity;
import com.galdetro.stubs.googledrive.GoogleDriveServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File root;
    private byte[] sheet = new byte[50000];

    @Before
    public void startDrive() throws Exception {
        root = tmp.newFolder("drive");
        SkyDriveTest.write(root, "Projects/todo.txt", "todo".getBytes("UTF-8"));
        // A fixed seed makes the 50000 bytes the same on every run, so the opened copy can be
        // compared byte for byte.
        new Random(3).nextBytes(sheet);
        SkyDriveTest.write(root, "sheet.xls", sheet);
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = GoogleDriveServer.start(root, 0);
        System.setProperty("unifile.googleDriveServer", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopDrive() {
        server.stop(0);
        // Cleared so that later tests do not point at a stopped server.
        System.clearProperty("unifile.googleDriveServer");
    }

    static WebView webView(View view) {
        // Depth-first search of the view tree for the first WebView. It returns null when there is
        // none.
        if (view instanceof WebView)
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Adds the provider, opens it and returns the sign-in page's dialog that GoogleDriveAuthActivity shows. */
    static Dialog signInPage(UnifileActivity activity) {
        // Address, user and password stay empty, since the account is chosen on the sign-in page.
        AppDriver.addProvider(activity, "Google Drive", "Drive", "", "", "");
        AppDriver.tap(activity, "Drive");
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleDriveAuthActivity.class.getName(), signIn.getComponent().getClassName());
        // setup runs the activity's lifecycle, so its sign-in dialog is showing when
        // getLatestDialog reads it.
        Robolectric.buildActivity(GoogleDriveAuthActivity.class, signIn).setup();
        return ShadowDialog.getLatestDialog();
    }

    /** The Google page's redirect after a sign-in, as a browser hands it to the WebViewClient. */
    static UnifileActivity signedIn() {
        UnifileActivity activity = AppDriver.start();
        WebView page = webView(signInPage(activity).getWindow().getDecorView());
        String redirect = "http://localhost/?code=4%2Fsigned-in";
        // The redirect hands its code over and is not loaded.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        assertFalse(redirect.equals(shadowOf(page).getLastLoadedUrl()));
        SkyDriveTest.waitForTiles(activity, "Projects", "sheet.xls");
        return activity;
    }

    File settings(UnifileActivity activity) {
        return new File(activity.getFilesDir(), "Personal/Drive/Provider-Settings.txt");
    }

    @Test
    public void signInBrowseAndOpen() throws Exception {
        UnifileActivity activity = signedIn();
        assertEquals(Arrays.asList("Folder", "Document"), SkyDriveTest.types(activity));
        String stored = new String(Files.readAllBytes(settings(activity).toPath()), "UTF-8");
        // The settings file is expected to hold both tokens, whose values the server prefixes with
        // access- and refresh-.
        assertTrue(stored, stored.contains("\"accessToken\":\"access-") && stored.contains("\"refreshToken\":\"refresh-"));

        assertArrayEquals(sheet, Files.readAllBytes(SkyDriveTest.open(activity, "sheet.xls").toPath()));
        AppDriver.tap(activity, "Projects");
        SkyDriveTest.waitForTiles(activity, "todo.txt");

        // A second open uses the stored tokens
        activity = AppDriver.start();
        AppDriver.tap(activity, "Drive");
        SkyDriveTest.waitForTiles(activity, "Projects", "sheet.xls");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backingOutOfSignInClosesTheProgress() throws Exception {
        UnifileActivity activity = AppDriver.start();
        signInPage(activity).dismiss();
        AppDriver.idle();
        assertNull(AppDriver.dialogMessage());
        assertTrue(AppDriver.tiles(activity).contains("Drive"));
        // The settings file still exists after backing out, but no refresh token was saved.
        assertFalse(new String(Files.readAllBytes(settings(activity).toPath()), "UTF-8").contains("refreshToken"));
    }

    @Test
    public void aStaleAccessTokenIsRenewedAndAMissingFileReported() throws Exception {
        UnifileActivity activity = signedIn();
        String stored = new String(Files.readAllBytes(settings(activity).toPath()), "UTF-8");
        // The regex replaces only the access token's value, up to its closing quote. The refresh
        // token stays valid for the renewal.
        Files.write(settings(activity).toPath(), stored.replaceAll("access-[^\"]*", "access-stale").getBytes("UTF-8"));

        activity = AppDriver.start();
        AppDriver.tap(activity, "Drive");
        SkyDriveTest.waitForTiles(activity, "Projects", "sheet.xls");

        // With the file gone from the server, the tap must show the download error and leave no
        // local copy behind.
        new File(root, "sheet.xls").delete();
        AppDriver.tap(activity, "sheet.xls");
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("The file could not be downloaded."));
        assertFalse(new File(activity.getFilesDir(), "Personal/Drive/sheet.xls").exists());
    }
}
