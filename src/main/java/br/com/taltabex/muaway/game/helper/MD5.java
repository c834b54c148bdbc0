/*
 * Computes lowercase hex MD5 digests. calculateMD5 hashes a string's UTF-8 bytes, and checkMD5
 * streams a file through the digest and compares the result with an expected hex string. Both
 * encode through toHexLower.
 */
package br.com.taltabex.muaway.game.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {
    private MD5() {}

    public static String calculateMD5(String input) {
        try {
            // A null input is hashed as an empty string instead of throwing.
            String in = input == null ? "" : input;
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(in.getBytes(StandardCharsets.UTF_8));
            return toHexLower(digest);
        } catch (NoSuchAlgorithmException e) {
            // Callers get an empty string instead of an exception when no MD5 provider is
            // available.
            return "";
        }
    }

    public static boolean checkMD5(String md5, File file) {
        // A null argument, or a path that is missing or a directory, yields false without opening
        // anything.
        if (md5 == null || file == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[32768];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            // The case-insensitive comparison lets uppercase expected hashes match the lowercase
            // output.
            return toHexLower(md.digest()).equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    private static String toHexLower(byte[] bytes) {
        final char[] out = new char[bytes.length * 2];
        final char[] hex = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0–255, so byte -1 becomes 255 and encodes as
            // "ff".
            int v = bytes[i] & 0xFF;
            out[i * 2] = hex[v >>> 4];
            out[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(out);
    }
}
