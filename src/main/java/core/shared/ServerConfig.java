/*
 * Holds the server's process-wide settings and shared worker pools as static state. A JSON file
 * beside the catalina.base directory is parsed when the class loads, and any key missing from it
 * falls back to an environment variable. initialize() must run once before the getters mean
 * anything: it configures logging, sizes and creates the thread pools, creates the data
 * directories, and copies option values into static fields. It then waits for the monitoring
 * client and starts the dependent services in a fixed order. Request code then reads flags through
 * the getters, submits work through the queue helpers, and checks extensions and URLs against the
 * built-in format sets and the configured domain lists; terminate() stops everything once.
 */
package core.shared;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerConfig {
    /**
     * Set by terminate() on its first run so that later calls skip the shutdown sequence.
     */
    private static Boolean sDestroyed = false;
    private static String staticDataPath = null;
    private static String targetPath = null;
    private static String binDir = null;
    private static String internalDataPath = null;
    private static String defaultBaseAddressForFetch = null;
    private static String [] requiredBaseAddressesForFetch;
    private static String tempDirectory;
    private static final String dbFilename = "pdftron.db";
    /**
     * Read once at class load; the config file, the default data directories, the bin fallback and
     * the health-check sample copy are all resolved relative to it.
     */
    private static final String baseDir = System.getProperty("catalina.base");
    private static String pdfnetkey = null;
    private static String libreofficeBinary = null;
    private static String ltConverterBinary = null;
    private static String[] blockedDomains = null;
    private static String[] allowedDomains = null;
    private static String html2PdfPath = null;
    private static String dbType = null;

    // load balancer cookie name
    private static String sCookieName = null;

    private static String sCadXRefConfigURL = null;

    private static Path sSslCertPath = null;
    private static Path sSslKeyPath = null;

    /**
     * Stays null when the config file is absent or unparsable, in which case retrieveOption falls
     * through to environment variables for every key.
     */
    private static JsonObject jConfigObject = null;
    private static final Boolean libreOfficeEnabled = true;

    private static Boolean forceHumanReadableTimestamps = false;
    private static Boolean isAnnotationServer = false;

    private static Boolean sCanProvideXOD = true;

    private static Boolean disableBuiltinWorker = false;
    private static Boolean sCanProvidePDF = true;

    private static String sLocale = null;
    private static Integer sExcelMaxAllowedCellCount = null;

    private static Integer html2PdfTimeout = null;

    private static RasterizerOptions sRastOpts = new RasterizerOptions();

    private static TextExtractorOptions sTextOpts = new TextExtractorOptions();

    private static boolean initialized = false;

    private static Boolean sPreventRawDocumentAccess = false;

    private static Boolean libreOfficeOnly = false;

    private static Boolean forceLibrePPT = false;

    private static Boolean loadRemotePreloads = false;

    private static Boolean shouldDownGradeHTTPSFetches = false;

    private static Boolean shouldHideKey = false;

    private static Boolean sDebugMode = false;

    private static Boolean sForceConsole = false;

    private static Boolean enableSessionAuth = false;

    private static Boolean enableSessionCaching = false;

    // disables validation checks
    private static Boolean disableValidation = false;

    // forces png tiles on some formats (lossless)
    private static Boolean forcePNGTiles = false;

    // recheck fetch URLs
    private static Boolean recheckFetchURL = false;

    // lock down logs
    private static Boolean secureLogs = false;

    private static Boolean stripURLs = false;

    private static Boolean secureCookies = false;

    // whether we are using a consumption license
    private static Boolean isConsumption = false;

    /**
     * Filled by initCacheLimits; 0 is only the value before initialize() runs.
     */
    private static Long sMaxCachedMB = 0L;
    private static Duration sMaxCachedMinutes;
    private static Duration sMaxMemoryCachedMinutes;

    /**
     * All four pools stay null until initialize() creates them, so the queue helpers and getters
     * below must not be used earlier.
     */
    private static ExecutorService mHighPriorityExecutor = null;
    private static ExecutorService mFetchExecutor = null;
    private static ExecutorService mLowPriorityExecutor = null;
    private static ExecutorService mConversionExecutor = null;

    private static int sHttpPort;
    private static int sHttpsPort;

    private static String localhostUrl = "0.0.0.0";

    /**
     * Shared size of the high-priority, conversion and low-priority pools; the fetch pool is fixed
     * at 8 threads instead.
     */
    private static int sExecutorSize = 0;

    /**
     * Zero means no custom code was configured, because initCustom stores only positive values.
     */
    private static int sCustomHealthCode = 0;

    // default fetch timeout in milliseconds
    private static int sFetchTimeout = 10000;

    private static String sBuildDate;
    private static boolean forwardCookies = false;

    private static boolean disableJsession = false;

    // current version string
    private static String sVersionString = "";

    /**
     * Generated from a random UUID when the class loads, so it differs on every process start and
     * also seeds getSpecialWLKey.
     */
    private static final String sServerID = "s:" + UUID.randomUUID().toString();

    /**
     * Created at class load rather than in initialize(), so repeated and timed tasks can be
     * scheduled before initialization; terminate() shuts it down first.
     */
    private static final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(4);

    /**
     * Guarded only by the synchronized registerSubProcess, which is the sole code shown here that
     * reads or changes it.
     */
    private static final ArrayList<WatchedSubProcess> sProcessList = new ArrayList<>();

    static final int sZoomScale = 3;
    /**
     * Sent verbatim to the client through the tile setup string; order and content here define the
     * zoom list the client receives.
     */
    static final int []sZoomLevels = {1, 2, 3, 5, 10, 15, 20, 25, 30, 45, 60, 75, 100};

    // tile setup op message sent to the client
    private static final String sTileSetupString = initTileSetupOpString();

    private static final Logger sLogger = LogManager.getLogger("ServerConfig");

    private static Boolean enablePrometheus = false;

    static{
        // Runs when the class first loads, before initialize(); it can use sLogger because that
        // field is declared above, while fields declared further down (format sets, bbClient) are
        // not yet set at this point.
        parseConfigFile(baseDir + "/../wvs_config.json");
    }

    /**
     * Applies runtime debug overrides keyed by parameter name, each using only the first value of
     * its array; unknown keys are ignored. A non-numeric q_sleep or forcePerfValues throws
     * NumberFormatException out of the loop, so entries after it are not applied.
     */
    public static void setDebugConfig(Map<String, String[]> configMap){
        for(Map.Entry<String, String[]> pair : configMap.entrySet()){
            switch (pair.getKey()){
                case "q_sleep":
                    queueProbeSleepTime = Integer.parseInt(pair.getValue()[0]);
                    sLogger.info("Set psleep to: " + queueProbeSleepTime);
                    break;
                case "stressMode":
                    stressMode = pair.getValue()[0].equals("true");
                    sLogger.info("Set stress mode to: " + stressMode);
                    break;
                case "forceHealth":
                    // Any value other than the exact string healthy, including a different case,
                    // forces an unhealthy status.
                    boolean health = pair.getValue()[0].equals("healthy");
                    BlackBoxServerJobs.forceHealthCheck(health);
                    sLogger.info("Set health status to: " + health);
                    break;
                case "forcePerfValues":
                    int val = Integer.parseInt(pair.getValue()[0]);
                    BlackBoxServerJobs.forcePerfValues(val);
                    sLogger.info("Set queue values to: " + val);
                    break;
                case "forceLife":
                    boolean life = pair.getValue()[0].equals("healthy");
                    BlackBoxServerJobs.forceLifeCheck(life);
                    sLogger.info("Set life status to: " + life);
                    break;
                case "clearStatus":
                    BlackBoxServerJobs.clearStatuses();
                    sLogger.info("Cleared forced statuses.");
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean inDebugMode(){
        return sDebugMode;
    }

    public static boolean forceConsole(){return sForceConsole;}

    /**
     * Builds the union used by formatIsSupported; duplicates such as tif, present in two sets,
     * collapse in the HashSet.
     */
    private static void addSupportedFormats() {
        supportedFormats.addAll(baseFmts);
        supportedFormats.addAll(chromeFmts);
        supportedFormats.addAll(leadFmts);
        supportedFormats.addAll(libreFmts);
        supportedFormats.addAll(imagingFmts);

        supportedFormats.addAll(cadFmts);
        // Removing rvt and rfa here affects only formatIsSupported; canHaveXRefs still reports
        // them because cadFmts itself is unchanged.
        if (!Util.isWindows()) {
            supportedFormats.remove("rvt");
            supportedFormats.remove("rfa");
        }
    }

    /**
     * Integer arithmetic gives 1.5 times the core count rounded down, with a floor of 2: 4 cores
     * give 6, 3 cores give 4, and 1 core gives max(1, 2) = 2.
     */
    public static int calculateExecutorSize() {
        int cpuCores = Runtime.getRuntime().availableProcessors();
        sLogger.info("Found " + cpuCores + " CPU cores...");
        return Math.max(cpuCores * 3 / 2, 2);
    }

    /**
     * Synchronized so that concurrent callers cannot both pass the initialized check; the monitor
     * is held for the whole run, including the wait on the client latch.
     */
    public static synchronized void initialize() throws Exception {
        if (initialized) {
            sLogger.info("Initialized already");
            return;
        }

        // Set before any work, so if a later step throws, subsequent calls still return early and
        // do not retry initialization.
        initialized = true;
        // Runs first so that the level chosen from TRN_LOG_LEVEL or TRN_DEBUG_MODE applies to
        // every message logged by the remaining steps.
        initLogging();
        sLogger.log(CustomLogLevels.BASIC, "Initializing ServerConfig...");

        sExecutorSize = calculateExecutorSize();

        addSupportedFormats();

        mHighPriorityExecutor = Executors.newFixedThreadPool(sExecutorSize);
        mConversionExecutor = Executors.newFixedThreadPool(sExecutorSize);
        mLowPriorityExecutor = Executors.newFixedThreadPool(sExecutorSize);
        mFetchExecutor = Executors.newFixedThreadPool(8);

        // Copies the bundled sample.pdf to catalina.base/test/sample.pdf; isHealthCheckRequest
        // recognises requests for that path, and a missing resource aborts initialization.
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream("sample.pdf")) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: sample.pdf");
            }

            File destFile = new File(baseDir + "/test/sample.pdf");
            File parent = destFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            try (OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
        }

        isAnnotationServer = retrieveBoolOption("TRN_ANNOT_SERVER_MODE", false);
        loadRemotePreloads = retrieveBoolOption("TRN_LOAD_REMOTE_PRELOADS", false);
        forwardCookies = retrieveBoolOption("TRN_FORWARD_CLIENT_COOKIES", false);
        disableJsession = retrieveBoolOption("TRN_DISABLE_JSESSION", false);
        secureCookies = retrieveBoolOption("TRN_SECURE_COOKIES", false);
        forcePNGTiles = retrieveBoolOption("TRN_FORCE_LOSSLESS_IMAGES", false);
        recheckFetchURL = retrieveBoolOption("TRN_FORCE_URL_RECHECK", false);
        disableBuiltinWorker = retrieveBoolOption("DISABLE_BUILTIN_WORKER", false);
        forceHumanReadableTimestamps = retrieveBoolOption("TRN_FORCE_READABLE_TIMESTAMPS", false);
        forceLibrePPT = retrieveBoolOption("TRN_FORCE_LIBRE_PPT", false);
        // Must be read before initPDFNetKey below, because printConfigValue consults shouldHideKey
        // when it logs TRN_PDFNET_KEY.
        shouldHideKey = retrieveBoolOption("SHOULD_HIDE_PRODUCT_KEY", false);
        enablePrometheus = retrieveBoolOption("TRN_ENABLE_PROMETHEUS", false);

        // Must run before initCustom, initLibreOffice and initHtml2Pdf, which build their default
        // paths from getBinDir().
        initBinDir();
        initTargetPath();
        initStaticDataPath();
        initInternalDataPath();

        initCustom();

        // On Windows this takes the TEMP environment variable as is and may be null if it is
        // unset.
        if(Util.isWindows()){
            tempDirectory = System.getenv("TEMP");
        }
        else
        {
            tempDirectory = "/tmp";
        }

        initPDFNetKey();

        initLibreOffice();

        initHtml2Pdf();

        initSecurity();

        initDefaultFetchBase();

        initFetchTimeout();

        initRequiredFetchBase();

        initCADOptions();

        initOfficeOptions();

        initRasterizerOptions();

        initTextExtOptions();

        initSCookie();

        initCacheLimits();

        initDebug();

        // Falls back to unknown-unknown when git.properties is missing, since each BuildInfo
        // getter defaults to unknown.
        sVersionString =  BuildInfo.getGitTag() + "-" + BuildInfo.getGitCommitId();
        sBuildDate =  BuildInfo.getBuildTime();

        // the BlackBox client must be ready before the following stages
        CountDownLatch clientComplete = bbClient.initialize();
        // Blocks with no timeout until the client counts the latch down, so a client that never
        // finishes keeps initialize() waiting while it holds the class lock.
        clientComplete.await();

        // Each stage name is kept in a local variable so that the catch block can report which
        // service failed before it rethrows.
        String stage = beginStage("CacheManager");
        try {
            CacheManager.initialize();

            stage = beginStage("Info");
            Info.initialize();

            stage = beginStage("BlackBoxMonitor");
            BlackBoxMonitor.initialize();

            stage = beginStage("BlackBoxServerJobs");
            BlackBoxServerJobs.initialize();

            stage = beginStage("ConnectionService");
            ConnectionService.initialize();

            stage = beginStage("SessionHelper");
            SessionHelper.initialize();

            stage = beginStage("temp cleanup");
            cleanupTempDir();
        } catch (Exception e) {
            sLogger.error("Initialization failed at " + stage + ":", e);
            throw e;
        }

        sLogger.log(CustomLogLevels.BASIC, "initialized ServerConfig");
    }

    /**
     * Logs the stage start and returns the name unchanged so the caller can record it in a single
     * assignment.
     */
    private static String beginStage(String stageName) {
        sLogger.log(CustomLogLevels.BASIC, String.format("Initializing %s...", stageName));
        return stageName;
    }

    /**
     * Loads git.properties from the classpath once, when this nested class first loads; a missing
     * or unreadable file only prints a warning and leaves every getter returning unknown.
     */
    public static class BuildInfo {
        private static final Properties versionProps = new Properties();

        static {
            try (InputStream is = BuildInfo.class.getResourceAsStream("/git.properties")) {
                if (is != null) {
                    versionProps.load(is);
                } else {
                    System.err.println("WARNING: git.properties not found on classpath.");
                }
            } catch (Exception e) {
                System.err.println("Failed to load git.properties: " + e.getMessage());
            }
        }

        public static String getGitTag() {
            return versionProps.getProperty("git.closest.tag.name", "unknown");
        }

        public static String getGitCommitId() {
            return versionProps.getProperty("git.commit.id.abbrev", "unknown");
        }

        public static String getBuildTime() {
            return versionProps.getProperty("git.build.time", "unknown");
        }
    }

    /**
     * Shuts down the monitoring client, the scheduler and the four pools, then the jobs service
     * and the cache; the sDestroyed flag makes it run at most once.
     */
    public static synchronized void terminate() {
        if (!sDestroyed) {
            sLogger.log(CustomLogLevels.BASIC, "Terminating ServerConfig...");
            sDestroyed = true;
            try {
                bbClient.terminate();

                // terminate executors
                mScheduler.shutdownNow();
                // shutdownNow interrupts running tasks and drops queued ones; each pool gets up to
                // 5 seconds, so five pools plus the jobs latch can take about 30 seconds in total.
                mScheduler.awaitTermination(5, TimeUnit.SECONDS);

                mFetchExecutor.shutdownNow();
                mFetchExecutor.awaitTermination(5, TimeUnit.SECONDS);

                mConversionExecutor.shutdownNow();
                mConversionExecutor.awaitTermination(5, TimeUnit.SECONDS);

                mHighPriorityExecutor.shutdownNow();
                mHighPriorityExecutor.awaitTermination(5, TimeUnit.SECONDS);

                mLowPriorityExecutor.shutdownNow();
                mLowPriorityExecutor.awaitTermination(5, TimeUnit.SECONDS);

                CountDownLatch jobsShutdown = BlackBoxServerJobs.terminate();
                jobsShutdown.await(5, TimeUnit.SECONDS);

                CacheManager.terminate();

                sLogger.log(CustomLogLevels.BASIC, "ServerConfig successfully terminated.");
            } catch (Exception e) {
                sLogger.error("Failed during termination:", e);
            }
        }
    }

    private static void cleanupTempDir() {
        // cleanup temp files
        try {
            // Creating a throwaway temp file is how the system temp directory is located; the
            // marker itself starts with startmarker and is removed in the same pass.
            File temp_dir = File.createTempFile("startmarker", null).getParentFile();
            File[] listOfFiles = temp_dir.listFiles();
            if (listOfFiles == null) {
                return;
            }

            sLogger.info("Trying to clean up temp files in " + temp_dir);
            int delete_count = 0;
            for (File file : listOfFiles) {
                String name = file.getName();

                // && binds tighter than ||, so a file matches when it has the first prefix and a
                // tmp suffix, or starts with sqlite-3, or starts with startmarker.
                if (name.startsWith("pdftron") && name.endsWith("tmp")
                        || name.startsWith("sqlite-3")
                        || name.startsWith("startmarker")) {
                    // Files that fail to delete, for example because they are still open, are
                    // skipped silently and are not counted.
                    if (file.delete()) {
                        delete_count++;
                    }
                }
            }
            sLogger.info("Deleted " + delete_count + " files");
        } catch (Exception e) {
            sLogger.error("Error cleaning up temp files: " + e);
        }
    }

    /**
     * Returns true only when the file exists and its text parses to a JSON object; on a read or
     * parse failure jConfigObject keeps its previous value and false is returned.
     */
    private static Boolean parseConfigFile(String filePath){
        File check = new File(filePath);
        if (check.exists()){
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"))) {
                StringBuilder sb = new StringBuilder();
                String line = in.readLine();
                while (line != null) {
                    // Only lines whose first characters are // are dropped; an indented comment
                    // line is kept and will usually make the JSON invalid.
                    if (!line.startsWith("//")){
                        sb.append(line);
                    }
                    line = in.readLine();
                }
                String result = sb.toString();
                // Every backslash becomes a forward slash before parsing, so a Windows path
                // written as C:\data in the file reaches the options as C:/data.
                result = result.replace("\\", "/");

                JsonElement jConfigElement = JsonParser.parseString(result);
                // A root that is not an object, such as an array, throws IllegalStateException
                // here and is caught below.
                jConfigObject = jConfigElement.getAsJsonObject();

                return true;

            } catch (IOException | JsonParseException | IllegalStateException e) {
                sLogger.error("Failed to load config file: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns the parsed value, or defaultVal when the option is unset; unparsable text such as
     * 12a also returns defaultVal without any log. A null default with no value yields null.
     */
    public static Integer retrieveIntegerOption(String name, Integer defaultVal) {
        Integer result = null;
        try {
            String value = retrieveOption(name, false);
            if (value != null) {
                result = Integer.valueOf(value);
            } else if (defaultVal != null) {
                result = defaultVal;
            }

            if (result != null) {
                printConfigValue(name, result);
            }
        } catch (Exception e) {
            return defaultVal;
        }
        return result;
    }
    /**
     * Same resolution as retrieveIntegerOption but for long values; callers passing a non-null
     * default always get a non-null result.
     */
    public static Long retrieveLongOption(String name, Long defaultVal) {
        Long result = null;
        try {
            String value = retrieveOption(name, false);
            if (value != null) {
                result = Long.valueOf(value);
            } else if (defaultVal != null) {
                result = defaultVal;
            }

            if (result != null) {
                printConfigValue(name, result);
            }
        } catch (Exception e) {
            return defaultVal;
        }
        return result;
    }

    /**
     * A non-null default guarantees a non-null result, so callers that unbox into boolean must
     * pass one; a null default returns null when the option is unset.
     */
    public static Boolean retrieveBoolOption(String name, Boolean defaultValue) {
        String value = retrieveOption(name, false);
        Boolean result = null;
        if (value != null) {
            result = Util.booleanEnvCheck(value);
        } else if (defaultValue != null) {
            result = defaultValue;
        }

        if (result != null) {
            printConfigValue(name, result);
        }
        return result;
    }

    /**
     * Has no default: an unset or unparsable value, such as 1,5, returns null and nothing is
     * logged.
     */
    public static Double retrieveDoubleOption(String name) {
        String value = retrieveOption(name, false);
        Double result = null;
        try {
            if (value != null) {
                result = Double.valueOf(value);
            }
            if (result != null) {
                printConfigValue(name, result);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Masks only TRN_PDFNET_KEY, and only when SHOULD_HIDE_PRODUCT_KEY was loaded as true
     * beforehand.
     */
    public static <T> void printConfigValue(String name, T value) {
        if (name.equals("TRN_PDFNET_KEY") && shouldHideKey) {
            sLogger.info("Loaded " + name + " as ****");
        } else {
            sLogger.info("Loaded " + name + " as " + value);
        }
    }

    /**
     * Looks up a raw option string, returning null for unset or empty values; print logs the
     * outcome, including null.
     */
    public static String retrieveOption(String name, boolean print) {
        try {
            String val = null;
            // The config file takes precedence: if the key exists there at all, the environment is
            // never consulted, even when the file value is empty and null is returned.
            if (jConfigObject != null && jConfigObject.has(name)) {
                JsonElement obj = jConfigObject.get(name);
                if (obj != null) {
                    // Throws for an object or array value; the catch below logs it and returns
                    // null.
                    String strValue = obj.getAsString();
                    if (strValue != null && !strValue.isEmpty()) {
                        val = strValue;
                    }
                }
            } else {
                String envVal = System.getenv(name);
                if (envVal != null && !envVal.isEmpty()) {
                    val = envVal;
                }
            }

            if (print) printConfigValue(name, val);
            return val;
        } catch (Exception e) {
            e.printStackTrace();
            sLogger.error("Failed to load argument " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Falls back to DEBUG when TRN_DEBUG_MODE is true and to INFO otherwise; any failure leaves
     * the logging framework's existing level in place.
     */
    private static void initLogging() {
        try {
            CustomLogLevels.initialize();
            String logLevel = retrieveOption("TRN_LOG_LEVEL", true);

            if (logLevel == null) {
                Boolean debugMode = retrieveBoolOption("TRN_DEBUG_MODE", false);
                if (debugMode) {
                    logLevel = "DEBUG";
                } else {
                    logLevel = "INFO";
                }
            }

            CustomLogLevels.configureGlobalLogLevel(logLevel);

        } catch (Exception e) {
            sLogger.error("Failed to configure log level, using default INFO", e);
        }
    }

    /**
     * A value assigned before initialize() is kept; otherwise TC_TARGET_PATH is used, then the
     * relative default bin/.
     */
    private static void initTargetPath() {
        if (targetPath == null) {
            targetPath = retrieveOption("TC_TARGET_PATH", true);
        }
        if (targetPath == null) {
            targetPath = "bin/";
        }
    }

    /**
     * Creates the directory with any missing parents; throws if creation fails or if the path
     * exists as a regular file.
     */
    private static void initPath(String pathString) throws Exception {
        File thePath = new File(pathString);
        if (!thePath.exists()) {
            if (!thePath.mkdirs()) {
                throw new Exception("Path init error: unable to create " + pathString);
            }
        } else {
            if (!thePath.isDirectory()) {
                throw new Exception("Path init error: path " + pathString + " exists and is not a directory");
            }
        }
    }

    /**
     * Falls back to catalina.base/../libs when TRN_BIN_DIR is unset or names a path that does not
     * exist, so a mistyped path is replaced silently.
     */
    private static void initBinDir() {
        binDir = retrieveOption("TRN_BIN_DIR", true);
        if (binDir == null || binDir.isEmpty() || !Files.exists(Paths.get(binDir))) {
            binDir = baseDir + "/../libs";
        } else {
            sLogger.info("Detected binary directory at " + binDir);
        }
    }

    /**
     * Normalizes the path to end in a slash so that the subdirectory names can be appended
     * directly; for example, C:\data becomes C:\data/ and then C:/data/.
     */
    private static void initStaticDataPath() throws Exception {
        // initialize static data directory
        if (staticDataPath == null) {
            staticDataPath = retrieveOption("TRN_DATA_STORAGE_DIR", true);
        }

        if (staticDataPath == null) {
            staticDataPath = String.format("%s/static_data/", baseDir);
        }

        if (!staticDataPath.endsWith("/")) {
            staticDataPath += "/";
        }
        staticDataPath = staticDataPath.replace("\\", "/");

        initPath(staticDataPath);
        initPath(staticDataPath + "AuxUpload");
        initPath(staticDataPath + "Uploaded");
    }

    /**
     * The same normalization as the static data path, applied in the other order, so both paths
     * always end in /.
     */
    private static void initInternalDataPath() throws  Exception {
        // initialize internal data directory
        if (internalDataPath == null) {
            internalDataPath = retrieveOption("TRN_INTERNAL_DATA_DIR", true);
        }

        if (internalDataPath == null) {
            internalDataPath = String.format("%s/internal_data/", baseDir);
        }
        internalDataPath = internalDataPath.replace("\\", "/");

        if (!internalDataPath.endsWith("/")) {
            internalDataPath += "/";
        }

        initPath(internalDataPath);
        initPath(internalDataPath + "temp");
        initPath(internalDataPath + "AuxUpload");
    }

    /**
     * Each flag can only switch client backends off; nothing here turns them back on, so any one
     * set flag wins over the defaults.
     */
    private static void initDebug() {
        // provide option to disable javascript fallback
        if (retrieveBoolOption("TRN_DISABLE_CLIENT_PDF_ACCESS", false)) {
            sLogger.info("disabling PDFNetJS client backend, as TRN_DISABLE_CLIENT_PDF_ACCESS is set");
            sCanProvidePDF = false;
            sPreventRawDocumentAccess = true;
        }

        if (retrieveBoolOption("TRN_DEBUG_DISABLE_CLIENT_BACKEND_SWITCH", false)) {
            sLogger.info("disabling Xod and PDFNetJS");
            sCanProvideXOD = false;
            sCanProvidePDF = false;
        }

        if (retrieveBoolOption("TRN_DISABLE_CLIENT_SIDE_RENDERING", false)) {
            sLogger.info("disabling PDFNetJS");
            sCanProvidePDF = false;
        }

        sDebugMode = retrieveBoolOption("TRN_DEBUG_MODE", false);
        sForceConsole = retrieveBoolOption("TRN_FORCE_CONSOLE", false);
    }

    /**
     * A key containing :PWS: switches on consumption mode; a key already set before initialize()
     * is left untouched and is not checked.
     */
    private static void initPDFNetKey() {
        if (pdfnetkey == null) {
            pdfnetkey = retrieveOption("TRN_PDFNET_KEY", true);
            // product keys with "PWS" in them denotes consumption key
            if (pdfnetkey != null && pdfnetkey.contains(":PWS:")) {
                isConsumption = true;
                sLogger.info("Running in consumption mode..");
            }
        }
    }

    /**
     * Throws when a configured certificate or key path does not exist; without the option, the
     * defaults under getBinDir()/ssl are used without any existence check.
     */
    private static void initCustom() throws Exception {
        /* HTTP/S Port field */
        sHttpPort = retrieveIntegerOption("TRN_HTTP_PORT", 8090);
        sHttpsPort = retrieveIntegerOption("TRN_HTTPS_PORT", 8443);

        // custom SSL cert path:
        String sslCertPath = retrieveOption("TRN_SSLCERT_PATH", true);
        if (sslCertPath != null) {
            Path certPath = Paths.get(sslCertPath);
            if (!Files.exists(certPath)) {
                throw new Exception("Cannot find SSL certificate provided by TRN_SSLCERT_PATH: " + certPath.toString());
            } else {
                sSslCertPath = certPath;
                sLogger.info("Path for SSL certificate set to " + certPath.toString());
            }
        } else {
            sSslCertPath = Paths.get(getBinDir(), "ssl", "cert.crt");
        }

        // custom SSL private key path:
        String sslKeyPath = retrieveOption("TRN_SSLCERTKEY_PATH", true);
        if (sslKeyPath != null) {
            Path certPath = Paths.get(sslKeyPath);
            if (!Files.exists(certPath)) {
                throw new Exception("Cannot find SSL private key provided by TRN_SSLCERTKEY_PATH: " + certPath.toString());
            } else {
                sSslKeyPath = certPath;
                sLogger.info("Path for SSL certificate private key set to " + certPath.toString());
            }
        } else {
            sSslKeyPath = Paths.get(getBinDir(), "ssl", "private_key.pem");
        }

        String healthCode = retrieveOption("TRN_HEALTH_FAILURE_CODE", true);

        if (healthCode != null) {
            try {
                int code = Integer.parseInt(healthCode);
                // Zero, negative and non-numeric codes leave sCustomHealthCode at 0.
                if (code > 0) sCustomHealthCode = code;
            } catch (Exception e){
                sLogger.error("Invalid custom health code.");
            }
        }

        String url = retrieveOption("TRN_LOCALHOST_URL", true);

        if(url != null){
            localhostUrl = url;
        }
    }

    /**
     * The converter jar path is always derived from getBinDir(); the office binary comes from
     * TRN_LIBREOFFICE_BINARY and is quoted when it contains spaces.
     */
    private static void initLibreOffice() {
        if (ltConverterBinary == null) {
            ltConverterBinary = Paths.get(getBinDir(), "lt-converter.jar").toString();
        }

        if (libreofficeBinary == null) {
            libreofficeBinary = retrieveOption("TRN_LIBREOFFICE_BINARY", true);
            if (libreofficeBinary != null && libreofficeBinary.contains(" ")) {
                // if the provided binary contains a directory with a white space
                // and doesn't have quotes around it, we add the quotes
                // otherwise the path will not be proper for use in scripts
                if (!libreofficeBinary.startsWith("\"")) {
                    libreofficeBinary = String.format("\"%s\"", libreofficeBinary);
                }

            }
        }
        // After this fallback the binary is never null, so isLibreOfficeEnabled returns true once
        // initialize() has run.
        if (libreofficeBinary == null) {
            // try to use libreoffice path in case it exists elsewhere
            libreofficeBinary = "libreoffice";
        }

        libreOfficeOnly = retrieveBoolOption("TRN_LIBREOFFICE_ONLY", false);
    }

    /**
     * Reads the session, fetch, validation and logging flags and the domain lists that
     * isDomainAllowed uses.
     */
    private static void initSecurity() {
        enableSessionAuth = retrieveBoolOption("TRN_ENABLE_SESSION_AUTH", false);

        enableSessionCaching = retrieveBoolOption("TRN_ENABLE_PER_SESSION_CACHING", false);

        shouldDownGradeHTTPSFetches = retrieveBoolOption("TRN_FETCH_DOWNGRADE_HTTPS", false);

        disableValidation = retrieveBoolOption("TRN_DISABLE_VALIDATION", false);

        secureLogs = retrieveBoolOption("TRN_SECURE_LOGS", false);

        // Secure logs imply URL stripping, regardless of TRN_STRIP_URLS.
        stripURLs = secureLogs || retrieveBoolOption("TRN_STRIP_URLS", false);

        String certDir = retrieveOption("TRN_JAVA_TRUST_STORE", true);
        
        if(certDir != null){
            File certDirFile = new File(certDir);
            if(certDirFile.exists()){
                // Applied only when the path exists; a missing path is ignored without a log line.
                System.setProperty("javax.net.ssl.trustStore", certDir);
            }
        }

       try {
            String domains = retrieveOption("TRN_BLOCKED_DOMAINS", true);
            if (domains != null && !domains.isEmpty()) {
                // Split on commas without trimming, so a b.com entry written after a comma and a
                // space keeps its leading space.
                blockedDomains = domains.split(",");
            }
        } catch (Exception e) {
           sLogger.error("Failed to read option TRN_BLOCKED_DOMAINS");
           blockedDomains = null;
        }

        try {
            String domains = retrieveOption("TRN_ALLOWED_DOMAINS", true);
            if (domains != null && !domains.isEmpty()) {
                allowedDomains = domains.split(",");
            }
            else {
                // With no allowed domains configured the array is empty, so isDomainAllowed
                // rejects every URI that reaches its allow check.
                allowedDomains = new String[]{};
            }
        } catch (Exception e) {
            sLogger.error("Failed to read option TRN_ALLOWED_DOMAINS");
            allowedDomains = new String[]{};
        }
    }

    private static void initHtml2Pdf() {
        html2PdfPath = retrieveOption("TRN_HTML2PDF_MODULE_PATH", true);
        if (html2PdfPath == null) {
            html2PdfPath = Paths.get(getBinDir(), "html2pdf").toString();
        }

        // Default 300000 ms, which is five minutes.
        html2PdfTimeout = retrieveIntegerOption("TRN_HTML2PDF_TIMEOUT", 300000);
    }

    private static void initSCookie() {
        if (sCookieName == null) {
            sCookieName = retrieveOption("TRN_BALANCER_COOKIE_NAME", true);
        }

        if (sCookieName == null) {
            // if not specified, set to haproxy's default cookie name
            sCookieName = "HAPROXID";
        }

    }

    private static void initDefaultFetchBase() {
        if (defaultBaseAddressForFetch == null) {
            defaultBaseAddressForFetch = retrieveOption("TRN_FETCH_DEFAULT_BASE_ADDR", true);
            if(defaultBaseAddressForFetch != null && !defaultBaseAddressForFetch.endsWith("/")){
                defaultBaseAddressForFetch = defaultBaseAddressForFetch + "/";
            }
        }
    }

    /**
     * TRN_FETCH_REQUIRED_URL_ROOTS is split on semicolons; entries that end up shorter than two
     * characters are set to null in place, so consumers of getRequiredBaseAddresses must expect
     * null elements.
     */
    private static void initRequiredFetchBase() {
        String requiredBases = retrieveOption("TRN_FETCH_REQUIRED_URL_ROOTS", true);
        if(requiredBases != null && !requiredBases.isEmpty()) {
            String []processedBases = requiredBases.split(";");

            for (int i = 0; i < processedBases.length; ++i){
                String baseAddress = processedBases[i];
                if (baseAddress != null) {

                    // includes protocol, isolate base "url"
                    int start_index = baseAddress.indexOf("://");
                    start_index = start_index < 0 ? 0 : start_index;
                    processedBases[i] = baseAddress.substring(start_index);

                    // too short to be a usable address
                    if (processedBases[i].length() < 2) {
                        processedBases[i] = null;
                    }
                }
            }
            sLogger.info(requiredBaseAddressesForFetch);

            requiredBaseAddressesForFetch = processedBases;
        }
    }

    private static void initCADOptions() throws Exception {
        sCadXRefConfigURL = retrieveOption("TRN_CAD_XREF_CONFIG_URL", true);
    }

    private static void initOfficeOptions() throws Exception {
        sLocale = retrieveOption("TRN_SET_LOCALE", true);
        sExcelMaxAllowedCellCount = retrieveIntegerOption("TRN_MAX_EXCEL_CELL_COUNT", null);
    }

    /**
     * A null default leaves the field null when the option is unset, which lets the consumer tell
     * an unset option from an explicit false.
     */
    private static void initTextExtOptions() {
        // options for TextExtractor, passed to client for parsing
        sTextOpts.extractUsingZorder = retrieveBoolOption("TRN_TEXTEXT_EX_USING_ZORDER", null);
    }

    /**
     * All of these use null defaults, so each unset option stays null rather than false or 0.
     */
    private static void initRasterizerOptions() {
        // options for PDFRasterizer, passed to client for parsing
        sRastOpts.antiAliasing = retrieveBoolOption("TRN_RAST_ANTI_ALIASING", null);

        sRastOpts.pageTransparent = retrieveBoolOption("TRN_RAST_PAGE_TRANSPARENT", null);

        sRastOpts.pathHinting = retrieveBoolOption("TRN_RAST_PATH_HINTING", null);

        sRastOpts.thinLinePixelGridFit = retrieveBoolOption("TRN_RAST_THIN_LINE_PIXEL_GRID_FIT", null);

        sRastOpts.thinLineStrokeAdjust = retrieveBoolOption("TRN_RAST_THIN_LINE_STROKE_ADJUST", null);

        sRastOpts.imageSmoothing = retrieveBoolOption("TRN_RAST_IMAGE_SMOOTHING", null);

        sRastOpts.hqImageResampling = retrieveBoolOption("TRN_RAST_HQ_IMAGE_RESAMPLING", null);

        sRastOpts.highlightFields = retrieveBoolOption("TRN_RAST_HIGHLIGHT_FIELDS", null);

        sRastOpts.expGamma = retrieveDoubleOption("TRN_RAST_EXP_GAMMA");

        sRastOpts.overprintMode = retrieveIntegerOption("TRN_RAST_OVERPRINT_MODE", null);

        sRastOpts.colorPostProcessMode = retrieveIntegerOption("TRN_RAST_COLOR_POST_PROCESS_MODE", null);
    }

    /**
     * With the current constants this builds
     * {"op":"tilesetup","args":{"m":3,"zooms":[1,2,3,5,10,15,20,25,30,45,60,75,100]}}.
     */
    private static String initTileSetupOpString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"op\":\"tilesetup\",\"args\":{\"m\":");
        sb.append(sZoomScale);
        sb.append(",\"zooms\":[");

        for (int i = 0; i < sZoomLevels.length - 1; ++i) {
            sb.append(sZoomLevels[i]);
            sb.append(",");
        }

        // The last level is appended outside the loop to avoid a trailing comma; this assumes at
        // least one zoom level.
        sb.append(sZoomLevels[sZoomLevels.length - 1]);
        sb.append("]}}");

        return sb.toString();
    }

    private static void initFetchTimeout() {
        // Passes the current 10000 ms as the default, so an unset or invalid option keeps that
        // value.
        sFetchTimeout = retrieveIntegerOption("TRN_FETCH_TIMEOUT_MS", sFetchTimeout);
    }

    private static void initCacheLimits() {
        // Defaults are 1 minute for memory entries, 30 minutes overall and 10000 MB; the non-null
        // defaults make the unboxing in Duration.ofMinutes safe.
        sMaxMemoryCachedMinutes = Duration.ofMinutes(retrieveLongOption("TRN_MAX_MEMORY_CACHE_AGE_MINUTES", 1L));
        sMaxCachedMinutes = Duration.ofMinutes(retrieveLongOption("TRN_MAX_CACHE_AGE_MINUTES", 30L));
        sMaxCachedMB = retrieveLongOption("TRN_MAX_CACHED_MB", 10000L);
    }

    /**
     * Single-use URL tokens: isWhiteListed removes an entry the first time it matches.
     */
    private static final Set<String> urlWhiteList = new HashSet<>();

    private static final Set<String> supportedFormats = new HashSet<>();

    /**
     * These sets are declared after the static block, so they are empty while the config file is
     * parsed and are filled only by their own initializers.
     */
    private static final Set<String> baseFmts = new HashSet<>(Arrays.asList("pdf", "xls", "xlsx", "ppt", "pptx", "doc", "docx", "dxf", "bmp", "wmf", "emf", "tif", "jp2", "jpc", "txt",
            "pptm", "ppsx", "ppsm", "potx", "potm", "pps", "pot", "docm", "dot", "dotm", "xlsm", "xltx", "xltm", "xlt", "dotx", "xml", "cpp", "hpp", "monotext", "plaintext", "log", "md",
            "jfif", "jxr", "oxps", "dib", "rle", "jpf", "jpx", "j2k", "j2c", "jpm", "hdp", "wdp", "xps", "svg"));
    private static final Set<String> cadFmts = new HashSet<>(Arrays.asList("dwg", "dwf", "dgn", "rvt", "rfa"));
    private static final Set<String> libreFmts = new HashSet<>(Arrays.asList("ods", "odp", "odt", "odg", "odf", "xlsb", "vsd", "vsdx", "pub"));
    private static final Set<String> leadFmts = new HashSet<>(Arrays.asList("rtf", "csv"));
    private static final Set<String> chromeFmts = new HashSet<>(Arrays.asList("html", "url", "eml", "htm", "xhtml", "msg", "mht", "mhtml"));
    private static final Set<String> imagingFmts = new HashSet<>(Arrays.asList("dcm", "tiff", "tif", "cut", "cur", "arw", "aai", "dcr", "psd", "psb",
            "gif", "cr2", "dds", "heic", "heif", "jpe", "jpeg", "jpg", "cals", "png", "dds", "crw", "jng", "flif", "mat", "mtv",
            "nef", "orf", "pfm", "pix", "raf", "ico", "jng", "mrw", "pict", "webp"));

    /**
     * Checked directly by isValidAuxFormat, which does no case or dot normalization.
     */
    private static final Set<String> auxFmts = new HashSet<>(Arrays.asList("xfdf", "png", "jpg", "jpeg"));

    /**
     * Changed only through setDebugConfig; the explicit initializer runs after the static block,
     * which does not touch it.
     */
    private static int queueProbeSleepTime = 0;

    private static boolean stressMode = false;

    /**
     * Lowercases and strips every dot before the lookup: .PDF becomes pdf, but tar.gz becomes
     * targz. The result depends on addSupportedFormats having run in initialize().
     */
    public static boolean formatIsSupported(String ext) {
        // remove all '.'s
        String processedExt = ext.toLowerCase().replaceAll("\\.", "");
        return supportedFormats.contains(processedExt);
    }

    public static boolean isWorkerDisabled() {
        return disableBuiltinWorker;
    }

    public static boolean isConsumptionLicense() { return isConsumption; }

    public static boolean shouldUsePrometheus(){
        return enablePrometheus;
    }

    public static Set<String> getSupportedFormats() {
        return supportedFormats;
    }

    public static int getNumWorkerThreads() {
        return sExecutorSize;
    }

    public static boolean getDisableJsession(){ return disableJsession; }

    /**
     * Returns a fresh array copy, unlike getSupportedFormats, which exposes the live set.
     */
    public static String[] getFormatArray() {
        return supportedFormats.toArray(new String[0]);
    }

    public static String getGlobalLocale() {
        return sLocale;
    }

    public static Integer getGlobalExcelCellCount() {
        return sExcelMaxAllowedCellCount;
    }

    public static String GetTileSetupOpString() {
        return sTileSetupString;
    }

    public static boolean shouldPreventRawDocumentAccess() {
        return sPreventRawDocumentAccess;
    }

    public static boolean shouldSecureLogs(){
        return secureLogs;
    }

    public static boolean shouldStripURLs() {
        return stripURLs;
    }

    public static boolean shouldUsePNGTiles(){
        return forcePNGTiles;
    }

    public static boolean shouldRecheckURL(){
        return recheckFetchURL;
    }

    public static boolean shouldUseLibrePPT() {
        return forceLibrePPT;
    }

    /**
     * Unlike formatIsSupported, this and the similar checks below do not normalize, so the caller
     * must pass a lowercase extension without a dot.
     */
    public static boolean shouldUseLibreOfficeForExt(String extLowerNoDot) {
        if (libreFmts.contains(extLowerNoDot)) {
            return true;
        }

        return false;
    }

    public static boolean shouldUseLeadToolsForExt(String extLowerNoDot) {
        if (leadFmts.contains(extLowerNoDot)) {
            return true;
        }

        return false;
    }

    public static boolean isValidAuxFormat(String aux) {
        if (auxFmts.contains(aux)) {
            return true;
        }

        return false;
    }

    public static boolean shouldUseChromeHtmlToPDF(String extLowerNoDot) {
        if (chromeFmts.contains(extLowerNoDot)) {
            return true;
        }

        return false;
    }

    /**
     * Uses the full CAD set, so rvt and rfa return true even on platforms where formatIsSupported
     * rejects them.
     */
    public static boolean canHaveXRefs(String extLowerNoDot) {
        return cadFmts.contains(extLowerNoDot);
    }

    public static RasterizerOptions getRasterizerOptions() {
        return sRastOpts;
    }

    public static TextExtractorOptions getTextExtOptions() {
        return sTextOpts;
    }

    public static String cadXRefConfigURL() {
        return sCadXRefConfigURL;
    }

    public static boolean shouldGenerateAnnotAppearances() {
        return true;
    }

    public static String getServerID() {
        return sServerID;
    }

    public static boolean shouldForceReadableTimestamps() { return forceHumanReadableTimestamps; }

    /**
     * Returns false before initialize() because the binary is still null then.
     */
    public static boolean isLibreOfficeEnabled() { return libreOfficeEnabled && libreofficeBinary != null; }

    public static boolean isAnnotationServer(){ return isAnnotationServer; }

    public static boolean useLibreOfficeForOfficeOnly() { return libreOfficeOnly; }

    public static boolean shouldDowngradeFetchRequests() { return shouldDownGradeHTTPSFetches; }

    public static boolean isSessionAuthEnabled() { return enableSessionAuth; }

    public static boolean isSessionCachingEnabled() { return enableSessionCaching; }

    public static boolean shouldForwardCookies(){ return forwardCookies; }

    public static boolean shouldSecureCookies(){return secureCookies;}

    public static boolean loadRemotePreloads(){return loadRemotePreloads;}

    public static boolean validationDisabled(){return disableValidation;}

    public static int getHttpPort(){
        return sHttpPort;
    }
    public static int getHttpsPort(){
        return sHttpsPort;
    }
    public static String getLocalHost() { return localhostUrl; }

    public static int getFetchTimeout() { return sFetchTimeout; }

    public static int getCustomHealthCode() { return sCustomHealthCode; }

    /**
     * Reads and logs the option on every call rather than caching it; unset yields an empty
     * string.
     */
    public static String getAllowedOrigins(){
        String result = retrieveOption("TRN_ALLOWED_ORIGINS", true);
        if(result == null){
            result = "";
        }
        return result;
    }
    public static String getTempDirectory() { return tempDirectory; }
    public static Duration getMaxCacheAge() {return sMaxCachedMinutes; }
    public static Duration getMaxMemoryCacheAge() {return sMaxMemoryCachedMinutes; }
    public static long getMaxCachedMB() {return sMaxCachedMB; }

    public static boolean canProvideXOD() { return sCanProvideXOD; }
    public static boolean canProvidePDF() { return sCanProvidePDF; }

    public static int getQueueDelay(){ return queueProbeSleepTime; }
    public static boolean inStressMode(){ return stressMode; }

    public static String getStaticDataPath() {
       return staticDataPath;
    }
    public static String getTargetPath() {return targetPath;}

    public static String getBinDir() { return binDir; }

    public static String getInternalDataPath() {
        return internalDataPath;
    }

    public static String getSCookieName() {
        return sCookieName;
    }

    public static String getPDFNetKey() {
        return pdfnetkey;
    }

    public static String getBuildDate(){
        return sBuildDate;
    }

    public static String getVersion(){
        return sVersionString;
    }

    /**
     * Declared after the static block, so it is still null while the config file is parsed;
     * initialize() and terminate() use it later.
     */
    public static final BlackBoxClient bbClient = new BlackBoxClient();

    /**
     * Returns false as soon as any double-quoted href or src value fails isDomainAllowed, and also
     * when the file cannot be read. The match runs line by line, so attributes split across lines
     * or using single quotes are not checked.
     */
    public static boolean isHtmlAllowed(File htmlFile) {
        try {
            Pattern urlPattern = Pattern.compile("(?:href|src)\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
            try (BufferedReader reader = new BufferedReader(new FileReader(htmlFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = urlPattern.matcher(line);
                    while (matcher.find()) {
                        String url = matcher.group(1); // Extract URL from match
                        if (!isDomainAllowed(url)) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            sLogger.info("Failed to parse URLs in HTML doc.");
            return false;
        }
        return true;
    }

    public static boolean isDomainAllowed(String uri) {
        if (blockedDomains != null) {
            for (String domain : blockedDomains) {
                if (uri.contains(domain) || FilenameUtils.wildcardMatch(uri, domain)) {
                    return false;
                }
            }
        }

        for (String domain : allowedDomains) {
            // FilenameUtils.wildcardMatch with two arguments is case-sensitive, and it treats *
            // and ? as wildcards.
            if (FilenameUtils.wildcardMatch(uri, domain)) {
                return true;
            }
        }

        return false;
    }

    public static String getResourcePath(){ return getInternalDataPath();}

    public static String getLibreOfficeBinary(){return libreofficeBinary;}

    public static String getLtConverterBinary(){return ltConverterBinary; }
    public static String getHtml2PdfPath() { return html2PdfPath; }
    public static Integer getHtml2PdfTimeout() { return html2PdfTimeout; }

    public static String getBaseDir(){
        return baseDir;
    }

    /**
     * Throws instead of returning null so that a relative document URL cannot be resolved without
     * a configured base.
     */
    public static String getDefaultBaseAddress() throws Exception {
        if (defaultBaseAddressForFetch == null) {
            throw new Exception("No default base address configured: cannot handle relative document URL");
        }
        return defaultBaseAddressForFetch;
    }

    public static String[] getRequiredBaseAddresses(){
        return requiredBaseAddressesForFetch;
    }

    public static ExecutorService getJobQueue() {
        return mHighPriorityExecutor;
    }
    public static ExecutorService getConvQueue() {return mConversionExecutor;}
    public static ExecutorService getFetchQueue() {return mFetchExecutor;}
    /**
     * The cast holds for pools made by Executors.newFixedThreadPool; the count covers waiting
     * tasks only, not running ones.
     */
    public static int getQueueSize(ExecutorService queue){
        return ((ThreadPoolExecutor)queue).getQueue().size();
    }
    /**
     * The cast requires a ServerJob; any other Runnable throws ClassCastException before it is
     * queued. Jobs whose ID contains probe are queued without logging.
     */
    public static void addToQueue(Runnable runnable) {
        if(!((ServerJob)runnable).getID().contains("probe")){
            sLogger.info("highQ - " + getQueueSize(mHighPriorityExecutor) + " - adding job");
        }
        mHighPriorityExecutor.execute(runnable);
    }
    public static void addToConversionQueue(Runnable runnable) {
        sLogger.info("convQ -  " + getQueueSize(mConversionExecutor) + " - adding job");
        mConversionExecutor.execute(runnable);
    }
    public static void addToFetchQueue(Runnable runnable){
        sLogger.info("fetchQ - " +  getQueueSize(mFetchExecutor) + " - adding job");
        mFetchExecutor.execute(runnable);
    }
    public static void addToLowPriorityQueue(Runnable runnable){
        sLogger.info("lowQ - " +  getQueueSize(mLowPriorityExecutor) + " - adding job");
        mLowPriorityExecutor.execute(runnable);
    }

    /**
     * The first run happens after one full interval; per ScheduledExecutorService rules, an
     * exception thrown by a run cancels all later runs.
     */
    public static void addRepeatedTask(Runnable runnable, long milli_interval) {
        mScheduler.scheduleAtFixedRate(runnable, milli_interval, milli_interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs once after wait_time milliseconds on the shared four-thread scheduler.
     */
    public static void addTimedTask(Runnable runnable, long wait_time) {
        mScheduler.schedule(runnable, wait_time, TimeUnit.MILLISECONDS);
    }

    // process killer
    public static synchronized void registerSubProcess(WatchedSubProcess proc) {
        // Stale entries are pruned only when a new process registers, so a process can outlive the
        // 600000 ms limit if nothing else is started.
        long timeNow = new Date().getTime();
        long allowedLifetime = 10 * 60 * 1000L;     // 10 minutes

        // Iterates backwards so that remove(i) shifts only entries already visited.
        for (int i = sProcessList.size() - 1; i >= 0; i--) {
            long timeRunning = timeNow - sProcessList.get(i).mStartTime;
            if (timeRunning > allowedLifetime) {
                Process procToCheck = sProcessList.get(i).mSubProcess;
                if (procToCheck.isAlive()) {
                    // destroy() only requests termination; the entry is removed whether or not the
                    // process has actually exited.
                    procToCheck.destroy();
                }
                sProcessList.remove(i);
            }
        }

        sProcessList.add(proc);
    }

    /**
     * The URL must match exactly as stored, because isWhiteListed uses exact set membership.
     */
    public static void addWhiteListUrl(String url) {
        urlWhiteList.add(url);
    }

    /**
     * Consumes the entry on success, so the same URL passes only once per addWhiteListUrl call.
     */
    public static synchronized boolean isWhiteListed(String url) {
        if (urlWhiteList.contains(url)) {
            urlWhiteList.remove(url);
            return true;
        }
        return false;
    }

    /**
     * Derived from the server ID, which is regenerated whenever the class loads.
     */
    public static String getSpecialWLKey() {
        return Util.createUniqueHash(getServerID());
    }

    public static Path getSSLCertPath() {
        return sSslCertPath;
    }

    public static Path getSSLKeyPath() {
        return sSslKeyPath;
    }

    public static Boolean isHealthCheckRequest(String uri){
        if(uri.contains(getLocalHost() + ":" + getHttpPort() + "/test/sample.pdf")){
            return true;
        }
        return false;
    }
}
