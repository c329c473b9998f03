/*
 * Reports a processing update. It unpacks value and value2 from the event JSON as code and
 * message, logs both, and passes them to onProcessing on the account callback.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessingStep implements IOneStep<InputAccount.InputAccountCallback> {

    private InputAccount.ProcessingMessageUpdateCallback processingMessageUpdateCallback;

    public ProcessingStep(InputAccount.ProcessingMessageUpdateCallback processingMessageUpdateCallback) {
        this.processingMessageUpdateCallback = processingMessageUpdateCallback;
    }

    @Override
    public void handle(String result, InputAccount.InputAccountCallback callback) {
        String[] code_info = ResponseUnpacker.unpackValueJson(result);
        String code = code_info[0];
        // message is empty when the event lacks a non-empty value2; e.g. {"value":"A","value2":""}
        // gives code "A" and message "".
        String message = code_info[1];
        LogStaticWrapper.getLog().v(String.format("onProcessing: code:%s, msg:%s", code, message));
        callback.onProcessing(code, message);
    }
}
