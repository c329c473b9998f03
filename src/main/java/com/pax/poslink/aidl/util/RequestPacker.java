/*
 * Packs a result code and up to two values into a JSON string with keys code, value and value2.
 * ResponseUnpacker.unpackValueJson reads this shape back.
 */
package com.pax.poslink.aidl.util;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPacker {

    /**
     * The constructors accept any int, not just SUCC or ERROR; the two-argument form leaves value2
     * null.
     */
    public static class TransResult<T> {
        public static final int SUCC = 0;
        public static final int ERROR = -1;

        private int code;
        private T value;
        private T value2;

        public TransResult(int errorCode, T value) {
            this.code = errorCode;
            this.value = value;
        }

        public TransResult(int errorCode, T value, T value2) {
            this.code = errorCode;
            this.value = value;
            this.value2 = value2;
        }

        public int getCode() {
            return code;
        }

        public T getValue() {
            return value;
        }

        public T getValue2() {
            return value2;
        }
    }

    public static String packCodeValueJson(TransResult<?> result){
        JSONObject json = new JSONObject();
        try {
            json.put("code", result.getCode());
            // Nulls are written as "" because JSONObject.put with a null value removes the key. So
            // TransResult(SUCC, "ok") packs to code 0, value "ok", value2 "", which the unpacker
            // reads as an empty second element.
            json.put("value", result.getValue() == null ? "" : result.getValue());
            json.put("value2", result.getValue2() == null ? "" : result.getValue2());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
