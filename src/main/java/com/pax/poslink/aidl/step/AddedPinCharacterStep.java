/*
 * Forwards a pin-character-added event to the pin-entry callback given at construction. It ignores
 * both the event text and the per-call callback, and a null pin callback makes the event a no-op.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

public class AddedPinCharacterStep implements IOneStep {

    private final FullIntegrationBase.BaseEnterPinCallback enterPinCallback;

    public AddedPinCharacterStep(FullIntegrationBase.BaseEnterPinCallback enterPinCallBack) {
        this.enterPinCallback = enterPinCallBack;
    }

    @Override
    public void handle(String result, BaseAIDLCallback callback) {
        if (enterPinCallback != null) {
            LogStaticWrapper.getLog().v("onAddedPinCharacter");
            enterPinCallback.onAddedPinCharacter();
        }

    }
}
