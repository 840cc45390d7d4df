/*
 * Robolectric tests of licensed containers: their tiles and icons, the paid flag, removal of
 * unlicensed folders, deletion from the context menu and the ads switch. placeContainer writes the
 * container folder and licence file as a granted licence leaves them. A test either places them
 * before AppDriver.start, so start-up picks them up, or after it, and then waits for the grid to
 * refresh. longPress, menuItems and chooseMenuItem open and drive a tile's context menu through
 * the newest dialog.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.galdetro.androidlibraries.DataStore;

@RunWith(RobolectricTestRunner.class)
public class ContainerTest {
    /** A 1x1 PNG, as a container's ContainerIcon. */
    static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * The app's files directory, where container folders, the Licenses folder, Local Documents and
     * Notification-Tags.txt all sit directly.
     */
    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Writes what a granted licence leaves: the container folder with its details, then the licence file. */
    static File placeContainer(String name, String guid, String color, String appAds, String containerAds,
            String tokenKey, String serviceUrl) throws Exception {
        // For name Acme and guid g, this writes Acme/ContainerDetails.txt and
        // Licenses/KEYAcme--g--Acme.txt under the files directory.
        File container = new File(filesDir(), name);
        container.mkdirs();
        // Values are joined into the JSON as they are, so they must not hold quotes or
        // backslashes; appAds and containerAds become the string flags showAdsInApp and
        // showAdsInContainer.
        FileUtils.writeStringToFile(new File(container, "ContainerDetails.txt"), "{\"ContainerGuid\":\"" + guid
                + "\",\"FriendlyName\":\"" + name + "\",\"Color\":\"" + color + "\",\"ContainerIcon\":\"" + ICON
                + "\",\"CustomizationObject\":{\"Display\":{\"showProviderIcon\":\"true\",\"showProviderColor\":\"false\"},"
                + "\"Public\":{\"showAdsInApp\":\"" + appAds + "\",\"showAdsInContainer\":\"" + containerAds + "\"}}}", "UTF-8");
        File licence = new File(filesDir(), "Licenses/KEY" + name + "--" + guid + "--" + name + ".txt");
        FileUtils.writeStringToFile(licence, "{\"TokenKey\":\"" + tokenKey + "\",\"ServiceUrl\":\"" + serviceUrl + "\"}", "UTF-8");
        return container;
    }

    static File placeContainer(String name, String guid) throws Exception {
        // A random token keeps each container's data-hash key distinct.
        return placeContainer(name, guid, "#336699", "true", "true", UUID.randomUUID().toString(), "http://127.0.0.1:9");
    }

    /**
     * Builds a fresh view from the adapter instead of a laid-out child, so no layout pass is
     * needed; the name must be a tile on show.
     */
    static View tileView(UnifileActivity activity, String name) {
        GridView grid = AppDriver.grid(activity);
        int position = AppDriver.tiles(activity).indexOf(name);
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void placedLicenceShowsTheContainerTile() throws Exception {
        final UnifileActivity activity = AppDriver.start();
        placeContainer("Acme", UUID.randomUUID().toString());
        // The container is placed after start-up, so the grid has to notice it on its own.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.tiles(activity).contains("Acme");
            }
        });
        // Tiles come as the container, then Local Documents, then Personal.
        assertEquals(Arrays.asList("Acme", "Local Documents", "Personal"), AppDriver.tiles(activity));
        ImageView icon = (ImageView) tileView(activity, "Acme").findViewById(R.id.grid_type_image);
        ImageView personalIcon = (ImageView) tileView(activity, "Personal").findViewById(R.id.grid_type_image);
        // Personal shows the app logo, while the container's tile shows a drawable not made from
        // that resource.
        assertEquals(R.drawable.unifile_small_logo, shadowOf(personalIcon.getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.unifile_small_logo, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alignContainersSetsThePaidFlagAndRemovesUnlicensedContainers() throws Exception {
        File licensed = placeContainer("Acme", UUID.randomUUID().toString());
        File unlicensed = placeContainer("Gone", UUID.randomUUID().toString());
        // Deleting Gone's licence leaves its folder without one, which start-up must remove.
        for (File f : new File(filesDir(), "Licenses").listFiles()) {
            if (f.getName().contains("Gone")) {
                f.delete();
            }
        }
        File localDocument = new File(filesDir(), "Local Documents/notes.txt");
        FileUtils.writeStringToFile(localDocument, "mine", "UTF-8");

        UnifileActivity activity = AppDriver.start();
        // The licence for Acme makes the app paid; Local Documents is not a container and
        // survives.
        assertTrue(UnifileActivity.isPaid);
        assertTrue(licensed.isDirectory());
        assertFalse(unlicensed.exists());
        assertTrue(localDocument.exists());
        assertFalse(AppDriver.tiles(activity).contains("Gone"));

        // A single licence of the help container is free; no licence is free.
        FileUtils.cleanDirectory(new File(filesDir(), "Licenses"));
        FileUtils.deleteDirectory(licensed);
        placeContainer("uniFile Help", UUID.randomUUID().toString());
        SplashActivity.alignContainers(filesDir());
        assertFalse(UnifileActivity.isPaid);
        placeContainer("Acme", UUID.randomUUID().toString());
        SplashActivity.alignContainers(filesDir());
        assertTrue(UnifileActivity.isPaid);
        FileUtils.cleanDirectory(new File(filesDir(), "Licenses"));
        SplashActivity.alignContainers(filesDir());
        assertFalse(UnifileActivity.isPaid);
    }

    @Test
    public void deletingAContainerRemovesItsFolderLicenceHashesAndTag() throws Exception {
        String guid = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        File container = placeContainer("Acme", guid, "#336699", "true", "true", token, "http://127.0.0.1:9");
        File other = placeContainer("Other", UUID.randomUUID().toString());
        final UnifileActivity activity = AppDriver.start();
        DataStore hashes = new DataStore(activity.getSharedPreferences("DataHash", Context.MODE_PRIVATE));
        HashMap<String, String> entries = new HashMap<String, String>();
        // Hash keys are the service URL plus /getProviders plus a token; only the first matches
        // Acme's licence token, so only it should go.
        entries.put("http://127.0.0.1:9/getProviders" + token, "h1");
        entries.put("http://127.0.0.1:9/getProvidersother", "h2");
        hashes.writeData(entries);
        // The tag file lists uniFile and Acme's guid, one per line.
        FileUtils.writeStringToFile(new File(filesDir(), "Notification-Tags.txt"), "uniFile\n" + guid + "\n", "UTF-8");

        longPress(activity, "Personal");
        // Personal's menu has no Delete entry.
        assertEquals(Arrays.asList("Open", "Cancel"), menuItems());
        ShadowDialog.getLatestDialog().dismiss();

        longPress(activity, "Acme");
        assertEquals(Arrays.asList("Delete", "Open", "Cancel"), menuItems());
        // Entry 0 is Delete, which asks for confirmation before anything is removed.
        chooseMenuItem(0);
        assertEquals("Are you sure you want to delete the container Acme", AppDriver.dialogMessage());
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        assertFalse(container.exists());
        assertTrue(other.isDirectory());
        // Only Other's licence is left.
        assertEquals(1, new File(filesDir(), "Licenses").list().length);
        assertEquals(Arrays.asList("http://127.0.0.1:9/getProvidersother"), Arrays.asList(hashes.readData().keySet().toArray()));
        // Acme's guid line is removed and the uniFile line is kept.
        assertEquals(Arrays.asList("uniFile"), FileUtils.readLines(new File(filesDir(), "Notification-Tags.txt"), "UTF-8"));
        // The grid drops the tile on its own after the delete.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !AppDriver.tiles(activity).contains("Acme");
            }
        });
    }

    @Test
    public void adsFollowTheContainersCustomization() throws Exception {
        UnifileActivity activity = AppDriver.start();
        // With no container placed, the ads are shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.AdsLayout).getVisibility());
        // showAdsInApp false, with showAdsInContainer true, is enough for the home screen to hide
        // its ads.
        placeContainer("Acme", UUID.randomUUID().toString(), "#336699", "false", "true", "t", "http://127.0.0.1:9");
        final View ads = activity.findViewById(R.id.AdsLayout);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ads.getVisibility() == View.GONE;
            }
        });
    }

    static void longPress(UnifileActivity activity, String name) {
        GridView grid = AppDriver.grid(activity);
        int position = AppDriver.tiles(activity).indexOf(name);
        // GridView only creates child views after measure and layout, so the grid is given an
        // exact 1080 by 1920 size; without that, getChildAt returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // getChildAt counts from the first visible position, not from the start of the adapter.
        View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.showContextMenuForChild(child);
        // Idling lets the context menu dialog appear before callers read it.
        AppDriver.idle();
    }

    static java.util.List<String> menuItems() {
        // Reads the titles in the newest dialog's list, which is the context menu just opened.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return titles;
    }

    static void chooseMenuItem(int index) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the entry at that index as a user would, then idles so its handler runs.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        AppDriver.idle();
    }
}
