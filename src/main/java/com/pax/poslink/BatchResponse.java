/*
 * Filled by BatchUnpacker with the answer's result code and text.
 */
package com.pax.poslink;

public class BatchResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
}
