/*
 * Connects a page in a WebView to Play Billing. Page-callable methods start asynchronous billing
 * work, and each result comes back to the page as a JSON event through emit(). Every command goes
 * through withConnection(), which lazily builds one shared BillingClient and connects it before
 * the work runs. Product details fetched by queryProducts() or purchase() are cached, so a later
 * purchase() can open the Play sheet without another query. The device id given to purchase()
 * waits in a field until launch() reads it. Purchase outcomes arrive separately through
 * onPurchasesUpdated(), never as a return value of purchase().
 */
package com.brirenia.dealio;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges native Google Play Billing to the Dealio WebView via a JavaScript interface.
 *
 * Web — call with fire-and-forget invocations; observe results by listening for the
 * `window.onDealioBillingEvent(json)` callback:
 *   DealioBilling.queryProducts()                       -> emits {type:"products", products:[...]}
 *   DealioBilling.purchase(basePlanId, deviceId)        -> launches Play sheet; emits {type:"purchases", purchases:[...]}
 *                                                          or {type:"cancelled"}
 *   DealioBilling.queryPurchases()                      -> emits {type:"purchases", purchases:[...]}
 *   DealioBilling.acknowledge(purchaseToken)            -> emits {type:"acknowledged", purchaseToken, code}
 *   errors                                              -> emits {type:"error", stage, code, message}
 *
 * Subscriptions are SUBS purchases; acknowledging is left to the web side via acknowledge().
 */
public class BillingBridge implements PurchasesUpdatedListener {

    /** Play Console product id of the premium subscription. */
    static final String PRODUCT_ID = "bargainbadger_premium";

    /**
     * Used to build the client and to launch the billing flow; events reach the page on its UI
     * thread.
     */
    private final Activity activity;
    private final WebView webView;
    /**
     * Created on first use by client() and reused for every later call.
     */
    private BillingClient billingClient;
    /**
     * Replaced as a whole on each successful product query. It starts empty, so findProduct()
     * returns null until a query succeeds.
     */
    private List<ProductDetails> cachedProducts = new ArrayList<>();
    /**
     * Written by purchase() and read by launch() when it builds the flow. An empty string means no
     * account id is attached, and a later purchase() call overwrites any earlier value.
     */
    private String pendingDeviceId = "";

    BillingBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // ------------------------------------------------------------------
    // Connection
    // ------------------------------------------------------------------

    private synchronized BillingClient client() {
        // The method is synchronized, so two commands arriving together cannot build two clients.
        if (billingClient == null) {
            // Play Billing requires pending purchases to be enabled before build() succeeds; here
            // they are enabled for one-time products.
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
        }
        return billingClient;
    }

