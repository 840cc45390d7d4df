/*
 * Checks the licence flow against an HTTP server whose URL the app reads from the
 * unifile.licenseServer property. The first test walks the licence dialog through cancel, a
 * missing field and a refusal from LicenseServerStandIn. The second answers every request with 403
 * and records it, to check that startup asks for the sample container once and that a refusal
 * writes no licence.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetro.stubs.licenseserver.LicenseServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private HttpServer server;

    @After
    public void stop() {
        // Cleared even when no server was started, so the property never leaks into later tests.
        System.clearProperty("unifile.licenseServer");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void licenceViewAsksForBothFieldsThenShowsTheRefusal() throws Exception {
        server = LicenseServerStandIn.start(0);
        System.setProperty("unifile.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort());
        UnifileActivity activity = AppDriver.start();
        activity.findViewById(R.id.enterprise).performClick();
        AppDriver.idle();
        assertTrue(UnifileActivity.isLicenseViewOpen);
        // The negative button must close the dialog and reset the static isLicenseViewOpen flag.
        AppDriver.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(UnifileActivity.isLicenseViewOpen);

        activity.findViewById(R.id.enterprise).performClick();
        AppDriver.idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView validation = (TextView) dialog.findViewById(R.id.validationText);
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText("user@example.com");
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter your email and access code", validation.getText().toString());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.licenseEditText)).setText("ABC-123");
        AppDriver.press(AlertDialog.BUTTON_POSITIVE);
        // Returns null while the licence dialog still shows; once it closes, returns the message
        // of the dialog that replaced it.
        String message = AppDriver.waitFor(new Callable<String>() {
            public String call() {
                return dialog.isShowing() ? null : AppDriver.dialogMessage();
            }
        });
        assertTrue(message, message.startsWith("The licence could not be validated."));
        // A refusal writes nothing into Licenses, and the home grid keeps only its two built-in
        // tiles.
        assertEquals(0, new File(activity.getFilesDir(), "Licenses").list().length);
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));
    }

    @Test
    public void sampleContainerIsAskedForOnceAndItsRefusalWritesNothing() throws Exception {
        final List<String> asked = new CopyOnWriteArrayList<String>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records the path together with the AccessCode header, so the test checks both the
            // resource asked for and the code sent.
            asked.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("AccessCode"));
            // -1 means the response has no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("unifile.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort());
        UnifileActivity activity = AppDriver.start();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !asked.isEmpty();
            }
        });
        // Waits a little longer, so any further request or UI update would show up before the
        // checks.
        AppDriver.sleep(300);
        AppDriver.idle();
        assertEquals(Arrays.asList("/sampleContainer YOUR_SAMPLE_ACCESS_CODE"), asked);
        assertEquals(0, new File(activity.getFilesDir(), "Licenses").list().length);
        assertEquals(Arrays.asList("Local Documents", "Add a provider"), AppDriver.tiles(activity));

        // A second start must not ask again, so the recorded list stays at one entry.
        AppDriver.start();
        AppDriver.sleep(300);
        assertEquals(1, asked.size());
    }
}
