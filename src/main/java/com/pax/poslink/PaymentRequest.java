package com.pax.poslink;

/**
 * Request information for a payment
 */
public class PaymentRequest {
    public int TransType = -1;
    public int TenderType = -1;
    public String Amount = "";
    public String ECRRefNum = "";

    /**
     * @return 0-based index of the payment trans type name, or -1 if not found
     */
    public int ParseTransType(String value) {
        return POSLinkCommon.parsePaymentTransType(value, POSLinkCommon.paymentTransTypes);
    }

    /**
     * @return 0-based index of the tender type name, or -1 if not found
     */
    public int ParseTenderType(String value) {
        for (int i = 0; i < POSLinkCommon.tenderTypes.length; i++) {
            if (value.trim().compareTo(POSLinkCommon.tenderTypes[i].trim()) == 0)
                return i;
        }
        return -1;
    }
}
