package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.BaseAIDLCallback;

/**
 * Callback type of the remove card step (aidl.step.RemoveCardStep).
 */
public class RemoveCard extends FullIntegrationBase {

    public interface RemoveCardCallback extends BaseAIDLCallback {
        void onWarnRemoveCard();
    }
}
