/*
 * Runs the full integration commands over TCP against a terminal that is started for each test and
 * closed afterwards. AuthorizeCard delivers its response through a BasePOSLinkCallback posted to
 * the main looper. CompleteOnlineEMV and the EMVTLVData calls return their response directly. The
 * EMV data checked below is TLV text: a tag, a two-digit hex length in bytes, then the value.
 */
package com.pax.poslink.fullIntegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.stub.terminal.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The full integration commands against the terminal stand-in over TCP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FullIntegrationTerminalTest {
    private TerminalStandIn terminal;
    private CommSetting tcp;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so the tests never rely on
        // a fixed port.
        terminal = TerminalStandIn.start("TCP", 0);
        tcp = new CommSetting();
        tcp.setType(CommSetting.TCP);
        tcp.setDestIP("127.0.0.1");
        tcp.setDestPort(String.valueOf(terminal.getPort()));
        tcp.setTimeOut("5000");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        terminal.close();
    }

    @Test
    public void authorizeWithoutStepCallbacksReachesThePosLinkCallback() throws Exception {
        AuthorizeCard.AuthorizeRequest request = new AuthorizeCard.AuthorizeRequest();
        request.setAmount("1000");
        request.getTerminalConfiguration().setCurrencyCode("840");
        request.getTerminalConfiguration().setTransactionDate("20260102");
        final AtomicReference<AuthorizeCard.AuthorizeResponse> result = new AtomicReference<>();
        // Passes null as the step callback, so only onFinish reports the outcome.
        AuthorizeCard.authorize(context, request, tcp, new BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse>() {
            @Override
            public void onFinish(AuthorizeCard.AuthorizeResponse response) {
                result.set(response);
            }
        }, null);
        // the result is posted to this (main) thread's looper
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AuthorizeCard.AuthorizeResponse response = result.get();
        assertNotNull(response);
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, response.getProcessTransResult().Code);
        assertEquals("000000", response.getResultCode());
        assertEquals("2", response.getAuthorizationResult());
        // 16 hex characters, that is 8 bytes.
        assertEquals(16, response.getPinBlock().length());
        assertTrue(response.getKSN(), response.getKSN().startsWith("FFFF"));
        // Each part is built from the request: 9F02 holds the amount 1000 in 12 digits, 5F2A holds
        // currency 840 as 0840, and 9A holds the transaction date without its first two digits.
        assertEquals("9F0206000000001000" + "5F2A020840" + "9A03260102", response.getEmvData());
    }

    @Test
    public void completeOnlineEmvReturnsTheAuthorizationResult() {
        CompleteOnlineEMV.CompleteOnlineEMVRequest request = new CompleteOnlineEMV.CompleteOnlineEMVRequest();
        request.setOnlineAuthorizationResult("0");
        request.setResponseCode("00");
        // Returns synchronously, so no looper idling is needed.
        CompleteOnlineEMV.CompleteOnlineEMVResponse response = CompleteOnlineEMV.completeOnlineEMV(context, request, tcp);
        assertEquals("000000", response.getResultCode());
        assertEquals("0", response.getAuthorizationResult());
        // Tag 8A, length 02, then value 3030, which is the hex of the ASCII response code "00".
        assertEquals("8A023030", response.getEmvData());
    }

    @Test
    public void emvTlvDataIsSetAndRead() {
        EMVTLVData.SetTLVRequest set = new EMVTLVData.SetTLVRequest();
        // Two TLVs are set: 9F1A with 0840 and 5F2A with 0978. The answer lists the accepted tags
        // joined without separators.
        set.setEMVData("9F1A0208405F2A020978");
        EMVTLVData.SetTLVResponse setResponse = EMVTLVData.setEMVTLVData(context, set, tcp);
        assertEquals("000000", setResponse.getResultCode());
        assertEquals("9F1A5F2A", setResponse.getTagList());

        EMVTLVData.GetTLVRequest get = new EMVTLVData.GetTLVRequest();
        get.setTagList("9F1A9F35");
        EMVTLVData.GetTLVResponse getResponse = EMVTLVData.getEMVTLVData(context, get, tcp);
        assertEquals("000000", getResponse.getResultCode());
        // 9F1A comes back with the value just set. 9F35, which this test never set, comes back
        // with length 01 and value 22.
        assertEquals("9F1A020840" + "9F350122", getResponse.getEmvData());
    }

    @Test
    public void terminalErrorAndMissingCommSettingReachTheResponse() {
        EMVTLVData.SetTLVRequest set = new EMVTLVData.SetTLVRequest();
        // Tag 9F1A declares 05 bytes but no value follows, so the terminal refuses it.
        set.setEMVData("9F1A05");
        EMVTLVData.SetTLVResponse refused = EMVTLVData.setEMVTLVData(context, set, tcp);
        // The exchange itself succeeded, so the transport result stays OK. The refusal shows only
        // in the result code and text.
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, refused.getProcessTransResult().Code);
        assertEquals("000103", refused.getResultCode());
        assertEquals("TLV ERROR", refused.getResultTxt());
        assertEquals("", refused.getTagList());

        CompleteOnlineEMV.CompleteOnlineEMVResponse none = CompleteOnlineEMV.completeOnlineEMV(context,
                new CompleteOnlineEMV.CompleteOnlineEMVRequest(), null);
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, none.getProcessTransResult().Code);
        assertEquals(ProcessTransResult.NO_COMM_SETTING, none.getProcessTransResult().Msg);
        assertEquals("", none.getResultCode());
    }
}