    /** Ensures the client is connected, then runs {@code work} on success. */
    private void withConnection(final Runnable work) {
        BillingClient billing = client();
        // When already connected, the work runs at once on the caller's thread; otherwise it runs
        // later from the setup callback.
        if (billing.isReady()) {
            work.run();
            return;
        }
        // If setup fails, the work is dropped and only a "connect" error is reported, so the page
        // must issue the command again.
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    work.run();
                } else {
                    JSONObject event = event("error");
                    put(event, "stage", "connect");
                    put(event, "code", result.getResponseCode());
                    put(event, "message", result.getDebugMessage());
                    emit(event);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Lazily reconnected on the next withConnection() call.
            }
        });
    }

    // ------------------------------------------------------------------
    // Commands invoked from the web (background thread via @JavascriptInterface)
    // ------------------------------------------------------------------

    @JavascriptInterface
    public void queryProducts() {
        withConnection(new Runnable() {
            @Override
            public void run() {
                // Queries only the single subscription product built by productParams(). A failure
                // becomes a "queryProducts" error; a success is cached and serialized.
                client().queryProductDetailsAsync(productParams(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult detailsResult) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            JSONObject event = event("error");
                            put(event, "stage", "queryProducts");
                            put(event, "code", result.getResponseCode());
                            put(event, "message", result.getDebugMessage());
                            emit(event);
                            return;
                        }
                        List<ProductDetails> products = detailsResult.getProductDetailsList();
                        // Copied into a new list, which purchase() later searches through
                        // findProduct().
                        cachedProducts = new ArrayList<>(products);
                        JSONArray productsJson = new JSONArray();
                        for (ProductDetails product : products) {
                            JSONObject item = new JSONObject();
                            put(item, "productId", product.getProductId());
                            JSONArray offers = new JSONArray();
                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = product.getSubscriptionOfferDetails();
                            // If the offer details are null, the product still gets an empty
                            // offers array rather than being skipped.
                            if (offerDetails != null) {
                                for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                                    JSONObject offerJson = new JSONObject();
                                    put(offerJson, "basePlanId", offer.getBasePlanId());
                                    put(offerJson, "offerToken", offer.getOfferToken());
                                    // Last pricing phase is the recurring price.
                                    List<ProductDetails.PricingPhase> phases =
                                            offer.getPricingPhases().getPricingPhaseList();
                                    if (!phases.isEmpty()) {
                                        // For example, an offer with a free-trial phase followed
                                        // by a monthly phase has two phases, so index 1, the
                                        // monthly phase, supplies every price field.
                                        ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
                                        put(offerJson, "price", phase.getFormattedPrice());
                                        // The amount is in millionths of the currency unit, so
                                        // 4.99 arrives as 4990000.
                                        put(offerJson, "priceAmountMicros", phase.getPriceAmountMicros());
                                        put(offerJson, "currency", phase.getPriceCurrencyCode());
                                        put(offerJson, "billingPeriod", phase.getBillingPeriod());
                                    }
                                    offers.put(offerJson);
                                }
                            }
                            put(item, "offers", offers);
                            productsJson.put(item);
                        }
                        JSONObject event = event("products");
                        put(event, "products", productsJson);
                        emit(event);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void purchase(final String basePlanId, String deviceId) {
        // A null from the page is stored as "", so launch() can test isEmpty() without a null
        // check.
        pendingDeviceId = deviceId == null ? "" : deviceId;
        withConnection(new Runnable() {
            @Override
            public void run() {
                // A cached product skips a second details query. The cache is filled by
                // queryProducts() or by an earlier purchase().
                ProductDetails details = findProduct();
                if (details != null) {
                    launch(details, basePlanId);
                    return;
                }
                // Offer details not cached yet — query first, then launch.
                client().queryProductDetailsAsync(productParams(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult detailsResult) {
                        List<ProductDetails> products = detailsResult.getProductDetailsList();
                        // Only the first returned product is launched; productParams() asks for
                        // just one.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !products.isEmpty()) {
                            cachedProducts = new ArrayList<>(products);
                            launch(products.get(0), basePlanId);
                        } else {
                            JSONObject event = event("error");
                            put(event, "stage", "purchase");
                            put(event, "code", result.getResponseCode());
                            // A fixed message stands in place of the library's debug text here.
                            put(event, "message", "Premium product unavailable.");
                            emit(event);
                        }
                    }
                });
            }
        });
    }

    /**
     * Picks an offer token for basePlanId from the product's subscription offers and opens the
     * Play purchase sheet. The outcome reaches the page through onPurchasesUpdated(), or through a
     * "launch" error if the sheet cannot open.
     */
    private void launch(ProductDetails details, String basePlanId) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        String offerToken = null;
        if (offers != null) {
            // Take offers [monthly, yearly] with basePlanId "yearly": the first pass stores
            // monthly's token as the fallback, and the second pass matches and overwrites it. With
            // "weekly" or null, monthly's token stays, so an unmatched id buys the first offer.
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (basePlanId != null && basePlanId.equals(offer.getBasePlanId())) {
                    offerToken = offer.getOfferToken();
                    break;
                }
                if (offerToken == null) {
                    offerToken = offer.getOfferToken(); // fall back to the first offer
                }
            }
        }
        // Reached when the product has no offers at all; this error event carries no code key.
        if (offerToken == null) {
            JSONObject event = event("error");
            put(event, "stage", "purchase");
            put(event, "message", "No offer for base plan " + basePlanId);
            emit(event);
            return;
        }

        BillingFlowParams.ProductDetailsParams productParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offerToken)
                        .build();
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams));
        // The stored device id is sent to Play as the purchase's account identifier, but only when
        // it is non-empty.
        if (!pendingDeviceId.isEmpty()) {
            flowBuilder.setObfuscatedAccountId(pendingDeviceId);
        }
        // launchBillingFlow reports right away whether the sheet could be shown. OK here only
        // means the sheet opened.
        BillingResult launchResult = client().launchBillingFlow(activity, flowBuilder.build());
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            JSONObject event = event("error");
            put(event, "stage", "launch");
            put(event, "code", launchResult.getResponseCode());
            put(event, "message", launchResult.getDebugMessage());
            emit(event);
        }
        // Success is reported through onPurchasesUpdated below.
    }

    @JavascriptInterface
    public void queryPurchases() {
        withConnection(new Runnable() {
            @Override
            public void run() {
                // Lists only SUBS purchases and forwards them as a "purchases" event, the same
                // shape that follows a completed flow.
                client().queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    emitPurchases(purchases);
                                } else {
                                    JSONObject event = event("error");
                                    put(event, "stage", "queryPurchases");
                                    put(event, "code", result.getResponseCode());
                                    put(event, "message", result.getDebugMessage());
                                    emit(event);
                                }
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public void acknowledge(final String purchaseToken) {
        // A null or empty token returns silently and emits no event.
        if (purchaseToken == null || purchaseToken.isEmpty()) return;
        withConnection(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                client().acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        // Emitted for every outcome, success or failure. The page must check code,
                        // where 0 (OK) means the purchase was acknowledged.
                        JSONObject event = event("acknowledged");
                        put(event, "purchaseToken", purchaseToken);
                        put(event, "code", result.getResponseCode());
                        emit(event);
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------------
    // Purchase flow results
    // ------------------------------------------------------------------

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Called by the library when a launched flow ends. If the code is OK but the list is null,
        // control falls to the error branch and emits a "purchaseFlow" error with code 0.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            emitPurchases(purchases);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            emit(event("cancelled"));
        } else {
            JSONObject event = event("error");
            put(event, "stage", "purchaseFlow");
            put(event, "code", code);
            put(event, "message", result.getDebugMessage());
            emit(event);
        }
    }

    /**
     * Serializes each purchase into the fields the page uses to decide on acknowledgement.
     * purchaseState is sent as the library's integer constant, not as a name.
     */
    private void emitPurchases(List<Purchase> purchases) {
        JSONArray purchasesJson = new JSONArray();
        for (Purchase purchase : purchases) {
            JSONObject item = new JSONObject();
            put(item, "purchaseToken", purchase.getPurchaseToken());
            put(item, "productIds", new JSONArray(purchase.getProducts()));
            put(item, "purchaseState", purchase.getPurchaseState());
            put(item, "acknowledged", purchase.isAcknowledged());
            put(item, "autoRenewing", purchase.isAutoRenewing());
            purchasesJson.put(item);
        }
        JSONObject event = event("purchases");
        put(event, "purchases", purchasesJson);
        emit(event);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static QueryProductDetailsParams productParams() {
        // Requests the single subscription product PRODUCT_ID; both queryProducts() and purchase()
        // use it.
        return QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(PRODUCT_ID)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()))
                .build();
    }

    /**
     * Searches the cache linearly; returns null when the cache is empty or holds only other ids.
     */
    private ProductDetails findProduct() {
        for (ProductDetails product : cachedProducts) {
            if (PRODUCT_ID.equals(product.getProductId())) return product;
        }
        return null;
    }

    private static JSONObject event(String type) {
        JSONObject json = new JSONObject();
        put(json, "type", type);
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        // Android's JSONObject.put removes the key when the value is null, so a null debug message
        // leaves "message" out of the event.
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
            // Only fails on a null key or a non-finite number.
        }
    }

    /** Delivers an event object to the page as window.onDealioBillingEvent(json). */
    private void emit(JSONObject event) {
        // Serialized before posting, so the UI thread only builds the script.
        final String json = event.toString();
        // evaluateJavascript must run on the UI thread, but commands and billing callbacks can
        // arrive on other threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // JSONObject.quote turns the JSON text into a JavaScript string literal, so
                    // the handler receives a string to parse, not an object. The && guard skips
                    // the call, and the event is lost, when the page has not defined the handler.
                    webView.evaluateJavascript(
                            "window.onDealioBillingEvent && window.onDealioBillingEvent("
                                    + JSONObject.quote(json) + ")", null);
                }
            }
        });
    }
}
