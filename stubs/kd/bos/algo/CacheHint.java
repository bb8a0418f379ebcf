// Stand-in for the host platform (kd.bos): options for caching a DataSet (a timeout in ms).
package kd.bos.algo;

public class CacheHint {
    private long timeout = 60L * 60 * 1000;

    public void setTimeout(int ms) {
        this.timeout = ms;
    }

    public long getTimeout() {
        return timeout;
    }
}
