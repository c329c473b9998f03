package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.BaseAIDLCallback;

/**
 * Callback type of the PIN block steps (aidl.step.GetPINBlockEnterPinStep).
 */
public class GetPINBlock extends FullIntegrationBase {

    public interface GetPINBlockCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }
}
