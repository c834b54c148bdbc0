/*
 * Checks how LauncherActivity installs and updates the game files in its files folder from the
 * server's data. A first install reads the full file tree, while an install already at a known
 * commit follows the commit chain instead. Either way, the commit reached is stored under
 * CurrentCommit in the MuAwaYLauncher preferences. It also covers a tree entry pointing outside
 * the game folder, a blob whose content is wrong, and how the game settings set the test-server
 * flag. Counting requests for the blob paths shows which files were actually downloaded.
 */
package br.com.taltabex.muaway.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class LauncherUpdateTest extends AppTestSupport {
    private static final String CONFIG = "[game]\nversion=3.4.34\n";
    /**
     * A blob path is a folder named after the first two hex digits of the file's hash, then the
     * whole hash.
     */
    private static final String CONFIG_BLOB = "/blobs/ca/ca99bcf09df42482d4eeb8d3b2e60cc7.jpg";
    private static final String TEXT_V2_BLOB = "/blobs/2c/2c3560dd8a760bc9957bf79cf9df5815.jpg";

    @Test
    public void firstInstallDownloadsTheTreeAndStoresTheCommit() throws Exception {
        LauncherActivity launcher = launchReady();
        File files = launcher.getFilesDir();
        assertEquals(CONFIG, read(new File(files, "Data/config.ini")));
        assertEquals("welcome v3\n", read(new File(files, "Data/Local/text.txt")));
        assertEquals("c3", currentCommit());
        assertEquals(1, served("/full_file_tree.json"));
        assertEquals("100%", ((TextView) launcher.findViewById(R.id.currentPercent)).getText().toString());
    }

    @Test
    public void incrementalUpdateConsolidatesTheChain() throws Exception {
        // Marking the install as being at commit base, with its files already on disk, makes the
        // launcher update through the commit chain instead of the full tree.
        app().getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE).edit().putString("CurrentCommit", "base").commit();
        File files = app().getFilesDir();
        write(new File(files, "Data/old.dat"), "old\n");
        write(new File(files, "Data/config.ini"), CONFIG);
        write(new File(files, "Data/Local/text.txt"), "welcome v1\n");
        launchReady();
        // The chain deletes old.dat and takes text.txt from v1 straight to v3 without fetching the
        // v2 blob. config.ini, written beforehand with the expected content, is not downloaded.
        assertFalse(new File(files, "Data/old.dat").exists());
        assertEquals("welcome v3\n", read(new File(files, "Data/Local/text.txt")));
        assertEquals(0, served(TEXT_V2_BLOB));
        assertEquals(0, served(CONFIG_BLOB));
        assertEquals(1, served("/commit_c1.json"));
        assertEquals(0, served("/full_file_tree.json"));
        assertEquals("c3", currentCommit());
    }

    @Test
    public void pathOutsideTheGameFolderIsSkipped() throws Exception {
        // The path .\..\..\ is escaped twice, once for Java and once for JSON, and climbs two
        // folders above the game folder. The entry reuses TEXT_V2_BLOB's hash, so a zero count for
        // that blob shows the entry was never fetched.
        String evil = "{\"client_path\": \".\\\\..\\\\..\\\\\", \"client_file_name\": \"evil.txt\", \"action\": 1, "
                + "\"file_hash_md5\": \"2c3560dd8a760bc9957bf79cf9df5815\", \"file_size_compressed\": 11},";
        // The entry is spliced in at the head of the tree's commit_file_data array.
        writeData("full_file_tree.json", readData("full_file_tree.json").replace("\"commit_file_data\": [",
                "\"commit_file_data\": [" + evil));
        LauncherActivity launcher = launchReady();
        assertEquals(0, served(TEXT_V2_BLOB));
        assertFalse(new File(launcher.getFilesDir(), "../../evil.txt").exists());
        // config.ini still arriving shows the rest of the tree was installed after the bad entry
        // was skipped.
        assertEquals(CONFIG, read(new File(launcher.getFilesDir(), "Data/config.ini")));
    }

    @Test
    public void corruptDownloadIsFetchedAgain() throws Exception {
        // The blob is served with content that cannot match the hash in its name.
        writeData(CONFIG_BLOB.substring(1), "corrupt");
        LauncherActivity launcher = launch();
        waitFor(() -> served(CONFIG_BLOB) >= 1);
        // The right bytes are restored only after the first fetch. Two or more fetches in all show
        // the bad copy was fetched again rather than installed.
        writeData(CONFIG_BLOB.substring(1), CONFIG);
        waitFor(() -> isReady(launcher));
        assertTrue(served(CONFIG_BLOB) >= 2);
        assertEquals(CONFIG, read(new File(launcher.getFilesDir(), "Data/config.ini")));
    }

    @Test
    public void testServerSwitchesForThisBuildOnAndroid() throws Exception {
        // A single version entry giving ts 1 to build 3075 on android turns the test server on for
        // this build.
        writeData("game_settings.json", "{\"version\": [{\"build\": 3075, \"platform\": \"android\", \"ts\": 1}]}");
        launchReady();
        assertTrue(coreOutput().contains("core: SetGameVersion 3.4.34 3075 test-server=1 platform=3"));
    }

    @Test
    public void testServerStaysOffForOtherBuildsAndPlatforms() {
        // the shipped settings give ts 1 to build 3075 on ios and to build 3074 on android only
        launchReady();
        assertFalse(coreOutput().contains("SetGameVersion"));
    }

    private static String currentCommit() {
        // Gives null when no commit has been stored yet.
        return app().getSharedPreferences("MuAwaYLauncher", Context.MODE_PRIVATE).getString("CurrentCommit", null);
    }

    private static String read(File file) throws IOException {
        // Decodes with the platform default charset, the same one write encodes with.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void write(File file, String content) throws IOException {
        // Missing parent folders are created first, so nested paths such as Data/Local can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }
}
