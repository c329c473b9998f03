/*
 * Keeps one static, process-wide list of listeners and hands each CommSetting passed to handle to
 * every registered listener, in the order they were added.
 */
package com.pax.poslink.setting;

import com.pax.poslink.CommSetting;

import java.util.ArrayList;
import java.util.List;

public class POSLinkCommSettingListenerManager {
    private static final List<POSLinkCommSettingListener> listeners = new ArrayList<>();

    public static void addListener(POSLinkCommSettingListener listener) {
        POSLinkCommSettingListenerManager.listeners.add(listener);
    }

    public static void removeListener(POSLinkCommSettingListener listener) {
        // ArrayList.remove drops only the first equal entry, so a listener added twice stays
        // registered once.
        POSLinkCommSettingListenerManager.listeners.remove(listener);
    }

    public static void clearAllListener() {
        POSLinkCommSettingListenerManager.listeners.clear();
    }

    public static void handle(CommSetting commSetting) {
        // A listener must not add or remove listeners inside onSet, or this for-each loop throws
        // ConcurrentModificationException.
        for (POSLinkCommSettingListener listener : listeners) {
            listener.onSet(commSetting);
        }
    }

    public interface POSLinkCommSettingListener {
        void onSet(CommSetting commSetting);
    }
}
