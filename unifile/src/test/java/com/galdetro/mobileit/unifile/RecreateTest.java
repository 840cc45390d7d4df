/*
 * Checks that the activity restores its state when AppDriver's Robolectric controller recreates
 * it. This covers a provider's listing and breadcrumb, the hub, the help overlay, and the licence
 * and credentials dialogs with their typed text and focus. recreate returns the new activity, and
 * recreateWithDialog also requires that a different dialog is showing after the rebuild.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecreateTest {

    static UnifileActivity recreate() {
        // The old activity is destroyed, so callers must use the returned instance, as the tests
        // do by reassigning.
        AppDriver.controller.recreate();
        // Lets work posted during recreation finish before the new activity is inspected.
        AppDriver.idle();
        return AppDriver.controller.get();
    }

    static Dialog shownDialog() {
        // Fails the test unless the latest dialog is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Recreates the activity and returns the dialog it shows anew. */
    static Dialog recreateWithDialog() {
        Dialog before = shownDialog();
        recreate();
        Dialog after = shownDialog();
        // A different instance proves the dialog was rebuilt by the new activity, not left over
        // from the old one.
        assertNotSame(before, after);
        return after;
    }

    @Test
    public void recreateInsideAProviderShowsItsItemsAndBreadcrumbAgain() throws Exception {
        UnifileActivity activity = AppDriver.start();
        File docs = new File(activity.getFilesDir(), "Local Documents");
        // Two local files give the restored listing a known order to compare.
        FileUtils.writeStringToFile(new File(docs, "notes.txt"), "hello", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(docs, "plan.doc"), "plan", StandardCharsets.UTF_8);
        AppDriver.tap(activity, "Local Documents");
        activity = recreate();
        assertEquals(Arrays.asList("notes.txt", "plan.doc"), AppDriver.tiles(activity));
        // Inside a provider the breadcrumb holds just its name after recreation.
        assertEquals(Collections.singletonList("Local Documents"), LocalDocumentsTest.breadcrumb());
    }

    @Test
    public void recreateAtTheHubShowsTheHub() {
        AppDriver.start();
        UnifileActivity activity = recreate();
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));
        // At the hub the breadcrumb is empty after recreation.
        assertEquals(Collections.emptyList(), LocalDocumentsTest.breadcrumb());
    }

    @Test
    public void recreateReopensTheHelpOverlay() {
        UnifileActivity activity = AppDriver.start();
        activity.findViewById(R.id.help).performClick();
        AppDriver.idle();
        // The pager view is how the help overlay is recognised.
        assertNotNull(recreateWithDialog().findViewById(R.id.pager));
    }

    @Test
    public void recreateReopensTheLicenceViewWithWhatWasTyped() {
        UnifileActivity activity = AppDriver.start();
        activity.findViewById(R.id.enterprise).performClick();
        AppDriver.idle();
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText("ann@example.org");
        EditText code = (EditText) dialog.findViewById(R.id.licenseEditText);
        code.setText("ABCD-1234");
        // Focus is moved to the second field, so restoring focus is tested, not just the text.
        code.requestFocus();
        dialog = recreateWithDialog();
        assertEquals("ann@example.org", ((EditText) dialog.findViewById(R.id.emailEditText)).getText().toString());
        code = (EditText) dialog.findViewById(R.id.licenseEditText);
        assertEquals("ABCD-1234", code.getText().toString());
        assertTrue(code.hasFocus());
    }

    @Test
    public void recreateReopensTheCredentialsPromptWithWhatWasTyped() {
        UnifileActivity activity = AppDriver.start();
        // No user or password, so tapping the provider opens the credentials prompt.
        AppDriver.addProvider(activity, "FTP", "Office", "127.0.0.1", null, null);
        AppDriver.tap(activity, "Office");
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.credentialsEditText1)).setText("ann");
        EditText password = (EditText) dialog.findViewById(R.id.credentialsEditText2);
        password.setText("secret");
        // Focus goes to the password field, which must still hold it after recreation.
        password.requestFocus();
        dialog = recreateWithDialog();
        assertEquals("ann", ((EditText) dialog.findViewById(R.id.credentialsEditText1)).getText().toString());
        password = (EditText) dialog.findViewById(R.id.credentialsEditText2);
        assertEquals("secret", password.getText().toString());
        assertTrue(password.hasFocus());
    }
}
