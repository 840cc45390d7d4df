/*
 * Wraps JCA ciphers and SHA-256 in string methods that report failures as
 * IllegalArgumentException, with the cause attached. The three AES methods share the private aes
 * routine. On encryption it lets the cipher draw a random IV and prepends it; on decryption it
 * reads the IV back from the first 16 bytes, so the Base64 key is all the two sides must share.
 * rsaEncrypt builds its key from numbers that xmlNumber pulls out of key XML, and text is encoded
 * as UTF-8 before any cipher or digest.
 */
package com.galdetro.androidlibraries;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's cryptography. Keys and ciphertexts are single-line Base64 strings, so they can be
 * written as lines of a file or sent as HTTP headers. An AES ciphertext is the 16-byte IV
 * followed by AES/CBC/PKCS5Padding output; checksums are hex SHA-256.
 */
public class Security {
    /**
     * Keeps encoded keys and ciphertexts on one line; the same flag is used when decoding them.
     */
    private static final int FLAGS = Base64.NO_WRAP;

    /** A new random 128-bit AES key. */
    public String aesKeyGenerator() {
        // 16 random bytes encode to 24 Base64 characters, ending in ==.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, FLAGS);
    }

    public String aesEncrypt(String key, String text) {
        try {
            // A 5-byte text pads to one 16-byte block, so the result is 16 IV bytes plus 16 cipher
            // bytes: 32 bytes, or 44 Base64 characters.
            return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, key, text.getBytes("UTF-8")), FLAGS);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String aesDecrypt(String key, String cipherText) {
        try {
            return new String(aesDecryptRaw(key, Base64.decode(cipherText, FLAGS)), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * data must hold at least the 16 IV bytes, followed by a whole number of 16-byte blocks, or
     * the cipher throws.
     */
    public byte[] aesDecryptRaw(String key, byte[] data) {
        return aes(Cipher.DECRYPT_MODE, key, data);
    }

    /**
     * Encrypts text with the public key given as .NET RSA key XML
     * (&lt;RSAKeyValue&gt;&lt;Modulus&gt;..&lt;/Modulus&gt;&lt;Exponent&gt;..&lt;/Exponent&gt;&lt;/RSAKeyValue&gt;).
     */
    public String rsaEncrypt(String rsaKeyXml, String text) {
        try {
            RSAPublicKeySpec spec = new RSAPublicKeySpec(xmlNumber(rsaKeyXml, "Modulus"), xmlNumber(rsaKeyXml, "Exponent"));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
            // PKCS#1 padding uses 11 bytes, so a 1024-bit key takes at most 117 bytes of UTF-8
            // text.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), FLAGS);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String checksumCalculator(String text) {
        try {
            return checksumCalculatorRaw(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String checksumCalculatorRaw(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            // Formatter treats a negative byte as unsigned, so -1 becomes ff, and the 32-byte
            // digest gives 64 hex digits.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private byte[] aes(int mode, String key, byte[] data) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(key, FLAGS), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.ENCRYPT_MODE) {
                // With no IvParameterSpec given, encryption picks a random IV, which getIV then
                // returns for the prefix.
                cipher.init(mode, keySpec, new SecureRandom());
                byte[] body = cipher.doFinal(data);
                byte[] result = new byte[16 + body.length];
                System.arraycopy(cipher.getIV(), 0, result, 0, 16);
                System.arraycopy(body, 0, result, 16, body.length);
                return result;
            }
            cipher.init(mode, keySpec, new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private BigInteger xmlNumber(String xml, String tag) {
        // Takes the first match only and trims the whitespace around the value; the value may not
        // contain <.
        Matcher m = Pattern.compile("<" + tag + ">\\s*([^<]*?)\\s*</" + tag + ">").matcher(xml);
        if (!m.find()) {
            throw new IllegalArgumentException("No " + tag + " in the RSA key");
        }
        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80 or
        // more still gives a positive value; AQAB, bytes 01 00 01, gives 65537.
        return new BigInteger(1, Base64.decode(m.group(1), Base64.DEFAULT));
    }
}
