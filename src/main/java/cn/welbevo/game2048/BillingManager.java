/*
 * Tracks whether the Pro upgrade is unlocked and uses Google Play Billing to sell it, restore it
 * and verify it. Purchases come from a restore query or from the purchase callback, are checked
 * against the RSA public key in BuildConfig, and are then passed to accept. accept stores the
 * signed JSON, sets pro and acknowledges the purchase. queryProduct fetches the price and can
 * launch the purchase flow. refresh and queryProduct work only when the client is ready; otherwise
 * they call connect and return. Every state change ends by running changed.
 */
package cn.welbevo.game2048;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONObject;

/** Entitlement state and verified Google Play purchase handling. */
final class BillingManager implements PurchasesUpdatedListener {
    /**
     * Used to read preferences, build the client, check the package name and show dialogs; message
     * translates through it only when it is a MainActivity.
     */
    final Activity activity;
    /**
     * Run after each change to pro, price or ready.
     */
    final Runnable changed;
    final SharedPreferences prefs;
    final BillingClient client;
    /**
     * Incremented by every refresh and every accepted purchase; a refresh callback whose captured
     * value no longer matches is dropped.
     */
    private int refreshGeneration;
    /**
     * True once a verified purchase is accepted or review access is granted; refresh resets it to
     * reviewAccess when no verified purchase is found.
     */
    boolean pro;
    /**
     * Formatted price of the chosen offer, or null when the product query failed or found no
     * offer.
     */
    String price;
    boolean ready = true;
    private boolean reviewAccess;
    /**
     * Cleared by BillingStateListener when setup finishes or the service disconnects.
     */
    boolean connecting;

