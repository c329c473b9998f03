/*
 * Reports a CVV prompt by logging it and calling onEnterCVV on the account callback; the result
 * text is ignored.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterCVVStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String result, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onEnterCVV");
        callback.onEnterCVV();
    }
}
