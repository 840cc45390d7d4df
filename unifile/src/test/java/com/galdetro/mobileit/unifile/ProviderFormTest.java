/*
 * Tests the personal hub's provider forms under Robolectric: adding cloud and network providers,
 * name checks, editing with a rename and the domain switch, a provider folder without settings,
 * deleting, and domain credentials kept in the account. Each test drives the activity through
 * AppDriver and reads back the JSON in Personal/<name>/Provider-Settings.txt through the settings
 * helper. pick opens one row of the settings list, building every row's view first.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galdetro.androidlibraries.Security;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProviderFormTest {

    @Test
    public void addNetworkAndCloudProvidersShowTheirTiles() throws Exception {
        UnifileActivity activity = AppDriver.start();
        // A cloud type is added with an empty URI, user and password, and its form hides the URI
        // field.
        AppDriver.addProvider(activity, "SkyDrive", "Drive", "", "", "");
        assertEquals(View.GONE, activity.findViewById(R.id.URIEditText).getVisibility());
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1/pub", "ann", "secret");
        // Opening the form for a network type shows the URI field again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.URIEditText).getVisibility());
        // The exact list fixes the order: providers by name, then Local Documents, then the add
        // tile.
        assertEquals(Arrays.asList("Drive", "Files", "Local Documents", "Add a provider"), AppDriver.tiles(activity));
        GridView grid = AppDriver.grid(activity);
        // Adapter position 0 is the first tile, Drive, and its logo comes from its provider type.
        ImageView logo = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_type_image);
        assertEquals(R.drawable.skydrive_colour_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The cloud provider's file holds only name, type and the domain flag, with no empty Uri,
        // Username or Password keys.
        assertEquals("{\"ProviderName\":\"Drive\",\"ProviderType\":\"SkyDrive\",\"UseDomainCredentials\":\"false\"}",
                FileUtils.readFileToString(new File(activity.getFilesDir(), "Personal/Drive/Provider-Settings.txt"), "UTF-8"));
        // A network provider stores every field, the password included, as typed.
        Map<?, ?> settings = settings(activity, "Files");
        assertEquals("FTP", settings.get("ProviderType"));
        assertEquals("127.0.0.1/pub", settings.get("Uri"));
        assertEquals("ann", settings.get("Username"));
        assertEquals("secret", settings.get("Password"));
        assertEquals("false", settings.get("UseDomainCredentials"));
    }

    @Test
    public void formRefusesAnEmptyOrUsedName() {
        UnifileActivity activity = AppDriver.start();
        // An empty name is refused with a toast and no provider is created.
        AppDriver.addProvider(activity, "FTP", "", "127.0.0.1", "ann", "secret");
        assertEquals("Please enter a provider name", ShadowToast.getTextOfLatestToast());
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1", "ann", "secret");
        // A name already in use is refused even for another type, and the first provider's
        // settings stay as they were.
        AppDriver.addProvider(activity, "SFTP", "Files", "127.0.0.1", "bob", "other");
        assertEquals("Files already exists, Please use a different name.", AppDriver.dialogMessage());
        assertEquals("FTP", settings(activity, "Files").get("ProviderType"));
    }

    @Test
    public void editRenamesAndKeepsTheDomainSwitch() throws Exception {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "Windows Share", "Share", "server/share", "ann", "secret");
        // The settings button opens the list of providers to edit.
        activity.findViewById(R.id.settings).performClick();
        AppDriver.idle();
        ListView list = (ListView) activity.findViewById(R.id.providerList);
        assertEquals("Share", list.getAdapter().getItem(0));
        // Clicking the first row opens the edit form filled from that provider's settings.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("server/share", ((TextView) activity.findViewById(R.id.URIEditText)).getText().toString());
        ((TextView) activity.findViewById(R.id.ProviderNameEditText)).setText("Team");
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        // Renames the provider and turns on domain credentials in one submit.
        activity.findViewById(R.id.submit).performClick();
        AppDriver.idle();

        // The old folder is gone; the settings now live under the new name.
        assertFalse(new File(activity.getFilesDir(), "Personal/Share").exists());
        Map<?, ?> settings = settings(activity, "Team");
        assertEquals("Team", settings.get("ProviderName"));
        assertEquals("true", settings.get("UseDomainCredentials"));
        // With domain credentials on, no Password key is stored.
        assertNull(settings.get("Password"));
        // After the rename the exact order is Local Documents, Team, then the add tile.
        assertEquals(Arrays.asList("Local Documents", "Team", "Add a provider"), AppDriver.tiles(activity));
    }

    @Test
    public void editRefusesAUsedNameAndReportsAFolderWithoutSettings() throws Exception {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1/a", "ann", "secret");
        AppDriver.addProvider(activity, "FTP", "Other", "127.0.0.1/b", "ann", "secret");
        // A bare folder with no settings file still appears in the list under its folder name.
        new File(activity.getFilesDir(), "Personal/Old").mkdir();
        activity.findViewById(R.id.settings).performClick();
        AppDriver.idle();
        pick(activity, "Old");
        assertTrue(AppDriver.dialogMessage().startsWith("The provider settings could not be read."));
        // Dismisses the settings error before picking another row.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        pick(activity, "Files");
        ((TextView) activity.findViewById(R.id.ProviderNameEditText)).setText("Other");
        activity.findViewById(R.id.submit).performClick();
        AppDriver.idle();
        assertEquals("Other already exists, Please use a different name.", AppDriver.dialogMessage());
        // Both providers keep their own URI, so the refused rename changed neither file.
        assertEquals("127.0.0.1/a", settings(activity, "Files").get("Uri"));
        assertEquals("127.0.0.1/b", settings(activity, "Other").get("Uri"));
    }

    /** Shows every row of the provider settings list and picks the named one. */
    private static void pick(UnifileActivity activity, String provider) {
        ListView list = (ListView) activity.findViewById(R.id.providerList);
        // Stays -1 when no row matches the name.
        int picked = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row's view as the list would when showing it, before any row is clicked.
            list.getAdapter().getView(i, null, list);
            // With duplicate names the last match wins.
            if (provider.equals(list.getAdapter().getItem(i))) {
                picked = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(picked, null, list), picked, picked);
        AppDriver.idle();
    }

    @Test
    public void deleteAsksThenRemovesTheProvider() {
        UnifileActivity activity = AppDriver.start();
        AppDriver.addProvider(activity, "FTP", "Files", "127.0.0.1", "ann", "secret");
        // Long-presses the tile and chooses Delete, which asks before removing anything.
        AppDriver.longPress(activity, "Files", "Delete");
        assertEquals("Are you sure you want to delete the provider Files", AppDriver.dialogMessage());
        // Confirming removes the provider's folder and its tile.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(activity.getFilesDir(), "Personal/Files").exists());
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));
        // Choosing Cancel from the Local Documents menu leaves the Personal folder in place.
        AppDriver.longPress(activity, "Local Documents", "Cancel");
        assertTrue(new File(activity.getFilesDir(), "Personal").exists());
    }

    @Test
    public void domainCredentialsAreAskedOnceAndKeptInTheAccount() throws Exception {
        UnifileActivity activity = AppDriver.start();
        // Null user and password for this type turn on domain credentials and store no Username.
        AppDriver.addProvider(activity, "Windows Share", "Share", "127.0.0.1:1/share", null, null);
        assertEquals("true", settings(activity, "Share").get("UseDomainCredentials"));
        assertNull(settings(activity, "Share").get("Username"));

        AppDriver.tap(activity, "Share");
        // The tap opens the credentials prompt, which is the latest dialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.credentialsEditText1)).setText("CORP\\ann");
        ((EditText) prompt.findViewById(R.id.credentialsEditText2)).setText("secret");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving goes on with the listing; no server answers there, so it ends in an error.
        AppDriver.waitFor(() -> !"NoError".equals(ErrorManager.errorCode));

        // The account is of type "unifile" and named after the hub, Personal.
        Account[] accounts = AccountManager.get(activity).getAccountsByType("unifile");
        assertEquals("Personal", accounts[0].name);
        // The key in AesKey.txt decrypts the account password into JSON that holds the typed
        // username.
        String key = FileUtils.readFileToString(new File(activity.getFilesDir(), "AesKey.txt"), "UTF-8");
        String stored = new Security().aesDecrypt(key, AccountManager.get(activity).getPassword(accounts[0]));
        assertEquals("CORP\\ann", new Gson().fromJson(stored, Map.class).get("Username"));

        // Clears the dialogs and the error code so the second tap is judged on its own.
        ShadowDialog.reset();
        ErrorManager.errorCode = "NoError";
        AppDriver.tap(activity, "Share");
        // The second tap takes the username from the account and opens no prompt.
        assertEquals("CORP\\ann", UnifileActivity.company_username);
        assertFalse(UnifileActivity.isCredentialsViewOpen);
        // No server answers there: the listing ends in an error, as it should.
        AppDriver.waitFor(() -> !"NoError".equals(ErrorManager.errorCode));
    }

    /**
     * Parses the provider's settings JSON into a Map.
     */
    private static Map<?, ?> settings(UnifileActivity activity, String provider) {
        try {
            return new Gson().fromJson(FileUtils.readFileToString(
                    new File(activity.getFilesDir(), "Personal/" + provider + "/Provider-Settings.txt"), "UTF-8"), Map.class);
        } catch (Exception e) {
            // Any read or parse failure becomes an AssertionError, so callers that declare no
            // checked exceptions can use it.
            throw new AssertionError(e);
        }
    }
}
