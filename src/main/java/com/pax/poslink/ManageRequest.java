/*
 * Holds the settings for one terminal-management request. ManagePacker reads TransType to choose
 * which of these fields go on the wire, and the empty-string defaults fill any slot the caller
 * leaves unset.
 */
package com.pax.poslink;

/**
 * Request information for managing the terminal
 */
public class ManageRequest {
    /**
     * A value of -1 marks the type as unset: ManagePacker returns -1002 for a TransType of 0 or
     * below and sends an empty EDC field for -1.
     */
    public int TransType = -1;
    public int EDCType = -1;
    public String SigSavePath = "";
    public String PrintData = "";
    public String Amount = "";
    public String CashBackAmt = "";
    public String MerchantDecision = "";
    public String EncryptionFlag = "";
    public String KeySlot = "";
    public String PinMinLength = "";
    public String PinMaxLength = "";
    public String NullPinFlag = "";
    public String PinAlgorithm = "";
    public String EmvKernelConfigurationSelection = "";
    public String TransactionDate = "";
    public String TransactionTime = "";
    public String CurrencyCode = "";
    public String CurrencyExponent = "";
    public String MerchantCategoryCode = "";
    public String TagList = "";
    public String TimeOut = "";
    public String OnlineAuthorizationResult = "";
    public String ResponseCode = "";
    public String AuthorizationCode = "";
    public String IssuerAuthenticationData = "";
    public String IssuerScript1 = "";
    public String IssuerScript2 = "";
    public String TLVType = "";
    public String EMVData = "";

    /**
     * @return 1-based index of the manage trans type name, or -1 if not found
     */
    public int ParseTransType(String value) {
        for (int i = 0; i < POSLinkCommon.manageTransTypes.length; i++) {
            // Both sides are trimmed and compared case-sensitively, so " INPUTACCOUNT " gives 2
            // while "inputaccount" gives -1. A null value throws.
            if (value.trim().compareTo(POSLinkCommon.manageTransTypes[i].trim()) == 0)
                return i + 1; // trans types are numbered from 1
        }
        return -1;
    }
}
