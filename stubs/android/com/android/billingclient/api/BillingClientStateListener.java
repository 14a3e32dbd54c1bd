// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: told when the connection is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
