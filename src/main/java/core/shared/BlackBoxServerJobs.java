/*
 * Measures liveness, health and load by queueing a probe job through ServerConfig every 5 seconds
 * and timing how long it waits to start. Each probe writes its results into volatile fields, and
 * the getters return those unless a force method has set an override. terminate stops new probes
 * and returns a latch. Either terminate or the last probe still running releases that latch.
 */
package core.shared;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

// the server's own recurring probe and the status it measures
public class BlackBoxServerJobs {
    private static final long sProbeInterval = 5 * 1000L;
    // a probe that starts later than this after it was queued finds the server unhealthy
    private static final long sHealthyStartLimit = 5 * 1000L;

    private static volatile boolean sRunning = false;
    private static final AtomicInteger sProbesRunning = new AtomicInteger();
    private static volatile CountDownLatch sStopped = null;

    private static volatile boolean sMeasuredLife = false;
    private static volatile boolean sMeasuredHealth = false;
    private static volatile int sMeasuredLoad = 0;

    // debug overrides, null when not forced
    private static volatile Boolean sForcedLife = null;
    private static volatile Boolean sForcedHealth = null;
    private static volatile Integer sForcedLoad = null;

    public static void initialize() {
        sRunning = true;
        ServerConfig.addRepeatedTask(BlackBoxServerJobs::queueProbe, sProbeInterval);
    }

    // the latch reaches zero once no probe runs
    public static CountDownLatch terminate() {
        // The latch exists before sRunning is cleared, so a probe that sees sRunning false in its
        // finally block counts down this latch rather than a null one.
        sStopped = new CountDownLatch(1);
        sRunning = false;
        if (sProbesRunning.get() == 0) {
            sStopped.countDown();
        }
        return sStopped;
    }

    private static void queueProbe() {
        if (!sRunning) {
            return;
        }
        long queuedAt = System.currentTimeMillis();
        ServerConfig.addToQueue(new ServerJob("probe-" + queuedAt) {
            @Override
            public void run() {
                runProbe(queuedAt);
            }
        });
    }

    private static void runProbe(long queuedAt) {
        sProbesRunning.incrementAndGet();
        try {
            // The wait is taken before the sleep, so only time spent queued counts. A probe queued
            // at 1000 and started at 7000 waited 6000 ms, which is above 5000, so health becomes
            // false.
            long startedAfter = System.currentTimeMillis() - queuedAt;
            Thread.sleep(ServerConfig.getQueueDelay());
            sMeasuredLife = true;
            sMeasuredHealth = startedAfter <= sHealthyStartLimit;
            sMeasuredLoad = ServerConfig.getQueueSize(ServerConfig.getJobQueue())
                    + ServerConfig.getQueueSize(ServerConfig.getConvQueue());
        } catch (InterruptedException e) {
            // The measured fields keep their old values, and the interrupt flag is restored for
            // the thread running the job.
            Thread.currentThread().interrupt();
        } finally {
            // sStopped is only touched when sRunning is false, which terminate sets after creating
            // the latch.
            if (sProbesRunning.decrementAndGet() == 0 && !sRunning) {
                sStopped.countDown();
            }
        }
    }

    public static void forceHealthCheck(boolean healthy) {
        sForcedHealth = healthy;
    }

    public static void forceLifeCheck(boolean alive) {
        sForcedLife = alive;
    }

    public static void forcePerfValues(int load) {
        sForcedLoad = load;
    }

    public static void clearStatuses() {
        sForcedHealth = null;
        sForcedLife = null;
        sForcedLoad = null;
    }

    public static boolean isAlive() {
        // A forced value wins over the measurement, even when it is false, until clearStatuses
        // resets all three overrides to null.
        return sForcedLife != null ? sForcedLife : sMeasuredLife;
    }

    public static boolean isHealthy() {
        return sForcedHealth != null ? sForcedHealth : sMeasuredHealth;
    }

    public static int getLoad() {
        return sForcedLoad != null ? sForcedLoad : sMeasuredLoad;
    }
}
