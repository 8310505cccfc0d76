/*
 * One shared cached thread pool. It reuses idle threads and starts new ones without limit, so a
 * burst of tasks runs at once instead of queuing.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static final ThreadPoolManager sInstance = new ThreadPoolManager();

    private final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    public void executeTaskByCachedExecutor(Runnable task) {
        cachedExecutor.execute(task);
    }
}
