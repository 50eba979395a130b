package core.shared;

// a sub-process that ServerConfig.registerSubProcess ends once it runs too long
public class WatchedSubProcess {
    public Process mSubProcess;
    // milliseconds since the epoch
    public long mStartTime;

    public WatchedSubProcess(Process subProcess) {
        mSubProcess = subProcess;
        mStartTime = System.currentTimeMillis();
    }
}
