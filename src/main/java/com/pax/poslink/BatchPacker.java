/*
 * Turns a batch request into one framed command string and appends it to the caller's list. The
 * 1-based TransType picks the command from BATCH_COMMANDS. That command decides which request
 * fields follow the command and the protocol version, each field preceded by an FS (0x1c)
 * character.
 */
package com.pax.poslink;

import java.util.ArrayList;

class BatchPacker {

    /**
     * Packs a batch request into one frame: command, version, then the fields of its trans type.
     *
     * @return 0, or a negative pack error
     */
    public static int pack(BatchRequest request, ArrayList<String> reqList) {
        Log log = new Log();
        if (request == null) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,request is null");
            return -998;
        }
        // The checks run in order: a null request gives -998, an unset or non-positive type gives
        // -1002, and a type past the table gives -1000.
        if (request.TransType <= 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,request no set");
            return -1002;
        }
        if (request.TransType > POSLinkCommon.batchTransTypes.length) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,trans type error");
            return -1000;
        }
        // TransType is 1-based, so values 1 to 6 index the command table as TransType - 1.
        String transCode = POSLinkCommon.BATCH_COMMANDS[request.TransType - 1];
        // An EDCType outside the code table sends an empty field instead of failing.
        String edcType = request.EDCType >= 0 && request.EDCType < POSLinkCommon.EDC_TYPES.length
                ? POSLinkCommon.EDC_TYPES[request.EDCType] : "";
        // For TransType 1, EDCType 1 and Timestamp T, the body is B00, FS, 1.39, FS, 01, FS, T.
        String body = transCode + "\u001c" + "1.39";
        if ("B00".equals(transCode) || "B02".equals(transCode)) {
            body += "\u001c" + edcType + "\u001c" + request.Timestamp;
        } else if ("B04".equals(transCode)) {
            body += "\u001c" + edcType;
        } else if ("B08".equals(transCode) || "B10".equals(transCode)) {
            body += "\u001c" + request.SAFIndicator;
        } else if ("B12".equals(transCode)) {
            // Field order here is the wire order. Payment and card types go through their
            // two-digit code helpers, which give "" when the type is not set.
            body += "\u001c" + edcType
                    + "\u001c" + POSLinkCommon.getPayType(request.PaymentType)
                    + "\u001c" + POSLinkCommon.getCardType(request.CardType)
                    + "\u001c" + request.RecordNum
                    + "\u001c" + request.RefNum
                    + "\u001c" + request.AuthCode
                    + "\u001c" + request.ECRRefNum;
        }
        // addFrame wraps the body in STX and ETX and adds the LRC. It only appends, so earlier
        // entries in the list are kept.
        POSLinkCommon.addFrame(reqList, body);
        return 0;
    }
}
