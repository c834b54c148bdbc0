package br.com.taltabex.muaway.game.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device facts that the game and the sign-in service use to tell devices apart.
 */
public class AndroidOS {

    /**
     * Android 8 and 9 read the serial, which needs READ_PHONE_STATE (both activities ask for it
     * first there); older versions read Build.SERIAL. From Android 10 apps can't read the serial,
     * and where it stays unknown the device's ANDROID_ID stands in, so the id is stable for a
     * device.
     */
    public String getHardwareId(Context context) {
        String id = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                id = Build.getSerial();
            } catch (SecurityException e) {
                id = null;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            id = Build.SERIAL;
        }
        if (id == null || id.isEmpty() || Build.UNKNOWN.equals(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id != null ? id : "";
    }

    public boolean isProbablyEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
