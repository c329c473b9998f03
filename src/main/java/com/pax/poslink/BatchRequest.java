package com.pax.poslink;

public class BatchRequest {
    public int TransType=-1;
    public int EDCType=-1;
    public String Timestamp="";
    public String SAFIndicator="";
    public int CardType= -1;
    public int PaymentType= -1;
    public String RecordNum="";
    public String RefNum="";
    public String AuthCode="";
    public String ECRRefNum="";
    public String ExtData="";
    
    /**
     * ParseTransType : looks up a batch transaction type name
     * 
     * @param transType : transaction type name
     * @return 1-based index of the name, or -1 if not found
     */
    public int ParseTransType(String transType) {
        for (int i = 0; i < POSLinkCommon.batchTransTypes.length; i++) {
            // Both sides are trimmed, so surrounding spaces are ignored; matching is
            // case-sensitive, and a null name throws NullPointerException.
            if (transType.trim().compareTo(POSLinkCommon.batchTransTypes[i].trim()) == 0) {
                // One-based, so the first name gives 1; the logging side reads
                // batchTransTypes[TransType - 1].
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * ParseEDCType : looks up an EDC type name
     * 
     * @param EDCType : EDC type name
     * @return index of the name, or -1 if not found
     */
    public int ParseEDCType(String EDCType) {
        for (int i = 0; i < POSLinkCommon.edcTypes.length; i++) {
            if (EDCType.trim().compareTo(POSLinkCommon.edcTypes[i].trim()) == 0) {
                // Zero-based, unlike ParseTransType: the first name gives 0.
                return i;
            }
        }

        return -1;
    }

    /**
     * ParseCardType : looks up a card type name
     * 
     * @param cardType : card type name
     * @return card type code
     */
    public int ParseCardType(String cardType) {
        return POSLinkCommon.parseCardType(cardType);
    }

    /**
     * ParsePaymentType : looks up a payment type name
     * 
     * @param paymentType : payment type name
     * @return payment type code
     */
    public int ParsePaymentType(String paymentType) {
        return POSLinkCommon.parsePaymentTransType(paymentType, POSLinkCommon.paymentTransTypes);
    }
}
