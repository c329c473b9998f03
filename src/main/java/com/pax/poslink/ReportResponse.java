/*
 * Holds the result code and result text that ReportUnpacker reads from a report answer.
 */
package com.pax.poslink;

public class ReportResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
}
