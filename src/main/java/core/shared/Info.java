/*
 * Writes the version, build date, server ID, worker thread count and number of supported formats
 * in one line at the BASIC level, so the line still appears when the root level is INFO.
 */
package core.shared;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// the server's identity, logged once at start
public class Info {
    private static final Logger sLogger = LogManager.getLogger("Info");

    public static void initialize() {
        sLogger.log(CustomLogLevels.BASIC, "Version " + ServerConfig.getVersion()
                + ", built " + ServerConfig.getBuildDate()
                + ", server ID " + ServerConfig.getServerID()
                + ", " + ServerConfig.getNumWorkerThreads() + " worker threads, "
                + ServerConfig.getSupportedFormats().size() + " supported formats");
    }
}
