/*
 * Reads and writes EMV TLV data on the terminal through two independent synchronous calls.
 * setEMVTLVData packs a SetTLVRequest as SETEMVTLVDATA and returns the tag list from the reply.
 * getEMVTLVData packs a GetTLVRequest as GETEMVTLVDATA with the wanted tags and returns the EMV
 * data from the reply. Each call builds its own PosLink, runs ProcessTrans on the caller's thread
 * and unpacks ManageResponse.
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

public class EMVTLVData extends FullIntegrationBase{

    public static class SetTLVRequest extends BaseRequest<ManageRequest> {
        /**
         * Defaults to "00" here, whereas GetTLVRequest defaults to an empty type.
         */
        private String tlvType = "00";
        private String emvData = "";                               // Input EMV TLV Data

        public SetTLVRequest() {
        }

        public void setTLVType(String tlvType) {
            this.tlvType = tlvType;
        }

        public void setEMVData(String emvData) {
            this.emvData = emvData;
        }

        /**
         * Only the trans type, TLV type and EMV data are set. ManageRequest keeps its defaults for
         * everything else, including TagList.
         */
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("SETEMVTLVDATA");
            manageRequest.TLVType = tlvType;
            manageRequest.EMVData = emvData;

            return manageRequest;
        }
    }

    public static class SetTLVResponse extends BaseResponse<ManageResponse> {
        private String tagList = "";
        public SetTLVResponse() {

        }

        public String getTagList() {
            return tagList;
        }

        protected void unpack(ManageResponse manageResponse) {
            // A null response copies nothing and leaves the tag list empty.
            if (manageResponse != null) {
                this.resultCode = manageResponse.ResultCode;
                this.resultTxt = manageResponse.ResultTxt;

                this.tagList = manageResponse.TagList;
            }
        }
    }

    /**
     * Blocks until the exchange ends. The ProcessTransResult is attached before unpack, so it is
     * set even when ManageResponse is null.
     */
    public static SetTLVResponse setEMVTLVData(Context context, SetTLVRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = request.pack();
        ProcessTransResult ptr = posLink.ProcessTrans();

        SetTLVResponse response = new SetTLVResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);

        return response;
    }

    public static class GetTLVRequest extends BaseRequest<ManageRequest> {
        /**
         * Both fields default to empty, and pack sends them as set, with no check that the tag
         * list is non-empty.
         */
        private String tlvType = "";
        private String tagList = "";                               // TagList of data need to be queried

        public GetTLVRequest() {
        }

        public void setTlvType(String tlvType) {
            this.tlvType = tlvType;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        /**
         * Mirrors SetTLVRequest.pack but sends TagList instead of EMVData, under GETEMVTLVDATA.
         */
        protected ManageRequest pack() {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TransType = manageRequest.ParseTransType("GETEMVTLVDATA");
            manageRequest.TLVType = tlvType;
            manageRequest.TagList = tagList;

            return manageRequest;
        }
    }

    public static class GetTLVResponse extends BaseResponse<ManageResponse> {
        private String emvData = "";                               // Returned EMV TLV Data

        public GetTLVResponse() {

        }

        public String getEmvData() {
            return emvData;
        }

        protected void unpack(ManageResponse manageResponse) {
            // Only EMVData is read back beyond the result code and text; a null response leaves it
            // empty.
            if (manageResponse != null) {
                this.resultCode = manageResponse.ResultCode;
                this.resultTxt = manageResponse.ResultTxt;

                this.emvData = manageResponse.EMVData;
            }
        }
    }

    /**
     * Follows the same sequence as setEMVTLVData: a new PosLink, pack, ProcessTrans, then the
     * result and fields go into a GetTLVResponse.
     */
    public static GetTLVResponse getEMVTLVData(Context context, GetTLVRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = request.pack();
        ProcessTransResult ptr = posLink.ProcessTrans();

        GetTLVResponse response = new GetTLVResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);

        return response;
    }
}
