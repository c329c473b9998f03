package com.pax.poslink.fullIntegration;

import com.pax.poslink.aidl.BaseAIDLCallback;

import java.util.ArrayList;

/**
 * Callback types of the account input steps (aidl.step: InputAccountStep, SelectEMVAIDStep,
 * ProcessingStep, EnterExpiryStep, EnterCVVStep, EnterZipStep, InputAccountRemoveCardStep).
 */
public class InputAccount extends FullIntegrationBase {

    public interface InputAccountCallback extends BaseAIDLCallback {
        void onInputAccountStart();

        void onEnterExpiryDate();

        void onEnterCVV();

        void onEnterZip();

        void onSelectEMVApp(ArrayList<String> emvAppApplications);

        void onProcessing(String code, String message);

        void onWarnRemoveCard();
    }

    /**
     * Receives the card status that an INPUT_ACCOUNT event carries under code 104800.
     */
    public interface CardEventListener {
        void onEvent(String cardStatus);
    }

    /**
     * Handed to ProcessingStep, which reports processing messages through the step callback.
     */
    public interface ProcessingMessageUpdateCallback {
    }
}
