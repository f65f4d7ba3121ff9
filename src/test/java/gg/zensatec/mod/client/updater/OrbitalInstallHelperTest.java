package gg.zensatec.mod.client.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The helper's refusals and its roll-back (its success is in OrbitalUpdateStagingTest); headless, as the tests run. */
class OrbitalInstallHelperTest {
    static final byte[] OLD = "old jar".getBytes(StandardCharsets.UTF_8), NEW = "new jar".getBytes(StandardCharsets.UTF_8);

    @Test
    void refusalsAndAFailedFinalCheckKeepThePreviousJarAndSayWhy(@TempDir Path dir) throws Exception {
        // An already-ended process: its pid is passed as the game's, so the helper has no running
        // game to wait for.
        Process ended = new ProcessBuilder("true").start();
        ended.waitFor();
        String gone = Long.toString(ended.pid()), oldSha = OrbitalUpdateStagingTest.sha256(OLD), newSha = OrbitalUpdateStagingTest.sha256(NEW);
        // Each case: its folder, the installed jar's folder name, the sha the helper is told the staged jar has, the sha
        // approved in game, and the expected status line.
        String[][] cases = {
                {"staged", "mods", oldSha, oldSha, "FAILED: SecurityException: Staged update checksum mismatch"},
                {"changed", "mods", newSha, newSha, "FAILED: SecurityException: Installed JAR changed after approval; keeping existing version"},
                {"folder", "plugins", newSha, oldSha, "FAILED: SecurityException: Target JAR is not in the mods directory"},
                {"final", "mods", newSha, oldSha,
                        "FAILED: SecurityException: Installed update failed final verification; restored previous version"}};
        List<Thread> runs = new ArrayList<>();
        for (String[] c : cases) {
            Path target = Files.createDirectories(dir.resolve(c[0]).resolve(c[1])).resolve("orbital.jar");
            Path staged = Files.createDirectories(dir.resolve(c[0]).resolve("updater")).resolve("orbital-0.2.0.part");
            Files.write(target, OLD);
            Files.write(staged, NEW);
            if (c[0].equals("final")) {
                // A staged link named relative to its folder checks out there but names another file once in mods.
                Files.delete(staged);
                Files.write(staged.resolveSibling("real.jar"), NEW);
                Files.createSymbolicLink(staged, Path.of("real.jar"));
                // mods/real.jar holds other bytes. Both hashes match before the move, so only the
                // check after it fails and the previous jar is restored.
                Files.write(target.resolveSibling("real.jar"), "other".getBytes(StandardCharsets.UTF_8));
            }
            String[] args = {gone, target.toString(), staged.toString(), c[2], c[3], staged.resolveSibling("previous-orbital.jar").toString(),
                    staged.resolveSibling("install-status.txt").toString(), staged.resolveSibling("logo.png").toString()};
            // The four cases run at once, each on its own thread, and all are joined before
            // anything is checked.
            runs.add(Thread.ofPlatform().start(() -> OrbitalInstallHelper.main(args)));
        }
        // Any other argument count: nothing is done, not even the status file.
        Path lone = Files.createDirectories(dir.resolve("count/mods")).resolve("orbital.jar");
        Files.write(lone, OLD);
        // Seven arguments, one short of the eight above (no logo path), so the helper must return
        // without touching anything.
        OrbitalInstallHelper.main(new String[]{gone, lone.toString(), lone.toString(), newSha, oldSha, dir.resolve("count/b.jar").toString(),
                dir.resolve("count/install-status.txt").toString()});
        assertTrue(Files.notExists(dir.resolve("count/install-status.txt")));
        for (Thread run : runs) run.join();
        for (String[] c : cases) {
            Path folder = dir.resolve(c[0]);
            // One status line ending in a newline; the case name labels any failure.
            assertEquals(c[4] + "\n", Files.readString(folder.resolve("updater/install-status.txt")), c[0]);
            assertArrayEquals(OLD, Files.readAllBytes(folder.resolve(c[1]).resolve("orbital.jar")), c[0]);
            // NOFOLLOW_LINKS: the installed jar must end as a regular file, not as the staged link
            // moved in.
            assertTrue(Files.isRegularFile(folder.resolve(c[1]).resolve("orbital.jar"), java.nio.file.LinkOption.NOFOLLOW_LINKS), c[0]);
        }
    }
}
