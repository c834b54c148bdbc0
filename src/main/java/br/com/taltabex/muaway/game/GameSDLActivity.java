/*
 * Hosts the game's native SDL runtime in an Android activity and adds the Java services that
 * native code reaches through static methods: a single-line text-entry overlay, a reusable WebView
 * overlay for a captcha page or a news page, a browser-based sign-in flow, and process exit.
 * Start-up first points the native file helpers at the app's assets and a files directory. After
 * an optional phone-state permission prompt on Android 8 and 9, it passes the version and hardware
 * id to native code and, unless it already ran, calls SDL's own onCreate. Sign-in opens a Custom
 * Tab carrying a fresh handoff token. Either a deep link with a code or a polling loop on a
 * main-looper handler then yields an auth code, which is exchanged once for session values stored
 * as settings. Overlay views live in static fields shared with native callbacks, and all view
 * changes run on the UI thread.
 */
package br.com.taltabex.muaway.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import br.com.taltabex.muaway.game.helper.AndroidOS;
import br.com.taltabex.muaway.game.helper.MD5;
import br.com.taltabex.muaway.game.launcher.AuthGameHandoffResponse;
import br.com.taltabex.muaway.game.launcher.AuthGameSignInResponse;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;

import java.util.Locale;
import java.util.UUID;

import org.libsdl.app.SDLActivity;

/**
 * The activity state below is per instance, while the overlay fields further down are static, so
 * they outlive any single instance and are shared by the static entry points.
 */
