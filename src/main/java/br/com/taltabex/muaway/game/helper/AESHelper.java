/*
 * Encrypts and decrypts strings with AES-256 in GCM mode, wrapping the result as Base64 of a JSON
 * object. encrypt draws a fresh 12-byte IV, splits the cipher output into ciphertext and 16-byte
 * tag, and stores iv, value, mac and tag as Base64 fields. decrypt reverses this, rejoining value
 * and tag before the cipher checks them. The key is fixed at construction, from raw bytes or hex
 * text, and both directions use it.
 */
package br.com.taltabex.muaway.game.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AESHelper {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Tag size in bytes; it matches the 128-bit tag given to GCMParameterSpec, and encrypt uses it
     * to cut the tag off the end of the cipher output.
     */
    private static final int GCM_TAG_LENGTH = 16;
    private static final int KEY_LENGTH = 32;

    private final SecretKeySpec secretKey;
    private final SecureRandom secureRandom;

    /**
     * Rejects any key that is not exactly 32 bytes, so a 16-byte key throws
     * IllegalArgumentException here.
     */
    public AESHelper(byte[] keyBytes) {
        if (keyBytes.length != KEY_LENGTH) {
            throw new IllegalArgumentException("Key must be 256 bits (32 bytes)");
        }
        this.secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
        this.secureRandom = new SecureRandom();
    }


    /**
     * The hex text must yield 32 bytes, that is 64 hex digits once prefixes, commas and whitespace
     * are stripped.
     */
    public static AESHelper fromHexKey(String hexKey) {
        byte[] keyBytes = hexStringToByteArray(hexKey);
        return new AESHelper(keyBytes);
    }

    /**
     * Encrypt data using AES-GCM
     */
    public String encrypt(String plainText) {
        try {
            // Generate random IV (12 bytes for GCM)
            byte[] iv = new byte[12];
            // A new random IV on each call means encrypting the same text twice gives different
            // output.
            secureRandom.nextBytes(iv);

            // Initialize cipher
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);

            // Perform encryption
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // Extract ciphertext (all bytes except last 16 bytes which is the tag)
            int cipherLength = encrypted.length - GCM_TAG_LENGTH;
            // doFinal returns the ciphertext followed by the tag, so for the 2-byte text "hi"
            // encrypted has 18 bytes: 2 go to cipherBytes and 16 to tagBytes.
            byte[] cipherBytes = new byte[cipherLength];
            byte[] tagBytes = new byte[GCM_TAG_LENGTH];

            System.arraycopy(encrypted, 0, cipherBytes, 0, cipherLength);
            System.arraycopy(encrypted, cipherLength, tagBytes, 0, GCM_TAG_LENGTH);

            // Create JSON payload
            JSONObject json = new JSONObject();
            // NO_WRAP keeps each field on one line; decrypt reads iv, value and tag but never mac.
            json.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            json.put("value", Base64.encodeToString(cipherBytes, Base64.NO_WRAP));
            json.put("mac", ""); // Empty for GCM
            json.put("tag", Base64.encodeToString(tagBytes, Base64.NO_WRAP));

            // Return Base64 encoded JSON (no extra newlines/spaces)
            return Base64.encodeToString(
                    json.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP
            );

        } catch (Exception e) {
            // Any failure, including JSON errors, surfaces as an unchecked RuntimeException with
            // the cause attached.
            throw new RuntimeException("Encryption failed", e);
        }
    }

    /**
     * Decrypt data using AES-GCM
     */
    public String decrypt(String cipherText) {
        try {
            // Decode from Base64 to get JSON
            byte[] decoded = Base64.decode(cipherText, Base64.DEFAULT);
            String jsonString = new String(decoded, StandardCharsets.UTF_8);

            // Parse JSON
            JSONObject json = new JSONObject(jsonString);
            // getString throws if iv, value or tag is absent, and that exception ends in the catch
            // below.
            byte[] iv = Base64.decode(json.getString("iv"), Base64.DEFAULT);
            byte[] valueBytes = Base64.decode(json.getString("value"), Base64.DEFAULT);
            byte[] tagBytes = Base64.decode(json.getString("tag"), Base64.DEFAULT);

            // Combine ciphertext and tag for Java's AEAD input
            byte[] ciphertextWithTag = new byte[valueBytes.length + tagBytes.length];
            // Java's GCM decryption expects the tag appended after the ciphertext, the same layout
            // encrypt split apart.
            System.arraycopy(valueBytes, 0, ciphertextWithTag, 0, valueBytes.length);
            System.arraycopy(tagBytes, 0, ciphertextWithTag, valueBytes.length, tagBytes.length);

            // Initialize cipher
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);

            // Perform decryption
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            // If the key, IV, ciphertext or tag do not match, doFinal fails tag verification and
            // nothing is returned.
            byte[] decrypted = cipher.doFinal(ciphertextWithTag);

            return new String(decrypted, StandardCharsets.UTF_8);

        } catch (Exception e) {
            throw new RuntimeException("Decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Convert hex string to byte array
     */
    private static byte[] hexStringToByteArray(String hex) {
        // Strips 0x prefixes, commas and whitespace, so input like "0x1A, 0x2B" becomes "1A2B".
        hex = hex.replaceAll("0x", "");
        hex = hex.replaceAll("[,\\s\\n\\r]", "");
        hex = hex.toUpperCase();

        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have even length");
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of digits forms one byte, with the high digit shifted left four bits: "1A"
            // gives 1*16+10 = 26.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
