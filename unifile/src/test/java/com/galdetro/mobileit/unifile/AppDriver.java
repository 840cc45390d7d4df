package com.galdetro.mobileit.unifile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifilebase.models.GridItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: does the host's part (launcher, clicks, waiting) and nothing more. */
public final class AppDriver {
    public static ActivityController<UnifileActivity> controller;

    private AppDriver() {
    }

    /** Starts SplashActivity as a launcher would and returns the UnifileActivity it hands over to. */
    public static UnifileActivity start() {
        resetProcessState();
        installViewer();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(splash).getNextStartedActivity();
            }
        });
        controller = Robolectric.buildActivity(UnifileActivity.class, next).setup();
        idle();
        return controller.get();
    }

    /** Another app on the device that views files, beside uniFile's own "open with". */
    static void installViewer() {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    /** The app's static state lives as long as its process; a new test is a new process. */
    static void resetProcessState() {
        UnifileActivity.itemTree = new GridItemTree();
        UnifileActivity.homeModel = new TreeModel();
        UnifileActivity.selectedItem = new GridItem();
        UnifileActivity.atHome = true;
        UnifileActivity.containerName = " ";
        UnifileActivity.currentProviderName = "Hub";
        UnifileActivity.isHelpOpen = false;
        UnifileActivity.isLicenseViewOpen = false;
        UnifileActivity.isCredentialsViewOpen = false;
        UnifileActivity.isDrawerOpen = false;
        UnifileActivity.changeSettings = false;
        UnifileActivity.reloadState = false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition gives a non-null, non-false value (20 s at most). */
    public static <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            try {
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    /** Taps the tile and gives the file that the viewer was started with. What no thread catches ends the app on
     * Android, so here it fails the call; a download's file observer gets its events on a thread of its own, so it
     * is given half a second. */
    public static File openWithoutACrash(final UnifileActivity activity, String name) {
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            tap(activity, name);
            Intent view = waitFor(() -> shadowOf(activity).getNextStartedActivity());
            sleep(500);
            if (!crashes.isEmpty()) {
                throw new AssertionError("the app crashed", crashes.get(0));
            }
            return new File(view.getData().getPath());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static GridView grid(UnifileActivity activity) {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    /** The names of the tiles the grid shows. */
    public static List<String> tiles(UnifileActivity activity) {
        GridView grid = grid(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((GridItem) grid.getAdapter().getItem(i)).getItemName());
        }
        return names;
    }

    /** Taps a tile; taps closer than the double-click window count as one double click. */
    public static void tap(UnifileActivity activity, String name) {
        GridView grid = grid(activity);
        int position = tiles(activity).indexOf(name);
        if (position < 0) {
            throw new AssertionError("no tile " + name + " in " + tiles(activity));
        }
        sleep(320);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /** Long-presses a tile and picks an entry of the context menu it opens, by its title. */
    public static void longPress(UnifileActivity activity, String name, String entry) {
        GridView grid = grid(activity);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        int position = tiles(activity).indexOf(name);
        View child = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.showContextMenuForChild(child);
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Adds a provider through the drawer form, as a user does from the action bar's add button. */
    public static void addProvider(UnifileActivity activity, String type, String name, String uri, String user, String password) {
        activity.findViewById(R.id.addProvider).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.providerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
        ((TextView) activity.findViewById(R.id.ProviderNameEditText)).setText(name);
        ((TextView) activity.findViewById(R.id.URIEditText)).setText(uri);
        // No user name: the provider takes the container's domain credentials.
        ((android.widget.Switch) activity.findViewById(R.id.switch1)).setChecked(user == null);
        ((TextView) activity.findViewById(R.id.UserEditText)).setText(user);
        ((TextView) activity.findViewById(R.id.passEditText)).setText(password);
        activity.findViewById(R.id.submit).performClick();
        idle();
    }

    /** The newest dialog's message, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        View message = dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : null;
    }

    /** Presses a button of the newest AlertDialog. */
    public static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }
}
