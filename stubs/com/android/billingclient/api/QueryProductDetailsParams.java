/*
 * Stand-in for Play Billing's QueryProductDetailsParams: the products to ask the store about.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    public static final class Product {
        public static final class Builder {
            /**
             * Id and type are dropped here, unlike Play Billing, which keeps both for the query.
             */
            public Builder setProductId(String id) { return this; }
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(); }
        }

        public static Builder newBuilder() { return new Builder(); }
    }

    public static final class Builder {
        private List<Product> products;
        public Builder setProductList(List<Product> products) { this.products = products; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }
}