    BillingManager(Activity activity, Runnable changed) {
        this.activity = activity; this.changed = changed;
        // Holds the last accepted purchase JSON under "purchase" and its signature under
        // "signature"; refresh clears it when nothing verified is owned.
        prefs = activity.getSharedPreferences("entitlement", Activity.MODE_PRIVATE);
        // A stored purchase that still verifies grants pro before the store answers.
        pro = verify(prefs.getString("purchase", ""), prefs.getString("signature", ""));
        // The manager receives purchase updates itself; pending one-time purchases are enabled so
        // onPurchasesUpdated can see the PENDING state.
        client = BillingClient.newBuilder(activity).setListener(this).enableAutoServiceReconnection()
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    /**
     * Starts the client's connection unless it is ready or already connecting.
     */
    void connect() {
        if (client.isReady() || connecting) return;
        connecting = true;
        client.startConnection(new BillingStateListener(this));
    }

    /**
     * Returns true only when the signature matches and the JSON names this app, the Pro product
     * and purchaseState 0; any key, crypto or parse exception yields false.
     */
    boolean verify(String signedData, String signature) {
        String key = BuildConfig.PLAY_PUBLIC_KEY;
        if (signedData.isEmpty() || signature.isEmpty() || key.isEmpty()) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(android.util.Base64.decode(key, 0))));
            // The signature covers the exact UTF-8 bytes of the JSON, so the string must reach
            // here unmodified.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(android.util.Base64.decode(signature, 0))) return false;
            // An absent purchaseState reads as 0 through optInt's default and so passes the last
            // check.
            JSONObject purchase = new JSONObject(signedData);
            // In the signed JSON, purchaseState 0 means purchased.
            return activity.getPackageName().equals(purchase.optString("packageName"))
                && BuildConfig.PRO_PRODUCT_ID.equals(purchase.optString("productId"))
                && purchase.optInt("purchaseState", 0) == 0;
        } catch (Exception e) { return false; }
    }

    /**
     * announce decides whether the outcome is shown as a dialog.
     */
    void refresh(boolean announce) {
        // Capturing the generation lets a later refresh or accept invalidate this answer: refresh
        // takes 5, a purchase is accepted (6), and this callback sees 5 ≠ 6 and returns before it
        // can reset pro.
        final int generation = ++refreshGeneration;
        if (!client.isReady()) {
            connect();
            if (announce) message("Product unavailable");
            return;
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
            if (generation != refreshGeneration) return;
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // On a failed query, pro and the stored purchase are left unchanged.
                ready = true;
                changed.run();
                if (announce) message("Product unavailable");
                return;
            }
            boolean found = false;
            for (Purchase purchase : purchases) {
                if (!purchase.getProducts().contains(BuildConfig.PRO_PRODUCT_ID) ||
                    purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                // found is set only when verification passes, and accept re-checks the signature
                // before granting.
                if (verify(purchase.getOriginalJson(), purchase.getSignature())) {
                    accept(purchase);
                    found = true;
                }
            }
            if (!found) {
                // With no verified Pro purchase, entitlement falls back to review access and the
                // stored purchase is erased.
                pro = reviewAccess;
                prefs.edit().clear().apply();
            }
            ready = true;
            changed.run();
            if (announce) message(found ? "Purchase restored" : "No purchase found");
        });
    }

    /**
     * Grants pro for this manager's lifetime; reviewAccess is not written to prefs.
     */
    boolean enableReviewAccess(String code) {
        if (!ReviewAccess.valid(code)) return false;
        reviewAccess = true;
        pro = true;
        ready = true;
        changed.run();
        return true;
    }

    void accept(Purchase purchase) {
        if (!verify(purchase.getOriginalJson(), purchase.getSignature())) return;
        // Bumping the generation discards any refresh already in flight, so its older result
        // cannot undo this grant.
        refreshGeneration++;
        prefs.edit()
            .putString("purchase", purchase.getOriginalJson())
            .putString("signature", purchase.getSignature()).apply();
        pro = true;
        ready = true;
        // pro is set before the acknowledgement completes, and the acknowledgement callback does
        // nothing with its result.
        if (!purchase.isAcknowledged()) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build(), acknowledgement -> { });
        }
        changed.run();
    }

    /**
     * With launch false, only the price is refreshed; with launch true, the purchase flow opens
     * once details arrive, and failures are shown.
     */
    void queryProduct(boolean launch) {
        if (!client.isReady()) {
            connect();
            if (launch) message("Product unavailable");
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(BuildConfig.PRO_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.INAPP).build();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .setProductList(java.util.Collections.singletonList(product)).build(), (result, details) -> {
            // An error or an empty detail list clears price.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.getProductDetailsList().isEmpty()) {
                price = null; changed.run();
                if (launch) message("Product unavailable"); return;
            }
            ProductDetails productDetails = details.getProductDetailsList().get(0);
            // When selectOffer finds no offer, price becomes null and no flow is launched.
            ProductDetails.OneTimePurchaseOfferDetails offer = selectOffer(productDetails); price = offer == null ? null : offer.getFormattedPrice(); changed.run();
            if (launch && offer != null) {
                BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
                if (offer.getOfferToken() != null && !offer.getOfferToken().isEmpty()) productParams.setOfferToken(offer.getOfferToken());
                BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(java.util.Collections.singletonList(productParams.build())).build();
                // Only a failed launch is reported here; the purchase result itself arrives in
                // onPurchasesUpdated.
                if (client.launchBillingFlow(activity, flow).getResponseCode() != BillingClient.BillingResponseCode.OK)
                    message("Product unavailable");
            }
        });
    }

    /** Prefers the permanent purchase option without offer or rental, else the default offer. */
    private ProductDetails.OneTimePurchaseOfferDetails selectOffer(ProductDetails product) {
        // Only an offer with purchase option "permanent", no offer id and no rental details
        // qualifies; a null list or no match falls back to a value that may itself be null.
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = product.getOneTimePurchaseOfferDetailsList();
        if (offers != null) for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
            if ("permanent".equals(offer.getPurchaseOptionId()) && offer.getOfferId() == null && offer.getRentalDetails() == null) return offer;
        }
        return product.getOneTimePurchaseOfferDetails();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK result with a null list falls to the else branch and shows "Product unavailable";
        // only a user cancel stays silent.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                String status;
                // Each Pro purchase gets its own dialog; other products and states other than
                // PENDING or PURCHASED are skipped without a message.
                if (purchase.getProducts().contains(BuildConfig.PRO_PRODUCT_ID) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    status = "Purchase pending";
                else if (!purchase.getProducts().contains(BuildConfig.PRO_PRODUCT_ID) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                else if (verify(purchase.getOriginalJson(), purchase.getSignature())) { accept(purchase); status = "Pro unlocked"; }
                else status = "Purchase could not be verified";
                message(status);
            }
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            message("Product unavailable");
        }
    }

    void message(String text) {
        // The title and text are translated only when the activity is a MainActivity; the OK label
        // never is.
        new android.app.AlertDialog.Builder(activity)
            .setTitle(activity instanceof MainActivity ? ((MainActivity) activity).tr("Store") : "Store")
            .setMessage(activity instanceof MainActivity ? ((MainActivity) activity).tr(text) : text)
            .setPositiveButton("OK", null).show();
    }

    void close() { client.endConnection(); }
}
