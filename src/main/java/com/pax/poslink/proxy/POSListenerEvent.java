package com.pax.poslink.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells registered listeners when the POS listener starts handling a session the terminal began,
 * and how it ended.
 */
public class POSListenerEvent {
    private static final List<POSListenerEventListener> listeners = new ArrayList<>();

    public static synchronized void addListener(POSListenerEventListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(POSListenerEventListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void notifyStart(String msg) {
        for (POSListenerEventListener listener : listeners) {
            listener.onStart(msg);
        }
    }

    // msg is what Proxy.proxyProcess returned for the session
    public static synchronized void notifyFinish(String msg) {
        for (POSListenerEventListener listener : listeners) {
            listener.onFinish(msg);
        }
    }

    public interface POSListenerEventListener {
        void onStart(String msg);

        void onFinish(String msg);
    }
}
