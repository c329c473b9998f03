// Stand-in for the device library com.pax.gl.commhelper (PAX GL comm helper): its debug switch.
package com.pax.gl.commhelper.impl;

/**
 * How much the comm links log: nothing, or every chunk sent and received.
 */
public class GLCommDebug {
    public enum EDebugLevel {
        DEBUG_LEVEL_NONE, DEBUG_LEVEL_ALL
    }

    private static volatile EDebugLevel level = EDebugLevel.DEBUG_LEVEL_ALL;

    public static void setDebugLevel(EDebugLevel debugLevel) {
        level = debugLevel;
    }

    static void log(String what, byte[] data, int len) {
        if (level == EDebugLevel.DEBUG_LEVEL_ALL && len > 0) {
            StringBuilder sb = new StringBuilder(what).append(':');
            for (int i = 0; i < len; i++) {
                sb.append(String.format(" %02X", data[i]));
            }
            System.out.println("GLComm " + sb);
        }
    }
}
