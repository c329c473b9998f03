package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.aidl.AIDLCallbackConnection;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.ProcessAIDL;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

/**
 * Runs one full integration ManageRequest on a PosLink, either plainly or over the AIDL callback
 * link, where the payment app's events reach the steps of a step map.
 */
public abstract class FullIntegrationBase {

    public interface BaseEnterPinCallback {
        void onAddedPinCharacter();

        void onClearPin();
    }

    /**
     * Told whether the step the POS took over (setCurrentStepCallback) ended well or failed.
     */
    public interface CurrentStepCallback {
        void onSuccess();

        void onFail(String code, String message);
    }

    /**
     * Runs the exchange on the prepared PosLink and builds the response handed to the caller.
     */
    public interface CommunicateFinishCallback {
        BaseResponse onFinish(PosLink posLink);
    }

    private CurrentStepCallback currentStepCallback;
    /**
     * Given by the callback link with each event; it carries the POS's answers back to the
     * payment app.
     */
    private AIDLCallbackConnection.MessageSender messageSender;

    /**
     * The POS takes over the given step: the payment app is told so through the link, and its
     * forward or fail reply reaches currentStepCallback.
     */
    protected synchronized void setCurrentStepCallback(String step, CurrentStepCallback currentStepCallback) {
        this.currentStepCallback = currentStepCallback;
        if (messageSender != null) {
            messageSender.send(step, RequestPacker.packCodeValueJson(
                    new RequestPacker.TransResult<String>(RequestPacker.TransResult.SUCC, "")));
        }
    }

    /**
     * Drops the step registration and the link of the previous exchange; replies that come later
     * reach no callback.
     */
    protected synchronized void unregisterAll() {
        currentStepCallback = null;
        messageSender = null;
    }

    private synchronized void setMessageSender(AIDLCallbackConnection.MessageSender sender) {
        messageSender = sender;
    }

    private synchronized CurrentStepCallback getCurrentStepCallback() {
        return currentStepCallback;
    }

    /**
     * Sends the request over the AIDL callback link: each event reaches the step stepMap holds for
     * its state, with aidlCallback; the result reaches posLinkCallback through container. The
     * registrations of the previous exchange are dropped first; those of this one stay until the
     * next, so the payment app's reply to a step can still come after the result.
     */
    protected <T extends BaseResponse> void communicateWithCallback(final Context context,
                                                                    ManageRequest request,
                                                                    CommSetting commSetting,
                                                                    BasePOSLinkCallback<T> posLinkCallback,
                                                                    final BaseAIDLCallback aidlCallback,
                                                                    final IOneStep.HandlerRunnerContainer container,
                                                                    final Map<String, IOneStep> stepMap,
                                                                    CommunicateFinishCallback finishCallback) {
        unregisterAll();
        final AIDLCallbackConnection.AIDLCallback linkCallback = new AIDLCallbackConnection.AIDLCallback() {
            @Override
            public void onEvent(String content, AIDLCallbackConnection.MessageSender sender) {
                setMessageSender(sender);
                IOneStep.CurrentStateInfo stateInfo = IOneStep.Const.onEvent(content, container, stepMap, aidlCallback);
                LogStaticWrapper.getLog().v("onEvent: " + stateInfo);
            }

            @Override
            public void onForward(String content) {
                IOneStep.Const.onEventForward(container, getCurrentStepCallback());
            }

            @Override
            public void onFail(String content) {
                IOneStep.Const.onEventFail(content, container, getCurrentStepCallback());
            }
        };

        // AIDL goes over the callback link; any other type runs as PosLink would run it.
        PosLink posLink = new PosLink(context) {
            {
                processFactory = new ProcessFactoryAndroid(context, PaxUsbConnection.getInstance(context),
                        PaxBluetoothConnection.getInstance(context)) {
                    @Override
                    public ProcessBase create(String commTypeName, CommSetting setting) {
                        if ("AIDL".equals(commTypeName)) {
                            return new ProcessAIDL(new AIDLCallbackConnection(context,
                                    getDefaultPackage(setting.getHost()), linkCallback));
                        }
                        return super.create(commTypeName, setting);
                    }
                };
            }
        };
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request;

        BaseResponse response = finishCallback.onFinish(posLink);
        deliver(container, posLinkCallback, response);
    }

    /**
     * Sends the request on a PosLink of its own; the result reaches posLinkCallback through
     * container.
     */
    protected <T extends BaseResponse> void communicateWithoutCallback(Context context,
                                                                       ManageRequest request,
                                                                       CommSetting commSetting,
                                                                       BasePOSLinkCallback<T> posLinkCallback,
                                                                       IOneStep.HandlerRunnerContainer container,
                                                                       CommunicateFinishCallback finishCallback) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request;

        BaseResponse response = finishCallback.onFinish(posLink);
        deliver(container, posLinkCallback, response);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaseResponse> void deliver(IOneStep.HandlerRunnerContainer container,
                                                         final BasePOSLinkCallback<T> posLinkCallback,
                                                         final BaseResponse response) {
        container.run(new Runnable() {
            @Override
            public void run() {
                posLinkCallback.onFinish((T) response);
            }
        });
    }
}
