// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: which purchase to acknowledge.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setPurchaseToken(String token) { return this; }

        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }
}
