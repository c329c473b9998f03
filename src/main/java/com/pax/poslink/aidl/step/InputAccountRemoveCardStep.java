/*
 * Passes a remove-card warning to the account-input callback without reading the event text.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.InputAccount;

public class InputAccountRemoveCardStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String result, InputAccount.InputAccountCallback callback) {
        callback.onWarnRemoveCard();
    }
}
