/*
 * Starts an embedded SSH server with an SFTP subsystem over a temporary folder before each test
 * and stops it afterwards, then drives the app's SFTP provider against it. Tests cover browsing
 * with breadcrumbs, opening a file, wrong credentials, a bad port, a file removed after listing,
 * and the domain credentials prompt retried after a wrong password. uri holds the server's
 * loopback host and the port it chose. Waiting for tiles and dialogs and reading breadcrumbs reuse
 * FtpProviderTest's helpers.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SftpProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SshServer server;
    private String uri;

    @Before
    public void startServer() throws Exception {
        // The root holds one folder with one file and one top-level file of 15 bytes, which
        // browseAndOpen checks as the file size.
        File root = tmp.newFolder("sftproot");
        new File(root, "docs").mkdir();
        Files.write(new File(root, "docs/inner.txt").toPath(), "inner".getBytes("UTF-8"));
        Files.write(new File(root, "notes.txt").toPath(), "hello over sftp".getBytes("UTF-8"));

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the server pick a free port, read back for uri once it has started.
        server.setPort(0);
        // The host key is generated into a file under the temporary folder, so each test run gets
        // a fresh key.
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey").toPath());
        hostKey.setAlgorithm("RSA");
        server.setKeyPairProvider(hostKey);
        // JSch 0.1.55 knows ssh-rsa host key signatures, not the rsa-sha2 ones
        server.setSignatureFactories(Collections.<NamedFactory<Signature>>singletonList(BuiltinSignatures.rsa));
        // Only this one user and password pair is accepted; any other gets the credentials error
        // in the app.
        server.setPasswordAuthenticator(new PasswordAuthenticator() {
            public boolean authenticate(String username, String password, ServerSession session) {
                return "alice".equals(username) && "secret".equals(password);
            }
        });
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Sessions see the temporary folder as their filesystem root.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
        // Host and port only, with no scheme, as the provider form's URI field takes it.
        uri = "127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(true);
    }

    @Test
    public void browseAndOpen() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "SFTP", "Shell", uri, "alice", "secret");
        AppDriver.tap(activity, "Shell");
        FtpProviderTest.waitForTiles(activity, "docs", "notes.txt");
        // Listing reports the size from the server: 15 bytes for this text.
        assertEquals(15, FtpProviderTest.itemNamed(activity, "notes.txt").getFileSize());
        AppDriver.tap(activity, "docs");
        FtpProviderTest.waitForTiles(activity, "inner.txt");
        // Inside a folder the breadcrumb is the provider name then the folder.
        assertEquals(Arrays.asList("Shell", "docs"), FtpProviderTest.crumbs());
        activity.onBackPressed();
        FtpProviderTest.waitForTiles(activity, "docs", "notes.txt");
        assertEquals(Arrays.asList("Shell"), FtpProviderTest.crumbs());

        AppDriver.tap(activity, "notes.txt");
        Intent view = AppDriver.waitFor(new Callable<Intent>() {
            public Intent call() {
                // The first started activity is taken; the next line requires it to be a VIEW
                // intent.
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent's data path points at a local copy holding the same bytes as the server file.
        assertArrayEquals("hello over sftp".getBytes("UTF-8"), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void wrongPasswordShowsCredentialsErrorThenOtherProvidersBrowseAndGoBack() {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "SFTP", "Shell", uri, "alice", "secret");
        // A second provider on the same server with a wrong password, so one failing provider does
        // not block the other.
        AppDriver.addProvider(activity, "SFTP", "Shell Typo", uri, "alice", "wrong");
        AppDriver.tap(activity, "Shell Typo");
        FtpProviderTest.waitForDialog("The user name or password was not accepted.");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        AppDriver.tap(activity, "Shell");
        FtpProviderTest.waitForTiles(activity, "docs", "notes.txt");
        AppDriver.tap(activity, "docs");
        FtpProviderTest.waitForTiles(activity, "inner.txt");
        assertEquals(Arrays.asList("Shell", "docs"), FtpProviderTest.crumbs());
        activity.onBackPressed();
        FtpProviderTest.waitForTiles(activity, "docs", "notes.txt");
        assertEquals(Arrays.asList("Shell"), FtpProviderTest.crumbs());
        activity.onBackPressed();
        // Backing out of the provider root returns to the hub, with the providers in name order.
        FtpProviderTest.waitForTiles(activity, "Local Documents", "Shell", "Shell Typo", "Add a provider");
        assertEquals(Collections.emptyList(), FtpProviderTest.crumbs());
    }

    @Test
    public void badPortAndARemovedFileShowTheirErrors() throws Exception {
        UnifileActivity activity = AppDriver.start();
        // A port that is not a number is reported with the credentials error.
        AppDriver.addProvider(activity, "SFTP", "Shell Port", "127.0.0.1:22x", "alice", "secret");
        AppDriver.tap(activity, "Shell Port");
        FtpProviderTest.waitForDialog("The user name or password was not accepted.");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        AppDriver.addProvider(activity, "SFTP", "Shell", uri, "alice", "secret");
        AppDriver.tap(activity, "Shell");
        FtpProviderTest.waitForTiles(activity, "docs", "notes.txt");
        // The file is deleted on the server after it was listed, so the download fails.
        assertTrue(new File(tmp.getRoot(), "sftproot/notes.txt").delete());
        AppDriver.tap(activity, "notes.txt");
        FtpProviderTest.waitForDialog("The file could not be downloaded.");
    }

    @Test
    public void domainCredentialsPromptTakesTheRightPasswordAfterAWrongOne() {
        UnifileActivity activity = AppDriver.start();
        // Null user and password make the first tap open the credentials prompt.
        AppDriver.addProvider(activity, "SFTP", "Shell", uri, null, null);
        AppDriver.tap(activity, "Shell");
        saveCredentials("alice", "wrong");
        // The error shows, and the prompt opens again above it.
        AlertDialog error = AppDriver.waitFor(() -> {
            // The reopened prompt sits above the error, so every shown dialog is scanned for a
            // showing error rather than taking the latest.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View message = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && message instanceof TextView && ((TextView) message).getText().toString()
                        .startsWith("The user name or password was not accepted.")) {
                    return (AlertDialog) dialog;
                }
            }
            return null;
        });
        // The prompt must be showing again next to the error.
        assertTrue(showing(R.id.credentialsEditText1) != null);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Saving the right password through the same prompt lets the listing succeed.
        saveCredentials("alice", "secret");
        FtpProviderTest.waitForTiles(activity, "docs", "notes.txt");
        assertEquals(Arrays.asList("Shell"), FtpProviderTest.crumbs());
    }

    /** The newest showing dialog that holds the view, or null. */
    private static Dialog showing(int viewId) {
        // Keeps the last showing dialog that holds the view in Robolectric's shown list, or null
        // if there is none.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                found = dialog;
            }
        }
        return found;
    }

    /** Fills in and saves the open credentials prompt. */
    private static void saveCredentials(String user, String password) {
        // Assumes a prompt is showing; idle after the click lets the save and the listing it
        // starts run.
        AlertDialog prompt = (AlertDialog) showing(R.id.credentialsEditText1);
        ((EditText) prompt.findViewById(R.id.credentialsEditText1)).setText(user);
        ((EditText) prompt.findViewById(R.id.credentialsEditText2)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }
}
