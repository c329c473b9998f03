/*
 * Reports a zip-code prompt by logging it and calling onEnterZip on the account callback, ignoring
 * the result text.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterZipStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String result, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onEnterZip");
        callback.onEnterZip();
    }
}
