// Test helper: the credit sale request that the link tests send to a terminal stand-in.
package com.pax.stub;

import com.pax.poslink.PaymentRequest;

public final class SaleRequests {
    private SaleRequests() {
    }

    public static PaymentRequest creditSale(String amount, String ecrRefNum) {
        PaymentRequest request = new PaymentRequest();
        request.TransType = request.ParseTransType("SALE");
        request.TenderType = request.ParseTenderType("CREDIT");
        request.Amount = amount;
        request.ECRRefNum = ecrRefNum;
        return request;
    }
}
