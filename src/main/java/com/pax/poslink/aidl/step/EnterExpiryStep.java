/*
 * Reports an expiry-date prompt by logging it and calling onEnterExpiryDate on the account
 * callback; the result text is unused.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterExpiryStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String result, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onEnterExpiryDate");
        callback.onEnterExpiryDate();
    }
}
