/*
 * Forwards a remove-card warning to the RemoveCard callback without reading the event text.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.fullIntegration.RemoveCard;

public class RemoveCardStep implements IOneStep<RemoveCard.RemoveCardCallback> {

    @Override
    public void handle(String result, RemoveCard.RemoveCardCallback callback) {
        callback.onWarnRemoveCard();
    }
}
