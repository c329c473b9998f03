/*
 * Reads JSON in the packer's shape. unpackValueJson returns value and value2 as a two-element
 * array, and unpackList appends the items of a list array to the caller's list.
 */
package com.pax.poslink.aidl.util;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUnpacker {
    public static String[] unpackValueJson(String strJson) {
        String[] result = null;
        try {
            JSONObject json = new JSONObject(strJson);
            // An absent or empty value2 yields "" as the second element, so a non-null result
            // always has index 1. getString also stringifies numbers, so a code of 0 reads as "0".
            if(json.has("value2") && !TextUtils.isEmpty(json.getString("value2"))) {
                result = new String[]{json.getString("value"), json.getString("value2")};
            } else {
                result = new String[]{json.getString("value"), ""};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static <T> void unpackList(String strJson, List<T> list) {
        JSONObject json;
        try {
            json = new JSONObject(strJson);
            JSONArray applications = json.getJSONArray("list");
            for (int i = 0; i < applications.length(); i++) {
                // Elements are added as JSONArray returns them, e.g. a String for each JSON
                // string.
                T aid = (T) applications.get(i);
                list.add(aid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
