// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: a response code and message.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    @Override public String toString() { return "Response Code: " + responseCode + ", Debug Message: " + debugMessage; }
}
