/*
 * Runs ProcessBase's queued requests over an IAIDLConnection: it connects with a 15 second timeout
 * and, while connect returned SUCC, sends each request in turn and stops with an ERROR result at
 * the first error reply.
 */
package com.pax.poslink.aidl;

import com.pax.poslink.Log;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessAIDL extends ProcessBase {
    private final IAIDLConnection connection;

    public ProcessAIDL(IAIDLConnection conn) {
        connection = conn;
    }

    @Override
    public ProcessTransResult process() {
        initTran();
        String resp;
        String connectResp = connection.connect(15000);

        for (int i = 0; i < requestsList.size(); i++) {
            if (!connectResp.equals("SUCC")) {
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                transResult.Msg = connectResp;
                return transResult;
            }
            String req = requestsList.get(i);
            LogStaticWrapper.getLog().v(Log.Convert2Hex(req, 0));
            resp = connection.doCommunication(req);
            LogStaticWrapper.getLog().v(Log.Convert2Hex(resp, 1));
            // Replies are matched whole against ERROR_MSGS, so a reply that only contains error
            // text is treated as data.
            if (IAIDLConnection.ERROR_MSGS.contains(resp)) {
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                transResult.Msg = resp;
                return transResult;
            }

            // drop the 3-character prefix and the trailing character
            response = resp.substring(3, resp.length() - 1);
            cancelFlag = 0;

        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    @Override
    public void close() {
        connection.disconnect();
    }

}
