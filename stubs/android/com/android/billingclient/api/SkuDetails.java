// Stand-in for Google Play Billing (billing 4 API; the Play Store is not here). It answers unpaid: a product's details (none are offered).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, title, price, priceCurrencyCode, freeTrialPeriod;
    private final long priceAmountMicros;

    private SkuDetails(String sku, String title, String price, String priceCurrencyCode, long priceAmountMicros, String freeTrialPeriod) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSku() { return sku; }

    public String getTitle() { return title; }

    public String getPrice() { return price; }

    public String getPriceCurrencyCode() { return priceCurrencyCode; }

    public long getPriceAmountMicros() { return priceAmountMicros; }

    public String getFreeTrialPeriod() { return freeTrialPeriod; }
}
