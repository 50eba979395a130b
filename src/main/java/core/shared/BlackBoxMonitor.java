/*
 * Every 30 seconds, via ServerConfig.addRepeatedTask, writes one INFO line that joins the status
 * kept by BlackBoxServerJobs with the job, conversion and fetch queue sizes; nothing is reported
 * until initialize runs.
 */
package core.shared;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// reports the server's status and queue sizes in the log
public class BlackBoxMonitor {
    private static final Logger sLogger = LogManager.getLogger("BlackBoxMonitor");

    private static final long sReportInterval = 30 * 1000L;

    public static void initialize() {
        ServerConfig.addRepeatedTask(BlackBoxMonitor::report, sReportInterval);
    }

    private static void report() {
        // Alive, healthy and load may be debug-forced values, because BlackBoxServerJobs returns
        // any override in place of its measurement.
        sLogger.info("alive " + BlackBoxServerJobs.isAlive()
                + ", healthy " + BlackBoxServerJobs.isHealthy()
                + ", load " + BlackBoxServerJobs.getLoad()
                + ", queued jobs " + ServerConfig.getQueueSize(ServerConfig.getJobQueue())
                + ", conversions " + ServerConfig.getQueueSize(ServerConfig.getConvQueue())
                + ", fetches " + ServerConfig.getQueueSize(ServerConfig.getFetchQueue()));
    }
}
