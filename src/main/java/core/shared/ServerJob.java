package core.shared;

// a job of the server's queues, known by its ID
public abstract class ServerJob implements Runnable {
    private final String mID;

    protected ServerJob(String id) {
        mID = id;
    }

    public String getID() {
        return mID;
    }
}
