package com.pax.poslink;

/**
 * Reads a report answer: command, version, result code, result text, then (totals report) the
 * EDC type the totals are for.
 */
class ReportUnpacker {

    /**
     * @param edcType the request's EDC type; a totals answer for another EDC type is refused
     */
    public int unpack(int code, String[] response, ReportResponse reportResponse, int edcType) {
        String[] commands = new String[POSLinkCommon.REPORT_TRANS_TYPES.length];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = POSLinkCommon.REPORT_TRANS_TYPES[i][1];
        }
        if (!POSLinkCommon.isAnswerOf(response[0], code, commands)) {
            return -2;
        }
        if (response.length < 3) {
            return -3;
        }
        String answeredEdc = POSLinkCommon.field(response, 4);
        if ("R01".equals(response[0]) && !answeredEdc.isEmpty() && edcType >= 0
                && edcType < POSLinkCommon.EDC_TYPES.length && !answeredEdc.equals(POSLinkCommon.EDC_TYPES[edcType])) {
            return -4;
        }
        reportResponse.ResultCode = response[2];
        reportResponse.ResultTxt = POSLinkCommon.field(response, 3);
        return 0;
    }
}
