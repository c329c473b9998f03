/*
 * Signals that pin entry has started for a pin-block request by calling onEnterPinStart; the
 * result text is ignored.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.GetPINBlock;
import com.pax.poslink.util.LogStaticWrapper;

public class GetPINBlockEnterPinStep implements IOneStep<GetPINBlock.GetPINBlockCallback> {

    @Override
    public void handle(String result, GetPINBlock.GetPINBlockCallback callback) {
        LogStaticWrapper.getLog().v("onEnterPin");
        callback.onEnterPinStart();
    }
}
