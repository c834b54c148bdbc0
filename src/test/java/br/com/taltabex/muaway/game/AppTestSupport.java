package br.com.taltabex.muaway.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.GameServer;

/**
 * Runs the app as the start does: the stand-in server of stubs/ on 127.0.0.1 with a fresh copy of
 * stubs/data for each test, one route listener, the device on Wi-Fi. Each test lets its launcher
 * get ready or stop at a dialog, so that no start-up chain runs on into the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * The server's data folder; set-up deletes and refills it before each test, so a file a test
     * writes with writeData never reaches the next test.
     */
    static final Path DATA = Paths.get("target", "test-data");
    /**
     * Put into Settings.Secure as ANDROID_ID at each set-up; on the SDK these tests run at, the
     * hardware id falls back to ANDROID_ID, so tests can expect this exact value.
     */
    static final String DEVICE_ID = "a1b2c3d4e5f60718";
    /**
     * Static, so one server and one route socket serve every test in the JVM; both are started
     * only while server is still null.
     */
    private static GameServer server;
    private static ServerSocket route;
    /**
     * Size of the server's request log at the end of set-up; served() skips everything logged
     * before it.
     */
    private static int firstRequest;

    /**
     * A new test instance is made for each test, so this buffer and coreOutput() hold only this
     * test's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; server.url() reports the one chosen.
            server = GameServer.start(0, DATA.toFile());
            // Listens on loopback only, with a backlog of 50; the acceptor closes each connection
            // at once, so connecting is all a client can do here.
            route = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(() -> {
                // Loops until accept throws, which happens once the socket is closed; the thread
                // is a daemon, so it never keeps the JVM alive.
                while (true) {
                    try {
                        route.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }
        System.setProperty("muaway.service_url", server.url());
        System.setProperty("muaway.routes", "local-a=127.0.0.1:" + route.getLocalPort());
        if (Files.exists(DATA)) {
            try (Stream<Path> walk = Files.walk(DATA)) {
                // Reverse order puts each file before the folder that holds it, so every folder is
                // already empty when it is deleted.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Path source = Paths.get("stubs", "data");
        try (Stream<Path> walk = Files.walk(source)) {
            // Files.walk gives the source folder first and each folder before its contents. The
            // source relativizes to an empty path and so creates DATA itself, and copying a folder
            // makes only an empty folder, so every parent exists before its files are copied.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Files.copy(p, DATA.resolve(source.relativize(p).toString()));
            }
        }
        // Taken after the copy, so requests made in earlier tests are never counted.
        firstRequest = server.requests().size();
        // A game screen of an earlier test is never destroyed (that ends the process): it runs no more.
        Field running = SDLActivity.class.getDeclaredField("mSingleton");
        running.setAccessible(true);
        // The field is static, so it is set with a null receiver.
        running.set(null, null);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        setWifi(true);
        originalOut = System.out;
        // Autoflush is on, so each println reaches the buffer at once, and the original stream
        // still gets everything.
        System.setOut(new PrintStream(new TeeStream(originalOut, out), true));
    }

    @After
    public void restoreOut() {
        // Puts the real System.out back; without this the next test's tee would wrap this one.
        System.setOut(originalOut);
    }

    /** What the native core printed during this test. */
    String coreOutput() {
        return out.toString(StandardCharsets.UTF_8);
    }

    static GameServer server() {
        return server;
    }

    /** How often this test's app asked the server for a path that matches the pattern. */
    static int served(String pattern) {
        // matches() must cover the whole path, so "/maintenance_android/-?\\d+" counts
        // "/maintenance_android/42" but not a path with more after the number.
        java.util.List<String> all = server.requests();
        return (int) all.subList(firstRequest, all.size()).stream().filter(p -> p.matches(pattern)).count();
    }

    static void writeData(String name, String content) throws IOException {
        // Writes into this test's copy, never into stubs/data.
        Files.write(DATA.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of type Wi-Fi or mobile, replacing whatever active network
        // the shadow held before.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    static LauncherActivity launch(Intent intent) {
        // setup() runs create, start and resume, so the launcher's start-up chain is already under
        // way when this returns.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    static LauncherActivity launch() {
        // The same intent the home screen uses to open the package.
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static LauncherActivity launchReady() {
        LauncherActivity launcher = launch();
        waitFor(() -> isReady(launcher));
        return launcher;
    }

    static boolean isReady(Activity launcher) {
        // An enabled route button is the sign the tests take that the chain has finished.
        return ((Button) launcher.findViewById(R.id.routeButton)).isEnabled();
    }

    /** Lets the main looper run (and its clock move) until the condition holds, 30 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // The 30-second limit is in real time, not in the looper's clock.
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // idleFor moves the looper's clock 100 ms and runs what falls due, so delayed posts
            // fire; the sleep gives background threads real time to post their answers. A
            // one-second retry, for example, fires after about ten rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the condition's last round posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog waitForDialog() {
        // Checks the newest dialog and waits until it is showing, so a dialog closed earlier does
        // not count.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Runs the main-looper work the button's listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void chooseItem(AlertDialog dialog, int index) {
        // No item view is passed; position and id are both the index.
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs user in on the auth web page, as a browser (which escapes < and >), and returns the redirect it gives. */
    static String signInOnAuthPage(String authUrl, String user) throws IOException {
        // For example, user erin is appended as &user=erin; only < and > are escaped, as a browser
        // would escape them.
        HttpURLConnection c = (HttpURLConnection) new URL((authUrl + "&user=" + user).replace("<", "%3C").replace(">", "%3E")).openConnection();
        // Redirects are not followed, so the 302's Location is returned rather than fetched.
        c.setInstanceFollowRedirects(false);
        try {
            assertTrue(c.getResponseCode() == 302);
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    /** The redirect that the auth page gives after user signs in, as the browser hands it to the app. */
    static Intent redirectFor(String user) throws IOException {
        // The referrer names the app's own URL scheme, so the returned Location is the link a
        // browser would hand back; ht carries "test-" plus the user.
        String location = signInOnAuthPage(server.url()
                + "/en/?referrer=muaway-game-default%3A%2F%2Fauthenticate&ht=test-" + user, user);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(location));
    }

    static String setting(String name) {
        // Reads the same setting store the app writes to.
        return MuAwaYApplication.SettingWrapperGetValue(name);
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream first;
        private final ByteArrayOutputStream second;

        TeeStream(PrintStream first, ByteArrayOutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public synchronized void write(int b) {
            // Each byte goes to the real stream and to the buffer; the method is synchronized, so
            // writes from several threads reach both in the same order.
            first.write(b);
            second.write(b);
        }
    }
}
