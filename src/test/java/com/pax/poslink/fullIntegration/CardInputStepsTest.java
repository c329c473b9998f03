/*
 * Feeds payment app event JSON straight into IOneStep.Const.onEvent, together with a map from
 * state name to step, and checks which callback each event reaches. Each event's state picks the
 * step, and that step calls the matching method of the callback passed with it. onEvent returns
 * the parsed state. The steps run inline on the test thread, so the calls list records callbacks
 * in the order the events are fired.
 */
package com.pax.poslink.fullIntegration;

import static org.junit.Assert.assertEquals;

import com.pax.poslink.aidl.step.EnterCVVStep;
import com.pax.poslink.aidl.step.EnterExpiryStep;
import com.pax.poslink.aidl.step.EnterZipStep;
import com.pax.poslink.aidl.step.GetPINBlockEnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.InputAccountRemoveCardStep;
import com.pax.poslink.aidl.step.InputAccountStep;
import com.pax.poslink.aidl.step.ProcessingStep;
import com.pax.poslink.aidl.step.RemoveCardStep;
import com.pax.poslink.aidl.step.SelectEMVAIDStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Payment app events reach the card-input step registered for their state, and its callback. */
@RunWith(RobolectricTestRunner.class)
public class CardInputStepsTest {
    /**
     * Each test gets a new instance, so the list starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    // Not init()-ed: the steps run inline on this thread.
    private final IOneStep.HandlerRunnerContainer inline = new IOneStep.HandlerRunnerContainer();

    /**
     * The callback is cast to BaseAIDLCallback, so each callback passed here must be one. The
     * steps map decides which step the state reaches.
     */
    private IOneStep.CurrentStateInfo fire(Map<String, IOneStep> steps, Object callback, String json) {
        return IOneStep.Const.onEvent(json, inline, steps, (com.pax.poslink.aidl.BaseAIDLCallback) callback);
    }

    @Test
    public void inputAccountEventsReachTheirCallbacks() {
        Map<String, IOneStep> steps = new HashMap<>();
        steps.put("INPUT_ACCOUNT", new InputAccountStep(new InputAccount.CardEventListener() {
            @Override
            public void onEvent(String cardStatus) {
                calls.add("card:" + cardStatus);
            }
        }));
        steps.put("CHOOSE_EMV_APP", new SelectEMVAIDStep());
        steps.put("STATE_PROCESSING", new ProcessingStep(new InputAccount.ProcessingMessageUpdateCallback() {
        }));
        steps.put("EXP_DATE", new EnterExpiryStep());
        steps.put("VCODE", new EnterCVVStep());
        steps.put("ZIP_CODE", new EnterZipStep());
        steps.put("WARN_REMOVE_CARD", new InputAccountRemoveCardStep());
        InputAccount.InputAccountCallback callback = new InputAccount.InputAccountCallback() {
            public void onInputAccountStart() { calls.add("start"); }
            public void onEnterExpiryDate() { calls.add("expiry"); }
            public void onEnterCVV() { calls.add("cvv"); }
            public void onEnterZip() { calls.add("zip"); }
            public void onSelectEMVApp(ArrayList<String> apps) { calls.add("apps:" + apps); }
            public void onProcessing(String code, String message) { calls.add("processing:" + code + "/" + message); }
            public void onWarnRemoveCard() { calls.add("remove"); }
        };

        // With can_send_back true, the INPUT_ACCOUNT step calls onInputAccountStart, which records
        // "start".
        IOneStep.CurrentStateInfo info = fire(steps, callback, "{\"state\":\"INPUT_ACCOUNT\",\"can_send_back\":true}");
        assertEquals("INPUT_ACCOUNT", info.getState());
        // With can_send_back false, the step reads data, which is itself a JSON string. Code
        // 104800 carries a cardStatus, which goes to the CardEventListener and is recorded as
        // "card:INSERTED".
        fire(steps, callback, "{\"state\":\"INPUT_ACCOUNT\",\"can_send_back\":false,"
                + "\"data\":\"{\\\"code\\\":\\\"104800\\\",\\\"data\\\":{\\\"cardStatus\\\":\\\"INSERTED\\\"}}\"}");
        // another code carries no card status and is dropped
        fire(steps, callback, "{\"state\":\"INPUT_ACCOUNT\",\"can_send_back\":false,"
                + "\"data\":\"{\\\"code\\\":\\\"100001\\\"}\"}");
        // The list array arrives as the ArrayList passed to onSelectEMVApp.
        fire(steps, callback, "{\"state\":\"CHOOSE_EMV_APP\",\"can_send_back\":true,\"list\":[\"VISA CREDIT\",\"VISA DEBIT\"]}");
        fire(steps, callback, "{\"state\":\"EXP_DATE\",\"can_send_back\":true}");
        fire(steps, callback, "{\"state\":\"VCODE\",\"can_send_back\":true}");
        fire(steps, callback, "{\"state\":\"ZIP_CODE\",\"can_send_back\":true}");
        // value and value2 are passed to onProcessing as the code and the message, giving
        // "processing:5/ONLINE".
        fire(steps, callback, "{\"state\":\"STATE_PROCESSING\",\"can_send_back\":false,\"value\":\"5\",\"value2\":\"ONLINE\"}");
        fire(steps, callback, "{\"state\":\"WARN_REMOVE_CARD\",\"can_send_back\":false}");
        // a state with no step, and text that is no JSON, reach nothing
        fire(steps, callback, "{\"state\":\"ENTER_PIN\",\"can_send_back\":true}");
        info = fire(steps, callback, "not json");
        // Text that fails to parse still returns a CurrentStateInfo, with an empty state.
        assertEquals("", info.getState());

        // Eleven events were fired and eight calls are recorded, because the 100001 code, the
        // unmapped ENTER_PIN and the non-JSON text add nothing.
        assertEquals("[start, card:INSERTED, apps:[VISA CREDIT, VISA DEBIT], expiry, cvv, zip, "
                + "processing:5/ONLINE, remove]", calls.toString());
    }

    @Test
    public void pinBlockAndRemoveCardEventsReachTheirCallbacks() {
        Map<String, IOneStep> steps = new HashMap<>();
        steps.put("ENTER_PIN", new GetPINBlockEnterPinStep());
        fire(steps, new GetPINBlock.GetPINBlockCallback() {
            public void onEnterPinStart() { calls.add("pin"); }
        }, "{\"state\":\"ENTER_PIN\",\"can_send_back\":true}");

        // The map is emptied and reused, so WARN_REMOVE_CARD reaches only RemoveCardStep. The two
        // callbacks are of different types, and each is paired with its own step.
        steps.clear();
        steps.put("WARN_REMOVE_CARD", new RemoveCardStep());
        fire(steps, new RemoveCard.RemoveCardCallback() {
            public void onWarnRemoveCard() { calls.add("remove"); }
        }, "{\"state\":\"WARN_REMOVE_CARD\",\"can_send_back\":false}");

        assertEquals("[pin, remove]", calls.toString());
    }
}
