/*
 * Starts ServerConfig once from a hand-written wvs_config.json, then checks how it reads typed
 * options, tells formats and their converters apart, vets URLs and HTML pages, and runs queued and
 * timed work. It also checks that sub-processes which run too long are ended, that debug overrides
 * apply, that the upload cache is purged and that the tile setup message is right. All tests share
 * the static state that startup leaves behind.
 */
package core.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// ServerConfig as the server starts it, with a wvs_config.json beside catalina.base
class ServerConfigTest {
    /**
     * Paths.get throws if the catalina.base system property is not set, so the whole class fails
     * to load without it.
     */
    private static final Path sBaseDir = Paths.get(System.getProperty("catalina.base"));
    private static final Path sConfigFile = sBaseDir.resolveSibling("wvs_config.json");

    @BeforeAll
    static void startWithConfigFile() throws Exception {
        // ServerConfig reads <catalina.base>/../wvs_config.json, so catalina.base must exist
        Files.createDirectories(sBaseDir);
        // Each \\ in the Java source writes one backslash, so the file holds C:\docs\in. The //
        // line must be skipped by the reader, and only the last entry has no trailing comma.
        Files.writeString(sConfigFile, String.join("\n",
                "{",
                "// \"TRN_COMMENTED\": \"skipped\",",
                "\"TRN_SOURCE_DIR\": \"C:\\docs\\in\",",
                "\"TRN_FLAG\": \"yes\",",
                "\"TRN_INT\": \"42\",",
                "\"TRN_LONG\": \"5000000000\",",
                "\"TRN_DOUBLE\": \"2.5\",",
                "\"TRN_BAD_INT\": \"forty\",",
                "\"TRN_PDFNET_KEY\": \"demo:PWS:key\",",
                "\"TRN_SSLCERT_PATH\": \"" + sConfigFile + "\",",
                "\"TRN_BLOCKED_DOMAINS\": \"blocked.example\",",
                "\"TRN_ALLOWED_DOMAINS\": \"https://*.example.com/*,https://blocked.example/*\",",
                "\"TRN_FETCH_REQUIRED_URL_ROOTS\": \"https://docs.example.com;x\",",
                "\"TRN_MAX_CACHE_AGE_MINUTES\": \"60\",",
                "\"TRN_MAX_CACHED_MB\": \"1\"",
                "}"));
        // Startup runs once for the whole class, so every test sees the same one-shot whitelist,
        // queues and debug state.
        ServerConfig.initialize();
    }

    @AfterAll
    static void removeConfigFile() throws Exception {
        Files.delete(sConfigFile);
    }

    @Test
    void readsTheConfigFile() {
        // A key on a // line must come back null, not as its value.
        assertNull(ServerConfig.retrieveOption("TRN_COMMENTED", false));
        assertEquals("C:/docs/in", ServerConfig.retrieveOption("TRN_SOURCE_DIR", false));
        assertTrue(ServerConfig.retrieveBoolOption("TRN_FLAG", false));
        // 5000000000 is above the int maximum of 2147483647, so it needs the long reader. A value
        // that does not parse, such as forty, falls back to the given default of 7.
        assertEquals(42, ServerConfig.retrieveIntegerOption("TRN_INT", 0));
        assertEquals(5000000000L, ServerConfig.retrieveLongOption("TRN_LONG", 0L));
        assertEquals(2.5, ServerConfig.retrieveDoubleOption("TRN_DOUBLE"));
        assertEquals(7, ServerConfig.retrieveIntegerOption("TRN_BAD_INT", 7));
        assertTrue(ServerConfig.isConsumptionLicense());
        assertEquals(sConfigFile, ServerConfig.getSSLCertPath());
        // The version must end with the build's commit ID and hold no unknown part, so build info
        // has to be found.
        assertTrue(ServerConfig.getVersion().endsWith(ServerConfig.BuildInfo.getGitCommitId()));
        assertFalse(ServerConfig.getVersion().contains("unknown"));
    }

