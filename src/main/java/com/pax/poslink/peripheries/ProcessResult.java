/*
 * Pairs a result code string with a message for the peripheral classes. Each CODE_ constant has a
 * MESSAGE_ partner, and the one-argument constructor finds the message through a table of these
 * pairs. The two-argument constructor stores whatever it is given, so codes outside the table,
 * such as POSLink result names, still carry text.
 */
package com.pax.poslink.peripheries;

import java.util.HashMap;
import java.util.Map;

public class ProcessResult {

    /**
     * Codes are six-character strings used as map keys, so "000000" and "0" are different codes.
     */
    public static final String CODE_NOT_SUPPORT = "209900";
    public static final String MESSAGE_NOT_SUPPORT = "Not Found. May Not Supported";

    public static final String CODE_OPEN_SCANNER_FAIL = "209902";
    public static final String MESSAGE_OPEN_SCANNER_FAIL = "Open Scanner Fail";

    public static final String CODE_CASH_DRAWER_ERROR = "209901";
    public static final String MESSAGE_CASH_DRAWER_ERROR = "Open Cash Drawer Fail";

    public static final String CODE_OK = "000000";
    public static final String MESSAGE_OK = "OK";

    public static final String CODE_PRINTER_IS_BUSY = "209903";
    public static final String MESSAGE_PRINTER_IS_BUSY = "Printer is busy";

    public static final String CODE_OUT_OF_PAPER = "209904";
    public static final String MESSAGE_OUT_OF_PAPER = "Out of paper";

    public static final String CODE_FORMAT_OF_PRINT_DATA_ERROR = "209905";
    public static final String MESSAGE_FORMAT_OF_PRINT_DATA_ERROR = "The format of print data packet error";

    public static final String CODE_PRINTER_MALFUNCTIONS = "209906";
    public static final String MESSAGE_PRINTER_MALFUNCTIONS = "Printer malfunctions";

    public static final String CODE_PRINTER_OVER_HEATS = "209907";
    public static final String MESSAGE_PRINTER_OVER_HEATS = "Printer over heats";

    public static final String CODE_PRINTER_VOLTAGE_TOO_LOW = "209908";
    public static final String MESSAGE_PRINTER_VOLTAGE_TOO_LOW = "Printer voltage is too low";

    public static final String CODE_PRINTING_IS_UNFINISHED = "209909";
    public static final String MESSAGE_PRINTING_IS_UNFINISHED = "Printing is unfinished";

    public static final String CODE_PRINTER_NOT_INSTALLED_FONT = "209910";
    public static final String MESSAGE_PRINTER_NOT_INSTALLED_FONT = "The printer has not installed font library";

    public static final String CODE_DATA_PACKAGE_TOO_LONG = "209911";
    public static final String MESSAGE_DATA_PACKAGE_TOO_LONG = "Data package is too long";

    public static final String CODE_ILLEGLAL_ARGUMENT = "209912";
    public static final String MESSAGE_ILLEGLAL_ARGUMENT = "Illegal Argument";

    private String code;
    private String message;

    /**
     * Holds all 14 code and message pairs; capacity 18 rounds to 32 with a resize threshold of 24,
     * so no resize happens.
     */
    private static final Map<String, String> codeMessageMap = new HashMap<String, String>(18) {{
        put(CODE_NOT_SUPPORT, MESSAGE_NOT_SUPPORT);
        put(CODE_OPEN_SCANNER_FAIL, MESSAGE_OPEN_SCANNER_FAIL);
        put(CODE_CASH_DRAWER_ERROR, MESSAGE_CASH_DRAWER_ERROR);
        put(CODE_OK, MESSAGE_OK);
        put(CODE_PRINTER_IS_BUSY, MESSAGE_PRINTER_IS_BUSY);
        put(CODE_OUT_OF_PAPER, MESSAGE_OUT_OF_PAPER);
        put(CODE_FORMAT_OF_PRINT_DATA_ERROR, MESSAGE_FORMAT_OF_PRINT_DATA_ERROR);
        put(CODE_PRINTER_MALFUNCTIONS, MESSAGE_PRINTER_MALFUNCTIONS);
        put(CODE_PRINTER_OVER_HEATS, MESSAGE_PRINTER_OVER_HEATS);
        put(CODE_PRINTER_VOLTAGE_TOO_LOW, MESSAGE_PRINTER_VOLTAGE_TOO_LOW);
        put(CODE_PRINTING_IS_UNFINISHED, MESSAGE_PRINTING_IS_UNFINISHED);
        put(CODE_PRINTER_NOT_INSTALLED_FONT, MESSAGE_PRINTER_NOT_INSTALLED_FONT);
        put(CODE_DATA_PACKAGE_TOO_LONG, MESSAGE_DATA_PACKAGE_TOO_LONG);
        put(CODE_ILLEGLAL_ARGUMENT, MESSAGE_ILLEGLAL_ARGUMENT);
    }};

    /**
     * Codes absent from the table get "Unknown Error"; e.g. "209904" gives "Out of paper", while
     * "Printer Init" or null gives "Unknown Error".
     */
    public ProcessResult(String code) {
        this.code = code;
        String message = codeMessageMap.get(code);
        this.message = message == null ? "Unknown Error" : message;
    }

    /**
     * Stores both values as given with no lookup, so the message need not match the code's
     * MESSAGE_ constant and may be null.
     */
    public ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
