/*
 * Stand-in for Play Billing's ProductDetails: one product with a single permanent one-time offer
 * at the given formatted price.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        public static final class RentalDetails {}

        private final String price;

        OneTimePurchaseOfferDetails(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
        /**
         * A fixed null here; Play Billing returns the offer's token for the billing flow.
         */
        public String getOfferToken() { return null; }
        public String getPurchaseOptionId() { return "permanent"; }
        public String getOfferId() { return null; }
        public RentalDetails getRentalDetails() { return null; }
    }

    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String price) { offer = new OneTimePurchaseOfferDetails(price); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return Collections.singletonList(offer); }
}
