// Stand-in for Google Play Billing (see README.md), with the members that BillingBridge calls.
// Play's billing service belongs to the device and is not here, so this class plays it in memory.
// It answers unpaid: a launched flow ends USER_CANCELED unless a test's own payNextFlow() call
// lets it pay. The static test hooks below are for tests only; the app calls none of them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    // The service's state, shared by every client as Play's is on a device.
    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> held = new ArrayList<>();
    private static boolean payNextFlow;
    private static int serviceCode = BillingResponseCode.OK;
    private static BillingFlowParams lastFlow;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = serviceCode == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(result());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (serviceCode == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (ProductDetails details : catalogue) {
                    if (details.getProductId().equals(product.productId)
                            && details.getProductType().equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
        }
        responseListener.onProductDetailsResponse(result(), new QueryProductDetailsResult(found));
    }

    /** The outcome goes to the client's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (serviceCode != BillingResponseCode.OK) return result();
        lastFlow = params;
        if (payNextFlow) {
            payNextFlow = false;
            ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
            Purchase purchase = new Purchase(product.getProductId(), product.getProductType(),
                    UUID.randomUUID().toString());
            held.add(purchase);
            listener.onPurchasesUpdated(result(), Collections.singletonList(purchase));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
        }
        return result();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        if (serviceCode == BillingResponseCode.OK) {
            for (Purchase purchase : held) {
                if (purchase.productType.equals(params.productType)) owned.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(), owned);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = result();
        if (serviceCode == BillingResponseCode.OK) {
            answer = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            for (Purchase purchase : held) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    answer = result();
                    break;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(answer);
    }

    private static BillingResult result() {
        return new BillingResult(serviceCode,
                serviceCode == BillingResponseCode.OK ? "" : "Billing service answered " + serviceCode + ".");
    }

    // ------------------------------------------------------------------
    // Test hooks
    // ------------------------------------------------------------------

    /** Empties the catalogue and the held purchases; the service answers OK and unpaid again. */
    public static void reset() {
        catalogue.clear();
        held.clear();
        payNextFlow = false;
        serviceCode = BillingResponseCode.OK;
        lastFlow = null;
    }

    /** Lists a product in the catalogue. */
    public static void publish(ProductDetails product) {
        catalogue.add(product);
    }

    /** Lets the next launched flow pay instead of ending USER_CANCELED. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    /** Makes every call answer this code; OK restores the service. */
    public static void answerWith(int code) {
        serviceCode = code;
    }

    public static String lastLaunchedOfferToken() {
        return lastFlow.productDetailsParamsList.get(0).offerToken;
    }

    public static String lastLaunchedAccountId() {
        return lastFlow.obfuscatedAccountId;
    }
}
