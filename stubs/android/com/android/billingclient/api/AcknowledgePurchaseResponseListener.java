// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: told how an acknowledgement ended.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