public class GameSDLActivity extends SDLActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1001;
    /**
     * Set on the first pass through startSdl so that the version, hardware id and SDL start-up run
     * at most once per instance.
     */
    private boolean sdlStarted = false;
    /**
     * Holds the onCreate bundle while the permission dialog is open, then is handed to startSdl
     * and cleared.
     */
    private Bundle pendingSdlSavedInstanceState = null;
    /**
     * True once SDLActivity.onCreate has already been called on the permission path, so startSdl
     * must not call it a second time.
     */
    private boolean sdlActivityCreated = false;

    /**
     * Starts at 1 but is replaced in onCreate by resolvePlatformCode, so 3 is what reaches
     * SetGameVersion, the sign-in body and the breadcrumbs.
     */
    private int platformCode = 1;

    /**
     * Filled in startSdl, or lazily in buildAuthUri if still empty; it seeds the handoff token and
     * is sent as hardwareId at sign-in.
     */
    private String hardwareSerial = "";
    /**
     * Passed to native code together with the hardware id.
     */
    private boolean isEmulator = false;

    // --- Authentication API Config ---
    private final String authWebHost = MuAwaYApplication.serviceUrl("https://id.game.example");
    /**
     * Base for both the polling GET and the sign-in POST, while authWebHost is the base of the
     * browser sign-in page.
     */
    private final String authApiHost = MuAwaYApplication.serviceUrl("https://api-auth.game.example");
    /**
     * Sent to the sign-in page as the service-id query value and used as the serviceId path
     * segment when polling.
     */
    private final String AuthApiServiceId = "<AUTH_SERVICE_ID>";

    /**
     * Regenerated by each buildAuthUri call; the polling runnable stops at once while this is null
     * or empty.
     */
    private String authApiHandoffToken = null;
    /**
     * Last auth code sent to sign-in. Empty codes are rejected before the comparison, so the
     * initial empty value never blocks a real code.
     */
    private String previousIncomingCode = "";
    /**
     * Checked at the start of each polling run, so a run that is already posted still exits after
     * stopManualPollingAuthResult.
     */
    private boolean manualPollingAuthResultCancel = false;
    /**
     * Zero means no polling session is active; otherwise it holds the wall-clock start used for
     * the 5-minute limit.
     */
    private long manualPollingAuthResultStartTime = 0;
    /**
     * Running count of failed poll requests; it is never reset and is only reported in
     * breadcrumbs.
     */
    private int authPollingErrorCount = 0;
    /**
     * Time of the last error breadcrumb, used to report poll failures at most once every 10
     * seconds.
     */
    private long lastAuthPollingErrorBreadcrumbTimeMs = 0L;

    /**
     * Bound to the main looper, so each poll run and the network call it starts are launched from
     * the UI thread.
     */
    private final Handler manualPollingAuthResultHandler = new Handler(Looper.getMainLooper());

    /**
     * Fixed platform code that overrides the field default.
     */
    private int resolvePlatformCode() {
        return 3;
    }

    /**
     * Library names for SDL to load in order, with SDL2 before the game's core library.
     */
    @Override
    protected String[] getLibraries() {
        SentryDiagnostics.breadcrumb("sdl", "GameSDLActivity.getLibraries");
        return new String[]{
                "SDL2",
                MuAwaYApplication.getCoreGameLibraryName()
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onCreate.begin", savedInstanceState);
        // Resolved before anything else because startSdl sends it to native code.
        platformCode = resolvePlatformCode();

        // Each init step is wrapped on its own so that one failure is logged as a breadcrumb and
        // does not stop the later steps or the activity creation.
        try {
            MuAwaYApplication.setContext(this);
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbWarn("android.init", "MuAwaYApplication.setContext failed",
                    "error", t.getClass().getSimpleName());
        }

        try {
            PlatformFileUtils.init_asset_manager(getAssets());
            SentryDiagnostics.breadcrumb("android.init", "PlatformFileUtils.init_asset_manager ok (GameSDLActivity)");
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbError("android.init", "PlatformFileUtils.init_asset_manager failed (GameSDLActivity)",
                    "error", t.getClass().getSimpleName());
        }

        // Prefers the canonical internal files directory and falls back to the external files
        // directory. If canonicalization throws, the plain internal path is kept.
        try {
            if (getFilesDir() != null) {
                String dirPath = getFilesDir().getPath();
                try {
                    dirPath = getFilesDir().getCanonicalPath();
                } catch (Throwable ignored) {
                }
                PlatformFileUtils.set_external_storage_path(dirPath);
                SentryDiagnostics.breadcrumb("android.init", "PlatformFileUtils.set_external_storage_path ok (GameSDLActivity, internal)",
                        "path_len", Integer.toString(dirPath != null ? dirPath.length() : 0));
            } else if (getExternalFilesDir(null) != null) {
                String dirPath = getExternalFilesDir(null).getPath();
                PlatformFileUtils.set_external_storage_path(dirPath);
                SentryDiagnostics.breadcrumb("android.init", "PlatformFileUtils.set_external_storage_path ok (GameSDLActivity, external)",
                        "path_len", Integer.toString(dirPath != null ? dirPath.length() : 0));
            } else {
                SentryDiagnostics.breadcrumbWarn("android.init", "PlatformFileUtils.set_external_storage_path skipped (GameSDLActivity)",
                        "files_dir_null", "true", "external_dir_null", "true");
            }
            // Runs inside the same try as the storage path, so an exception here is logged under
            // the storage-path failure breadcrumb.
            GfxOverrides.installDebugOverrides(this);
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbError("android.init", "PlatformFileUtils.set_external_storage_path failed (GameSDLActivity)",
                    "error", t.getClass().getSimpleName());
        }

        // Android 8/9: don't start SDL (version, hardware id) until READ_PHONE_STATE request completes;
        // SDLActivity.onCreate still runs now, as Android requires of every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Saved so the bundle can reach startSdl once the permission result arrives.
            pendingSdlSavedInstanceState = savedInstanceState;
            SentryDiagnostics.breadcrumb("android.init", "GameSDLActivity.requestPermissions(READ_PHONE_STATE)");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_READ_PHONE_STATE);
            // Marked before the call so startSdl later skips super.onCreate, which Android allows
            // to run only once per onCreate.
            sdlActivityCreated = true;
            super.onCreate(savedInstanceState);
            return;
        }

        // On every other API level, or when the permission is already granted, start-up continues
        // straight away with the original bundle.
        startSdl(savedInstanceState);
    }

    /**
     * Finishes start-up by sending the version and the hardware id to native code, running
     * SDLActivity.onCreate if it has not run yet, and handling a sign-in deep link that launched
     * the activity.
     */
    private void startSdl(Bundle savedInstanceState) {
        // If we were waiting for the permission dialog, don't try to re-enter here.
        if (sdlStarted) {
            return;
        }
        sdlStarted = true;

        try {
            // The third argument is always false here; failures are only logged, so the game still
            // starts without a version set.
            SetGameVersion(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, false, platformCode);
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbWarn("android.init", "SetGameVersion failed",
                    "error", t.getClass().getSimpleName());
        }

        try {
            final AndroidOS androidOS = new AndroidOS();
            // Hardware id and emulator flag are read together and forwarded in a single native
            // call; on any throw both keep their previous values, the empty string and false on
            // first run.
            hardwareSerial = androidOS.getHardwareId(this);
            isEmulator = androidOS.isProbablyEmulator(this);

            SetHardwareId(hardwareSerial, isEmulator);
        } catch (Throwable t) {
            SentryDiagnostics.breadcrumbWarn("android.init", "SetHardwareId failed",
                    "error", t.getClass().getSimpleName());
        }

        if (!sdlActivityCreated) {
            super.onCreate(savedInstanceState);
        }

        SentryDiagnostics.breadcrumb("android.lifecycle", "GameSDLActivity.onCreate.afterSuper",
                "sdl_context_null", Boolean.toString(SDLActivity.getContext() == null));

        final Intent intent = getIntent();
        // Handles a cold start from the sign-in redirect link, whose URI carries the code query
        // parameter.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            handleAuthCodeFromUri(data);
        }
    }

    /**
     * Completes the start-up that onCreate deferred while the READ_PHONE_STATE dialog was shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_READ_PHONE_STATE) {
            return;
        }

        // The breadcrumb records whether the first result was granted; an empty or null result
        // array is reported as not granted.
        SentryDiagnostics.breadcrumb("android.init", "GameSDLActivity.onRequestPermissionsResult(READ_PHONE_STATE)",
                "granted", Boolean.toString(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));

        // Start SDL after the dialog result (granted or denied).
        Bundle saved = pendingSdlSavedInstanceState;
        // Cleared before startSdl so the bundle is not kept after use; startSdl ignores a second
        // call anyway.
        pendingSdlSavedInstanceState = null;
        startSdl(saved);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onStart", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onResume", null);
    }

    @Override
    protected void onPause() {
        // Logged before super so the event is recorded before SDL pauses.
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onPause", null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Logged before super so the event is recorded before SDL stops.
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onStop", null);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the redirect and not the launch
        // intent.
        setIntent(intent);

        SentryDiagnostics.breadcrumb("android.lifecycle", "GameSDLActivity.onNewIntent",
                "intent_action", intent != null ? String.valueOf(intent.getAction()) : "null",
                "intent_flags", intent != null ? Integer.toString(intent.getFlags()) : "null");

        // Handles the sign-in redirect when the activity is already running; with a valid code,
        // polling stops and the code is exchanged.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            handleAuthCodeFromUri(data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration is recorded before SDL reacts to it.
        SentryDiagnostics.configChanged("GameSDLActivity", newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        SentryDiagnostics.breadcrumbWarn("android.lifecycle", "GameSDLActivity.onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        SentryDiagnostics.breadcrumbWarn("android.lifecycle", "GameSDLActivity.onTrimMemory",
                "level", Integer.toString(level));
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SentryDiagnostics.breadcrumb("android.lifecycle", "GameSDLActivity.onWindowFocusChanged",
                "has_focus", Boolean.toString(hasFocus));
    }

    // --- Native methods ---
    private native void SetGameVersion(String versionName, int versionCode,
                                       boolean isBuildTestServer, int platformCode);

    /**
     * Receives the same id and emulator flag that this activity keeps for the sign-in request.
     */
    private native void SetHardwareId(String hardwareId, boolean isEmulator);

    // --- Overlay keyboard management ---
    private static EditText sOverlayEdit = null;
    /**
     * True between a show and the next hide; the layout listener does nothing while it is false.
     */
    private static boolean sOverlayShown = false;

    // --- WebView overlay (hCaptcha / News) ---
    private static RelativeLayout sWebOverlay = null;
    private static WebView sWebView = null;
    private static Button sWebCloseBtn = null;

    // Native bridge (SDL): JNI implemented in C++
    public static native void nativeOverlayCommit(String text);
    /**
     * Tells native code whether the text overlay is on screen; it is sent true on every show and
     * false on every hide.
     */
    public static native void nativeOverlaySetActive(boolean active);

    /**
     * Receives the token that the captcha page sends through the JavaScript bridge.
     */
    public static native void HCaptchaResultTokenJNI(String token);

    // IME listener
    private static android.view.ViewTreeObserver.OnGlobalLayoutListener sOverlayImeListener = null;

    // On-screen keyboard input type (InputType bit values).
    // -1 = default text input; otherwise set via setKeyboardType().
    private static int sOverlayInputFlags = -1;

    /**
     * Shows, or reuses while visible, a single-line EditText along the bottom of SDL's layout. It
     * may be called from any thread, since all view work is posted to the UI thread, and it does
     * nothing when there is no SDL context. inputType 1 gives a password field and 2 a number
     * field; any other value uses the flags from setKeyboardType, or plain text without
     * suggestions if none were set.
     */
    public static void showKeyboardOverlay(String initialText, int maxCharacters, int inputType) {
        final Activity activity = (Activity) SDLActivity.getContext();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // Created only when absent. Because hide nulls the field, each show after a hide
            // builds a fresh view with the listeners below.
            if (sOverlayEdit == null) {
                sOverlayEdit = new EditText(activity);

                // 1) Always 1 line
                sOverlayEdit.setSingleLine(true);
                sOverlayEdit.setLines(1);
                sOverlayEdit.setMaxLines(1);

                // 2) "Send" action, no extract UI / fullscreen editor
                sOverlayEdit.setImeOptions(
                        EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                                EditorInfo.IME_ACTION_SEND
                );

                // With horizontal scrolling a long entry scrolls sideways inside the single line
                // and does not wrap.
                sOverlayEdit.setHorizontallyScrolling(true);

                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.argb(200, 255, 255, 255));
                // dp converts to pixels; for example, 8 dp at density 2.75 gives round(22.0) = 22
                // px.
                bg.setCornerRadius(dp(activity, 8));
                bg.setStroke(dp(activity, 1), Color.argb(64, 0, 0, 0));

                sOverlayEdit.setBackground(bg);
                sOverlayEdit.setElevation(dp(activity, 2));
                sOverlayEdit.setTextColor(Color.BLACK);
                int pad = dp(activity, 10);
                sOverlayEdit.setPadding(pad, pad, pad, pad);

                sOverlayEdit.setTextIsSelectable(true);

                // 3) IME action or Enter => commit
                sOverlayEdit.setOnEditorActionListener((v, actionId, event) -> {
                    // The event is null for pure IME actions, so the Enter check guards against
                    // null. Only the key-down of Enter commits, so the key-up does not commit a
                    // second time.
                    boolean isEnterKey = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                    boolean enterDown = isEnterKey && (event.getAction() == KeyEvent.ACTION_DOWN);

                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_GO
                            || enterDown) {
                        commitOverlayText();
                        return true;
                    }
                    return false;
                });

                // 4) Hardware BACK closes the overlay
                sOverlayEdit.setOnKeyListener((v, keyCode, event) -> {
                    // Acting on key-up only keeps the same BACK press from also reaching the
                    // activity after the overlay is gone.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        hideKeyboardOverlay(false);
                        return true;
                    }
                    return false;
                });
            }

            int it;
            switch (inputType) {
                case 1:  it = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
                case 2:  it = InputType.TYPE_CLASS_NUMBER; break;
                default: it = (sOverlayInputFlags != -1) ? sOverlayInputFlags
                        : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); break;
            }
            // The multi-line bit is cleared whichever branch chose the flags, so the field stays
            // single-line and keeps the send action.
            it &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;

            sOverlayEdit.setInputType(it);
            // A non-positive maximum falls back to 255 characters; for example, 0 gives
            // LengthFilter(255).
            sOverlayEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCharacters > 0 ? maxCharacters : 255) });
            sOverlayEdit.setText(initialText == null ? "" : initialText);
            // Places the caret after any initial text so typing appends to it.
            sOverlayEdit.setSelection(sOverlayEdit.getText().length());

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // For a 1080 px wide screen this gives (int)(1080 × 0.8) = 864 px.
            int width = (int) (dm.widthPixels * 0.80f); // 80% of the screen width

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            int margin = dp(activity, 5);
            params.setMargins(margin, margin, margin, margin);
            sOverlayEdit.setLayoutParams(params);

            sOverlayEdit.setMinHeight(dp(activity, 40));

            // A view reused while still attached is not added a second time.
            if (sOverlayEdit.getParent() == null) {
                mLayout.addView(sOverlayEdit);
            }

            sOverlayEdit.setVisibility(View.VISIBLE);
            sOverlayEdit.setFocusableInTouchMode(true);
            sOverlayEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            // Delay the keyboard until after the EditText is attached
            final EditText target = sOverlayEdit;
            // Posted to the view's queue so the keyboard request runs after the view has been
            // attached and focused; restartInput makes the IME pick up the new input type.
            target.post(() -> {
                if (imm != null && target != null) {
                    imm.restartInput(target);
                    imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
                }
            });

            sOverlayShown = true;
            // Native code is told the overlay is active before the IME listener starts moving the
            // field.
            nativeOverlaySetActive(true);

            attachOverlayImeListener(activity);
        });
    }

    // Utilidade
    private static int dp(Context context, int dp) {
        float d = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    // Send the text + close the keyboard + notify the game
    private static void commitOverlayText() {
        // Does nothing if the overlay was already torn down.
        if (sOverlayEdit == null) return;
        String text = sOverlayEdit.getText().toString();
        // Native code gets the text before the hide step clears it.
        nativeOverlayCommit(text);
        hideKeyboardOverlay(true);   // true = committed
    }

    /**
     * Hides the keyboard, detaches the EditText from its parent and drops it, then tells native
     * code the overlay is inactive and removes the layout listener. The steps that do not touch
     * the view run even when no overlay exists. The boolean argument is not read.
     */
    public static void hideKeyboardOverlay(boolean committedFromNative) {
        final Activity activity = (Activity) SDLActivity.getContext();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (sOverlayEdit != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(sOverlayEdit.getWindowToken(), 0);
                    // Restarting input after hiding resets the IME's connection to this field
                    // before the view is removed.
                    imm.restartInput(sOverlayEdit);
                }
                sOverlayEdit.clearFocus();
                // Clearing the text keeps an entry from showing again if the view were shown once
                // more before removal.
                sOverlayEdit.setText("");
                sOverlayEdit.setVisibility(View.GONE);

                ViewParent p = sOverlayEdit.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(sOverlayEdit);
                }
                // Nulled so the next show builds a new view and the layout listener's null check
                // stops acting.
                sOverlayEdit = null;
            }
            sOverlayShown = false;
            nativeOverlaySetActive(false);

            detachOverlayImeListener(activity);
        });
    }

    // --- WebView overlay management (hCaptcha) ---

    // JNI bridge method
    public static native String GetHCaptchaSiteKeyMobile();

    /**
     * Shows the shared web overlay with the captcha page. The site key comes from native code and
     * the language from the display_language setting.
     */
    public static void showCaptchaOverlay() {
        final Activity activity = (Activity) SDLActivity.getContext();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // Initialize the reusable overlay components
            ensureWebOverlay(activity);

            // Build the captcha URL
            String captchaKey = GetHCaptchaSiteKeyMobile();
            // The setting value is appended as it is, with no fallback like the one in
            // buildAuthUri.
            String language = MuAwaYApplication.SettingWrapperGetValue("display_language");
            String url = MuAwaYApplication.serviceUrl("https://captcha.game.example/android.html?sitekey=") + captchaKey + "&lang=" + language;

            // Configure WebView (JavaScript is needed for the bridge)
            WebSettings settings = sWebView.getSettings();
            // Script must run for the page to call the bridge registered below under the name
            // AndroidBridge.
            settings.setJavaScriptEnabled(true);

            // Setup JavaScript Bridge
            sWebView.addJavascriptInterface(new Object() {
                // The page calls this from script on a WebView thread and not the UI thread;
                // hideWebOverlay posts its own work, so calling it here is allowed.
                @JavascriptInterface
                public void handleCallback(String token) {
                    // Call the native C++ function
                    HCaptchaResultTokenJNI(token);

                    // Hide overlay (posted to the UI thread)
                    hideWebOverlay();
                }
            }, "AndroidBridge");

            // Load the URL and show the overlay
            sWebView.loadUrl(url);
            // Made visible and raised above SDL's surface only after the load has started.
            sWebOverlay.setVisibility(View.VISIBLE);
            sWebOverlay.bringToFront();
        });
    }

    /**
     * Loads the news page for the current display language into the same overlay used for the
     * captcha, at base URL + "/game-news/" + language.
     */
    public static void showNewsOverlay() {
        final Activity activity = (Activity) SDLActivity.getContext();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // Reuse the same WebView/overlay container as hCaptcha
            ensureWebOverlay(activity);

            // Build the news URL
            String language = MuAwaYApplication.SettingWrapperGetValue("display_language");
            String baseUrl = MuAwaYApplication.GetWebviewBaseUrl();

            String url = baseUrl + "/game-news/" + language;

            WebSettings settings = sWebView.getSettings();
            // Set again on each show, because ensureWebOverlay does not configure settings.
            settings.setJavaScriptEnabled(true);

            // Load the URL and show the overlay
            sWebView.loadUrl(url);
            // The close button and background tap area are shared with the captcha overlay.
            sWebOverlay.setVisibility(View.VISIBLE);
            sWebOverlay.bringToFront();
        });
    }

    /**
     * Hides the WebView overlay.
     */
    public static void hideWebOverlay() {
        // May be called from any thread, including the JavaScript bridge thread; the visibility
        // change is posted to the UI thread.
        final Activity activity = (Activity) SDLActivity.getContext();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (sWebOverlay != null) {
                sWebOverlay.setVisibility(View.GONE);
                // Note: the WebView is not destroyed, just hidden for reuse.
            }
        });
    }

    /**
     * Helper to initialize the reusable WebView overlay.
     */
    private static void ensureWebOverlay(Activity activity) {
        // Builds the overlay only once. After that both web overlays reuse it, together with its
        // page history and any registered bridge.
        if (sWebOverlay != null && sWebView != null) return;

        // 1. Create the Container (semi-transparent background)
        sWebOverlay = new RelativeLayout(activity);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        sWebOverlay.setLayoutParams(rootParams);
        // The 64/255 alpha black background lets the game show faintly behind the overlay.
        sWebOverlay.setBackgroundColor(Color.argb(64, 0, 0, 0)); // Semi-transparent black shadow

        // 2. Create the WebView
        sWebView = new WebView(activity);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Align to bottom
        webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sWebView.setLayoutParams(webViewParams);

        sWebOverlay.addView(sWebView);

        // 3. Create the Close Button (Top End)
        sWebCloseBtn = new Button(activity);
        // The button has no text, so its look comes only from the circle drawable.
        sWebCloseBtn.setBackgroundResource(R.drawable.button_circle);
        sWebCloseBtn.setText("");
        sWebCloseBtn.setTextColor(Color.WHITE);
        sWebCloseBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sWebCloseBtn.setGravity(Gravity.CENTER);

        int size = dp(activity, 32);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        // A 20 dp inset from the top and end edges, with no bottom margin, since the button is
        // anchored to the top.
        closeParams.setMargins(dp(activity, 20), dp(activity, 20), dp(activity, 20), 0);
        sWebCloseBtn.setLayoutParams(closeParams);

        // Closing only hides the overlay; the WebView keeps its current page.
        sWebCloseBtn.setOnClickListener(v -> hideWebOverlay());

        sWebOverlay.addView(sWebCloseBtn);

        // 4. Add to the game's main layout
        mLayout.addView(sWebOverlay);
        // Added hidden; the show methods make it visible once a URL is loading.
        sWebOverlay.setVisibility(View.GONE);
    }

    // --- Keyboard/IME handling ---

    private static void attachOverlayImeListener(final Activity activity) {
        // Uses SDL's layout when it exists and otherwise the window content view; with neither,
        // the field is left where it is.
        final View root = (mLayout != null) ? mLayout : activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Only one listener is kept, so showing the overlay again while it is visible does not
        // stack more listeners.
        if (sOverlayImeListener != null) return;

        sOverlayImeListener = new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes that happen after a hide, or before the field exists, are ignored.
                if (sOverlayEdit == null || !sOverlayShown) return;

                android.graphics.Rect r = new android.graphics.Rect();
                root.getWindowVisibleDisplayFrame(r);
                int screenHeight = root.getRootView().getHeight();
                // Space below the visible frame. For example, a root height of 2400 with r.bottom
                // 1500 gives 900 px.
                int keypadHeight = screenHeight - r.bottom;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sOverlayEdit.getLayoutParams();
                int margin = dp(root.getContext(), 5);
                int oldBottomMargin = params.bottomMargin;

                // Keyboard is treated as open above 15% of the height: 900 > 2400 × 0.15 = 360, so
                // the bottom margin becomes 900 + 5 dp and the field sits just above the keyboard.
                if (keypadHeight > screenHeight * 0.15f) {
                    params.bottomMargin = keypadHeight + margin;
                } else {
                    params.bottomMargin = margin;
                }
                // Only a changed margin asks for a new layout, which would call this listener again.
                if (params.bottomMargin != oldBottomMargin) sOverlayEdit.setLayoutParams(params);
            }
        };

        root.getViewTreeObserver().addOnGlobalLayoutListener(sOverlayImeListener);
    }

    private static void detachOverlayImeListener(final Activity activity) {
        final View root = (mLayout != null) ? mLayout : activity.findViewById(android.R.id.content);
        // Does nothing if no listener is attached, so a repeated hide is harmless.
        if (root == null || sOverlayImeListener == null) return;

        root.getViewTreeObserver().removeOnGlobalLayoutListener(sOverlayImeListener);
        sOverlayImeListener = null;
    }

    /**
     * Maps 1 to password text, 2 to numbers and anything else to text without suggestions. The
     * result is stored for later shows, where it applies unless inputType is 1 or 2, and is
     * applied at once to a live overlay.
     */
    public static void setKeyboardType(int idx) {
        int flags;
        switch (idx) {
            case 1:  flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
            case 2:  flags = InputType.TYPE_CLASS_NUMBER; break;
            default: flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; break;
        }
        // Stored before checking for an SDL context, so the choice still takes effect on later
        // shows even when no activity exists yet.
        sOverlayInputFlags = flags;
        // Update the live overlay if already visible
        Activity act = (Activity) SDLActivity.getContext();
        if (act == null) return;
        act.runOnUiThread(() -> {
            if (sOverlayEdit != null) {
                // The multi-line bit is cleared here too, as in showKeyboardOverlay, and the caret
                // is moved back to the end after the type change.
                sOverlayEdit.setInputType(sOverlayInputFlags & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                sOverlayEdit.setSelection(sOverlayEdit.getText().length());
            }
        });
    }

    // --- Automatic Authentication Methods ---

    public void startAuthentication() {
        // Sentry: ensure we see platformCode and if the flow gets aborted
        SentryDiagnostics.breadcrumb("auth.ui", "GameSDLActivity.startAuthentication",
                "platform", Integer.toString(platformCode));

        // The Custom Tab launch and the handler post both run on the UI thread; any throw is
        // logged and polling does not start.
        runOnUiThread(() -> {
            try {
                Uri authUri = buildAuthUri();

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                        .setShowTitle(false)
                        .build();

                // Opens the sign-in page in a Custom Tab, then starts polling in case the redirect
                // back into the app never arrives.
                customTabsIntent.launchUrl(this, authUri);

                startManualPollingAuthResult(true);

            } catch (Throwable t) {
                SentryDiagnostics.breadcrumbWarn("auth.flow", "StartAuthentication.failed",
                        "error", t.getClass().getSimpleName());
            }
        });
    }

    /**
     * Builds the sign-in page URL and, as a side effect, replaces authApiHandoffToken with a new
     * random value that polling then uses.
     */
    private Uri buildAuthUri() {
        // Use the language from the App/Settings
        String urlLangCode = MuAwaYApplication.SettingWrapperGetValue("display_language");
        
        // Without a stored setting, the system language is used if it is en, pt, zh, vi or es; for
        // example, a system locale of fr gives en.
        if (urlLangCode == null || urlLangCode.isEmpty()) {
            String defaultLang = Locale.getDefault().getLanguage().toLowerCase();
            // Fall back to 'en' if the system language isn't supported, otherwise use it directly
            if (!defaultLang.equals("en") && !defaultLang.equals("pt") && !defaultLang.equals("zh") && !defaultLang.equals("vi") && !defaultLang.equals("es")) {
                urlLangCode = "en";
            } else {
                urlLangCode = defaultLang;
            }
        }
           
        // Re-use or generate hardware ID for session
        if (hardwareSerial == null || hardwareSerial.isEmpty()) {
            try {
                final AndroidOS androidOS = new AndroidOS();
                hardwareSerial = androidOS.getHardwareId(this);
            } catch (Throwable ignored) {
                hardwareSerial = "";
            }
        }

        // Generate Handoff Token (MD5 of hardwareSerial + random UUID)
        authApiHandoffToken = MD5.calculateMD5(hardwareSerial + UUID.randomUUID().toString());

        // Redirect target built from the app's scheme; opening it fires an ACTION_VIEW intent
        // whose code parameter handleAuthCodeFromUri reads.
        String referrer = BuildConfig.APP_SCHEME + "://authenticate";

        String buildUrl = authWebHost + "/"
                + urlLangCode
                + "/?service-id=" + AuthApiServiceId
                + "&referrer=" + Uri.encode(referrer)
                + "&service-version=" + BuildConfig.VERSION_CODE
                + "&platform=android"
                + "&system-version=" + Build.VERSION.RELEASE
                + "&device-manufacturer=" + Build.MANUFACTURER
                + "&device-brand=" + Build.BRAND
                + "&device-model=" + Build.MODEL
                + "&ht=" + authApiHandoffToken;

        // Only the referrer is URL-encoded; the device fields are appended as they are.
        return Uri.parse(buildUrl);
    }

    /**
     * With startDelay true this starts a new polling session unless one is already active,
     * resetting the cancel flag and the start time. With false it only schedules the next poll, so
     * the 5-minute limit still counts from the first start. Either way one run is posted 1500 ms
     * later.
     */
    private void startManualPollingAuthResult(boolean startDelay) {
        if (startDelay) {
            if (manualPollingAuthResultStartTime != 0) {
                return;
            }

            manualPollingAuthResultCancel = false;
            manualPollingAuthResultStartTime = System.currentTimeMillis();
        }

        manualPollingAuthResultHandler.postDelayed(manualPollingAuthResultRunnable, 1500);
    }

    /**
     * Ends the session; a run already posted sees the flag and exits, and a new session may then
     * start.
     */
    private void stopManualPollingAuthResult() {
        manualPollingAuthResultCancel = true;
        manualPollingAuthResultStartTime = 0;
    }

    /**
     * One poll cycle. It stops on cancel, on a missing token, or after 300000 ms; otherwise it
     * asks the auth API whether the token has an auth code yet. Only a request error schedules
     * another cycle.
     */
    private final Runnable manualPollingAuthResultRunnable = new Runnable() {
        @Override
        public void run() {
            if (manualPollingAuthResultCancel) {
                // Also resets the start time, so a cancelled session allows a fresh
                // startManualPollingAuthResult(true).
                stopManualPollingAuthResult();
                return;
            }

            if (authApiHandoffToken == null || authApiHandoffToken.isEmpty()) {
                stopManualPollingAuthResult();
                return;
            }

            if (manualPollingAuthResultStartTime != 0) {
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - manualPollingAuthResultStartTime;

                if (elapsedTime > 300000) { // 5 minutes
                    SentryDiagnostics.breadcrumbWarn("auth.polling", "ManualPolling.timeout");
                    stopManualPollingAuthResult();
                    return;
                }
            }

            // The service id and the token fill the two path placeholders; the immediate priority
            // puts the request ahead of other queued requests.
            AndroidNetworking.get(authApiHost + "/v1/auth/request/{serviceId}/{token}")
                    .addPathParameter("serviceId", AuthApiServiceId)
                    .addPathParameter("token", authApiHandoffToken)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsObject(AuthGameHandoffResponse.class, new ParsedRequestListener<AuthGameHandoffResponse>() {
                        @Override
                        public void onResponse(AuthGameHandoffResponse response) {
                            // Any parsed response ends polling, even one without a code, so only
                            // request errors keep the loop going.
                            stopManualPollingAuthResult();

                            if (response == null || response.authCode == null || response.authCode.isEmpty()) {
                                // No auth code in the response
                                return;
                            }

                            // Shares the duplicate check with the deep-link path, so a code that
                            // arrives both ways is exchanged once.
                            checkAuthCodeGameSignIn(response.authCode);
                        }

                        @Override
                        public void onError(ANError anError) {
                            // Fails silently on network error, will retry
                            authPollingErrorCount++;
                            long nowMs = System.currentTimeMillis();
                            // Failures are still counted every time, but at most one breadcrumb is
                            // sent per 10 seconds; for example, errors at 0 s, 1.5 s and 11 s give
                            // breadcrumbs at 0 s and 11 s.
                            if (nowMs - lastAuthPollingErrorBreadcrumbTimeMs > 10_000L) {
                                lastAuthPollingErrorBreadcrumbTimeMs = nowMs;
                                SentryDiagnostics.breadcrumbWarn("auth.polling", "ManualPolling.request_error",
                                        "count", Integer.toString(authPollingErrorCount),
                                        "error_code", anError != null ? Integer.toString(anError.getErrorCode()) : "null");
                            }

                            // Try again, looping
                            startManualPollingAuthResult(false);
                        }
                    });
        }
    };

    /**
     * Reads the code query parameter from the redirect URI; a missing or empty code leaves polling
     * running.
     */
    private void handleAuthCodeFromUri(Uri uri) {
        if (uri == null) return;

        String authCode = uri.getQueryParameter("code");
        if (authCode != null && !authCode.isEmpty()) {
            // Stops polling first so a pending poll does not send a second request while the
            // redirect code is exchanged.
            stopManualPollingAuthResult();
            checkAuthCodeGameSignIn(authCode);
        }
    }

    /**
     * Exchanges an auth code for session data at most once per distinct code, sending the hardware
     * id, platform code and device details as form fields.
     */
    private void checkAuthCodeGameSignIn(final String authCode) {
        if (authCode == null || authCode.isEmpty()) {
            return;
        }

        // Repeated delivery of the same code, such as a redirect that arrives after polling
        // already returned it, is ignored.
        if (previousIncomingCode.equals(authCode)) {
            return;
        }

        // Recorded before the request, so a failed sign-in does not retry the same code.
        previousIncomingCode = authCode;

        // The hardware id is sent as an empty string when null, so the body field is always
        // present.
        final String deviceHardwareSerial = hardwareSerial != null ? hardwareSerial : "";

        AndroidNetworking.post(authApiHost + "/v1/game/sign-in")
                .addBodyParameter("authCode", authCode)
                .addBodyParameter("hardwareId", deviceHardwareSerial)
                .addBodyParameter("platform", String.valueOf(platformCode))
                .addBodyParameter("systemName", "Android")
                .addBodyParameter("systemVersion", Build.VERSION.RELEASE)
                .addBodyParameter("deviceBrand", Build.BRAND)
                .addBodyParameter("deviceModel", Build.MODEL)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsObject(AuthGameSignInResponse.class, new ParsedRequestListener<AuthGameSignInResponse>() {
                        @Override
                        public void onResponse(AuthGameSignInResponse response) {
                            // Missing response fields become empty strings, so a partial response
                            // still overwrites all three settings.
                            String authenticationUsername = response != null && response.username != null ? response.username : "";
                            String authenticationToken = response != null && response.sessionId != null ? response.sessionId : "";
                            String authenticationJwtToken = response != null && response.accessToken != null ? response.accessToken : "";

                            // All three values are stored even when empty, which clears any
                            // earlier session values.
                            saveAuthenticationToken(authenticationUsername, authenticationToken, authenticationJwtToken);

                            Toast.makeText(GameSDLActivity.this,
                                        GameSDLActivity.this.getString(R.string.auth_api_signin_success),
                                        Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(ANError anError) {
                            // Errors only show a toast; the code stays recorded as used, so a new
                            // sign-in needs a new code.
                            Toast.makeText(GameSDLActivity.this,
                                        GameSDLActivity.this.getString(R.string.auth_api_signin_error),
                                        Toast.LENGTH_LONG).show();
                        }
                    });
    }

    /**
     * Writes the three session settings, turning null into an empty string so each key is always
     * written.
     */
    private void saveAuthenticationToken(String authenticationUsername, String authenticationToken, String authenticationJwtToken) {
        MuAwaYApplication.SettingWrapperSetValue("authentication_username", (authenticationUsername != null) ? authenticationUsername : "");
        MuAwaYApplication.SettingWrapperSetValue("authentication_token", (authenticationToken != null) ? authenticationToken : "");
        MuAwaYApplication.SettingWrapperSetValue("authentication_jwt_token", (authenticationJwtToken != null) ? authenticationJwtToken : "");
    }

    /**
     * Kills the app's own process. Without an SDL activity it does so at once; otherwise the kill
     * is posted to the UI thread, so work already queued there runs first.
     */
    public static void performExitGame() {
        SentryDiagnostics.breadcrumbError("android.lifecycle", "GameSDLActivity.performExitGame");
        Activity activity = (Activity)SDLActivity.getContext();
        if (activity == null) {
            // Forcefully terminate even if activity is null
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }

        // Posted to the UI thread, so the kill happens after the caller returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kill the process completely
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }

    /**
     * Completely ends and removes activity.
     */
    @Override
    protected void onDestroy() {

        // The event is logged first, while the activity is still fully usable.
        SentryDiagnostics.activityEvent(this, "GameSDLActivity.onDestroy", null);
        
        // Garante que overlays sejam fechados antes de destruir.
        hideKeyboardOverlay(false);
        // Both hide calls only post work to the UI thread, and the process is killed at the end of
        // this method.
        hideWebOverlay();
        
        // SDL's own teardown runs before the task is removed and the process ends.
        super.onDestroy();

        // Removes the task from recents; if that throws IllegalStateException, finish() is used
        // instead.
        try {
            finishAndRemoveTask();
        } catch (IllegalStateException ignore)
        {
            finish();
        }

        // Forcefully terminate the process, which kills all threads and releases all resources.
        android.os.Process.killProcess(android.os.Process.myPid());
        // Called after killProcess on the current pid, so every thread, native ones included, ends
        // and any posted work is dropped.
        System.exit(0);
    }
}
