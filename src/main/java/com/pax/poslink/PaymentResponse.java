package com.pax.poslink;

/**
 * Response information of a payment
 */
public class PaymentResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String ApprovedAmount = "";
    public String RefNum = "";
}
