package com.pax.poslink;

import java.util.ArrayList;

/**
 * Packs payment requests and picks fields out of protocol text.
 */
class FieldExtractor {

    /**
     * Packs a payment request into one frame:
     * command, version, trans type, amount, account, trace (ECR reference number).
     * The command is the payment command of the tender type.
     *
     * @return 0, or a negative pack error
     */
    public static int pack(PaymentRequest request, ArrayList<String> reqList) {
        Log log = new Log();
        if (request == null) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,request is null");
            return -998;
        }
        if (request.TransType <= 0 || request.TenderType < 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,request no set");
            return -1002;
        }
        if (request.TransType >= POSLinkCommon.paymentTransTypes.length) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,trans type error");
            return -1000;
        }
        if (request.TenderType >= POSLinkCommon.TENDER_COMMANDS.length
                || POSLinkCommon.TENDER_COMMANDS[request.TenderType].isEmpty()) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,tender type error");
            return -1001;
        }
        String body = POSLinkCommon.TENDER_COMMANDS[request.TenderType]
                + "\u001c" + "1.39"
                + "\u001c" + POSLinkCommon.getPayType(request.TransType)
                + "\u001c" + request.Amount
                + "\u001c"
                + "\u001c" + request.ECRRefNum;
        POSLinkCommon.addFrame(reqList, body);
        return 0;
    }

    /**
     * Returns field number index of str, the fields being separated by sep (literal text).
     * With flag 1 the last field, which has no separator after it, counts as well; with flag 0
     * only a field followed by a separator is returned. "" when there is no such field.
     */
    public static String getField(String str, String sep, int index, int flag) {
        if (str == null || sep == null || sep.isEmpty() || index < 0) {
            return "";
        }
        int start = 0;
        for (int i = 0; i < index; i++) {
            int pos = str.indexOf(sep, start);
            if (pos < 0) {
                return "";
            }
            start = pos + sep.length();
        }
        int end = str.indexOf(sep, start);
        if (end < 0) {
            return flag == 1 ? str.substring(start) : "";
        }
        return str.substring(start, end);
    }
}
