// Stand-in for Google Play Billing (see README.md), with the members that BillingBridge calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
