package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifilebase.models.GridItem;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FtpProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** A few bytes of a JPEG, with CR LF pairs that an ASCII transfer would change. */
    static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 13, 10, 0, 13, 10, 13, 13, 10, (byte) 0xFF, (byte) 0xD9};
    private FtpServer server;
    private File root;

    @Before
    public void startServer() throws Exception {
        // Builds the tree the expected tile lists rely on: docs with inner.txt and deeper
        // (deep.txt, photo.jpg), plus readme.txt at the top. Those lists put the folder before the
        // files.
        root = tmp.newFolder("ftproot");
        new File(root, "docs").mkdir();
        Files.write(new File(root, "docs/inner.txt").toPath(), "inner".getBytes("UTF-8"));
        new File(root, "docs/deeper").mkdir();
        Files.write(new File(root, "docs/deeper/deep.txt").toPath(), "deep".getBytes("UTF-8"));
        Files.write(new File(root, "docs/deeper/photo.jpg").toPath(), PHOTO);
        Files.write(new File(root, "readme.txt").toPath(), "hello over ftp".getBytes("UTF-8"));

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // A fixed port, also bound by LocalDocumentsTest, so each server has to be stopped before
        // the next test can bind it.
        listener.setPort(21);
        serverFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // With the clear-text encryptor, the stored password "secret" is compared as it was saved.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        // Registers Gate as an ftplet, so every command from the app passes through its
        // beforeCommand.
        serverFactory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("gate", new Gate())));
        server = serverFactory.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any session still waiting in Gate before the server stops. Otherwise a held
        // LIST or RETR would block on the latch with nothing left to count it down.
        if (gate != null) {
            gate.countDown();
        }
        gate = null;
        server.stop();
    }

    @Test
    public void browseAndOpen() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1", "alice", "secret");
        AppDriver.tap(activity, "Files");
        waitForTiles(activity, "docs", "readme.txt");
        // "hello over ftp" is 5 + 1 + 4 + 1 + 3 = 14 bytes, the size the listing must report for
        // the tile.
        assertEquals(14, itemNamed(activity, "readme.txt").getFileSize());
        AppDriver.tap(activity, "docs");
        waitForTiles(activity, "deeper", "inner.txt");
        assertEquals(Arrays.asList("Files", "docs"), crumbs());
        // Back and the "Files" crumb below must both return to the top listing and shorten the
        // breadcrumb to one entry.
        activity.onBackPressed();
        waitForTiles(activity, "docs", "readme.txt");
        assertEquals(Arrays.asList("Files"), crumbs());
        AppDriver.tap(activity, "docs");
        waitForTiles(activity, "deeper", "inner.txt");
        clickCrumb("Files");
        waitForTiles(activity, "docs", "readme.txt");
        assertEquals(Arrays.asList("Files"), crumbs());

        AppDriver.tap(activity, "readme.txt");
        Intent view = AppDriver.waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File copy = new File(view.getData().getPath());
        // The opened copy is expected under the external cache's Download folder, named as on the
        // server.
        assertEquals(new File(activity.getExternalCacheDir(), "Download/readme.txt"), copy);
        assertArrayEquals("hello over ftp".getBytes("UTF-8"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aFileListedEmptyOpensWithoutACrash() throws Exception {
        File grown = new File(root, "grown.txt");
        // The file is listed with size zero. It is filled only after the listing, so the tile's
        // recorded size is stale.
        Files.write(grown.toPath(), new byte[0]);
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1", "alice", "secret");
        AppDriver.tap(activity, "Files");
        waitForTiles(activity, "docs", "grown.txt", "readme.txt");
        Files.write(grown.toPath(), "now".getBytes("UTF-8"));
        // Although the tile says 0 bytes, the open must fetch all 3 bytes of "now".
        assertEquals(3, AppDriver.openWithoutACrash(activity, "grown.txt").length());
    }

    @Test
    public void uriWithFolderStartsThere() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        // The address carries a path, so browsing is expected to start in docs rather than in the
        // home folder.
        AppDriver.addProvider(activity, "FTP", "Docs", "127.0.0.1/docs", "alice", "secret");
        AppDriver.tap(activity, "Docs");
        waitForTiles(activity, "deeper", "inner.txt");
        AppDriver.tap(activity, "deeper");
        waitForTiles(activity, "deep.txt", "photo.jpg");
        // A binary file comes back byte for byte: its CR LF pairs stay.
        AppDriver.tap(activity, "photo.jpg");
        Intent view = AppDriver.waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        // After a short wait, no second activity may have been started. A single tap must give a
        // single view intent.
        AppDriver.sleep(500);
        AppDriver.idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAndUnreachableHostShowTheirErrors() {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "FTP", "Locked", "127.0.0.1", "alice", "wrong");
        AppDriver.tap(activity, "Locked");
        waitForDialog("The user name or password was not accepted.");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.addProvider(activity, "FTP", "Away", "127.0.0.2", "alice", "secret");
        AppDriver.tap(activity, "Away");
        waitForDialog("The file could not be downloaded.");
    }

    @Test
    public void cancelRestoresTheBreadcrumb() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1", "alice", "secret");
        AppDriver.tap(activity, "Files");
        waitForTiles(activity, "docs", "readme.txt");
        AppDriver.tap(activity, "docs");
        waitForTiles(activity, "deeper", "inner.txt");

        // Closing the gate before the crumb click holds the server's LIST. The positive press then
        // goes to the dialog shown meanwhile, and the gate opens only afterwards. The breadcrumb
        // and tiles must still show docs.
        gate = new CountDownLatch(1);
        clickCrumb("Files");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        gate.countDown();
        AppDriver.sleep(300);
        AppDriver.idle();
        assertEquals(Arrays.asList("Files", "docs"), crumbs());
        assertEquals(Arrays.asList("deeper", "inner.txt"), AppDriver.tiles(activity));

        // The same again for RETR: the held download of inner.txt is cancelled, and no viewer may
        // be started once it is released.
        gate = new CountDownLatch(1);
        AppDriver.tap(activity, "inner.txt");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        gate.countDown();
        AppDriver.sleep(300);
        AppDriver.idle();
        assertEquals(Arrays.asList("Files", "docs"), crumbs());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void largeFileOnMobileNetworkAsksFirst() throws Exception {
        RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw");
        // setLength gives the file 11 × 1024 × 1024 = 11534336 bytes without writing any content.
        big.setLength(11L * 1024 * 1024);
        big.close();
        final UnifileActivity activity = AppDriver.start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected mobile one, so opening the big file must ask first.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1", "alice", "secret");
        AppDriver.tap(activity, "Files");
        waitForTiles(activity, "docs", "big.bin", "readme.txt");

        AppDriver.tap(activity, "big.bin");
        assertEquals("Connected to your mobile network. Do you still wish to continue?", AppDriver.dialogMessage());
        // Declining must start no download and no viewer.
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
        AppDriver.sleep(300);
        AppDriver.idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        AppDriver.tap(activity, "big.bin");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        Intent view = AppDriver.waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        // Accepting must deliver the whole 11534336 bytes.
        assertEquals(11L * 1024 * 1024, new File(view.getData().getPath()).length());
    }

    /**
     * Null means open. It is volatile because a test thread sets it while the server's threads
     * read it in Gate.
     */
    private static volatile CountDownLatch gate;

    /** Holds LIST and RETR while a test has closed the gate. */
    static class Gate extends DefaultFtplet {
        @Override
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws java.io.IOException, org.apache.ftpserver.ftplet.FtpException {
            // Read once into a local, so stopServer setting the field to null between the check
            // and await cannot break the call.
            CountDownLatch latch = gate;
            String command = request.getCommand().toUpperCase();
            if (latch != null && (command.equals("LIST") || command.equals("RETR"))) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and lets the command proceed as if the gate had
                    // opened.
                    Thread.currentThread().interrupt();
                }
            }
            return super.beforeCommand(session, request);
        }
    }

    /**
     * Maps a tile name to its adapter position through the tile list, then returns the grid item
     * at that position.
     */
    static GridItem itemNamed(UnifileActivity activity, String name) {
        GridView grid = AppDriver.grid(activity);
        return (GridItem) grid.getAdapter().getItem(AppDriver.tiles(activity).indexOf(name));
    }

    static void waitForTiles(final UnifileActivity activity, final String... names) {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Equality is on the whole list, so order matters and extra or missing tiles keep
                // the wait going.
                return AppDriver.tiles(activity).equals(Arrays.asList(names));
            }
        });
    }

    static void waitForDialog(final String message) {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // startsWith, because the dialog text may carry more after the expected sentence.
                return AppDriver.dialogMessage().startsWith(message);
            }
        });
    }

    /** The names along the breadcrumb, from the container down. */
    static List<String> crumbs() {
        List<String> names = new ArrayList<String>();
        // Walks the tree from its root down the rightChild chain, skipping nodes with no grid item
        // or no item name.
        for (TreeModel node = UnifileActivity.itemTree.root; node != null; node = node.rightChild) {
            if (node.gridItem != null && node.gridItem.getItemName() != null) {
                names.add(node.gridItem.getItemName());
            }
        }
        return names;
    }

    static void clickCrumb(String name) {
        // Searches the container row first, then the action bar row. It idles after the click so
        // the navigation's UI work runs, and fails the test when no crumb carries that title.
        for (TableRow row : new TableRow[] {UnifileActivity.actionBarContainerRow, UnifileActivity.actionBarRow}) {
            for (int i = 0; i < row.getChildCount(); i++) {
                View crumb = row.getChildAt(i);
                if (name.equals(((TextView) crumb.findViewById(R.id.titleView)).getText().toString())) {
                    crumb.performClick();
                    AppDriver.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no crumb " + name);
    }
}
