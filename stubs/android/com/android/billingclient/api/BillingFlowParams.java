// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: what a billing flow would buy.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setObfuscatedAccountId(String accountId) { return this; }

        public Builder setSkuDetails(SkuDetails details) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
}
