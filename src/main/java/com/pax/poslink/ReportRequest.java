/*
 * Holds report and status-inquiry parameters as public fields, with -1 and the empty string
 * meaning unset, and converts type names into their numeric codes.
 */
package com.pax.poslink;

/**
 * Request information for reporting and status inquiry
 */
public class ReportRequest
{
    public int TransType = -1;
    public int EDCType = -1;
    public int CardType = -1;
    public int PaymentType = -1;
    public String RecordNum = "";
    public String RefNum = "";
    public String AuthCode = "";
    public String ECRRefNum = "";
    public String SAFIndicator = "";
    public String ExtData = "";
    
    public int ParseEDCType(String value){
    	// Matches the trimmed value against the trimmed edcTypeNames entries and returns the
    	// zero-based position, or -1 if nothing matches; a null value throws NullPointerException.
    	for(int i=0; i<POSLinkCommon.edcTypeNames.length;i++ ){
			 if(value.trim().compareTo(POSLinkCommon.edcTypeNames[i].trim()) == 0)
				 return i;
		}
		return -1;
    }
    
    public int ParseCardType(String value){
    	return POSLinkCommon.parseCardType(value);
    }
    
    public int ParsePaymentType(String value){
    	return POSLinkCommon.parsePaymentTransType(value, POSLinkCommon.paymentTypeNames);
    }
    
    public int ParseTransType(String value){
		// Unlike ParseEDCType, the result here is one-based: a match with the first name returns
		// 1.
		for(int i=0; i<POSLinkCommon.transTypeNames.length;i++ ){
			 if(value.trim().compareTo(POSLinkCommon.transTypeNames[i].trim()) == 0)
				 return i + 1; // trans types are numbered from 1
		}
		return -1;
	}
}
