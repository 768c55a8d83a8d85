/*
 * Robolectric tests of the Pro page and its billing object. The billing.price system property sets
 * the price shown, and each test clears it afterwards. The tests cover buying, retry, restore,
 * review access codes and purchase updates, and check that pro never turns on.
 */
package cn.welbevo.game2048;

import android.app.AlertDialog;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProTest {
    @After
    public void clearPrice() { System.clearProperty("billing.price"); }

    /**
     * Opens the Pro page from settings; the Locked status has to show first.
     */
    static MainActivity openPro() {
        MainActivity activity = Ui.launch();
        Ui.click(activity, "Settings");
        assertEquals("Locked", Ui.text(activity, "Locked"));
        Ui.click(activity, "2048 Pro");
        assertEquals("pro", activity.page);
        return activity;
    }

    static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    @Test
    public void buyAtTheOfferedPriceSellsNothing() {
        System.setProperty("billing.price", "$1.99");
        MainActivity activity = openPro();
        Ui.click(activity, "Buy \u00b7 $1.99");
        // Even at the price shown, a purchase ends with Product unavailable and Pro stays off.
        assertEquals("Product unavailable", message());
        assertFalse(activity.billing.pro);
    }

    @Test
    public void withoutPriceOffersRetryAndRestoreFindsNothing() {
        MainActivity activity = openPro();
        // With no price property the page reports the product as unavailable, and Retry keeps that
        // state.
        assertNotNull(Ui.find(activity, "Product unavailable"));
        Ui.click(activity, "Retry");
        assertNotNull(Ui.find(activity, "Retry"));
        Ui.click(activity, "Restore purchases");
        assertEquals("No purchase found", message());
        Ui.back(activity);
        assertEquals("settings", activity.page);
    }

    @Test
    public void reviewAccessRefusesEmptyAndWrongCodes() {
        MainActivity activity = openPro();
        for (String code : new String[] {"", "wrong code"}) {
            Ui.click(activity, "Review access");
            ((EditText) shadowOf((AlertDialog) Ui.dialog()).getView()).setText(code);
            Ui.answer("Continue");
            // Both the empty code and the wrong code get the same refusal.
            assertEquals("Invalid review access code.", message());
        }
        assertFalse(activity.billing.pro);
        assertNotNull(Ui.find(activity, "Product unavailable"));
    }

    @Test
    public void purchaseUpdatesPendingAndUnverified() throws Exception {
        MainActivity activity = openPro();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Both purchases share this JSON prefix and differ only in the purchaseState value
        // appended below.
        String json = "{\"packageName\":\"cn.welbevo.game2048\",\"productId\":\"" + BuildConfig.PRO_PRODUCT_ID + "\",\"purchaseToken\":\"token\",\"purchaseState\":";
        activity.billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json + "4}", "")));
        // With purchaseState 4 and no signature, the update reports the purchase as pending.
        assertEquals("Purchase pending", message());
        activity.billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json + "0}", "c2lnbmF0dXJl")));
        // With purchaseState 0 and a signature, the purchase cannot be verified, so Pro stays
        // locked.
        assertEquals("Purchase could not be verified", message());
        assertFalse(activity.billing.pro);
        assertNotNull(Ui.find(activity, "Product unavailable"));
    }
}
