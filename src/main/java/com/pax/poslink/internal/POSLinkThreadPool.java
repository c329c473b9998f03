package com.pax.poslink.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's background work (printing, full integration requests) one task at a time,
 * in the order given, off the caller's thread.
 */
public class POSLinkThreadPool {
    private static final POSLinkThreadPool INSTANCE = new POSLinkThreadPool();

    private final ExecutorService singleThread = Executors.newSingleThreadExecutor();

    private POSLinkThreadPool() {
    }

    public static POSLinkThreadPool getInstance() {
        return INSTANCE;
    }

    public void runInSingleThread(Runnable task) {
        singleThread.execute(task);
    }
}
