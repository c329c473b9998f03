/*
 * Sends the online authorization result, the response and authorization codes, the issuer
 * authentication data and two issuer scripts to the terminal as a COMPLETEONLINEEMV request, and
 * returns the outcome. The call is synchronous. completeOnlineEMV builds a new PosLink, packs the
 * request into its ManageRequest, runs ProcessTrans on the caller's thread and unpacks
 * ManageResponse into a CompleteOnlineEMVResponse.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class CompleteOnlineEMV extends FullIntegrationBase {

    /**
     * Every field defaults to an empty string, so unset values are sent empty rather than null.
     */
    public static class CompleteOnlineEMVRequest extends BaseRequest<ManageRequest> {
        private String onlineAuthorizationResult = "";
        private String responseCode = "";
        private String authorizationCode = "";
        private String issuerAuthenticationData = "";
        private String issuerScript1 = "";
        private String issuerScript2 = "";
        private String tagList = "";


        public CompleteOnlineEMVRequest() {

        }

        public void setIssuerAuthenticationData(String issuerAuthenticationData) {
            this.issuerAuthenticationData = issuerAuthenticationData;
        }

        public void setIssuerScript1(String issuerScript1) {
            this.issuerScript1 = issuerScript1;
        }

        public void setIssuerScript2(String issuerScript2) {
            this.issuerScript2 = issuerScript2;
        }

        public void setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setOnlineAuthorizationResult(String onlineAuthorizationResult) {
            this.onlineAuthorizationResult = onlineAuthorizationResult;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        /**
         * Builds a new ManageRequest on each call, with the trans type parsed from
         * COMPLETEONLINEEMV. Only these seven fields are set; the rest keep ManageRequest's
         * defaults.
         */
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("COMPLETEONLINEEMV");
            manageRequest.OnlineAuthorizationResult = onlineAuthorizationResult;
            manageRequest.ResponseCode = responseCode;
            manageRequest.AuthorizationCode = authorizationCode;
            manageRequest.IssuerAuthenticationData = issuerAuthenticationData;
            manageRequest.IssuerScript1 = issuerScript1;
            manageRequest.IssuerScript2 = issuerScript2;
            manageRequest.TagList = tagList;

            return manageRequest;
        }
    }

    /**
     * Both result fields start empty and stay that way if unpack gets null.
     */
    public static class CompleteOnlineEMVResponse extends BaseResponse<ManageResponse> {
        private String authorizationResult = "";

        private String emvData = "";
        public CompleteOnlineEMVResponse() {

        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getEmvData() {
            return emvData;
        }

        protected void unpack(ManageResponse manageResponse) {
            // With a null response nothing is copied, so the result code and text keep their prior
            // values. The ProcessTransResult set just before still describes the outcome.
            if (manageResponse != null) {
                this.resultCode = manageResponse.ResultCode;
                this.resultTxt = manageResponse.ResultTxt;

                this.authorizationResult = manageResponse.AuthorizationResult;
                this.emvData = manageResponse.EMVData;
            }
        }
    }

    /**
     * Blocks the calling thread for the whole exchange, unlike AuthorizeCard.authorize, which
     * queues its work. Each call uses its own PosLink object.
     */
    public static CompleteOnlineEMVResponse completeOnlineEMV(Context context, CompleteOnlineEMVRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = request.pack();
        ProcessTransResult ptr = posLink.ProcessTrans();

        CompleteOnlineEMVResponse response = new CompleteOnlineEMVResponse();
        // The transport result is attached first, and then the terminal's fields are copied.
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);

        return response;
    }
}
