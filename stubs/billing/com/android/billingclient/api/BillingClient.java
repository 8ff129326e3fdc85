package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing 3.x: that version is not served here and the Play Store's billing
 * service can't be had. It answers unpaid: it offers no subscription and a purchase flow ends with none.
 * Only a test's own call may give it subscriptions ({@link #offerForTest}) and a purchase ({@link #purchaseNextFlowForTest}).
 */
public class BillingClient {
    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static final List<SkuDetails> offered = new ArrayList<>();
    private static String nextPurchaseToken;

    /** For tests only: the store offers this subscription from now on. */
    public static void offerForTest(SkuDetails skuDetails) {
        offered.add(skuDetails);
    }

    /** For tests only: the next purchase flow ends with a purchase under this token. */
    public static void purchaseNextFlowForTest(String purchaseToken) {
        nextPurchaseToken = purchaseToken;
    }

    /** For tests only: back to unpaid, nothing offered. */
    public static void resetForTest() {
        offered.clear();
        nextPurchaseToken = null;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers OK before returning and never disconnects; the real client answers later and may
     * fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : offered) {
            if (params.skus.contains(skuDetails.getSku()) && SkuType.SUBS.equals(params.type)) {
                found.add(skuDetails);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Reports to the listener before returning; the real flow reports after the user finishes in
     * Play.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String token = nextPurchaseToken;
        nextPurchaseToken = null;
        if (token == null || params.skuDetails == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            Purchase purchase = new Purchase(token, params.skuDetails.getSku());
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
