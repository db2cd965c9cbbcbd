/*
 * Gives background work a place to run and a way to be cancelled together: callers pick one of the
 * static executors and register a CancellationTokenSource per task, which clear later cancels.
 */
package app.download;

import bolts.CancellationTokenSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors plus the list of live CancellationTokenSources. All list access is synchronized on the
 * registry.
 */
public class TaskRegistry {
    /**
     * Each of these pools has a single thread, so tasks submitted to one pool run one at a time in
     * submission order.
     */
    public static ExecutorService fixedExecutor = Executors.newFixedThreadPool(1);
    public static ExecutorService ioExecutor = Executors.newFixedThreadPool(1);
    public static Executor immediateExecutor = new ImmediateExecutor();
    public static ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    public static ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    public List<CancellationTokenSource> tasks = new ArrayList();

    /**
     * Every source is cancelled before the list is emptied, so nothing registered before the call
     * escapes cancellation.
     */
    public synchronized void clear() {
        for (CancellationTokenSource rt : this.tasks) {
            rt.cancel();
        }
        this.tasks.clear();
    }


    /**
     * The nested add re-enters the same monitor, which Java locks allow.
     */
    public synchronized CancellationTokenSource create() {
        CancellationTokenSource rt;
        rt = new CancellationTokenSource();
        add(rt);
        return rt;
    }

    public synchronized void add(CancellationTokenSource rt) {
        this.tasks.add(rt);
    }

    public synchronized void remove(CancellationTokenSource rt) {
        this.tasks.remove(rt);
    }

    // Runs each task directly on the calling thread.
    public static class ImmediateExecutor implements Executor {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    }
}
