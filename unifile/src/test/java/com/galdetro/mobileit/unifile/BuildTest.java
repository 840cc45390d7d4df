/*
 * Robolectric checks that build-generated resources reach the app and that the Security AES helper
 * round-trips text on a single line.
 */
package com.galdetro.mobileit.unifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.galdetro.androidlibraries.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void aaptResourcesReachTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // Looks up the string named Local in the providerRegistration resource type; its value
        // names the factory class of the local provider.
        int id = context.getResources().getIdentifier("Local", "providerRegistration", context.getPackageName());
        assertEquals("com.galdetro.mobileit.unifile.localdocuments.LocalDocumentsFactory", context.getString(id));
        assertEquals("Local Documents", context.getString(R.string.local_documents));
    }

    @Test
    public void securityRoundTripsOnOneLine() {
        Security security = new Security();
        String key = security.aesKeyGenerator();
        // A non-ASCII character and 200 extra characters make the text long and not plain ASCII.
        String text = "{\"Username\":\"me\",\"Password\":\"p\u00e4ss\"}" + "x".repeat(200);
        String cipher = security.aesEncrypt(key, text);
        assertFalse(cipher.contains("\n"));
        // Encrypting the same text twice with one key gives different ciphertexts, yet the first
        // still decrypts back to the text.
        assertNotEquals(cipher, security.aesEncrypt(key, text));
        assertEquals(text, security.aesDecrypt(key, cipher));
    }
}
