/*
 * Filled by ManageUnpacker from a manage answer; fields the answering command doesn't carry keep
 * their empty defaults.
 */
package com.pax.poslink;

/**
 * Response information of a manage request
 */
public class ManageResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String AuthorizationResult = "";
    public String SignatureFlag = "";
    public String PinBypassStatus = "";
    public String PinBlock = "";
    public String KSN = "";
    public String EMVData = "";
    public String TagList = "";
}
