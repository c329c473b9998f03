package com.pax.poslink.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the library's background work (printing, full integration requests) one task at a time,
 * in the order given, off the caller's thread.
 */
public class POSLinkThreadPool {
    private static final POSLinkThreadPool INSTANCE = new POSLinkThreadPool();

    private final ExecutorService singleThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "POSLinkThreadPool");
            thread.setDaemon(true);
            return thread;
        }
    });

    private POSLinkThreadPool() {
    }

    public static POSLinkThreadPool getInstance() {
        return INSTANCE;
    }

    public void runInSingleThread(Runnable task) {
        singleThread.execute(task);
    }
}