    @Test
    void tellsFormatsAndTheirConverters() {
        // The check accepts .PDF as pdf, while rvt and exe are outside the supported set.
        assertTrue(ServerConfig.formatIsSupported(".PDF"));
        assertFalse(ServerConfig.formatIsSupported("rvt"));
        assertFalse(ServerConfig.formatIsSupported("exe"));
        assertEquals(ServerConfig.getSupportedFormats().size(), ServerConfig.getFormatArray().length);
        assertTrue(ServerConfig.shouldUseLibreOfficeForExt("odt"));
        assertTrue(ServerConfig.shouldUseLeadToolsForExt("rtf"));
        assertTrue(ServerConfig.shouldUseChromeHtmlToPDF("html"));
        assertFalse(ServerConfig.shouldUseChromeHtmlToPDF("pdf"));
        assertTrue(ServerConfig.canHaveXRefs("dwg"));
        // Aux formats are checked against their own list: xfdf passes there but pdf does not.
        assertTrue(ServerConfig.isValidAuxFormat("xfdf"));
        assertFalse(ServerConfig.isValidAuxFormat("pdf"));
    }

    @Test
    void checksUrls() throws Exception {
        // The wildcard pattern admits docs.example.com. blocked.example is in the allowed list
        // too, but the blocked list wins, and other.org matches neither list.
        assertTrue(ServerConfig.isDomainAllowed("https://docs.example.com/a.pdf"));
        assertFalse(ServerConfig.isDomainAllowed("https://blocked.example/a.pdf"));
        assertFalse(ServerConfig.isDomainAllowed("https://other.org/a.pdf"));

        // A page is refused if any URL in it, here the img src, points to a domain that is not
        // allowed. With only the allowed link left, it passes.
        File html = Files.createTempFile("page", ".html").toFile();
        Files.writeString(html.toPath(), "<a href=\"https://docs.example.com/a\">a</a>\n"
                + "<img src=\"https://blocked.example/i.png\">");
        assertFalse(ServerConfig.isHtmlAllowed(html));
        Files.writeString(html.toPath(), "<a href=\"https://docs.example.com/a\">a</a>");
        assertTrue(ServerConfig.isHtmlAllowed(html));

        // The whitelist entry is one-shot: the first check uses it up, so the second returns
        // false.
        ServerConfig.addWhiteListUrl("https://other.org/once.pdf");
        assertTrue(ServerConfig.isWhiteListed("https://other.org/once.pdf"));
        assertFalse(ServerConfig.isWhiteListed("https://other.org/once.pdf"));

        assertEquals(Util.createUniqueHash(ServerConfig.getServerID()), ServerConfig.getSpecialWLKey());
        // The entries are split on ';'. The first is cut to its scheme-less host part, and the
        // second, x, yields null.
        assertArrayEquals(new String[]{"://docs.example.com", null}, ServerConfig.getRequiredBaseAddresses());
        // With no default base address in the file, the getter is expected to throw.
        assertThrows(Exception.class, ServerConfig::getDefaultBaseAddress);
        assertTrue(ServerConfig.isHealthCheckRequest("http://0.0.0.0:8090/test/sample.pdf"));
    }

