/*
 * Drives the DealioBilling object that MainActivity registers on its WebView, while the
 * BillingClient test hooks publish products, let a flow pay and set the code every billing call
 * answers. Each test calls one bridge method, then reads the last JavaScript the WebView
 * evaluated, a window.onDealioBillingEvent call, and checks the JSON event inside it. openApp
 * resets the billing state before every test, because BillingClient keeps its catalogue, held
 * purchases and answer code in static fields that would otherwise carry over from one test to the
 * next.
 */
package com.brirenia.dealio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's DealioBilling object, as the app hands it over, on the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {

    /**
     * A zero-price first phase; the products test puts it ahead of MONTHLY and still expects
     * MONTHLY's price, amount and period on the offer.
     */
    private static final PricingPhase FREE_WEEK = new PricingPhase("Free", 0, "USD", "P1W");
    /**
     * Amounts are in micros: 4990000 / 1000000 = 4.99, which matches the formatted "$4.99".
     */
    private static final PricingPhase MONTHLY = new PricingPhase("$4.99", 4990000, "USD", "P1M");
    private static final PricingPhase YEARLY = new PricingPhase("$39.99", 39990000, "USD", "P1Y");

    private WebView webView;
    private BillingBridge billing;

    @Before
    public void openApp() {
        // Without this, products published or purchases made by an earlier test would still be in
        // the shared catalogue and held list.
        BillingClient.reset();
        // A null intent opens the page with no deep link.
        webView = MainActivityTest.open(null);
        // Takes the exact object the activity registered, so each test calls it as the page's
        // JavaScript would.
        billing = (BillingBridge) shadowOf(webView).getJavascriptInterface("DealioBilling");
    }

    /**
     * Publishes under the product id the bridge itself uses; publishPremium() with no arguments
     * gives a product whose offer list is empty rather than null.
     */
    private static void publishPremium(SubscriptionOfferDetails... offers) {
        BillingClient.publish(new ProductDetails(BillingBridge.PRODUCT_ID, BillingClient.ProductType.SUBS,
                Arrays.asList(offers)));
    }

    /**
     * The token is always the plan id plus "-token", e.g. "yearly" gives "yearly-token", which
     * tests compare with lastLaunchedOfferToken.
     */
    private static SubscriptionOfferDetails offer(String basePlanId, PricingPhase... phases) {
        return new SubscriptionOfferDetails(basePlanId, basePlanId + "-token", Arrays.asList(phases));
    }

    /** The JSON that the last window.onDealioBillingEvent(json) call handed the page. */
    private JSONObject lastEvent() throws JSONException {
        // Only the last script counts, so an assertion always sees the event from the most recent
        // bridge call.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String call = "window.onDealioBillingEvent(";
        // Cuts from just after the last call prefix to one character before the end, dropping the
        // closing parenthesis; this assumes the script ends right after it.
        String literal = js.substring(js.lastIndexOf(call) + call.length(), js.length() - 1);
        // The argument is a quoted JavaScript string, so nextValue yields a String holding the
        // JSON, which is then parsed a second time as an object.
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    private void assertError(String stage, int code) throws JSONException {
        JSONObject event = lastEvent();
        assertEquals("error", event.getString("type"));
        assertEquals(stage, event.getString("stage"));
        assertEquals(code, event.getInt("code"));
    }

    @Test
    public void queryProductsListsEachOfferWithItsRecurringPrice() throws JSONException {
        // Phases are listed with the free week first; every expected value below comes from
        // MONTHLY, not FREE_WEEK.
        publishPremium(offer("monthly", FREE_WEEK, MONTHLY), offer("yearly", YEARLY));

        billing.queryProducts();

        JSONObject event = lastEvent();
        assertEquals("products", event.getString("type"));
        JSONObject product = event.getJSONArray("products").getJSONObject(0);
        assertEquals(BillingBridge.PRODUCT_ID, product.getString("productId"));
        JSONArray offers = product.getJSONArray("offers");
        assertEquals(2, offers.length());
        JSONObject monthly = offers.getJSONObject(0);
        assertEquals("monthly", monthly.getString("basePlanId"));
        assertEquals("monthly-token", monthly.getString("offerToken"));
        assertEquals("$4.99", monthly.getString("price"));
        assertEquals(4990000, monthly.getLong("priceAmountMicros"));
        assertEquals("USD", monthly.getString("currency"));
        assertEquals("P1M", monthly.getString("billingPeriod"));
        assertEquals("yearly", offers.getJSONObject(1).getString("basePlanId"));
    }

    @Test
    public void failedCallsReportTheirStage() throws JSONException {
        // Before any connection exists, a failing service stops queryProducts at the connect stage
        // with the code it answered.
        BillingClient.answerWith(3);
        billing.queryProducts();
        assertError("connect", 3);

        // This OK call connects the client; once connected, a later failure is reported under the
        // call's own stage instead of connect.
        BillingClient.answerWith(BillingClient.BillingResponseCode.OK);
        billing.queryProducts();
        BillingClient.answerWith(6);
        billing.queryProducts();
        assertError("queryProducts", 6);
        // Still failing with the same code, so the purchases query reports its own stage as well.
        billing.queryPurchases();
        assertError("queryPurchases", 6);
    }

    @Test
    public void paidPurchaseLaunchesThePlanOfferForTheDevice() throws JSONException {
        publishPremium(offer("monthly", MONTHLY), offer("yearly", YEARLY));
        // Lets only the next launched flow pay; its purchase token is a random UUID, so the test
        // checks only that it is non-empty.
        BillingClient.payNextFlow();

        // No queryProducts call comes first here, so purchase has to find the product itself; the
        // next test calls it first, covering both orders.
        billing.purchase("yearly", "device-42");

        // The plan id "yearly" picks the offer whose base plan id matches, out of the two
        // published.
        assertEquals("yearly-token", BillingClient.lastLaunchedOfferToken());
        assertEquals("device-42", BillingClient.lastLaunchedAccountId());
        JSONObject event = lastEvent();
        assertEquals("purchases", event.getString("type"));
        JSONObject purchase = event.getJSONArray("purchases").getJSONObject(0);
        assertEquals(BillingBridge.PRODUCT_ID, purchase.getJSONArray("productIds").getString(0));
        assertFalse(purchase.getString("purchaseToken").isEmpty());
        // A purchase that has just been made is not yet acknowledged and is auto-renewing.
        assertFalse(purchase.getBoolean("acknowledged"));
        assertTrue(purchase.getBoolean("autoRenewing"));
    }

    @Test
    public void unknownPlanFallsBackToFirstOfferAndUnpaidFlowIsCancelled() throws JSONException {
        publishPremium(offer("monthly", MONTHLY), offer("yearly", YEARLY));
        billing.queryProducts();

        // "weekly" matches no base plan, so the test expects the first offer, monthly, and a null
        // account id passed through unchanged.
        billing.purchase("weekly", null);

        assertEquals("monthly-token", BillingClient.lastLaunchedOfferToken());
        assertNull(BillingClient.lastLaunchedAccountId());
        // Without payNextFlow the flow ends USER_CANCELED, which the page receives as a
        // "cancelled" event rather than an error.
        assertEquals("cancelled", lastEvent().getString("type"));
    }

    @Test
    public void purchaseWithoutProductOrOfferReportsPurchaseError() throws JSONException {
        // Nothing has been published yet, so the purchase fails at its own stage with this
        // message.
        billing.purchase("monthly", "device-42");
        JSONObject event = lastEvent();
        assertEquals("purchase", event.getString("stage"));
        assertEquals("Premium product unavailable.", event.getString("message"));

        // A product with zero offers fails differently: the message names the requested base plan.
        publishPremium();
        billing.purchase("monthly", "device-42");
        event = lastEvent();
        assertEquals("purchase", event.getString("stage"));
        assertEquals("No offer for base plan monthly", event.getString("message"));
    }

    @Test
    public void queryPurchasesIsEmptyWhenUnpaid() throws JSONException {
        // With no purchases held, the answer is an empty array under type "purchases", not an
        // error.
        billing.queryPurchases();

        JSONObject event = lastEvent();
        assertEquals("purchases", event.getString("type"));
        assertEquals(0, event.getJSONArray("purchases").length());
    }

    @Test
    public void acknowledgeReportsTheTokenAndIgnoresAnEmptyOne() throws JSONException {
        publishPremium(offer("monthly", MONTHLY));
        BillingClient.payNextFlow();
        // Buys first, because the token to acknowledge is random and can only be read from the
        // purchase event.
        billing.purchase("monthly", "device-42");
        String token = lastEvent().getJSONArray("purchases").getJSONObject(0).getString("purchaseToken");

        billing.acknowledge(token);
        JSONObject event = lastEvent();
        assertEquals("acknowledged", event.getString("type"));
        assertEquals(token, event.getString("purchaseToken"));
        assertEquals(BillingClient.BillingResponseCode.OK, event.getInt("code"));
        // A fresh query shows that the acknowledged flag stays on the held purchase.
        billing.queryPurchases();
        assertTrue(lastEvent().getJSONArray("purchases").getJSONObject(0).getBoolean("acknowledged"));

        // Comparing with the previous script proves that an empty token evaluates no new
        // JavaScript and so sends no event.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        billing.acknowledge("");
        assertEquals(before, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
