package com.pax.poslink.aidl;

import com.pax.poslink.base.BaseResponse;

/**
 * Receives the response of a full-integration command once the exchange is over.
 */
public interface BasePOSLinkCallback<T extends BaseResponse> {
    void onFinish(T response);
}
