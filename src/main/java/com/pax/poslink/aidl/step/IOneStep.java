/*
 * Turns state events from an AIDL service into callback calls. Each step implements handle for one
 * state. Const.onEvent parses an event's state and can_send_back fields, looks the state up in a
 * caller-supplied step map, and runs the matching step through a HandlerRunnerContainer.
 * onEventFail and onEventForward route failures and successes to a CurrentStepCallback in the same
 * way. The container should be init()-ed on the thread whose looper is to receive callbacks;
 * before init, run executes work inline.
 */
package com.pax.poslink.aidl.step;

import android.os.Handler;
import android.os.Looper;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementations get the raw event JSON and the callback, and several ignore the JSON. onEvent
 * calls steps through the raw type, so a step typed for a narrower callback throws
 * ClassCastException from handle if it is given a different callback class.
 */
public interface IOneStep<V extends BaseAIDLCallback> {
    void handle(String result, V callback);

    /**
     * Snapshot of one event: the state key that picks the step, and whether the service allows
     * going back from it. It has no setters.
     */
    public static class CurrentStateInfo {
        private String state;
        private boolean sendBackAllowed;

        public CurrentStateInfo(String state, boolean sendBackAllowed) {
            this.state = state;
            this.sendBackAllowed = sendBackAllowed;
        }

        public String getState() {
            return state;
        }

        public boolean canSendBack() {
            return sendBackAllowed;
        }

        @Override
        public String toString() {
            return "state=" + state + ", canSendBack=" + sendBackAllowed;
        }
    }

    /**
     * Chooses between posting work to a Handler and running it directly on the calling thread.
     */
    public static class HandlerRunnerContainer {
        private boolean useHandler;
        private Handler handler;

        public void init() {
            // The no-argument Handler constructor throws on a thread without a looper, so the
            // looper is checked first. On such a thread, later run calls execute synchronously on
            // whichever thread calls them.
            useHandler = (Looper.myLooper() != null);
            handler = useHandler ? new Handler() : null;
        }

        public void run(Runnable runnable) {
            dispatch(useHandler, handler, runnable);
        }

        private static void dispatch(boolean useHandler, Handler handler, Runnable runnable) {
            if (useHandler) {
                // Posting defers the runnable to the looper captured in init, so it runs after run
                // has returned.
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    static class Const {
        public static final String STATE_INPUT_ACCOUNT = "INPUT_ACCOUNT";
        public static final String STATE_CLEAR_PIN = "CLEAR_PIN";
        public static final String STATE_CHOOSE_EMV_APP = "CHOOSE_EMV_APP";
        public static final String STATE_ADD_PIN_CHAR = "ADD_PIN_CHAR";
        public static final String STATE_WARN_REMOVE_CARD = "WARN_REMOVE_CARD";
        public static final String STATE_PROCESSING = "STATE_PROCESSING";
        public static final String STATE_ENTER_PIN = "ENTER_PIN";
        public static final String STATE_EXP_DATE = "EXP_DATE";
        public static final String STATE_VCODE = "VCODE";
        public static final String STATE_ZIP_CODE = "ZIP_CODE";

        /**
         * Reads state and can_send_back, then hands the event to the step registered for the state,
         * through the container. Bad JSON or a missing key yields state "" with canSendBack false.
         */
        public static CurrentStateInfo onEvent(final String result,
                                               IOneStep.HandlerRunnerContainer container,
                                               Map<String, IOneStep> stepMap, final BaseAIDLCallback callback) {
            CurrentStateInfo currentStateInfo;
            try {
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.getString("state");
                boolean canSendBack = jsonObject.getBoolean("can_send_back");

                currentStateInfo = new CurrentStateInfo(state, canSendBack);

            } catch (JSONException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
                currentStateInfo = new CurrentStateInfo("", false);
            }

            // An unknown state, or the fallback state after a parse failure, usually has no step,
            // so nothing is dispatched but the info is still returned.
            final IOneStep step = stepMap.get(currentStateInfo.getState());
            if (step != null) {
                // result and callback are final so that this anonymous Runnable can capture them.
                container.run(new Runnable() {
                    @Override
                    public void run() {
                        step.handle(result, callback);
                    }
                });
            }

            return currentStateInfo;
        }

        /**
         * Unpacks value and value2 from the failure JSON as code and message, and delivers them to
         * onFail through the container. The message is empty when value2 is absent or empty, and
         * nothing is delivered for a null callback.
         */
        public static void onEventFail(String result, HandlerRunnerContainer container, final FullIntegrationBase.CurrentStepCallback callback) {
            String[] info = ResponseUnpacker.unpackValueJson(result);
            final String code = info[0];
            final String message = info[1];
            if (callback != null) {
                container.run(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(code, message);
                    }
                });
            }
        }

        /**
         * Announces that the current step succeeded; the log line is written even when no callback
         * is registered.
         */
        public static void onEventForward(HandlerRunnerContainer container, final FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            LogStaticWrapper.getLog().v("currentStepCallback, onSuccess");
            if (currentStepCallback != null) {
                container.run(new Runnable() {
                    @Override
                    public void run() {
                        currentStepCallback.onSuccess();
                    }
                });
            }
        }
    }
}
