// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: which product details to query.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private SkuDetailsParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setSkusList(List<String> skus) { return this; }

        public Builder setType(String type) { return this; }

        public SkuDetailsParams build() { return new SkuDetailsParams(); }
    }
}
