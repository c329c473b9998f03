// Stand-in for the on-device payment app (a host program that can't be had): how it handles one
// transaction request that reaches it over AIDL or the Messenger callback link.
package com.pax.stub.paymentapp;

import com.pax.stub.terminal.TerminalStandIn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the request JSON {"msg": frame, "version", "app_unique"}, answers the frame body the way
 * the terminal stand-in does and returns the framed answer as {"msg": STX body ETX LRC}. A request
 * that is not JSON or has no framed message gets {"code":-1,"value":text} back, without "msg".
 */
final class PaymentAppTrans {
    private static final char STX = 0x02;
    private static final char ETX = 0x03;

    private PaymentAppTrans() {
    }

    static String reply(String requestJson) {
        String frame;
        try {
            frame = new JSONObject(requestJson).getString("msg");
        } catch (JSONException e) {
            return codeValue(-1, "JSON ERROR", "");
        }
        int stx = frame.indexOf(STX);
        int etx = stx < 0 ? -1 : frame.indexOf(ETX, stx + 1);
        if (etx < 0) {
            return codeValue(-1, "FRAME ERROR", "");
        }
        String reply = TerminalStandIn.frame(TerminalStandIn.answer(frame.substring(stx + 1, etx)));
        try {
            return new JSONObject().put("msg", reply).toString();
        } catch (JSONException e) {
            return codeValue(-1, "JSON ERROR", "");
        }
    }

    /**
     * The app's code/value answer: {"code":code,"value":value,"value2":value2}.
     */
    static String codeValue(int code, String value, String value2) {
        try {
            return new JSONObject().put("code", code).put("value", value).put("value2", value2).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
