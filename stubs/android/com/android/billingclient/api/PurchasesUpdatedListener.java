// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: told how a billing flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
