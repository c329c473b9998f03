/*
 * Collects the entries of the event's list array into a fresh list and offers them to
 * onSelectEMVApp. If the JSON or its list array cannot be read, the list passed on is empty.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

public class SelectEMVAIDStep implements IOneStep<InputAccount.InputAccountCallback> {

    @Override
    public void handle(String result, InputAccount.InputAccountCallback callback) {
        LogStaticWrapper.getLog().v("onSelectAID");
        ArrayList<String> emvAppApplications = new ArrayList<>();
        ResponseUnpacker.unpackList(result, emvAppApplications);
        callback.onSelectEMVApp(emvAppApplications);
    }
}
