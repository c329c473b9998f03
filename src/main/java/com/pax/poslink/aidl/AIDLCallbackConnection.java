/*
 * Talks to a payment service over Messenger IPC, sending JSON requests and receiving both replies
 * and messages the service starts itself. connect binds the package chosen by
 * PaxAIDLConnection.findBroadPosPackage and waits on a ConditionVariable until onServiceConnected
 * has registered a reply Messenger. doCommunication sends one request and blocks on the same latch
 * until the reply handler stores the response. Other message codes go to the AIDLCallback, and
 * MessageSender lets onEvent answer through the service Messenger. The constructor writes into
 * PaxAIDLConnection's static target package, so that value is shared with that class.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class AIDLCallbackConnection implements IAIDLConnection {
    private Messenger serviceMessenger = null;
    private Handler replyHandler;
    private ConditionVariable connectionLatch;
    /**
     * Set by onServiceConnected and cleared only by disconnect; a service disconnect alone leaves
     * it true, so connect keeps returning SUCC.
     */
    private volatile boolean connected;
    /**
     * When true, doCommunication returns the connect exception error instead of parsing response.
     */
    private volatile boolean serviceDisconnected = false;
    private Context context;
    private AIDLCallback callback;

    public AIDLCallbackConnection(Context context, String defaultPackageName, AIDLCallback aidlCallback) {
        this.context = context;
        this.callback = aidlCallback;
        PaxAIDLConnection.setTargetPackage(defaultPackageName);
    }

    /**
     * Written by the reply handler before it opens the latch and read by doCommunication after
     * block returns.
     */
    private String response;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            serviceDisconnected = true;
            connectionLatch.open();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            connected = true;
            // Android binds the service again after its process died: requests work again
            serviceDisconnected = false;
            serviceMessenger = new Messenger(service);
            // registers the reply messenger with the service
            Message message = Message.obtain(null, 1);
            // A Handler built without a looper uses the looper of the thread running
            // onServiceConnected, which Android calls on the main thread; connect and
            // doCommunication block, so they must run on another thread or the latch is never
            // opened.
            replyHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        case 4:
                            // Transaction response, code is msg.getData().getString("MSG_JSON")
                            response = msg.getData().getString("MSG_JSON");
                            // Setting response before opening the latch lets the woken
                            // doCommunication read this reply.
                            connectionLatch.open();
                            break;
                        case 3:
                            // Event data, data is msg.getData().getString("MSG_JSON")
                            callback.onEvent(msg.getData().getString("MSG_JSON"), new MessageSender(serviceMessenger));
                            break;
                        // Codes 6 and 7 pass the JSON straight to the callback without opening the
                        // latch, so a waiting doCommunication keeps waiting for a code 4 reply.
                        case 6:
                            callback.onForward(msg.getData().getString("MSG_JSON"));
                            break;
                        case 7:
                            callback.onFail(msg.getData().getString("MSG_JSON"));
                            break;
                        default:
                            break;
                    }
                }
            };
            replyMessenger = new Messenger(replyHandler);
            message.replyTo = replyMessenger;
            sendMessage(message);
            // Ends the wait in connect; if the registration send failed, connected is already
            // true, so connect still returns SUCC.
            connectionLatch.open();
        }
    };
    private Messenger replyMessenger;

    @Override
    public String connect(int timeout) {
        // A fresh latch on every call means a latch left open earlier cannot end this wait at
        // once; connect must run before doCommunication, which uses this latch.
        connectionLatch = new ConditionVariable();
        if (connected) return "SUCC";

        String resp;
        String targetPackage;
        try {
            targetPackage = PaxAIDLConnection.findBroadPosPackage(context);
        } catch (MultipleBroadPosException e) {
            e.printStackTrace();
            return "ERROR:Multiple BroadPOS Found. Please specify host.";

        }
        if (TextUtils.isEmpty(targetPackage)) return "ERROR:BROADPOS NOT FOUND";
        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.poslink.callback.aidl");
        intent.setPackage(targetPackage);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Waits up to timeout ms. A disconnect also opens the latch but leaves connected false,
        // giving CONNECT TIMEOUT. On CONNECT TIMEOUT the binding is released.
        connectionLatch.block(timeout);
        if (!connected) context.unbindService(connection);
        resp = connected ? "SUCC" : "CONNECT TIMEOUT";
        return resp;
    }

    private void sendMessage(Message message) {
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            // The service cannot be reached: a doCommunication waiting for its reply ends with
            // the connect exception error.
            serviceDisconnected = true;
            connectionLatch.open();
        }
    }

    @Override
    public String doCommunication(String msg) {
        // Resets the latch that onServiceConnected or an earlier reply left open, so block waits
        // for this request's reply.
        connectionLatch.close();
        String resp;
        try {
            JSONObject req = new JSONObject();
            req.put("msg", msg);
            addHeaders(req);
            sendMessage(createMessage(2, req.toString()));
            // There is no timeout. This returns only on a what 4 reply, a failed send or a service
            // disconnect.
            connectionLatch.block();
            // A reply that is not JSON or lacks a msg field throws JSONException and gives the
            // JSON error string.
            resp = serviceDisconnected ? "ERROR: SERVICE CONNECT EXCEPTION" :
                    new JSONObject(response).getString("msg");
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            resp = "ERROR:JSON ERROR";
        }
        return resp;
    }

    private static Message createMessage(int what, String json) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.getData().putString("MSG_JSON", json);
        return msg;
    }

    @Override
    public void disconnect() {
        // Unbinds only while connected, so a second call, or a call after a timed-out connect that
        // already unbound, does nothing.
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(connection);
            connected = false;
        }
    }

    private void addHeaders(JSONObject req) throws JSONException {
        req.put("version", "1");
        req.put("app_unique", AndroidUtil.getPackageName(context));
    }

    /**
     * Called on the reply handler's thread: onEvent for code 3, with a sender for answering,
     * onForward for 6 and onFail for 7.
     */
    public interface AIDLCallback {
        void onEvent(String content, MessageSender sender);

        void onForward(String content);

        void onFail(String content);
    }

    public static class MessageSender {
        private Messenger messenger;

        public MessageSender(Messenger messenger) {
            this.messenger = messenger;
        }

        /**
         * Answers an event with code 3, the payload under MSG_JSON and eventType under MSG_STATE;
         * a RemoteException is logged and dropped, so the caller is not told the send failed.
         */
        public void send(String eventType, String response) {
            try {
                Message msg = createMessage(3, response);
                msg.getData().putString("MSG_STATE", eventType);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

    }
}
