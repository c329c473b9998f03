/*
 * A plain holder of six string settings, each with a getter and a setter. Nothing here checks,
 * trims or converts a value, so any format rule is left to the code that builds or reads the
 * request.
 */
package com.pax.poslink.fullIntegration;

/**
 * Terminal settings sent with AUTHORIZECARD. Every field defaults to an empty string and is copied
 * unchanged into the request.
 */
public class TerminalConfiguration {
    /**
     * Because each field starts as an empty string, a getter returns null only after its setter
     * was given null.
     */
    private String emvKernelConfigurationSelection = "";
    private String transactionDate = "";
    private String transactionTime = "";
    private String currencyCode = "";
    private String currencyExponent = "";
    private String merchantCategoryCode = "";

    public String getEmvKernelConfigurationSelection() {
        return emvKernelConfigurationSelection;
    }

    /**
     * Setters store the argument as given. A null, an empty string or a badly formatted value is
     * not refused here.
     */
    public void setEmvKernelConfigurationSelection(String emvKernelConfigurationSelection) {
        this.emvKernelConfigurationSelection = emvKernelConfigurationSelection;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * The date is stored exactly as set. Nothing in this class fills it from the clock or checks
     * its layout.
     */
    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * The time is kept the same way as the date: as set, with no default taken from the clock.
     */
    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyExponent() {
        return currencyExponent;
    }

    public void setCurrencyExponent(String currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public void setMerchantCategoryCode(String merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }
}
