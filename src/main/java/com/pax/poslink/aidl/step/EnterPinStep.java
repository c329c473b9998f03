/*
 * Reacts to the enter-PIN step of an authorize-card exchange by logging it, then telling the
 * caller's callback that PIN entry has started.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.AuthorizeCard;
import com.pax.poslink.util.LogStaticWrapper;

public class EnterPinStep implements IOneStep<AuthorizeCard.AuthorizeCallback> {

    @Override
    public void handle(String result, AuthorizeCard.AuthorizeCallback callback) {
        LogStaticWrapper.getLog().v("onEnterPinStart");
        callback.onEnterPinStart();
    }
}
