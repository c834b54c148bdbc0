/*
 * Robolectric tests of the game activity: what it hands the native core on start, the permission
 * round on Android 9, the on-screen keyboard, the web overlays and in-game sign-in. Calls into the
 * core are checked through the lines they print, read back with coreOutput(). Overlays are found
 * by walking the content view with find(), and each step is followed by idle() so that posted UI
 * work has run before anything is checked.
 */
package br.com.taltabex.muaway.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class GameSDLActivityTest extends AppTestSupport {

    @Test
    public void startSetsVersionAndHardwareIdAndSignsInFromViewIntents() throws Exception {
        // The redirect for erin is the launch intent itself, so signing in starts from onCreate
        // with no tap.
        ActivityController<GameSDLActivity> controller =
                Robolectric.buildActivity(GameSDLActivity.class, redirectFor("erin")).setup();
        // setup() has returned, so the version and the hardware id were handed over during
        // start-up.
        assertTrue(coreOutput().contains("core: SetGameVersion 3.4.34 3075 test-server=0 platform=3"));
        // At SDK 35 no serial is read, so ANDROID_ID, here DEVICE_ID, becomes the hardware id.
        assertTrue(coreOutput().contains("core: SetHardwareId " + DEVICE_ID + " emulator=0"));
        waitFor(() -> "erin".equals(setting("authentication_username")));
        assertFalse(setting("authentication_jwt_token").isEmpty());
        // A second redirect delivered to the running activity must replace the signed-in user.
        controller.newIntent(redirectFor("frank"));
        waitFor(() -> "frank".equals(setting("authentication_username")));
    }

    @Test
    public void onAndroid8Or9TheGameAsksForPhoneStateFirstAndStartsOnItsResult() {
        // SDK 28 is Android 9, where the hardware id reads the serial and so needs
        // READ_PHONE_STATE.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Only create() runs, so the activity is not started or resumed yet.
            ActivityController<GameSDLActivity> controller = Robolectric.buildActivity(GameSDLActivity.class).create();
            GameSDLActivity game = controller.get();
            // What Android checks after onCreate, and throws on when it is false.
            assertTrue((Boolean) ReflectionHelpers.getField(game, "mCalled"));
            // The core gets no hardware id until the permission request is answered.
            assertFalse(coreOutput().contains("core: SetHardwareId"));
            ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
            // Start and resume come before the answer, in the order Android delivers a permission
            // result.
            controller.start().resume();
            // Granting the permission lets the deferred start-up run.
            game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertTrue(coreOutput().contains("core: SetGameVersion 3.4.34 3075 test-server=0 platform=3"));
            assertTrue(coreOutput().contains("core: SetHardwareId "));
        } finally {
            // SDK_INT is a static shared by all tests, so it goes back to 35 even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void keyboardOverlayCommitsOnSendAndHidesOnBack() {
        GameSDLActivity game = Robolectric.buildActivity(GameSDLActivity.class).setup().get();
        // With these arguments the overlay opens as a password text field that holds abc.
        GameSDLActivity.showKeyboardOverlay("abc", 8, 1);
        idle();
        EditText edit = find(game, EditText.class);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertEquals("abc", edit.getText().toString());
        // Changes the type of the overlay already showing: 2 turns it into a number field.
        GameSDLActivity.setKeyboardType(2);
        idle();
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        edit.setText("12345");
        // Send hands the field's text to the core and removes the field.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertTrue(coreOutput().contains("core: nativeOverlayCommit 12345"));
        assertEquals(null, find(game, EditText.class));

        GameSDLActivity.showKeyboardOverlay("draft", 0, 0);
        idle();
        // Back must hide the overlay without committing, so setActive 0 is the core's last line.
        find(game, EditText.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(null, find(game, EditText.class));
        assertFalse(coreOutput().contains("nativeOverlayCommit draft"));
        // trim drops the trailing line break after the last printed line.
        assertTrue(coreOutput().trim().endsWith("core: nativeOverlaySetActive 0"));
    }

    /** The captcha and news overlays share one WebView, made once per process. */
    @Test
    public void webOverlaysLoadCaptchaAndNewsAndClose() throws Exception {
        // The captcha page URL is built from these two settings.
        MuAwaYApplication.SettingWrapperSetValue("hcaptcha_site_key", "site-1");
        MuAwaYApplication.SettingWrapperSetValue("display_language", "pt");
        GameSDLActivity game = Robolectric.buildActivity(GameSDLActivity.class).setup().get();
        GameSDLActivity.showCaptchaOverlay();
        idle();
        WebView web = find(game, WebView.class);
        View overlay = (View) web.getParent();
        ShadowWebView shadow = shadowOf(web);
        // For example, site-1 and pt give /android.html?sitekey=site-1&lang=pt.
        assertEquals(server().url() + "/android.html?sitekey=site-1&lang=pt", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The bridge's class is not visible to the test, so its method is called by reflection, as
        // the page's JavaScript would call it.
        Object bridge = shadow.getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("handleCallback", String.class).invoke(bridge, "token-1");
        idle();
        assertTrue(coreOutput().contains("core: HCaptchaResultTokenJNI token-1"));
        // Once a token arrives, it is handed to the core and the overlay is hidden.
        assertEquals(View.GONE, overlay.getVisibility());

        // The same overlay and web view are reused, so only the loaded URL changes.
        GameSDLActivity.showNewsOverlay();
        idle();
        assertEquals(server().url() + "/game-news/pt", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The first Button under the content view is taken as the overlay's close button.
        find(game, Button.class).performClick();
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void inGameSignInOpensTheAuthPageAndPollsAndTakesTheRedirectFromTheLauncher() throws Exception {
        ActivityController<GameSDLActivity> controller = Robolectric.buildActivity(GameSDLActivity.class).setup();
        GameSDLActivity game = controller.get();
        // Starting sign-in from the game opens the auth page in a browser.
        game.startAuthentication();
        idle();
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page URL carries a service-id for this sign-in.
        assertTrue(browser.getDataString().startsWith(server().url() + "/en/?service-id="));
        // No intent reaches the game here; it learns of the sign-in on its own while waitFor moves
        // the clock.
        String redirect = signInOnAuthPage(browser.getDataString(), "gina");
        waitFor(() -> "gina".equals(setting("authentication_username")));
        assertFalse(setting("authentication_token").isEmpty());
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());

        // The browser hands the same code to the launcher, which passes it on to the running game.
        LauncherActivity launcher = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // The launcher forwards the redirect and finishes instead of running its chain.
        assertTrue(launcher.isFinishing());
        Intent forwarded = nextStartedActivity();
        assertEquals(GameSDLActivity.class.getName(), forwarded.getComponent().getClassName());
        // Hands the forwarded intent to the running game, as Android would.
        controller.newIntent(forwarded);
        idle();
        // The server has seen one sign-in request over the whole test, so the forwarded redirect
        // does not repeat it.
        assertEquals(1, served("/v1/game/sign-in"));
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        // Runs due main-looper work without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(GameSDLActivity game, Class<T> type) {
        // The search starts at the activity's content view.
        return find((ViewGroup) game.findViewById(android.R.id.content), type);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        // Depth-first in child order; returns the first match, or null when none is found.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            // The children of a WebView are skipped, so the search never walks into the page view.
            if (child instanceof ViewGroup && !(child instanceof WebView)) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
