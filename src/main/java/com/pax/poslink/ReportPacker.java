package com.pax.poslink;

import java.util.ArrayList;

class ReportPacker {

    public static int packReport(ReportRequest request, ArrayList<String> reqList) {
        //create request header;
        ArrayList<String> reqData = new ArrayList<String>();
        int status = packReportHeader(reqData, request);
        if (status < 0)
            return status;

        char ch = 0;
        for (int i = 0; i < reqData.size(); i++) {
            String req = reqData.get(i);
            req += "\u0003";
            ch = POSLinkCommon.lrc(req);
            req = "\u0002" + req + ch;
            reqList.add(req);
        }
        return 0;
    }

    private static int packReportHeader(ArrayList<String> reqData, ReportRequest request) {
        int status = 0;
        Log log = new Log();
        if (request == null) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,request is null");
            return -998;
        }

        if (request.TransType <= 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,request no set");
            return -1002;
        }

        String transCode = lookupTransCode(request.TransType);
        if (transCode.length() == 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packReport,trans type error");
            return -1000;
        }

        String fildContent = "";
        fildContent += transCode;
        fildContent += "\u001c";
        fildContent += "1.39";
        fildContent += buildReportFields(transCode, request);
        reqData.add(fildContent);

        return status;
    }

    private static String lookupTransCode(int transType) {
        for (int i = 0; i < POSLinkCommon.REPORT_TRANS_TYPES.length; i++) {
            if (Integer.toString(transType).compareTo(POSLinkCommon.REPORT_TRANS_TYPES[i][0]) == 0) {
                return POSLinkCommon.REPORT_TRANS_TYPES[i][1];
            }
        }
        return "";
    }

    private static String buildReportFields(String transCode, ReportRequest request) {
        String fildContent = "";
        if ("R00".equals(transCode)) {
            fildContent += "\u001c";
            fildContent += getEdcType(request);
            fildContent += "\u001c";
            fildContent += POSLinkCommon.getCardType(request.CardType);
        } else if ("R02".equals(transCode)) {
            fildContent += "\u001c";
            fildContent += getEdcType(request);
            fildContent += "\u001c";
            fildContent += POSLinkCommon.getPayType(request.PaymentType);
            fildContent += "\u001c";
            fildContent += POSLinkCommon.getCardType(request.CardType);
            fildContent += "\u001c";
            fildContent += request.RecordNum;
            fildContent += "\u001c";
            fildContent += request.RefNum;
            fildContent += "\u001c";
            fildContent += request.AuthCode;
            fildContent += "\u001c";
            fildContent += request.ECRRefNum;
            fildContent += "\u001c";
            fildContent += buildExtData(request);
        } else if ("R04".equals(transCode)) {

        } else if ("R06".equals(transCode)) {

        } else if ("R08".equals(transCode)) {

        } else if ("R10".equals(transCode)) {
            fildContent += "\u001c";
            fildContent += request.SAFIndicator;

        }
        return fildContent;
    }

    private static String getEdcType(ReportRequest request) {
        String edcType = "";
        if (request.EDCType >= 0 && request.EDCType < POSLinkCommon.EDC_TYPES.length) {
            edcType = POSLinkCommon.EDC_TYPES[request.EDCType];
        } else {
            edcType = "";
        }
        return edcType;
    }

    private static String buildExtData(ReportRequest request) {
        //set MM_ID
        String extData = "";
        String mmId = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!mmId.isEmpty())
            extData += "MM_ID" + "=" + mmId + "\u001f";

        //set MM_Name
        String mmName = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!mmName.isEmpty())
            extData += "MM_NAME" + "=" + mmName + "\u001f";

        //drop the trailing separator
        if (!"".equals(extData))
            extData = extData.substring(0, extData.length() - 1);
        return extData;
    }

}
