package com.pax.poslink.aidl;

import static com.pax.stub.paymentapp.PaymentAppInstaller.callIdling;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.stub.SaleRequests;
import com.pax.stub.paymentapp.PaymentAppInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaxAIDLConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ProcessTransResult sale(String host) throws Exception {
        final PosLink posLink = new PosLink(app);
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.AIDL);
        setting.setTimeOut("5000");
        setting.setHost(host);
        posLink.SetCommSetting(setting);
        posLink.PaymentRequest = SaleRequests.creditSale("1234", "1");
        ProcessTransResult result = callIdling(posLink::ProcessTrans);
        if (result.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            assertEquals("000000", posLink.PaymentResponse.ResultCode);
            assertEquals("1234", posLink.PaymentResponse.ApprovedAmount);
        }
        return result;
    }

    @Test
    public void saleOverAidl() throws Exception {
        PaymentAppInstaller.install(app, PaxAIDLConnection.VANTIV);
        ProcessTransResult result = sale(CommSetting.HOST_VANTIV);
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("SUCC", result.Msg);
    }

    @Test
    public void paymentAppLookup() throws Exception {
        ProcessTransResult result = sale(CommSetting.HOST_VANTIV);
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("ERROR:BROADPOS NOT FOUND", result.Msg);

        PaymentAppInstaller.install(app, PaxAIDLConnection.VANTIV);
        PaymentAppInstaller.install(app, PaxAIDLConnection.NATIVE_BRIDGE_COMM);
        assertEquals("ERROR:Multiple BroadPOS Found. Please specify host.", sale(null).Msg);
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, sale(CommSetting.HOST_NATIVE_BRIDGE_COMM).Code);
    }

    @Test
    public void unreadableReplyAndDeadService() throws Exception {
        PaymentAppInstaller paymentApp = PaymentAppInstaller.install(app, PaxAIDLConnection.TRANSIT);
        final PaxAIDLConnection connection = new PaxAIDLConnection(app, PaxAIDLConnection.TRANSIT);
        ProcessAIDL process = new ProcessAIDL(connection);
        process.setRequestList(new ArrayList<String>(Collections.singletonList("no frame")));
        ProcessTransResult result = callIdling(process::process);
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("ERROR:JSON ERROR", result.Msg);

        paymentApp.kill();
        assertEquals("ERROR: SERVICE CONNECT EXCEPTION", connection.doCommunication("\u0002T00\u0003"));
    }
}
