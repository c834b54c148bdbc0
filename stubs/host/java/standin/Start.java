package standin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.taltabex.muaway.game.LauncherActivity;
import br.com.taltabex.muaway.game.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (the host's part, not the app's): Robolectric is the app's Android host here. It runs
 * the stand-in GameServer on a free 127.0.0.1 port with stubs/data and two route listeners, points
 * the app at them (muaway.service_url, muaway.routes) unless given, gives the device an id, puts it
 * on Wi-Fi, launches LauncherActivity from its MAIN intent, lets it run until it is ready or shows a
 * dialog, and prints what the screen shows and the game files in the app's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start(0, new File("stubs/data"));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (ServerSocket routeA = new ServerSocket(0, 50, loopback);
                ServerSocket routeB = new ServerSocket(0, 50, loopback)) {
            if (System.getProperty("muaway.service_url", "").isEmpty()) {
                System.setProperty("muaway.service_url", server.url());
            }
            if (System.getProperty("muaway.routes", "").isEmpty()) {
                System.setProperty("muaway.routes", "local-a=127.0.0.1:" + routeA.getLocalPort()
                        + ",local-b=127.0.0.1:" + routeB.getLocalPort());
            }
            Context app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
            Button route = launcher.findViewById(R.id.routeButton);
            long end = System.currentTimeMillis() + 60000;
            while (!route.isEnabled() && !dialogShown() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            print(launcher);
        } finally {
            server.stop();
        }
    }

    private static boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void print(LauncherActivity launcher) throws Exception {
        System.out.println("version:  " + text(launcher, R.id.textGameVersion));
        System.out.println("stage:    " + text(launcher, R.id.currentStage));
        System.out.println("percent:  " + text(launcher, R.id.currentPercent)
                + " (bar " + ((ProgressBar) launcher.findViewById(R.id.totalProgressBar)).getProgress() + ")");
        for (int id : new int[] {R.id.authenticationButton, R.id.startGameButton, R.id.repairButton,
                R.id.routeButton, R.id.languageButton}) {
            Button button = launcher.findViewById(id);
            System.out.println("button:   " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        if (dialogShown()) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog:   " + (title != null ? title.getText() : "") + ": "
                    + (message != null ? message.getText() : ""));
        }
        Path files = launcher.getFilesDir().toPath();
        try (Stream<Path> walk = Files.walk(files)) {
            walk.filter(Files::isRegularFile).sorted().forEach(p -> System.out.println(
                    "file:     " + files.relativize(p) + " (" + p.toFile().length() + " bytes)"));
        }
    }

    private static String text(LauncherActivity launcher, int id) {
        return String.valueOf(((TextView) launcher.findViewById(id)).getText());
    }
}
