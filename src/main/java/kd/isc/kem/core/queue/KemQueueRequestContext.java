package kd.isc.kem.core.queue;

/**
 * The publishing user saved with a queue item (JSON in t_kem_queue.fctx).
 */
public class KemQueueRequestContext {

    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
