/*
 * Stand-in for Play Billing's Purchase: built from the store's signed JSON and its signature, it
 * reads the product from productId, the state from purchaseState (4 is pending, any other value
 * purchased), the token from purchaseToken and acknowledged (true when absent).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1, PENDING = 2;
    }

    private final String json, signature;
    private final JSONObject parsed;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json; this.signature = signature; parsed = new JSONObject(json);
    }

    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    public List<String> getProducts() { return Collections.singletonList(parsed.optString("productId")); }
    public int getPurchaseState() { return parsed.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED; }
    public String getPurchaseToken() { return parsed.optString("purchaseToken"); }
    public boolean isAcknowledged() { return parsed.optBoolean("acknowledged", true); }
}
