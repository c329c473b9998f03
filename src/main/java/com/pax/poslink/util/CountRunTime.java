/*
 * Measures elapsed time per tag: start records the current time, and countPoint logs the
 * milliseconds since then and forgets the tag, so a second countPoint without a new start logs
 * nothing.
 */
package com.pax.poslink.util;

import java.util.Map;
import java.util.TreeMap;

public class CountRunTime {
    private static Map<String, Long> startTimes = new TreeMap<>();

    public static void start(String tag) {
        startTimes.put(tag, System.currentTimeMillis());
    }

    public static void countPoint(String tag) {
        if (startTimes.containsKey(tag)) {
            LogStaticWrapper.getLog().v(tag + ": " + (System.currentTimeMillis() - startTimes.get(tag)) + " ms");
            startTimes.remove(tag);
        }
    }
}
