package com.pax.poslink.aidl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A link to the payment app. connect returns "SUCC" or an error text, and doCommunication returns
 * the reply message or one of the texts in ERROR_MSGS.
 */
public interface IAIDLConnection {
    /**
     * The exact texts doCommunication returns when no reply could be had.
     */
    List<String> ERROR_MSGS = Collections.unmodifiableList(Arrays.asList(
            "ERROR: SERVICE CONNECT EXCEPTION",
            "ERROR:JSON ERROR"));

    String connect(int timeout);

    String doCommunication(String msg);

    void disconnect();
}
