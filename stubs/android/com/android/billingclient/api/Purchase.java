// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: an owned purchase (never handed out, since nothing is paid).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> skus;
    private final String purchaseToken;
    private final String orderId;
    private final boolean autoRenewing;

    private Purchase(List<String> skus, String purchaseToken, String orderId, boolean autoRenewing) {
        this.skus = skus;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.autoRenewing = autoRenewing;
    }

    public List<String> getSkus() { return skus; }

    public String getPurchaseToken() { return purchaseToken; }

    public String getOrderId() { return orderId; }

    public boolean isAutoRenewing() { return autoRenewing; }

    public static final class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() { return result.getResponseCode(); }

        public List<Purchase> getPurchasesList() { return purchases; }

        @Override public String toString() { return result + ", purchases: " + purchases; }
    }
}
