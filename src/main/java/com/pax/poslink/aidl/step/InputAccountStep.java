/*
 * Handles the account-input state in two ways. An event with a non-empty data string is parsed as
 * nested JSON, and for one code its cardStatus goes to the card event listener. An event without
 * data starts account input on the callback.
 */
package com.pax.poslink.aidl.step;

import android.text.TextUtils;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class InputAccountStep implements IOneStep<InputAccount.InputAccountCallback> {

    private InputAccount.CardEventListener cardEventListener;

    public InputAccountStep(InputAccount.CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    @Override
    public void handle(String result, InputAccount.InputAccountCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // TextUtils.isEmpty makes an empty data value behave like a missing one: both start
            // account input.
            if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.optString("data"))) {
                JSONObject dataJson = new JSONObject(jsonObject.getString("data"));
                LogStaticWrapper.getLog().v(dataJson.toString());
                String code = dataJson.getString("code");
                // Other codes are only logged. For this code, a missing inner data object or
                // cardStatus throws and lands in the catch below.
                if ("104800".equals(code)) {
                    String cardStatus = dataJson.getJSONObject("data").getString("cardStatus");
                    cardEventListener.onEvent(cardStatus);
                }

            } else {
                LogStaticWrapper.getLog().v("onInputAccountStart");
                callback.onInputAccountStart();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            LogStaticWrapper.getLog().v("Error Json:" + result);
        }
    }
}
