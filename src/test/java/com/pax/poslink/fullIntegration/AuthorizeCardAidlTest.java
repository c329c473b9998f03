/*
 * Drives AuthorizeCard.authorize over the AIDL link against a payment app from
 * PaymentAppInstaller, whose callback service is given a list of steps to report before it
 * answers. Step events arrive through AuthorizeCallback. The test's onEnterPinStart hands
 * pinListener and stepCallback to handleInputPinStart, which routes later PIN steps to the
 * listener and reports whether the app accepted the POS taking over the step. Binding, events and
 * the result are all delivered on the main looper, so the tests idle that looper in a polling loop
 * until the result and the step outcome are set.
 */
package com.pax.poslink.fullIntegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pax.poslink.CommSetting;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.PaxAIDLConnection;
import com.pax.stub.paymentapp.PaymentAppInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** AuthorizeCard over the AIDL callback link: the payment app stand-in reports its steps. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeCardAidlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<>();
    /**
     * Set from callbacks and read by the polling loop; null means nothing has arrived yet.
     */
    private final AtomicReference<AuthorizeCard.AuthorizeResponse> result = new AtomicReference<>();
    /**
     * Holds "success", or the failure code and message joined by a space.
     */
    private final AtomicReference<String> stepResult = new AtomicReference<>();
    private PaymentAppInstaller paymentApp;
    private CommSetting aidl;

    private final AuthorizeCard.EnterPinCallBack pinListener = new AuthorizeCard.EnterPinCallBack() {
        public void onAddedPinCharacter() { seen.add("*"); }
        public void onClearPin() { seen.add("clear"); }
    };
    private final FullIntegrationBase.CurrentStepCallback stepCallback = new FullIntegrationBase.CurrentStepCallback() {
        public void onSuccess() { stepResult.set("success"); }
        public void onFail(String code, String message) { stepResult.set(code + " " + message); }
    };

    @Before
    public void setUp() {
        paymentApp = PaymentAppInstaller.install(app, PaxAIDLConnection.FULL_INTEGRATION);
        aidl = new CommSetting();
        aidl.setType(CommSetting.AIDL);
        aidl.setHost(CommSetting.HOST_FULL_INTEGRATION);
    }

    private void authorize(AuthorizeCard.AuthorizeCallback stepsCallback) {
        AuthorizeCard.AuthorizeRequest request = new AuthorizeCard.AuthorizeRequest();
        request.setAmount("2500");
        AuthorizeCard.authorize(app, request, aidl, new BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse>() {
            @Override
            public void onFinish(AuthorizeCard.AuthorizeResponse response) {
                result.set(response);
            }
        }, stepsCallback);
    }

    /** Runs the main looper (service binding, events, posted steps) until both are there, 10 s at most. */
    private void awaitResultAndStep() throws InterruptedException {
        for (int i = 0; i < 1000 && (result.get() == null || stepResult.get() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A null here means nothing arrived within the loop's limit, not that the result was
        // wrong.
        assertNotNull(result.get());
        assertEquals("000000", result.get().getResultCode());
    }

    @Test
    public void pinStepsReachTheAppAndTheResultFollows() throws Exception {
        // The first step opens PIN entry. Once the listener is registered, the next four steps
        // become "*", "*", "clear" and "*".
        paymentApp.callbackService().setNextSteps("ENTER_PIN", "ADD_PIN_CHAR", "ADD_PIN_CHAR", "CLEAR_PIN", "ADD_PIN_CHAR");
        authorize(new AuthorizeCard.AuthorizeCallback() {
            @Override
            public void onEnterPinStart() {
                seen.add("enter pin");
                AuthorizeCard.getInstance().handleInputPinStart(pinListener, stepCallback);
            }
        });
        awaitResultAndStep();
        assertEquals("[enter pin, *, *, clear, *]", seen.toString());
        // the payment app accepted the PIN step the POS took over
        assertEquals("success", stepResult.get());
        assertEquals("2", result.get().getAuthorizationResult());
        // Tag 9F02, length 06, then the request amount 2500 left-padded to 12 digits.
        assertEquals("9F0206000000002500", result.get().getEmvData());
    }

    @Test
    public void stepTheAppNeverShowedIsRefused() throws Exception {
        // PIN characters before the POS took over PIN entry reach no listener
        paymentApp.callbackService().setNextSteps("ADD_PIN_CHAR");
        authorize(new AuthorizeCard.AuthorizeCallback() {
            @Override
            public void onEnterPinStart() {
                seen.add("enter pin");
            }
        });
        // Waits for the result only, because no step outcome can come until handleInputPinStart is
        // called below.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Called after the transaction has ended without an ENTER_PIN step, so onEnterPinStart
        // never ran and the app refuses the takeover with code -1.
        AuthorizeCard.getInstance().handleInputPinStart(pinListener, stepCallback);
        awaitResultAndStep();
        assertEquals("[]", seen.toString());
        assertEquals("-1 STEP ENTER_PIN NOT SHOWN", stepResult.get());
    }
}
