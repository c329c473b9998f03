/*
 * Relays a clear-pin event to the pin-entry callback supplied at construction. The result string
 * and per-call callback go unused, and nothing happens when that callback is null.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

public class ClearPinStep implements IOneStep {

    private final FullIntegrationBase.BaseEnterPinCallback enterPinCallback;

    public ClearPinStep(FullIntegrationBase.BaseEnterPinCallback enterPinCallBack) {
        this.enterPinCallback = enterPinCallBack;
    }

    @Override
    public void handle(String result, BaseAIDLCallback callback) {
        if (enterPinCallback != null) {
            LogStaticWrapper.getLog().v("onClearPin");
            enterPinCallback.onClearPin();
        }

    }
}
