/*
 * Drives LauncherActivity under Robolectric against the local GameServer through each way of
 * signing in and of starting the game. Sign-in opens either a browser VIEW intent or, when the
 * package manager reports an Auth Tab provider, an activity for result. Both end with a redirect
 * carrying a code, which the launcher exchanges at /v1/game/sign-in to fill the username and token
 * settings. Starting the game checks the stored session first: a refused session clears the tokens
 * and reopens sign-in, while an unreachable server is retried and then ignored.
 */
package br.com.taltabex.muaway.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.browser.auth.AuthTabIntent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

public class LauncherSignInTest extends AppTestSupport {

    @Test
    public void signInThroughTheAuthPageAndPolling() throws Exception {
        LauncherActivity launcher = launchReady();
        // No Auth Tab provider is registered in this test, so the click opens a plain VIEW intent
        // rather than an activity for result.
        launcher.findViewById(R.id.authenticationButton).performClick();
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String authUrl = browser.getDataString();
        assertTrue(authUrl, authUrl.startsWith(server().url() + "/en/?service-id="));
        // 3075 is the build the launcher reports, the same number that appears later in the core's
        // SetGameVersion line.
        assertTrue(authUrl, authUrl.contains("&service-version=3075&platform=android"));
        // The server's poll path answers 404 until a submitted auth page has tied its ht value to
        // a code, so the username only appears after a later poll succeeds; the test waits for it
        // instead of reading it at once.
        signInOnAuthPage(authUrl, "alice");
        waitFor(() -> "alice".equals(setting("authentication_username")));
        assertFalse(setting("authentication_token").isEmpty());
        assertFalse(setting("authentication_jwt_token").isEmpty());
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authTabWhereSupportedGivesTheCodeAsItsResult() throws Exception {
        // A test browser for http VIEW plus a Custom Tabs service with the Auth Tab category makes
        // the package manager report Auth Tab support, which sends the launcher down the
        // for-result path.
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName browser = new ComponentName("test.browser", "test.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("test.browser", "test.browser.Tabs");
        IntentFilter authTab = new IntentFilter("android.support.customtabs.action.CustomTabsService");
        authTab.addCategory("androidx.browser.auth.category.AuthTab");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, authTab);

        LauncherActivity launcher = launchReady();
        launcher.findViewById(R.id.authenticationButton).performClick();
        // The Auth Tab is started for result, so it is taken from the for-result queue and not
        // from the plain started activities.
        ShadowActivity.IntentForResult tab = shadowOf(launcher).getNextStartedActivityForResult();
        // The launcher asks the tab to return to it on its own redirect scheme.
        assertEquals("muaway-game-default", tab.intent.getStringExtra(AuthTabIntent.EXTRA_REDIRECT_SCHEME));
        assertTrue(tab.intent.getDataString().startsWith(server().url() + "/en/?service-id="));
        // The tab's RESULT_OK result carries the redirect intent with ivy's code, which the
        // launcher exchanges just as it does a redirect delivered by intent.
        shadowOf(launcher).receiveResult(tab.intent, Activity.RESULT_OK, redirectFor("ivy"));
        waitFor(() -> "ivy".equals(setting("authentication_username")));
    }

    @Test
    public void redirectCodeSignsInOnceFromLaunchOrNewIntent() throws Exception {
        // The same redirect arrives first as the launch intent and again through onNewIntent. A
        // single POST to /v1/game/sign-in shows the second copy was skipped, which matters because
        // the server removes a code on its first exchange and would answer a repeat with 401.
        Intent redirect = redirectFor("bob");
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, redirect).setup();
        waitFor(() -> "bob".equals(setting("authentication_username")));
        controller.newIntent(redirect);
        waitFor(() -> isReady(controller.get()));
        assertEquals(1, served("/v1/game/sign-in"));
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());

        // A redirect with a different code is still handled afterwards, so skipping repeats does
        // not block later sign-ins.
        controller.newIntent(redirectFor("carol"));
        waitFor(() -> "carol".equals(setting("authentication_username")));
    }

    @Test
    public void startGameWithAValidSessionStartsTheGameScreen() throws Exception {
        // Launched from the package's MAIN intent, as the system would launch it, and signed in
        // only after it is ready.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        LauncherActivity launcher = controller.get();
        waitFor(() -> isReady(launcher));
        controller.newIntent(redirectFor("dave"));
        waitFor(() -> "dave".equals(setting("authentication_username")));
        launcher.findViewById(R.id.startGameButton).performClick();
        // Start finishes the launcher and opens GameSDLActivity. test-server=0 follows from the
        // shipped game settings, which give ts 1 to build 3075 only on ios (see
        // LauncherUpdateTest).
        waitFor(() -> launcher.isFinishing());
        assertEquals(GameSDLActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(coreOutput().contains("core: SetGameVersion 3.4.34 3075 test-server=0 platform=3"));
        assertTrue(coreOutput().contains("core: SetHardwareId " + DEVICE_ID + " emulator=0"));
    }

    @Test
    public void refusedSessionClearsTheTokensAndOpensSignIn() {
        // Neither value was ever issued by the server, whose /v1/me answers 401 for any bearer
        // token it did not hand out at sign-in.
        MuAwaYApplication.SettingWrapperSetValue("authentication_token", "old-session");
        MuAwaYApplication.SettingWrapperSetValue("authentication_jwt_token", "expired");
        LauncherActivity launcher = launchReady();
        launcher.findViewById(R.id.startGameButton).performClick();
        // A refused session clears both tokens, reopens the sign-in page and keeps the launcher
        // open instead of finishing it.
        waitFor(() -> setting("authentication_token").isEmpty());
        assertEquals("", setting("authentication_jwt_token"));
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void startGameWithoutASessionOpensSignIn() {
        LauncherActivity launcher = launchReady();
        launcher.findViewById(R.id.startGameButton).performClick();
        Intent browser = nextStartedActivity();
        assertTrue(browser.getDataString().startsWith(server().url() + "/en/?service-id="));
        // Without a stored token the launcher goes straight to sign-in and never asks /v1/me.
        assertEquals(0, served("/v1/me"));
    }

    @Test
    public void sessionCheckRetriesOnNetworkErrorsThenStartsAnyway() throws Exception {
        // A second server on a free port serves the same data, so launch and update succeed
        // against it. Stopping it only after launchReady leaves the session check alone facing a
        // closed port.
        GameServer gone = GameServer.start(0, DATA.toFile());
        System.setProperty("muaway.service_url", gone.url());
        MuAwaYApplication.SettingWrapperSetValue("authentication_token", "session");
        MuAwaYApplication.SettingWrapperSetValue("authentication_jwt_token", "token");
        LauncherActivity launcher = launchReady();
        gone.stop();
        launcher.findViewById(R.id.startGameButton).performClick();
        waitFor(() -> launcher.isFinishing());
        // The check ran four times in all against the dead port before the launcher started the
        // game anyway; a network error does not clear the tokens the way a 401 does.
        assertEquals(4, launcher.CheckGameSessionCount);
        assertEquals(GameSDLActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
