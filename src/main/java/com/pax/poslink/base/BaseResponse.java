package com.pax.poslink.base;

import com.pax.poslink.ProcessTransResult;

/**
 * A full-integration response; unpack fills it from the PosLink response T, and the transport
 * result of the exchange is kept beside it.
 */
public abstract class BaseResponse<T> {
    protected String resultCode = "";
    protected String resultTxt = "";
    private ProcessTransResult processTransResult;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    public ProcessTransResult getProcessTransResult() {
        return processTransResult;
    }

    public void setProcessTransResult(ProcessTransResult processTransResult) {
        this.processTransResult = processTransResult;
    }

    protected abstract void unpack(T response);
}
