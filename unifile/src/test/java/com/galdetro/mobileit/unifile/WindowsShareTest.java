/*
 * Starts a samba server once for the class on a free loopback port, serving a read-only share from
 * a temporary directory. Its configuration keeps all state files in that directory, a password is
 * added for user root, and the test connects until the port accepts. Tests add a Windows Share
 * provider, browse, check sizes and downloads, and check credential errors. Helpers used here are
 * also imported by WebDavTest. The process is destroyed and awaited after the class.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.GridView;

import com.galdetro.mobileit.unifilebase.models.GridItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Windows Share provider against Debian's samba on loopback (user root, as the tests run); smbd gets its own
 * session, since on exit it signals its whole process group. */
@RunWith(RobolectricTestRunner.class)
public class WindowsShareTest {
    static File dir;
    static Process smbd;
    static String uri;

    @BeforeClass
    public static void startSamba() throws Exception {
        dir = Files.createTempDirectory("smbtest").toFile();
        File share = new File(dir, "share");
        new File(share, "docs").mkdirs();
        Files.write(new File(share, "report.txt").toPath(), "quarterly report\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(share, "docs/notes.txt").toPath(), new byte[3000]);
        // Picked by binding port 0 and closing the socket, so smbd can bind the same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String state = new File(dir, "state").getPath();
        File conf = new File(dir, "smb.conf");
        // Minimum protocol NT1, the chosen port, a bind to loopback only, and every state, lock,
        // pid, cache and log path inside the temporary directory. Printing is turned off and the
        // share is read only.
        Files.write(conf.toPath(), ("[global]\nserver min protocol = NT1\nsmb ports = " + port
                + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nworkgroup = WORKGROUP\n"
                + "state directory = " + state + "\nlock directory = " + state + "\nprivate dir = " + state
                + "\npid directory = " + state + "\ncache directory = " + state + "\nlog file = " + state + "/log\n"
                + "passdb backend = tdbsam:" + state + "/passdb.tdb\nload printers = no\ndisable spoolss = yes\n"
                + "[share]\npath = " + share + "\nread only = yes\n").getBytes(StandardCharsets.UTF_8));
        // The directory is made before smbpasswd runs, since it writes its password database
        // there.
        new File(state).mkdirs();
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", "root")
                .redirectErrorStream(true).start();
        // With -s, smbpasswd reads the new password twice from standard input. Closing the stream
        // ends its input, and exit code 0 confirms the user was added.
        add.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        add.getOutputStream().close();
        assertEquals(0, add.waitFor());
        smbd = new ProcessBuilder("setsid", "smbd", "--foreground", "--no-process-group", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Tries to connect until smbd accepts. It makes up to 201 attempts 50 ms apart, about ten
        // seconds, then rethrows the last connection error.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // Host, port and share name with no scheme.
        uri = "127.0.0.1:" + port + "/share";
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        if (smbd != null) {
            smbd.destroy();
            smbd.waitFor();
        }
    }

    /**
     * Names must match in exact order, unlike the order-free SharePoint helper.
     */
    static void waitForTiles(final UnifileActivity activity, final String... names) {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.tiles(activity).equals(Arrays.asList(names));
            }
        });
    }

    /**
     * Finds the adapter item at the same position as the tile with this name.
     */
    static GridItem tile(UnifileActivity activity, String name) {
        GridView grid = AppDriver.grid(activity);
        return (GridItem) grid.getAdapter().getItem(AppDriver.tiles(activity).indexOf(name));
    }

    @Test
    public void browseGoUpAndOpenAFile() throws Exception {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Windows Share", "Office", uri, "WORKGROUP\\root", "secret");
        AppDriver.tap(activity, "Office");
        waitForTiles(activity, "docs", "report.txt");
        // "quarterly report\n" is 17 bytes, and 3000 bytes shows as 3000 / 1024 rounded to "2.93
        // KB".
        assertEquals("17 bytes", tile(activity, "report.txt").getItemSize());
        AppDriver.tap(activity, "docs");
        waitForTiles(activity, "notes.txt");
        assertEquals("2.93 KB", tile(activity, "notes.txt").getItemSize());
        activity.onBackPressed();
        waitForTiles(activity, "docs", "report.txt");
        AppDriver.tap(activity, "report.txt");
        // The download goes to the provider's folder in the app's files directory; the test waits
        // until all 17 bytes are there before comparing.
        final File local = new File(activity.getFilesDir(), UnifileActivity.containerName + "/Office/report.txt");
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return local.length() == 17;
            }
        });
        assertArrayEquals(Files.readAllBytes(new File(dir, "share/report.txt").toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aFileListedEmptyOpensWithoutACrash() throws Exception {
        File grown = new File(dir, "share/grown.txt");
        // Created empty in the shared share folder before the listing; the finally block deletes
        // it so later listings stay "docs", "report.txt".
        Files.write(grown.toPath(), new byte[0]);
        try {
            UnifileActivity activity = AppDriver.start();
            AppDriver.addProvider(activity, "Windows Share", "Office", uri, "WORKGROUP\\root", "secret");
            AppDriver.tap(activity, "Office");
            waitForTiles(activity, "docs", "grown.txt", "report.txt");
            Files.write(grown.toPath(), "now".getBytes(StandardCharsets.UTF_8));
            // "now" is 3 bytes, so the opened copy must follow the current content and not the 0
            // bytes listed.
            assertEquals(3, AppDriver.openWithoutACrash(activity, "grown.txt").length());
        } finally {
            grown.delete();
        }
    }

    @Test
    public void wrongPasswordOrNoDomainIsACredentialsError() {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Windows Share", "Wrong", uri, "WORKGROUP\\root", "nope");
        AppDriver.tap(activity, "Wrong");
        assertCredentialsError();
        // Dismisses the first error before the second provider is added.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // The right password without the domain part must also be refused.
        AppDriver.addProvider(activity, "Windows Share", "NoDomain", uri, "root", "secret");
        AppDriver.tap(activity, "NoDomain");
        assertCredentialsError();
    }

    static void assertCredentialsError() {
        // The Boolean from waitFor is asserted true, so the check passes only when the dialog with
        // this message was seen.
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.dialogMessage().startsWith("The user name or password was not accepted.");
            }
        }));
    }
}
