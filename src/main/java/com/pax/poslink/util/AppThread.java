/*
 * Posts work to the main thread through a Handler made in the constructor. The handler exists only
 * when the constructor runs on the main looper, so getInstance must first be called from the main
 * thread; otherwise every post throws IllegalThreadStateException.
 */
package com.pax.poslink.util;

import android.os.Handler;
import android.os.Looper;

public class AppThread {
    private Handler handler;
    private static AppThread instance;

    /**
     * Lazily creates the shared instance; whichever thread calls first decides whether posting
     * works.
     */
    public synchronized static AppThread getInstance() {
        if (instance == null) {
            instance = new AppThread();
        }
        return instance;
    }

    public AppThread() {
        Looper currentLooper = Looper.myLooper();
        if (currentLooper == Looper.getMainLooper()) {
            // The no-argument Handler binds to the current thread's looper, which this check has
            // proved is the main one.
            handler = new Handler();
        }
    }

    public void runOnUiThread(Runnable action) {
        if (handler == null) {
            throw new IllegalThreadStateException("Your POSLink does not init on main thread.");
        } else {
            handler.post(action);
        }
    }

    public void runOnUiThreadDelay(Runnable action, long delay) {
        if (handler == null) {
            throw new IllegalThreadStateException("Your POSLink does not init on main thread.");
        } else {
            handler.postDelayed(action, delay);
        }
    }
}
