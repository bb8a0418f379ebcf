// Stand-in for the host platform (kd.bos): thread pools as plain executors whose tasks carry the caller's RequestContext.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ExecutorService newCachedExecutorService(String name) {
        return Executors.newCachedThreadPool(factory(name));
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        final ExecutorService exec = Executors.newFixedThreadPool(size, factory(name));
        return new ThreadPool() {
            public void execute(Runnable task) {
                exec.execute(withContext(task));
            }
        };
    }

    /** Runs {@code task} once on a new daemon thread. */
    public static void executeOnce(String name, Runnable task) {
        factory(name).newThread(withContext(task)).start();
    }

    private static Runnable withContext(final Runnable task) {
        final RequestContext ctx = RequestContext.get();
        return new Runnable() {
            public void run() {
                RequestContext.copyAndSet(ctx);
                task.run();
            }
        };
    }

    private static ThreadFactory factory(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                // Threads are made daemons, unlike those of the JDK's default thread factory, so a
                // task still waiting or sleeping does not keep the JVM running.
                t.setDaemon(true);
                return t;
            }
        };
    }
}
