/*
 * Runs a managed container end to end under Robolectric. startWithContainer writes a container
 * definition and provider files into a temporary folder, starts the stub container service over it
 * and starts the app. It then puts the service's public key into the app's security file and
 * places a container whose licence points at the service. Each test then drives the UI through
 * AppDriver, waiting on tile listings, dialogs or started intents, and checks files under the
 * app's files directory. The service is per test and is stopped after each one.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetro.stubs.containerservice.ContainerService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ManagedTest {
    /**
     * Gives each test a fresh, empty root for the service; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder serviceRoot = new TemporaryFolder();

    private ContainerService service;
    /**
     * Random per test instance and passed to the service as its accepted token, so a test gets the
     * licence error by placing any other token, such as "not-" plus this one.
     */
    private final String token = UUID.randomUUID().toString();

    @After
    public void stop() {
        // The service is still null when startWithContainer failed before starting it, so this
        // check keeps cleanup from throwing.
        if (service != null) {
            service.stop();
        }
    }

    /** Starts the app and the container service, and places Acme's licence as a granted one would. */
    private UnifileActivity startWithContainer(String licenceToken, String password) throws Exception {
        File root = serviceRoot.getRoot();
        // Declares one mandatory provider over the "handbooks" folder, with the given password,
        // and its type as a Managed category. A single Users entry is what the service accepts, so
        // passing a password other than that entry's makes the provider listing fail with the
        // credentials error.
        FileUtils.writeStringToFile(new File(root, "container.json"), "{\"MandatoryProviders\":{\"Handbooks\":"
                + "{\"ProviderType\":\"WebDAV (Managed)\",\"Uri\":\"handbooks\",\"Username\":\"alice\",\"Password\":\""
                + password + "\",\"UseDomainCredentials\":\"false\"}},"
                + "\"SupportedProviders\":{\"WebDAV (Managed)\":{\"Category\":\"Managed\"}},"
                + "\"Users\":{\"alice\":\"secret\"}}", "UTF-8");
        // A nested folder and a root file give browsing, breadcrumbs and search something to find;
        // "extra" backs the provider added in supportedProviderIsAddedToTheContainer.
        FileUtils.writeStringToFile(new File(root, "handbooks/Guides/intro.txt"), "Welcome aboard", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "handbooks/policy.txt"), "Be kind", "UTF-8");
        FileUtils.writeStringToFile(new File(root, "extra/more.txt"), "More", "UTF-8");
        // Port 0 lets the service take a free port; url() later reports the address actually in
        // use.
        service = ContainerService.start(root, token, 0);

        final UnifileActivity activity = AppDriver.start();
        // SplashActivity wrote Managed-App-Security.txt on start; its 4th line is the service's RSA key.
        File security = new File(activity.getFilesDir(), "Managed-App-Security.txt");
        // Keeps the first three lines and makes this service's key the fourth; any lines after the
        // fourth are dropped.
        List<String> lines = new ArrayList<String>(FileUtils.readLines(security, "UTF-8").subList(0, 3));
        lines.add(service.publicKeyXml());
        FileUtils.writeStringToFile(security, String.join("\n", lines), "UTF-8");
        // The colour given here is what the footer check later expects, and the token and service
        // URL tie the placed licence to this service.
        ContainerTest.placeContainer("Acme", UUID.randomUUID().toString(), "#336699", "true", "false", licenceToken, service.url());
        // Waits for the hub to show the container and both default tiles, so every caller starts
        // from a settled hub.
        tiles(activity, "Acme", "Local Documents", "Personal");
        return activity;
    }

    /**
     * Polls through AppDriver.waitFor until the tile names equal the expected list exactly and in
     * order; null means not yet. It returns the expected list.
     */
    static List<String> tiles(final UnifileActivity activity, String... expected) {
        final List<String> want = Arrays.asList(expected);
        return AppDriver.waitFor(new Callable<List<String>>() {
            public List<String> call() {
                return AppDriver.tiles(activity).equals(want) ? want : null;
            }
        });
    }

    /**
     * Reads titles from the container row first, then the action bar row, so inside a folder the
     * list reads container, provider, folder.
     */
    static List<String> crumbs(UnifileActivity activity) {
        List<String> names = new ArrayList<String>();
        for (int row : new int[] {R.id.actionBarContainerRow, R.id.actionBarRow}) {
            ViewGroup group = (ViewGroup) activity.findViewById(row);
            for (int i = 0; i < group.getChildCount(); i++) {
                names.add(((TextView) group.getChildAt(i).findViewById(R.id.titleView)).getText().toString());
            }
        }
        return names;
    }

    /** Waits until the newest dialog shows a message that starts with the given text. */
    static void waitForDialog(final String start) {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matches on the start only, so any detail appended after the message does not
                // matter.
                return AppDriver.dialogMessage().startsWith(start);
            }
        });
    }

    @Test
    public void containerShowsItsProvidersThatBrowseSearchAndOpenFiles() throws Exception {
        UnifileActivity activity = startWithContainer(token, "secret");
        AppDriver.tap(activity, "Acme");
        // The first visit shows the progress dialog (it may be gone already: the service is quick).
        assertEquals("Updating uniFile structure", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // After the update, the container shows its mandatory provider and the add tile, in that
        // order.
        tiles(activity, "Handbooks", "Add a provider");
        // Acme's customization: its own colour over the provider colour, no ads inside it.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) activity.findViewById(R.id.footer).getBackground()).getColor());
        // Ads are hidden while inside the container.
        assertEquals(View.GONE, activity.findViewById(R.id.AdsLayout).getVisibility());
        // The provider folder, which holds the decrypted documents, is the app's own.
        assertFalse(Files.getPosixFilePermissions(new File(activity.getFilesDir(), "Acme/Handbooks").toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));

        AppDriver.tap(activity, "Handbooks");
        // tiles compares in order, so this also fixes the listing order of the provider root.
        tiles(activity, "Guides", "policy.txt");
        AppDriver.tap(activity, "Guides");
        tiles(activity, "intro.txt");
        assertEquals(Arrays.asList("Acme", "Handbooks", "Guides"), crumbs(activity));
        // Back from a folder returns to the provider root listing, not the hub.
        activity.onBackPressed();
        tiles(activity, "Guides", "policy.txt");

        // Search runs over the provider's whole fetched tree, here from inside Guides.
        AppDriver.tap(activity, "Guides");
        tiles(activity, "intro.txt");
        ((TextView) activity.findViewById(R.id.SearchEditText)).setText("POLICY");
        activity.findViewById(R.id.Search).performClick();
        tiles(activity, "policy.txt");

        AppDriver.tap(activity, "policy.txt");
        // Opened documents are stored under the files directory by container and provider name.
        final File saved = new File(activity.getFilesDir(), "Acme/Handbooks/policy.txt");
        // Opening is asynchronous, so this waits until the download has written content before
        // reading it.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return saved.exists() && saved.length() > 0;
            }
        });
        assertEquals("Be kind", FileUtils.readFileToString(saved, "UTF-8"));
        Intent opened = AppDriver.waitFor(new Callable<Intent>() {
            public Intent call() {
                // Any other started activity is skipped; only a VIEW intent ends the wait.
                Intent next = shadowOf(activity).getNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
            }
        });
        // The MIME type comes from the .txt extension.
        assertEquals("text/plain", opened.getType());

        // An update whose copy never ran is put in place when the document is opened next.
        File pending = new File(activity.getFilesDir(), "Acme/Handbooks/policy.txt.tmp");
        // A .tmp file beside the saved document stands for an update whose copy was not done.
        FileUtils.writeStringToFile(pending, "Be kinder", "UTF-8");
        AppDriver.tap(activity, "policy.txt");
        // Checked right after the tap with no wait, so the swap has to happen while the tap is
        // handled.
        assertFalse(pending.exists());
        assertEquals("Be kinder", FileUtils.readFileToString(saved, "UTF-8"));
    }

    @Test
    public void folderWithoutProviderMetadataShowsTheSettingsError() throws Exception {
        UnifileActivity activity = startWithContainer(token, "secret");
        AppDriver.tap(activity, "Acme");
        tiles(activity, "Handbooks", "Add a provider");
        AppDriver.tap(activity, "Handbooks");
        tiles(activity, "Guides", "policy.txt");
        // The delete must succeed, which shows the first listing wrote the metadata file; the next
        // folder tap then has none to read.
        assertTrue(new File(activity.getFilesDir(), "Acme/Handbooks/Provider-Metadata.txt").delete());
        AppDriver.tap(activity, "Guides");
        waitForDialog("The provider settings could not be read.");
    }

    @Test
    public void supportedProviderIsAddedToTheContainer() throws Exception {
        UnifileActivity activity = startWithContainer(token, "secret");
        AppDriver.tap(activity, "Acme");
        tiles(activity, "Handbooks", "Add a provider");
        AppDriver.addProvider(activity, "WebDAV (Managed)", "Extra", "extra", "alice", "secret");
        // After adding, the listing holds the new provider before the mandatory one, with no add
        // tile.
        tiles(activity, "Extra", "Handbooks");
        AppDriver.tap(activity, "Extra");
        // The added provider lists the "extra" folder of the service root.
        tiles(activity, "more.txt");
    }

    @Test
    public void wrongTokenGivesTheLicenseErrorAndWrongPasswordTheCredentialsError() throws Exception {
        // One setup carries both faults: the placed licence token is wrong and so is the provider
        // password.
        UnifileActivity activity = startWithContainer("not-" + token, "wrong");
        AppDriver.tap(activity, "Acme");
        waitForDialog("The licence could not be validated.");
        // Dismisses the licence error so the container can be tapped again.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        // Takes the first file in Licenses, so exactly one licence is expected, and rewrites it
        // with the right token and this service's URL.
        File licence = new File(activity.getFilesDir(), "Licenses").listFiles()[0];
        FileUtils.writeStringToFile(licence, "{\"TokenKey\":\"" + token + "\",\"ServiceUrl\":\"" + service.url() + "\"}", "UTF-8");
        AppDriver.tap(activity, "Acme");
        // With a valid licence the container opens; the wrong password only surfaces once the
        // provider itself is listed.
        tiles(activity, "Handbooks", "Add a provider");
        AppDriver.tap(activity, "Handbooks");
        waitForDialog("The user name or password was not accepted.");
    }
}
