/*
 * Starts local WebDAV servers once for the whole class as node child processes. One uses Basic and
 * one uses Digest sign-in, both sharing one temporary directory with a folder and two files. A
 * further server without sign-in is started inside one test. Tests add a WebDAV provider, browse,
 * check sizes and the stored auth type, and download files. All processes are destroyed and
 * awaited after the class.
 */
package com.galdetro.mobileit.unifile;

import static com.galdetro.mobileit.unifile.WindowsShareTest.assertCredentialsError;
import static com.galdetro.mobileit.unifile.WindowsShareTest.tile;
import static com.galdetro.mobileit.unifile.WindowsShareTest.waitForTiles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** WebDAV provider against the npm package webdav-server (src/test/webdav, `npm ci` there) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
    /**
     * Shared by all tests and the servers. A file added here appears in every server's listing, so
     * tests remove what they add.
     */
    static File dir;
    static Process basic;
    static Process digest;
    static String basicUri;
    static String digestUri;

    @BeforeClass
    public static void startServers() throws Exception {
        dir = Files.createTempDirectory("davtest").toFile();
        new File(dir, "docs").mkdirs();
        Files.write(new File(dir, "report.txt").toPath(), "quarterly report\n".getBytes(StandardCharsets.UTF_8));
        // 3000 bytes shows as 3000 / 1024 = 2.9296875, rounded to "2.93 KB".
        Files.write(new File(dir, "docs/notes.txt").toPath(), new byte[3000]);
        int basicPort = freePort();
        basic = start(basicPort, "basic");
        basicUri = "127.0.0.1:" + basicPort;
        int digestPort = freePort();
        digest = start(digestPort, "digest");
        digestUri = "http://127.0.0.1:" + digestPort + "/";
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket so the server process can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process start(int port, String scheme) throws Exception {
        // Arguments are port, served directory, auth scheme, user name and password. Merging
        // stderr into stdout lets one reader see everything.
        Process node = new ProcessBuilder("node", "src/test/webdav/server.js", "" + port, dir.getPath(), scheme, "tester", "secret")
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, so the test only goes on once
        // the server reports READY.
        String line = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertEquals("READY", line);
        return node;
    }

    @AfterClass
    public static void stopServers() throws Exception {
        for (Process node : new Process[] {basic, digest}) {
            // A failure during startServers can leave a field null; waitFor makes sure each
            // process has exited before the next class runs.
            if (node != null) {
                node.destroy();
                node.waitFor();
            }
        }
    }

    /**
     * Reads the provider's settings file from its folder under the app's container in the files
     * directory.
     */
    static String settings(UnifileActivity activity, String provider) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(),
                UnifileActivity.containerName + "/" + provider + "/Provider-Settings.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void basicBrowseAndOpenAFile() throws Exception {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "WebDAV", "Dav", basicUri, "tester", "secret");
        AppDriver.tap(activity, "Dav");
        waitForTiles(activity, "docs", "report.txt");
        // "quarterly report\n" is 16 + 1 = 17 bytes.
        assertEquals("17 bytes", tile(activity, "report.txt").getItemSize());
        assertTrue(settings(activity, "Dav").contains("\"AuthType\":\"Basic\""));
        AppDriver.tap(activity, "docs");
        waitForTiles(activity, "notes.txt");
        assertEquals("2.93 KB", tile(activity, "notes.txt").getItemSize());
        activity.onBackPressed();
        waitForTiles(activity, "docs", "report.txt");
        AppDriver.tap(activity, "report.txt");
        // The download lands under the provider's folder, and the test waits until it reaches all
        // 17 bytes before comparing it with the server file.
        final File local = new File(activity.getFilesDir(), UnifileActivity.containerName + "/Dav/report.txt");
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return local.length() == 17;
            }
        });
        assertArrayEquals(Files.readAllBytes(new File(dir, "report.txt").toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void digestListing() throws Exception {
        UnifileActivity activity = AppDriver.start();
        // The Digest server must also accept a domain-qualified name, and the provider must record
        // Digest as the auth type it used.
        AppDriver.addProvider(activity, "WebDAV", "Digest", digestUri, "WORKGROUP\\tester", "secret");
        AppDriver.tap(activity, "Digest");
        waitForTiles(activity, "docs", "report.txt");
        assertTrue(settings(activity, "Digest").contains("\"AuthType\":\"Digest\""));
        AppDriver.tap(activity, "docs");
        waitForTiles(activity, "notes.txt");
    }

    @Test
    public void digestListingWithAPlainUserName() throws Exception {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "WebDAV", "Digest", digestUri, "tester", "secret");
        AppDriver.tap(activity, "Digest");
        waitForTiles(activity, "docs", "report.txt");
    }

    @Test
    public void serverWithoutSignInOpensAFileThatGrewSinceTheListing() throws Exception {
        int port = freePort();
        // A third server with no sign-in is started just for this test and is destroyed and
        // awaited in the finally block.
        Process open = start(port, "none");
        File grown = new File(dir, "grown.txt");
        // Created empty in the shared directory before the listing; the finally block deletes it
        // so other tests' listings stay as expected.
        Files.write(grown.toPath(), new byte[0]);
        try {
            UnifileActivity activity = AppDriver.start();
            AppDriver.addProvider(activity, "WebDAV", "Open", "127.0.0.1:" + port, "tester", "secret");
            AppDriver.tap(activity, "Open");
            waitForTiles(activity, "docs", "grown.txt", "report.txt");
            Files.write(grown.toPath(), "now".getBytes(StandardCharsets.UTF_8));
            AppDriver.tap(activity, "grown.txt");
            Intent view = AppDriver.waitFor(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // "now" is 3 bytes, so the opened file must hold the current content and not the 0
            // bytes of the listing.
            assertEquals(3, new File(view.getData().getPath()).length());
        } finally {
            grown.delete();
            open.destroy();
            open.waitFor();
        }
    }

    @Test
    public void wrongPasswordIsACredentialsError() {
        UnifileActivity activity = AppDriver.start();
        // Only the password differs from the working Basic setup, so the failure can come only
        // from the credentials.
        AppDriver.addProvider(activity, "WebDAV", "Wrong", basicUri, "tester", "nope");
        AppDriver.tap(activity, "Wrong");
        assertCredentialsError();
    }
}