    @Test
    void runsQueuedAndTimedWork() throws Exception {
        // The count is two, one from the queued job and one from the timed task. The 5-second wait
        // keeps a stuck queue from hanging the test.
        CountDownLatch done = new CountDownLatch(2);
        ServerConfig.addToQueue(new ServerJob("test-job") {
            @Override
            public void run() {
                done.countDown();
            }
        });
        ServerConfig.addTimedTask(done::countDown, 10);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    void endsSubProcessesThatRunTooLong() throws Exception {
        // Backdating by 11 minutes puts old past the run-time limit, while fresh, just started,
        // stays under it, so only old should end within 5 seconds.
        WatchedSubProcess old = new WatchedSubProcess(new ProcessBuilder("sleep", "60").start());
        old.mStartTime -= 11 * 60 * 1000L;
        WatchedSubProcess fresh = new WatchedSubProcess(new ProcessBuilder("sleep", "60").start());
        try {
            ServerConfig.registerSubProcess(old);
            ServerConfig.registerSubProcess(fresh);
            assertTrue(old.mSubProcess.waitFor(5, TimeUnit.SECONDS));
            assertTrue(fresh.mSubProcess.isAlive());
        } finally {
            // registerSubProcess leaves fresh running, so the test must end it here.
            fresh.mSubProcess.destroy();
        }
    }

    @Test
    void debugOverridesWin() throws Exception {
        awaitProbe();
        // Each override arrives as a String array, as request parameters do. q_sleep 20 becomes a
        // queue delay of 20.
        ServerConfig.setDebugConfig(Map.of("q_sleep", new String[]{"20"}, "stressMode", new String[]{"true"}));
        assertEquals(20, ServerConfig.getQueueDelay());
        assertTrue(ServerConfig.inStressMode());

        ServerConfig.setDebugConfig(Map.of("forceHealth", new String[]{"unhealthy"},
                "forceLife", new String[]{"unhealthy"}, "forcePerfValues", new String[]{"99"}));
        assertFalse(BlackBoxServerJobs.isHealthy());
        assertFalse(BlackBoxServerJobs.isAlive());
        assertEquals(99, BlackBoxServerJobs.getLoad());

        // clearStatus drops the forced health, life and load values, which brings back healthy,
        // alive and a load of 0.
        ServerConfig.setDebugConfig(Map.of("clearStatus", new String[]{""}));
        assertTrue(BlackBoxServerJobs.isHealthy());
        assertTrue(BlackBoxServerJobs.isAlive());
        assertEquals(0, BlackBoxServerJobs.getLoad());
    }

    @Test
    void keepsTheCacheWithinItsLimits() throws Exception {
        File uploaded = new File(ServerConfig.getStaticDataPath(), "Uploaded");
        long now = System.currentTimeMillis();
        // The file sets limits of 60 minutes and 1 MB. expired is 61 minutes old and goes by age.
        // The other three files total 1200 KiB, which is over 1 MB, so the oldest by modification
        // time goes and 800 KiB remains.
        File expired = cachedFile(uploaded, "expired", 10, now - 61 * 60 * 1000L);
        File oldest = cachedFile(uploaded, "oldest", 400 * 1024, now - 3000);
        File older = cachedFile(uploaded, "older", 400 * 1024, now - 2000);
        File newest = cachedFile(uploaded, "newest", 400 * 1024, now - 1000);

        CacheManager.purge();

        assertFalse(expired.exists());
        assertFalse(oldest.exists());
        assertTrue(older.exists() && newest.exists());
        // Purging removes files but keeps the Uploaded and AuxUpload folders.
        assertTrue(uploaded.isDirectory());
        assertTrue(new File(ServerConfig.getStaticDataPath(), "AuxUpload").isDirectory());
    }

    @Test
    void probeReportsAliveAndHealthy() throws Exception {
        awaitProbe();
        assertTrue(BlackBoxServerJobs.isHealthy());
    }

    @Test
    void givesTheTileSetupMessage() {
        // The message is compared as an exact string, so key order and spacing matter.
        assertEquals("{\"op\":\"tilesetup\",\"args\":{\"m\":3,\"zooms\":[1,2,3,5,10,15,20,25,30,45,60,75,100]}}",
                ServerConfig.GetTileSetupOpString());
    }

    private static void awaitProbe() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, before the assert fails.
        for (int i = 0; i < 100 && !BlackBoxServerJobs.isAlive(); i++) {
            Thread.sleep(100);
        }
        assertTrue(BlackBoxServerJobs.isAlive());
    }

    /**
     * Writes size zero bytes, then sets the modification time so the test controls each file's age
     * and order. setLastModified returns false on failure, hence the assert.
     */
    private static File cachedFile(File folder, String name, int size, long lastModified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[size]);
        assertTrue(file.setLastModified(lastModified));
        return file;
    }
}
