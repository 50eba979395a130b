package core.shared;

import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// The server's link to its conversion back end, which is not part of this project:
// getting ready reads and logs how the back end is to run.
public class BlackBoxClient {
    private static final Logger sLogger = LogManager.getLogger("BlackBoxClient");

    private Thread mStartThread = null;

    // the latch reaches zero once the client is ready, or once getting ready failed
    public CountDownLatch initialize() {
        CountDownLatch ready = new CountDownLatch(1);
        mStartThread = new Thread(() -> {
            try {
                sLogger.info("BlackBox client ready: built-in worker "
                        + (ServerConfig.isWorkerDisabled() ? "disabled" : "enabled")
                        + ", consumption license: " + ServerConfig.isConsumptionLicense());
            } catch (Exception e) {
                sLogger.error("BlackBox client failed to get ready:", e);
            } finally {
                ready.countDown();
            }
        }, "BlackBoxClient");
        mStartThread.start();
        return ready;
    }

    public void terminate() {
        if (mStartThread != null && mStartThread.isAlive()) {
            mStartThread.interrupt();
        }
    }
}
