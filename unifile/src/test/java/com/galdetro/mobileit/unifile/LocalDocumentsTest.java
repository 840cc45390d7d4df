/*
 * Exercises the Local Documents folder under the activity's files dir: listing with sizes and type
 * icons, back navigation, opening a copy in a viewer, deleting through the long-press menu,
 * search, and importing another app's file. A last test adds a local FTP server to check that a
 * provider's file can be saved into Local Documents. The helpers write files into place, read the
 * breadcrumb rows, drive the grid's context menu and run a search.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LocalDocumentsTest {

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        // commons-io creates missing parent folders, so the helper also works for a folder that
        // does not exist yet.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    static File docs(UnifileActivity activity) {
        return new File(activity.getFilesDir(), "Local Documents");
    }

    /** The breadcrumb's titles, container row first. */
    static List<String> breadcrumb() {
        // Reads every child's title from both rows, the container row before the action bar row.
        List<String> names = new ArrayList<String>();
        for (ViewGroup row : new ViewGroup[] {UnifileActivity.actionBarContainerRow, UnifileActivity.actionBarRow}) {
            for (int i = 0; i < row.getChildCount(); i++) {
                names.add(((TextView) row.getChildAt(i).findViewById(R.id.titleView)).getText().toString());
            }
        }
        return names;
    }

    /** Long-presses a tile and picks an entry of the context menu that opens; returns the menu's titles. */
    static List<String> longPress(UnifileActivity activity, String tile, String entry) {
        GridView grid = AppDriver.grid(activity);
        int position = AppDriver.tiles(activity).indexOf(tile);
        // Measures and lays the grid out at 480 by 800, so it has child views to long-press.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // Child views exist only for visible positions, so the adapter position is shifted by the
        // first visible one.
        grid.showContextMenuForChild(grid.getChildAt(position - grid.getFirstVisiblePosition()));
        AppDriver.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(menu.getAdapter().getItem(i)));
        }
        int chosen = titles.indexOf(entry);
        // Clicks the chosen entry through the menu's own adapter view. The titles are returned so
        // a test can check the whole menu.
        menu.performItemClick(menu.getAdapter().getView(chosen, null, menu), chosen, chosen);
        AppDriver.idle();
        return titles;
    }

    static void search(UnifileActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.SearchEditText)).setText(text);
        activity.findViewById(R.id.Search).performClick();
        AppDriver.idle();
    }

    @Test
    public void listsDocumentsWithSizesAndTypeIconsAndBackGoesHome() throws Exception {
        UnifileActivity activity = AppDriver.start();
        // Back from an empty folder, outside touch mode (the grid asks for the selected item's id).
        AppDriver.tap(activity, "Local Documents");
        assertEquals(Collections.emptyList(), AppDriver.tiles(activity));
        activity.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));
        write(docs(activity), "notes.txt", "hello");
        write(docs(activity), "data.xyz", "12345678");
        AppDriver.tap(activity, "Local Documents");
        // data.xyz is listed before notes.txt, and the sizes and icons below are checked in that
        // order.
        assertEquals(Arrays.asList("data.xyz", "notes.txt"), AppDriver.tiles(activity));
        assertEquals(Collections.singletonList("Local Documents"), breadcrumb());
        GridView grid = AppDriver.grid(activity);
        int[] icons = {R.drawable.unknown_filetype_icon, R.drawable.txt};
        // "12345678" is 8 bytes and "hello" is 5. An unknown extension gets the generic icon, .txt
        // the text icon.
        String[] sizes = {"8 bytes", "5 bytes"};
        for (int i = 0; i < 2; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            assertEquals(sizes[i], ((TextView) tile.findViewById(R.id.textView2)).getText().toString());
            ImageView icon = (ImageView) tile.findViewById(R.id.grid_type_image);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        activity.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));
    }

    @Test
    public void tapOpensACopyInAViewerAndHtmlWithoutTheBrowserShowsAnError() throws Exception {
        UnifileActivity activity = AppDriver.start();
        write(docs(activity), "notes.txt", "hello");
        write(docs(activity), "page.html", "<p>hi</p>");
        AppDriver.tap(activity, "Local Documents");
        AppDriver.tap(activity, "notes.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        File copy = new File(started.getData().getPath());
        assertEquals(new File(activity.getExternalCacheDir(), "Download/notes.txt"), copy);
        assertEquals("hello", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));

        // With activity checking on, Robolectric throws when no activity resolves an intent. With
        // no browser installed, the HTML file must end in the unsupported-type dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        AppDriver.tap(activity, "page.html");
        assertTrue(AppDriver.dialogMessage().startsWith(activity.getString(R.errorMessage.UnsupportedFileType)));
    }

    @Test
    public void longPressMenuDeletesADocument() throws Exception {
        UnifileActivity activity = AppDriver.start();
        write(docs(activity), "notes.txt", "hello");
        write(docs(activity), "data.xyz", "12345678");
        AppDriver.tap(activity, "Local Documents");
        // The menu offers Delete, Open and Cancel in that order. Choosing Delete removes both the
        // file and its tile.
        assertEquals(Arrays.asList("Delete", "Open", "Cancel"), longPress(activity, "notes.txt", "Delete"));
        assertFalse(new File(docs(activity), "notes.txt").exists());
        assertEquals(Collections.singletonList("data.xyz"), AppDriver.tiles(activity));
    }

    @Test
    public void searchShowsTheMatchingDocumentsOrNone() throws Exception {
        UnifileActivity activity = AppDriver.start();
        write(docs(activity), "Budget 2014.xls", "1");
        write(docs(activity), "notes.txt", "2");
        AppDriver.tap(activity, "Local Documents");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Search).getVisibility());
        // A lower-case query matches "Budget 2014.xls", so the search ignores case.
        search(activity, "budget");
        assertEquals(Collections.singletonList("Budget 2014.xls"), AppDriver.tiles(activity));
        assertEquals(Arrays.asList("Local Documents", "Search Results - budget"), breadcrumb());
        // A second search replaces the first results crumb rather than adding another.
        search(activity, "minutes");
        assertEquals(Collections.emptyList(), AppDriver.tiles(activity));
        assertEquals(Arrays.asList("Local Documents", "Search Results - minutes"), breadcrumb());
        // Back from the results restores the full listing and a one-entry breadcrumb.
        activity.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("Budget 2014.xls", "notes.txt"), AppDriver.tiles(activity));
        assertEquals(Collections.singletonList("Local Documents"), breadcrumb());
    }

    @Test
    public void anotherAppsFileIsImportedAndALicenceFileOpensTheLicenceView() throws Exception {
        AppDriver.start();
        // A unique folder outside the app's files. The finally block removes it.
        File outside = new File(System.getProperty("java.io.tmpdir"), "unifile-import-" + System.nanoTime());
        try {
            write(outside, "minutes.txt", "agreed");
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(outside, "minutes.txt")));
            // Starting with a VIEW intent for the file must copy it into Local Documents and open
            // that folder.
            UnifileActivity activity = Robolectric.buildActivity(UnifileActivity.class, view).setup().get();
            AppDriver.idle();
            assertEquals("agreed", FileUtils.readFileToString(new File(docs(activity), "minutes.txt"), StandardCharsets.UTF_8));
            assertEquals(Collections.singletonList("minutes.txt"), AppDriver.tiles(activity));
            assertEquals(Collections.singletonList("Local Documents"), breadcrumb());

            write(outside, "key.gmlic", "ABCD-1234\n");
            view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(outside, "key.gmlic")));
            activity = Robolectric.buildActivity(UnifileActivity.class, view).setup().get();
            AppDriver.idle();
            // The licence file's code fills the licence field without its trailing newline.
            EditText code = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.licenseEditText);
            assertEquals("ABCD-1234", code.getText().toString());
            // A licence file opens the licence view and is not copied into Local Documents.
            assertFalse(new File(docs(activity), "key.gmlic").exists());
        } finally {
            FileUtils.deleteDirectory(outside);
        }
    }

    @Test
    public void aProvidersDocumentIsSavedIntoLocalDocuments() throws Exception {
        File home = new File(System.getProperty("java.io.tmpdir"), "unifile-ftp-" + System.nanoTime());
        home.mkdirs();
        FileUtils.writeByteArrayToFile(new File(home, "photo.jpg"), FtpProviderTest.PHOTO);
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Unlike FtpProviderTest, the default user manager is used. The user is saved into it
        // after it is set on the factory.
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            final UnifileActivity activity = AppDriver.start();
            AppDriver.addProvider(activity, "FTP", "Office", "127.0.0.1", "tester", "secret");
            AppDriver.tap(activity, "Office");
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return AppDriver.tiles(activity).contains("photo.jpg");
                }
            });
            // The long-press menu's Download entry saves the remote file into Local Documents.
            longPress(activity, "photo.jpg", "Download");
            final File saved = new File(docs(activity), "photo.jpg");
            // The download runs in the background, so the test waits until the saved file reaches
            // the expected length before comparing bytes.
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return saved.length() >= FtpProviderTest.PHOTO.length;
                }
            });
            assertArrayEquals(FtpProviderTest.PHOTO, FileUtils.readFileToByteArray(saved));
        } finally {
            // Stopping the server frees port 21 for the other FTP tests.
            server.stop();
            FileUtils.deleteDirectory(home);
        }
    }
}
