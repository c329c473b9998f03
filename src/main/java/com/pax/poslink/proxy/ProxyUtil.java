package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProxyUtil {
    /**
     * Comm types whose link to the terminal can also carry the terminal's host sessions.
     */
    public static final List<String> SUPPORT_COMM_TYPE = Collections.unmodifiableList(Arrays.asList(CommSetting.USB, CommSetting.BT));
}
