/*
 * Tests of the helpers the app relies on: the settings store the application sets up, MD5 of text
 * and files, AES sealing, an HTTP session against the local server, and the Sentry breadcrumb
 * helpers. Each test calls a helper directly and checks its result or the exception it throws. The
 * Sentry test catches breadcrumbs through a beforeBreadcrumb hook and keeps them in a list instead
 * of sending them.
 */
package br.com.taltabex.muaway.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Base64;

import br.com.taltabex.muaway.game.helper.AESHelper;
import br.com.taltabex.muaway.game.helper.MD5;
import br.com.taltabex.muaway.game.net.OkHttpSession;

import io.sentry.Breadcrumb;
import io.sentry.NoOpTransportFactory;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpersTest extends AppTestSupport {

    @Test
    public void applicationStartUpHandsTheCoreItsFolderAndSettings() throws Exception {
        // The application has already started under Robolectric, so its density is the display's.
        assertEquals(app().getResources().getDisplayMetrics().density, MuAwaYApplication.WindowDensity, 0f);
        // Unset in the copied data, display_language reads back as an empty value.
        assertEquals("", MuAwaYApplication.SettingWrapperGetValue("display_language"));
        MuAwaYApplication.SettingWrapperSetValue("display_language", "zh");
        assertEquals("zh", MuAwaYApplication.SettingWrapperGetValue("display_language"));
        // Setting a value also writes it to settings.ini in the files folder.
        assertTrue(new String(Files.readAllBytes(new File(app().getFilesDir(), "settings.ini").toPath())).contains("zh"));
    }

    @Test
    public void md5OfTextAndCheckOfFiles() throws Exception {
        // calculateMD5 returns lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.calculateMD5("abc"));
        // A null input gives a digest rather than an exception.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.calculateMD5(null));
        File file = new File(app().getFilesDir(), "abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // checkMD5 ignores case: the upper-case digest still matches the file.
        assertTrue(MD5.checkMD5("900150983CD24FB0D6963F7D28E17F72", file));
        // A digest that differs from the file's fails the check.
        assertFalse(MD5.checkMD5("d41d8cd98f00b204e9800998ecf8427e", file));
        // A missing file gives false rather than an exception.
        assertFalse(MD5.checkMD5("900150983cd24fb0d6963f7d28e17f72", new File(app().getFilesDir(), "missing.txt")));
    }

    @Test
    public void aesRoundTripAndItsFailures() throws Exception {
        byte[] key = new byte[32];
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            // For example, i=2 gives 14, written "0x0E, ", and i=31 gives 217, which wraps to byte
            // -39 yet formats as "0xD9". The hex string therefore lists all 32 key bytes in the
            // form fromHexKey reads.
            key[i] = (byte) (i * 7);
            hex.append(String.format("0x%02X, ", key[i]));
        }
        AESHelper aes = new AESHelper(key);
        String sealed = aes.encrypt("olá mundo");
        // Sealing the same text twice gives different output, so each seal has a random part.
        assertNotEquals(sealed, aes.encrypt("olá mundo"));
        // A key read from the hex list opens what the byte-array key sealed.
        assertEquals("olá mundo", AESHelper.fromHexKey(hex.toString()).decrypt(sealed));
        // The sealed string is Base64 of a JSON object with value, mac and tag fields.
        JSONObject payload = new JSONObject(new String(Base64.decode(sealed, Base64.DEFAULT), StandardCharsets.UTF_8));
        // mac stays empty; the 16-byte tag carries the check.
        assertEquals("", payload.getString("mac"));
        assertEquals(16, Base64.decode(payload.getString("tag"), Base64.DEFAULT).length);

        byte[] otherKey = key.clone();
        // One flipped key bit must make decrypt throw.
        otherKey[0] ^= 1;
        assertThrows(RuntimeException.class, () -> new AESHelper(otherKey).decrypt(sealed));
        byte[] value = Base64.decode(payload.getString("value"), Base64.DEFAULT);
        // One flipped ciphertext bit, re-encoded the same way, must also make decrypt throw.
        value[0] ^= 1;
        payload.put("value", Base64.encodeToString(value, Base64.NO_WRAP));
        String altered = Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertThrows(RuntimeException.class, () -> aes.decrypt(altered));
        // Keys must be exactly 32 bytes, so a 31-byte key is refused, and so is hex that cannot be
        // read.
        assertThrows(IllegalArgumentException.class, () -> new AESHelper(new byte[31]));
        assertThrows(IllegalArgumentException.class, () -> AESHelper.fromHexKey("abc"));
    }

    @Test
    public void okHttpSessionGivesStatusLengthAndBody() throws Exception {
        // 5000 is the timeout handed to open.
        OkHttpSession session = OkHttpSession.open(server().url() + "/commit_head.json", 5000);
        try {
            byte[] expected = readData("commit_head.json").getBytes(StandardCharsets.UTF_8);
            assertEquals(200, session.getCode());
            // The reported length and the body equal the bytes of the data file being served.
            assertEquals(expected.length, session.getContentLength());
            assertArrayEquals(expected, session.getStream().readAllBytes());
        } finally {
            session.close();
        }
        // A 404 comes back as a status code, not an exception, and a timeout of 0 is accepted.
        OkHttpSession missing = OkHttpSession.open(server().url() + "/missing.json", 0);
        assertEquals(404, missing.getCode());
        missing.close();
        // An empty URL is refused at open.
        assertThrows(IllegalArgumentException.class, () -> OkHttpSession.open("", 0));
    }

    @Test
    public void sentryBreadcrumbsCarryPairsAndFlagAnOddCount() {
        List<Breadcrumb> crumbs = new CopyOnWriteArrayList<>();
        Sentry.init(options -> {
            // A DSN is set so that Sentry turns on; the no-op transport sends nothing, and the
            // hook records each breadcrumb and passes it on.
            options.setDsn("https://key@sentry.localhost/1");
            options.setTransportFactory(NoOpTransportFactory.getInstance());
            options.setBeforeBreadcrumb((breadcrumb, hint) -> {
                crumbs.add(breadcrumb);
                return breadcrumb;
            });
        });
        try {
            // Arguments after category and message are read as key/value pairs. Here "b" has no
            // value, so only a=1 is stored, and kv_error marks the odd count.
            SentryDiagnostics.breadcrumb("c", "m", "a", "1", "b");
            Breadcrumb odd = crumbs.get(crumbs.size() - 1);
            assertEquals(SentryLevel.INFO, odd.getLevel());
            assertEquals("1", odd.getData("a"));
            assertNull(odd.getData("b"));
            assertEquals("odd_kv_pairs", odd.getData("kv_error"));

            // With an even count, pid=given is stored, the key k with a null value is left out,
            // and no error is marked.
            SentryDiagnostics.breadcrumbWarn("c", "m", "pid", "given", "k", null);
            Breadcrumb even = crumbs.get(crumbs.size() - 1);
            assertEquals(SentryLevel.WARNING, even.getLevel());
            assertEquals("given", even.getData("pid"));
            assertNull(even.getData("k"));
            assertNull(even.getData("kv_error"));

            // A null activity is recorded as the text "null", and a real one by its simple class
            // name.
            SentryDiagnostics.activityEvent(null, "e", null);
            assertEquals("null", crumbs.get(crumbs.size() - 1).getData("activity"));
            Activity activity = Robolectric.buildActivity(Activity.class).create().get();
            SentryDiagnostics.activityEvent(activity, "e", null);
            assertEquals("Activity", crumbs.get(crumbs.size() - 1).getData("activity"));
            Configuration config = new Configuration();
            config.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // Orientation is recorded as a word, here landscape.
            SentryDiagnostics.configChanged(null, config);
            assertEquals("landscape", crumbs.get(crumbs.size() - 1).getData("orientation"));
        } finally {
            // Closed in finally so that Sentry does not stay on for later tests.
            Sentry.close();
        }
    }
}
