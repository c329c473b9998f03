package com.pax.poslink;

/**
 * Reads a payment answer: command, version, result code, result text, trans type,
 * amount (approved amount first), account, trace (reference number first).
 */
class PaymentUnpacker {

    /**
     * @param code the number of the answer's command
     * @param tenderType the request's tender type, whose command the answer must answer
     * @return 0, or negative when the answer isn't the one the request asked for
     */
    public int unpack(int code, String[] response, PaymentResponse paymentResponse, int tenderType) {
        if (tenderType < 0 || tenderType >= POSLinkCommon.TENDER_COMMANDS.length
                || POSLinkCommon.TENDER_COMMANDS[tenderType].isEmpty()) {
            return -1;
        }
        String command = POSLinkCommon.TENDER_COMMANDS[tenderType];
        if (!response[0].startsWith(command.substring(0, 1)) || code != Integer.parseInt(command.substring(1)) + 1) {
            return -2;
        }
        if (response.length < 3) {
            return -3;
        }
        paymentResponse.ResultCode = response[2];
        paymentResponse.ResultTxt = POSLinkCommon.field(response, 3);
        paymentResponse.ApprovedAmount = POSLinkCommon.subField(POSLinkCommon.field(response, 5), 0);
        paymentResponse.RefNum = POSLinkCommon.subField(POSLinkCommon.field(response, 7), 0);
        return 0;
    }
}
