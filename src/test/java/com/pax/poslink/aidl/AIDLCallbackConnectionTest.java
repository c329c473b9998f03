package com.pax.poslink.aidl;

import static com.pax.stub.paymentapp.PaymentAppInstaller.callIdling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.stub.SaleRequests;
import com.pax.stub.paymentapp.PaymentAppInstaller;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AIDLCallbackConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<String>();
    private AIDLCallbackConnection.MessageSender sender;

    private final AIDLCallbackConnection.AIDLCallback callback = new AIDLCallbackConnection.AIDLCallback() {
        @Override
        public void onEvent(String content, AIDLCallbackConnection.MessageSender messageSender) {
            seen.add("event " + content);
            sender = messageSender;
        }

        @Override
        public void onForward(String content) {
            seen.add("forward " + content);
        }

        @Override
        public void onFail(String content) {
            seen.add("fail " + content);
        }
    };

    @Test
    public void saleWithStepsOverCallbackLink() throws Exception {
        PaymentAppInstaller paymentApp = PaymentAppInstaller.install(app, PaxAIDLConnection.FULL_INTEGRATION);
        paymentApp.callbackService().setNextSteps("ENTER_PIN");
        final PosLink posLink = new PosLink(new ProcessFactoryDefault() {
            @Override
            public ProcessBase create(String type, CommSetting commsetting) {
                return new ProcessAIDL(new AIDLCallbackConnection(app, PaxAIDLConnection.FULL_INTEGRATION, callback));
            }
        }, new ProxyFactory());
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.AIDL);
        posLink.SetCommSetting(setting);
        posLink.PaymentRequest = SaleRequests.creditSale("500", "7");

        ProcessTransResult result = callIdling(posLink::ProcessTrans);
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.PaymentResponse.ResultCode);
        assertEquals("500", posLink.PaymentResponse.ApprovedAmount);
        JSONObject event = new JSONObject(seen.get(0).substring("event ".length()));
        assertEquals("ENTER_PIN", event.getString("state"));
        assertTrue(event.getBoolean("can_send_back"));

        // The POS sends steps back: one the app showed is forwarded, another fails.
        sender.send("ENTER_PIN", "{\"pin\":\"back\"}");
        sender.send("ZIP_CODE", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("forward {\"pin\":\"back\"}", seen.get(1));
        assertTrue(seen.get(2), seen.get(2).startsWith("fail {\"code\":-1,\"value\":\"-1\""));
    }

    @Test
    public void rebindAnswersAgainAndAFailedSendEnds() throws Exception {
        PaymentAppInstaller paymentApp = PaymentAppInstaller.install(app, PaxAIDLConnection.FULL_INTEGRATION);
        final AIDLCallbackConnection connection = new AIDLCallbackConnection(app, PaxAIDLConnection.FULL_INTEGRATION, callback);
        assertEquals("SUCC", callIdling(() -> connection.connect(5000)));
        ServiceConnection bound = shadowOf(app).getBoundServiceConnections().get(0);

        // The app's service went away and Android bound it again.
        bound.onServiceDisconnected(null);
        bound.onServiceConnected(null, paymentApp.callbackService().onBind(null));
        String reply = callIdling(() -> connection.doCommunication("\u0002T00\u0003"));
        assertTrue(reply, reply.startsWith("\u0002"));

        // A service whose process has died refuses the send.
        bound.onServiceConnected(null, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel out, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        });
        assertEquals("ERROR: SERVICE CONNECT EXCEPTION", callIdling(() -> connection.doCommunication("\u0002T00\u0003")));
    }

    @Test
    public void unreadableReplyAndDisconnectWhileWaiting() throws Exception {
        PaymentAppInstaller paymentApp = PaymentAppInstaller.install(app, PaxAIDLConnection.FULL_INTEGRATION);
        final AIDLCallbackConnection connection = new AIDLCallbackConnection(app, PaxAIDLConnection.FULL_INTEGRATION, callback);
        assertEquals("SUCC", callIdling(() -> connection.connect(5000)));
        assertEquals("ERROR:JSON ERROR", callIdling(() -> connection.doCommunication("no frame")));

        // The app's process ends while a request waits for its reply.
        FutureTask<String> waiting = new FutureTask<String>(() -> connection.doCommunication("\u0002T00\u0003"));
        Thread thread = new Thread(waiting);
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 5000;
        while (thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        paymentApp.kill();
        assertEquals("ERROR: SERVICE CONNECT EXCEPTION", waiting.get(5, java.util.concurrent.TimeUnit.SECONDS));
    }
}
