// Stand-in for the host platform (kd.bos): a named thread pool.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
