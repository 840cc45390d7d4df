/*
 * Drives the app against a local SharePoint server that serves the folders of a temporary
 * directory. Each test then checks what the app shows or hands to a viewer. Before each test the
 * directory is filled with nested documents, an empty folder and a sub-site under _webs, and the
 * server is started on a port the OS picks. Each test adds a provider through AppDriver, taps
 * tiles and waits for the grid or an error dialog. The server is stopped after each test.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.stubs.sharepoint.SharePointServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SharePointProviderTest {
    /**
     * TemporaryFolder creates a fresh directory per test and deletes it afterwards, so files
     * written or deleted by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String site;

    @Before
    public void startServer() throws Exception {
        File root = tmp.newFolder("site");
        write(root, "Docs/report.txt", "quarterly report");
        write(root, "Docs/Folder1/inner.txt", "inner");
        write(root, "Docs/Folder1/Deep/deep.txt", "deep");
        // Created directly because write only makes folders that hold a file, and the grid should
        // still show this folder with nothing in it.
        new File(root, "Images").mkdirs();
        write(root, "_webs/team/Notes/Plans/plan.txt", "the team's plan");
        // Port 0 lets the OS choose a free port, and the site URL is built from the port actually
        // bound. The server accepts only this domain-qualified user name and password.
        server = SharePointServer.start(root, 0, "CORP\\alice", "secret");
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/sites/home";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void browseListsWebsFoldersAndDownload() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "SharePoint 2010/2013", "Intranet", site, "CORP\\alice", "secret");
        AppDriver.tap(activity, "Intranet");
        waitForTiles(activity, "Docs", "Images", "team");
        AppDriver.tap(activity, "Docs");
        waitForTiles(activity, "Folder1", "report.txt");
        // report.txt holds "quarterly report", 9 + 1 + 6 = 16 UTF-8 bytes, so the listed size must
        // match the real content length.
        assertEquals(16, ((GridItem) AppDriver.grid(activity).getAdapter().getItem(AppDriver.tiles(activity).indexOf("report.txt"))).getFileSize());
        AppDriver.tap(activity, "Folder1");
        waitForTiles(activity, "Deep", "inner.txt");
        AppDriver.tap(activity, "Deep");
        waitForTiles(activity, "deep.txt");
        // Each back press must return to the parent listing, one level at a time, ending at the
        // site root with its sub-site tile.
        activity.onBackPressed();
        waitForTiles(activity, "Deep", "inner.txt");
        activity.onBackPressed();
        waitForTiles(activity, "Folder1", "report.txt");
        activity.onBackPressed();
        waitForTiles(activity, "Docs", "Images", "team");

        // The team tile comes from the _webs/team folder, so browsing it reaches lists of a second
        // web under the same site.
        AppDriver.tap(activity, "team");
        waitForTiles(activity, "Notes");
        AppDriver.tap(activity, "Notes");
        waitForTiles(activity, "Plans");
        AppDriver.tap(activity, "Plans");
        waitForTiles(activity, "plan.txt");
        AppDriver.tap(activity, "plan.txt");
        Intent view = AppDriver.waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer's URI points at a local file, which must hold the exact bytes of the server
        // copy.
        assertArrayEquals("the team's plan".getBytes("UTF-8"), Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void userWithoutDomainBrowsesAListWithAnAmpersand() throws Exception {
        // Written into the same root the @Before server uses, so R&D shows up next to Docs, Images
        // and team. An ampersand has to be escaped in URLs and XML.
        write(tmp.getRoot(), "site/R&D/plan.txt", "plan");
        // A second server on the same folder accepts a user name without a domain part. The
        // finally block stops it, while @After stops the first one.
        HttpServer plain = SharePointServer.start(new File(tmp.getRoot(), "site"), 0, "alice", "secret");
        try {
            UnifileActivity activity = AppDriver.start();
            AppDriver.addProvider(activity, "SharePoint 2010/2013", "Plain",
                    "http://127.0.0.1:" + plain.getAddress().getPort() + "/sites/home", "alice", "secret");
            AppDriver.tap(activity, "Plain");
            waitForTiles(activity, "Docs", "Images", "R&D", "team");
            AppDriver.tap(activity, "R&D");
            waitForTiles(activity, "plan.txt");
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void aDocumentGoneFromTheServerIsADownloadError() throws Exception {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "SharePoint 2010/2013", "Intranet", site, "CORP\\alice", "secret");
        AppDriver.tap(activity, "Intranet");
        waitForTiles(activity, "Docs", "Images", "team");
        AppDriver.tap(activity, "Docs");
        waitForTiles(activity, "Folder1", "report.txt");
        // Deleted after the listing, so the tile is still shown but its download fails. assertTrue
        // makes sure the file is really gone.
        assertTrue(new File(tmp.getRoot(), "site/Docs/report.txt").delete());
        AppDriver.tap(activity, "report.txt");
        waitForDialog("The file could not be downloaded.");
    }

    @Test
    public void aDocumentListedEmptyOpensWithoutACrash() throws Exception {
        // Created empty before the listing, so the grid records a size of 0 for it.
        write(tmp.getRoot(), "site/Docs/grown.txt", "");
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "SharePoint 2010/2013", "Intranet", site, "CORP\\alice", "secret");
        AppDriver.tap(activity, "Intranet");
        waitForTiles(activity, "Docs", "Images", "team");
        AppDriver.tap(activity, "Docs");
        waitForTiles(activity, "Folder1", "grown.txt", "report.txt");
        write(tmp.getRoot(), "site/Docs/grown.txt", "now");
        // "now" is 3 bytes, so the opened copy must follow the current server content and not the
        // 0 bytes shown in the listing.
        assertEquals(3, AppDriver.openWithoutACrash(activity, "grown.txt").length());
    }

    @Test
    public void wrongPasswordAndLostServerShowTheirErrors() {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "SharePoint 2010/2013", "Locked", site, "CORP\\alice", "wrong");
        AppDriver.tap(activity, "Locked");
        waitForDialog("The user name or password was not accepted.");
        // Dismisses the credentials dialog so the next provider can be added and tapped.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        AppDriver.addProvider(activity, "SharePoint 2010/2013", "Intranet", site, "CORP\\alice", "secret");
        AppDriver.tap(activity, "Intranet");
        waitForTiles(activity, "Docs", "Images", "team");
        // httpclient 4.5 reports a refused connection as a plain ConnectException: the Download error.
        server.stop(0);
        AppDriver.tap(activity, "Docs");
        waitForDialog("The file could not be downloaded.");
    }

    /**
     * Creates any missing parent folders, so nested paths such as Docs/Folder1/Deep/deep.txt can
     * be written in one call, and stores the text as UTF-8.
     */
    private static void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Waits until the grid shows these tiles, in any order (the factory keeps them in hash maps). */
    static void waitForTiles(final UnifileActivity activity, final String... names) {
        // Set equality alone would accept a grid that repeats a name, so the size check also
        // requires exactly one tile per expected name. For example, tiles [a, a, b] against names
        // a and b fail on 3 != 2.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new HashSet<String>(AppDriver.tiles(activity)).equals(new HashSet<String>(Arrays.asList(names)))
                        && AppDriver.tiles(activity).size() == names.length;
            }
        });
    }

    /**
     * Matches only the start of the message, so the dialog may add more text after it.
     */
    static void waitForDialog(final String message) {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.dialogMessage().startsWith(message);
            }
        });
    }
}
