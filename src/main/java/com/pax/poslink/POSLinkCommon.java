package com.pax.poslink;

import java.util.ArrayList;
import java.util.List;

/**
 * Name tables, wire tables and frame helpers shared by the packers and unpackers.
 * A frame is STX, the fields separated by FS, ETX, then the LRC: the XOR of every byte after
 * STX up to and including ETX.
 */
public class POSLinkCommon {

    /** payment transaction types, 0-based; the wire code is the index as two digits */
    public static final String[] paymentTransTypes = {"UNKNOWN", "SALE", "RETURN", "AUTH", "POSTAUTH", "FORCEAUTH",
            "ADJUST", "WITHDRAWAL", "ACTIVATE", "ISSUE", "ADD", "CASHOUT", "DEACTIVATE", "BALANCE", "VOID"};
    public static final String[] paymentTypeNames = paymentTransTypes;

    /** tender types, 0-based; shares its indexes with edcTypes */
    public static final String[] tenderTypes = {"ALL", "CREDIT", "DEBIT", "CHECK", "EBT", "GIFT", "LOYALTY", "CASH"};
    public static final String[] edcTypes = tenderTypes;
    public static final String[] edcTypeNames = tenderTypes;
    /** wire code of each EDC type */
    public static final String[] EDC_TYPES = {"00", "01", "02", "03", "04", "05", "06", "07"};
    /** payment command of each tender type; "" where a tender can't pay */
    public static final String[] TENDER_COMMANDS = {"", "T00", "T02", "T12", "T04", "T06", "T08", "T10"};

    /** card types, 1-based */
    public static final String[] cardTypes = {"VISA", "MASTERCARD", "AMEX", "DISCOVER", "DINERS", "JCB", "OTHER"};

    /** manage transaction types, 1-based, and their commands */
    public static final String[] manageTransTypes = {"PRINTER", "INPUTACCOUNT", "AUTHORIZECARD", "COMPLETEONLINEEMV",
            "SETEMVTLVDATA", "GETEMVTLVDATA"};
    public static final String[] MANAGE_COMMANDS = {"A60", "A30", "A50", "A52", "A54", "A56"};

    /** batch transaction types, 1-based, and their commands */
    public static final String[] batchTransTypes = {"BATCHCLOSE", "FORCEBATCHCLOSE", "BATCHCLEAR", "SAFUPLOAD",
            "DELETESAFFILE", "DELETETRANSACTION"};
    public static final String[] BATCH_COMMANDS = {"B00", "B02", "B04", "B08", "B10", "B12"};

    /** report transaction types, 1-based */
    public static final String[] reportTransTypes = {"LOCALTOTALREPORT", "LOCALDETAILREPORT", "LOCALFAILEDREPORT",
            "HOSTREPORT", "HISTORYREPORT", "SAFSUMMARYREPORT"};
    public static final String[] transTypeNames = reportTransTypes;
    public static final String[][] REPORT_TRANS_TYPES = {{"1", "R00"}, {"2", "R02"}, {"3", "R04"}, {"4", "R06"},
            {"5", "R08"}, {"6", "R10"}};

    /**
     * LRC of a frame body: XOR of its characters, a leading STX left out.
     */
    public static char lrc(String data) {
        char lrc = 0;
        for (int i = data.startsWith("\u0002") ? 1 : 0; i < data.length(); i++) {
            lrc ^= data.charAt(i);
        }
        return lrc;
    }

    public static byte lrc(byte[] data, int offset, int length) {
        byte lrc = 0;
        for (int i = offset; i < offset + length; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /**
     * Checks the LRC of the last frame in data: the bytes after its STX through ETX against the
     * final byte.
     */
    public static boolean checkLrc(List<Byte> data) {
        if (data == null || data.size() < 3) {
            return false;
        }
        int last = data.size() - 1;
        int stx = data.subList(0, last).lastIndexOf((byte) 2);
        if (stx < 0 || data.get(last - 1) != 3) {
            return false;
        }
        byte lrc = 0;
        for (int i = stx + 1; i < last; i++) {
            lrc ^= data.get(i);
        }
        return lrc == data.get(last);
    }

    /** wire code of a 1-based card type, "" when not set */
    public static String getCardType(int cardType) {
        if (cardType >= 1 && cardType <= cardTypes.length) {
            return String.format("%02d", cardType);
        }
        return "";
    }

    /** wire code of a payment type, "" when not set */
    public static String getPayType(int payType) {
        if (payType >= 0 && payType < paymentTransTypes.length) {
            return String.format("%02d", payType);
        }
        return "";
    }

    /**
     * Reads the value of a tag from ext data written as {@code <KEY>value</KEY>}; "" when absent.
     */
    public static String readFromExt(String extData, String key) {
        if (extData == null) {
            return "";
        }
        int start = extData.indexOf("<" + key + ">");
        int end = extData.indexOf("</" + key + ">");
        if (start < 0 || end < start) {
            return "";
        }
        return extData.substring(start + key.length() + 2, end);
    }

    public static int parseCardType(String value) {
        for (int i = 0; i < cardTypes.length; i++) {
            if (value.trim().compareTo(cardTypes[i]) == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    public static int parsePaymentTransType(String value, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (value.trim().compareTo(names[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** field index of a split response, "" past its end */
    static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    /** sub field of a field split by US (0x1f), "" past its end */
    static String subField(String field, int index) {
        return field(field.split("\u001f", -1), index);
    }

    /** whether answer (e.g. "B01", number code) answers one of the commands (e.g. "B00") */
    static boolean isAnswerOf(String answer, int code, String[] commands) {
        for (String command : commands) {
            if (answer.startsWith(command.substring(0, 1)) && code == Integer.parseInt(command.substring(1)) + 1) {
                return true;
            }
        }
        return false;
    }

    /** frames each packed body: STX body ETX LRC */
    static void addFrame(ArrayList<String> reqList, String body) {
        String req = body + "\u0003";
        reqList.add("\u0002" + req + lrc(req));
    }
}
