/*
 * Runs the SkyDrive provider against a drive whose content comes from a temporary folder, named in
 * a JVM-wide system property before each test. signedIn adds the provider, takes the sign-in
 * intent the app starts and runs SkyDriveAuthActivity with it. The tests then browse, search and
 * open files through AppDriver. Helpers read the grid's names and item types, and return the file
 * handed to a viewer. The property is cleared after each test.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galdetro.mobileit.unifile.skydrive.SkyDriveAuthActivity;
import com.galdetro.mobileit.unifilebase.models.GridItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SkyDriveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    /**
     * 70000 bytes filled from a fixed seed, so every run downloads the same content, and it is
     * compared byte for byte after download.
     */
    private byte[] report = new byte[70000];

    @Before
    public void makeDrive() throws Exception {
        root = tmp.newFolder("skydrive");
        write(root, "Docs/plan.txt", "the plan".getBytes("UTF-8"));
        write(root, "Photos/sea.png", new byte[] {7});
        write(root, "beach.jpg", new byte[] {1, 2, 3});
        new Random(7).nextBytes(report);
        write(root, "report.pdf", report);
        // System properties are global to the JVM, so this value stays set until the @After method
        // clears it.
        System.setProperty("unifile.skydrive.folder", root.getPath());
    }

    @After
    public void clearSetting() {
        System.clearProperty("unifile.skydrive.folder");
    }

    static void write(File root, String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Waits until the grid shows these tiles and no progress dialog is left open. */
    static void waitForTiles(UnifileActivity activity, String... names) {
        // Unlike the SharePoint helper, the order must match exactly. The check also fails while
        // the progress dialog with this message is still shown.
        AppDriver.waitFor(() -> AppDriver.tiles(activity).equals(Arrays.asList(names))
                && !"Updating uniFile structure".equals(AppDriver.dialogMessage()));
    }

    /**
     * Reads the item type of each adapter position in grid order, so it can be compared position
     * by position with the tile names.
     */
    static List<String> types(UnifileActivity activity) {
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < AppDriver.grid(activity).getAdapter().getCount(); i++)
            types.add(((GridItem) AppDriver.grid(activity).getAdapter().getItem(i)).getItemType());
        return types;
    }

    /** Opens a document tile and returns the file the app hands to a viewer. */
    static File open(UnifileActivity activity, String name) {
        AppDriver.tap(activity, name);
        // The next started activity is the viewer intent, and its data URI path is the local copy
        // of the document.
        Intent view = AppDriver.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return new File(view.getData().getPath());
    }

    /**
     * Typing alone does nothing; the Search button's click starts the search.
     */
    static void search(UnifileActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.SearchEditText)).setText(text);
        activity.findViewById(R.id.Search).performClick();
    }

    /** Adds the provider and signs in through SkyDriveAuthActivity, as the stand-in Live page does. */
    static UnifileActivity signedIn() {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "SkyDrive", "Sky", "", "", "");
        AppDriver.tap(activity, "Sky");
        // Tapping the provider with no stored token must start SkyDriveAuthActivity and nothing
        // else. The intent is read at once, so it is this launch.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkyDriveAuthActivity.class.getName(), signIn.getComponent().getClassName());
        // setup runs the sign-in activity through its lifecycle with the intent the app built,
        // which completes the sign-in for the hub activity.
        Robolectric.buildActivity(SkyDriveAuthActivity.class, signIn).setup();
        return activity;
    }

    @Test
    public void signInBrowseSearchAndOpen() throws Exception {
        UnifileActivity activity = signedIn();
        waitForTiles(activity, "Docs", "Photos", "beach.jpg", "report.pdf");
        // Folders come before documents: Docs and Photos are folders, beach.jpg and report.pdf are
        // documents.
        assertEquals(Arrays.asList("Folder", "Folder", "Document", "Document"), types(activity));
        String settings = new String(Files.readAllBytes(new File(activity.getFilesDir(), "Personal/Sky/Provider-Settings.txt").toPath()), "UTF-8");
        // The provider settings must keep a refresh token after sign-in; the later restart relies
        // on it.
        assertTrue(settings, settings.contains("\"refreshToken\":\"refresh-"));

        File opened = open(activity, "report.pdf");
        assertArrayEquals(report, Files.readAllBytes(opened.toPath()));
        // Besides the viewer's file, a copy of the download is kept under the provider's folder in
        // the app's files directory.
        assertArrayEquals(report, Files.readAllBytes(new File(activity.getFilesDir(), "Personal/Sky/report.pdf").toPath()));

        AppDriver.tap(activity, "Docs");
        waitForTiles(activity, "plan.txt");
        // Search runs from inside Docs yet finds beach.jpg at the drive root, and upper case still
        // matches the lower-case name.
        search(activity, "BEACH");
        waitForTiles(activity, "beach.jpg");
        search(activity, "nothing-like-this");
        // With no argument the grid must be empty.
        waitForTiles(activity);

        // The kept refresh token opens the provider again without a sign-in
        activity = AppDriver.start();
        AppDriver.tap(activity, "Sky");
        waitForTiles(activity, "Docs", "Photos", "beach.jpg", "report.pdf");
        // A null result shows the restart did not launch the sign-in activity again.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFolderGoneFromTheDriveShowsTheDownloadError() throws Exception {
        UnifileActivity activity = signedIn();
        waitForTiles(activity, "Docs", "Photos", "beach.jpg", "report.pdf");
        new File(root, "Docs/plan.txt").delete();
        // File.delete only removes an empty directory, so the document inside goes first.
        new File(root, "Docs").delete();
        AppDriver.tap(activity, "Docs");
        AppDriver.waitFor(() -> AppDriver.dialogMessage().startsWith("The file could not be downloaded."));
        // After the failed open the grid still shows the root listing it had before.
        assertEquals(Arrays.asList("Docs", "Photos", "beach.jpg", "report.pdf"), AppDriver.tiles(activity));
    }
}
