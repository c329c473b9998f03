/*
 * Turns a manage request into one framed command string and appends it to the caller's list. The
 * 1-based TransType picks both the type name, which chooses the branch, and the command from
 * MANAGE_COMMANDS at the same index. Each branch adds that type's request fields in wire order,
 * each preceded by an FS character. fields() gives every field a slot even when it is null or
 * empty.
 */
package com.pax.poslink;

import java.util.ArrayList;

class ManagePacker {

    /**
     * Packs a manage request into one frame: command, version, then the fields of its trans type.
     *
     * @return 0, or a negative pack error
     */
    public static int pack(ManageRequest request, ArrayList<String> reqList) {
        Log log = new Log();
        if (request == null) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packManage,request is null");
            return -998;
        }
        // The checks run in order: null gives -998, an unset or non-positive type gives -1002, and
        // a type above 6 gives -1000.
        if (request.TransType <= 0) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packManage,request no set");
            return -1002;
        }
        if (request.TransType > POSLinkCommon.manageTransTypes.length) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packManage,trans type error");
            return -1000;
        }
        // The name and command tables are read at the same index: type 2 is INPUTACCOUNT and is
        // sent as A30.
        String transType = POSLinkCommon.manageTransTypes[request.TransType - 1];
        String body = POSLinkCommon.MANAGE_COMMANDS[request.TransType - 1] + "\u001c" + "1.39";
        if ("PRINTER".equals(transType)) {
            body += fields(request.PrintData);
        } else if ("INPUTACCOUNT".equals(transType)) {
            // An EDCType outside the code table, such as the default -1, is sent as an empty
            // field.
            String edcType = request.EDCType >= 0 && request.EDCType < POSLinkCommon.EDC_TYPES.length
                    ? POSLinkCommon.EDC_TYPES[request.EDCType] : "";
            // With EDCType -1 and an empty TimeOut, the body is A30, FS, 1.39, FS, FS. Both field
            // slots are kept although they are empty.
            body += fields(edcType, request.TimeOut);
        } else if ("AUTHORIZECARD".equals(transType)) {
            // These seventeen values are sent in exactly this order. Reordering them shifts every
            // later field on the wire.
            body += fields(request.Amount, request.CashBackAmt, request.MerchantDecision, request.EncryptionFlag,
                    request.KeySlot, request.PinMinLength, request.PinMaxLength, request.NullPinFlag,
                    request.PinAlgorithm, request.EmvKernelConfigurationSelection, request.TransactionDate,
                    request.TransactionTime, request.CurrencyCode, request.CurrencyExponent,
                    request.MerchantCategoryCode, request.TagList, request.TimeOut);
        } else if ("COMPLETEONLINEEMV".equals(transType)) {
            body += fields(request.OnlineAuthorizationResult, request.ResponseCode, request.AuthorizationCode,
                    request.IssuerAuthenticationData, request.IssuerScript1, request.IssuerScript2, request.TagList);
        } else if ("SETEMVTLVDATA".equals(transType)) {
            body += fields(request.TLVType, request.EMVData);
        } else if ("GETEMVTLVDATA".equals(transType)) {
            body += fields(request.TLVType, request.TagList);
        }
        POSLinkCommon.addFrame(reqList, body);
        return 0;
    }

    /**
     * A null value becomes "" so its slot is still sent. For example, fields("01", null) gives FS
     * 01 FS.
     */
    private static String fields(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append('\u001c').append(value == null ? "" : value);
        }
        return sb.toString();
    }
}
