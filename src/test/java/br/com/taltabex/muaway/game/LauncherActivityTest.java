/*
 * Robolectric tests of the launcher's start-up chain: the version check against commit_head.json,
 * the data download with its prompt off Wi-Fi, the status and maintenance checks, and route
 * measuring. They also cover the repair, language, route and notification-link actions. Each test
 * first changes the copied server data, the network or the saved preferences, then launches. It
 * either waits until the route button is enabled or answers the dialog that stops the chain, and
 * reads the outcome from views, toasts, started intents, files and the server's request counts.
 */
package br.com.taltabex.muaway.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class LauncherActivityTest extends AppTestSupport {

    @Test
    public void launchShowsVersionWithItsThemeAndRunsTheChain() {
        // Launching runs the chain on its own; the start button stays off until the chain ends.
        LauncherActivity launcher = launch();
        assertEquals(R.style.AppTheme_LauncherActivity, (int) Shadows.shadowOf(launcher).callGetThemeResId());
        assertNull(launcher.getSupportActionBar());
        assertEquals("Version 3.4.34 (3075)", text(launcher, R.id.textGameVersion));
        assertFalse(launcher.findViewById(R.id.startGameButton).isEnabled());
        waitFor(() -> isReady(launcher));
        // The head is fetched exactly once per launch.
        assertEquals(1, served("/commit_head.json"));
    }

    @Test
    public void outdatedAppOpensTheApkPageAndCloses() throws Exception {
        // 9999 is above this build's 3075, so the app counts as outdated.
        writeData("commit_head.json", "{\"head\": \"c3\", \"minimum_apk_version_required\": 9999}");
        LauncherActivity launcher = launch();
        AlertDialog dialog = waitForDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server().url() + "/android/apk-update", browser.getDataString());
        assertTrue(launcher.isFinishing());
        // The chain stops at the update dialog, so the file tree is never fetched.
        assertEquals(0, served("/full_file_tree.json"));
    }

    @Test
    public void withoutWifiTheSizeIsAskedAndYesDownloads() {
        // Off Wi-Fi, the download waits for a yes.
        setWifi(false);
        LauncherActivity launcher = launch();
        AlertDialog dialog = waitForDialog();
        // The message gives the download size in MB: 33 bytes gives 33 / 1024 / 1024, about
        // 0.0000315.
        String expected = MessageFormat.format(launcher.getString(R.string.warning_download_without_wifi_message),
                33 / 1024f / 1024f);
        assertEquals(expected, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> isReady(launcher));
        // Yes downloads the data and the chain reaches ready, leaving the game config in place.
        assertTrue(new File(launcher.getFilesDir(), "Data/config.ini").exists());
    }

    @Test
    public void withoutWifiNoClosesTheAppWithAnError() {
        setWifi(false);
        LauncherActivity launcher = launch();
        // No ends the launcher with a toast, and nothing is downloaded.
        click(waitForDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("The game cannot start without the update.", ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        assertFalse(new File(launcher.getFilesDir(), "Data/config.ini").exists());
    }

    @Test
    public void withNoNetworkAtAllTheSizeIsAskedToo() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all gets the same size prompt as mobile data.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        LauncherActivity launcher = launch();
        AlertDialog dialog = waitForDialog();
        assertEquals(MessageFormat.format(launcher.getString(R.string.warning_download_without_wifi_message), 33 / 1024f / 1024f),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void failedStatusRequestIsRetriedAfterASecondWithoutHoldingTheScreen() throws Exception {
        app().getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE).edit().putString("CurrentCommit", "c3").commit();
        String status = readData("maintenance_android.json");
        // With the status file gone, the status request fails.
        Files.delete(DATA.resolve("maintenance_android.json"));
        LauncherActivity launcher = launch();
        // The clock stands still: the failed request's answer comes back, and nothing may ask again yet.
        for (long end = System.nanoTime() + 2_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            // idle() runs due work without moving the clock, so two real seconds pass with no
            // simulated time for the one-second retry.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // For example, /maintenance_android/17 or a negative number after the slash.
        assertEquals(1, served("/maintenance_android/-?\\d+"));
        writeData("maintenance_android.json", status);
        // Once the file is back, waitFor moves the clock, and the retry fires and succeeds.
        waitFor(() -> isReady(launcher));
        assertEquals(2, served("/maintenance_android/-?\\d+"));
    }

    @Test
    public void maintenanceShowsTheMessageAndClosesTheLauncher() throws Exception {
        // Only the maintenance flag in the copied status file is turned on.
        writeData("maintenance_android.json", readData("maintenance_android.json")
                .replace("\"is_maintenance\": false", "\"is_maintenance\": true"));
        LauncherActivity launcher = launch();
        AlertDialog dialog = waitForDialog();
        assertEquals("Server under maintenance.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
        // Closing the dialog finishes the launcher, and it never becomes ready.
        assertFalse(isReady(launcher));
    }

    @Test
    public void maintenanceMessageFollowsTheDisplayLanguage() throws Exception {
        writeData("maintenance_android.json", readData("maintenance_android.json")
                .replace("\"is_maintenance\": false", "\"is_maintenance\": true"));
        app().getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE).edit().putString("CurrentCommit", "c3").commit();
        // "es" is expected to get the Portuguese text, and the key "vn" gives the Vietnamese text.
        String[][] cases = {{"en", "Server under maintenance."}, {"vn", "Máy chủ đang bảo trì."},
                {"zh", "服务器维护中。"}, {"es", "Servidor em manutenção."}};
        for (String[] c : cases) {
            // The language is read again at each launch, so each pass shows its own text.
            MuAwaYApplication.SettingWrapperSetValue("display_language", c[0]);
            launch();
            AlertDialog dialog = waitForDialog();
            assertEquals(c[0], c[1], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Closing each dialog ends that launcher before the next one starts.
            click(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void routeCalculationMakesTheLauncherReady() {
        LauncherActivity launcher = launchReady();
        assertEquals("Ready to play", text(launcher, R.id.currentStage));
        // All four buttons are enabled once the chain ends.
        for (int id : new int[] {R.id.authenticationButton, R.id.startGameButton, R.id.repairButton, R.id.routeButton}) {
            assertTrue(launcher.findViewById(id).isEnabled());
        }
    }

    @Test
    public void repairClearsTheCommitAndDownloadsTheTreeAgain() throws Exception {
        LauncherActivity launcher = launchReady();
        File config = new File(launcher.getFilesDir(), "Data/config.ini");
        // Damages the config so that repair has something to restore.
        Files.write(config.toPath(), "damaged".getBytes());
        launcher.findViewById(R.id.repairButton).performClick();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        // Repair blanks the saved commit and turns start off until the download ends.
        assertEquals("", launcher.getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE).getString("CurrentCommit", null));
        assertFalse(launcher.findViewById(R.id.startGameButton).isEnabled());
        waitFor(() -> isReady(launcher));
        // Two fetches: one from the first launch and one from the repair.
        assertEquals(2, served("/full_file_tree.json"));
        // The whole config is downloaded back.
        assertEquals("[game]\nversion=3.4.34\n", new String(Files.readAllBytes(config.toPath())));
    }

    @Test
    public void languageChoiceIsSaved() {
        LauncherActivity launcher = launchReady();
        launcher.findViewById(R.id.languageButton).performClick();
        AlertDialog dialog = waitForDialog();
        // Five languages; index 2 saves "vi", although the maintenance texts are keyed by "vn".
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        chooseItem(dialog, 2);
        assertEquals("vi", setting("display_language"));
    }

    @Test
    public void routeChoiceIsSavedAndMarked() {
        LauncherActivity launcher = launchReady();
        launcher.findViewById(R.id.routeButton).performClick();
        AlertDialog dialog = waitForDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // The current choice is marked, and at first that is automatic.
        assertEquals("Automatic (current)", items.getItem(0));
        // The route name is upper-cased and followed by its time measured against the listener,
        // e.g. "LOCAL-A (3 ms)".
        assertTrue(items.getItem(1).toString(), items.getItem(1).toString().matches("LOCAL-A \\(\\d+ ms\\)"));
        chooseItem(dialog, 1);
        // Saved in lower case, as it is named in muaway.routes.
        assertEquals("local-a", setting("preferred_route_identifier"));
        assertEquals("Route selected: LOCAL-A", ShadowToast.getTextOfLatestToast());
        launcher.findViewById(R.id.routeButton).performClick();
        items = waitForDialog().getListView().getAdapter();
        // After the choice, the "(current)" marker moves from automatic to the chosen route.
        assertEquals("Automatic", items.getItem(0));
        assertTrue(items.getItem(1).toString().endsWith(" (current)"));
    }

    @Test
    public void notificationLinkOpensInTheBrowser() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // A url extra is opened in a browser at launch.
        LauncherActivity launcher = launch(intent.putExtra("url", "https://news.launcher.example/patch-notes"));
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.launcher.example/patch-notes", browser.getDataString());
        // The chain still runs on to ready after the link opens.
        waitFor(() -> isReady(launcher));
    }

    private static String text(LauncherActivity launcher, int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }
}
