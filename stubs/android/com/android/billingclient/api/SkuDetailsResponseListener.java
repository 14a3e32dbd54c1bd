// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: receives product details.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
