// Stand-in for the billing library's product details: the product id and its price as the store shows it.
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class SkuDetails {

    private final String sku;
    private final String skuType;
    private final String price;

    SkuDetails(Catalogue.Entry entry) {
        this.sku = entry.sku;
        this.skuType = entry.skuType;
        this.price = formatPrice(entry.priceAmountMicros, entry.priceCurrencyCode);
    }

    public String getSku() {
        return sku;
    }

    // The price in the catalogue's currency, written the way the device's locale writes money
    // (in a US locale 4990000 micros of USD read "$4.99").
    public String getPrice() {
        return price;
    }

    String getSkuType() {
        return skuType;
    }

    static String formatPrice(long priceAmountMicros, String priceCurrencyCode) {
        Currency currency = Currency.getInstance(priceCurrencyCode);
        int digits = currency.getDefaultFractionDigits() < 0 ? 2 : currency.getDefaultFractionDigits();

        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(currency);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);

        return format.format(BigDecimal.valueOf(priceAmountMicros, 6));
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ", " + skuType + ", " + price + ")";
    }
}
