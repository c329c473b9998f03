// Stand-in for the on-device payment app (a host program that can't be had): its Messenger
// service for action com.pax.us.std.poslink.callback.aidl, which reports the steps of a
// transaction to the POS while it runs.
package com.pax.stub.paymentapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Messages (data key MSG_JSON): what 1 registers the POS's replyTo messenger; what 2 is a request
 * {"msg": frame, ...}, answered by what 3 events {"state": s, "can_send_back": true}, one for each
 * step its screen goes through, then what 4 {"msg": reply frame}. The POS may send a step back as
 * what 3 with MSG_STATE: a step of the last request is accepted with what 6 (the POS's JSON), any
 * other with what 7 {"code":-1,"value":"-1","value2":reason}. Once destroyed (the app's process
 * is gone) nothing is answered.
 */
public class PaymentAppCallbackService extends Service {
    public static final String ACTION = "com.pax.us.std.poslink.callback.aidl";

    private static final String KEY_JSON = "MSG_JSON";
    private static final String KEY_STATE = "MSG_STATE";

    private Messenger client;
    private final List<String> nextSteps = new ArrayList<String>();
    private final List<String> shownSteps = new ArrayList<String>();
    private volatile boolean destroyed;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 1:
                    client = msg.replyTo;
                    break;
                case 2:
                    onRequest(msg.getData().getString(KEY_JSON));
                    break;
                case 3:
                    onSentBack(msg.getData().getString(KEY_STATE), msg.getData().getString(KEY_JSON));
                    break;
                default:
                    break;
            }
        }
    });

    /**
     * The steps (e.g. "ENTER_PIN", "ADD_PIN_CHAR") the app's screen goes through on the next
     * request: what the cardholder is asked for and does at the device.
     */
    public synchronized void setNextSteps(String... states) {
        nextSteps.clear();
        nextSteps.addAll(Arrays.asList(states));
    }

    private void onRequest(String requestJson) {
        List<String> steps;
        synchronized (this) {
            steps = new ArrayList<String>(nextSteps);
            nextSteps.clear();
        }
        shownSteps.clear();
        for (String state : steps) {
            shownSteps.add(state);
            try {
                send(3, new JSONObject().put("state", state).put("can_send_back", true).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        send(4, PaymentAppTrans.reply(requestJson));
    }

    private void onSentBack(String state, String json) {
        if (shownSteps.contains(state)) {
            send(6, json);
        } else {
            send(7, PaymentAppTrans.codeValue(-1, "-1", "STEP " + state + " NOT SHOWN"));
        }
    }

    private void send(int what, String json) {
        if (client == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.getData().putString(KEY_JSON, json);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            client = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
