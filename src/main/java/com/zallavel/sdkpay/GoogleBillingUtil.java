/*
 * Wraps one Google Play BillingClient behind a process-wide instance: callers get it with
 * getInstance, set the three listeners and the product ids, then call build, which creates the
 * client and starts connecting. A successful setup chains into an in-app product details query,
 * then a subscription query when subscription ids exist, and both results reach the query listener
 * as one list. Purchases started with purchaseInApp come back through onPurchasesUpdated to the
 * purchase listener. The callbacks call the listeners without null checks, so the listeners and
 * ids must be set before build.
 */
package com.zallavel.sdkpay;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleBillingUtil implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final int OK = BillingClient.BillingResponseCode.OK;
    private static GoogleBillingUtil instance;
    private Context context;
    private BillingClient billingClient;
    /**
     * Empty by default, so an unset in-app list still runs a query with no ids, and an unset
     * subscription list skips the second query.
     */
    private String[] inAppSKUS = new String[0];
    private String[] subsSKUS = new String[0];
    private OnPurchaseFinishedListener onPurchaseFinishedListener;
    private OnQueryFinishedListener onQueryFinishedListener;
    private OnStartSetupFinishedListener onStartSetupFinishedListener;

    public static GoogleBillingUtil getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleBillingUtil();
        }
        // Runs on every call, so the latest caller's application context replaces the stored one;
        // it only takes effect at the next build.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        onPurchaseFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        onQueryFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        onStartSetupFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil build() {
        // Each call makes a new client and a new connection; the library requires
        // enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
        return this;
    }

    public void setInAppSKUS(String[] skus) {
        inAppSKUS = skus;
    }

    public void setSubsSKUS(String[] skus) {
        subsSKUS = skus;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() != OK) {
            onStartSetupFinishedListener.onSetupFail(result.getResponseCode());
            return;
        }
        onStartSetupFinishedListener.onSetupSuccess();
        // The shared list starts empty here and is filled across the in-app and subscription
        // queries.
        querySkuDetails(BillingClient.SkuType.INAPP, inAppSKUS, new ArrayList<>());
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection is reported as a setup error; nothing here reconnects.
        onStartSetupFinishedListener.onSetupError();
    }

    /**
     * Recursion carries found from the in-app step into the subscription step: with in-app ids [a]
     * and subscription ids [b], success fires once with [a, b]. A failure or a null list at either
     * step ends the chain, and the details gathered so far are dropped.
     */
    private void querySkuDetails(String type, String[] skus, List<SkuDetails> found) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(Arrays.asList(skus)).build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            if (result.getResponseCode() != OK) {
                onQueryFinishedListener.onQueryFail(result.getResponseCode());
            } else if (list == null) {
                onQueryFinishedListener.onQueryError();
            } else {
                found.addAll(list);
                // Only the in-app step can lead on to the subscription step, so the chain is at
                // most two queries.
                if (type.equals(BillingClient.SkuType.INAPP) && subsSKUS.length > 0) {
                    querySkuDetails(BillingClient.SkuType.SUBS, subsSKUS, found);
                } else {
                    onQueryFinishedListener.onQuerySuccess(found);
                }
            }
        });
    }

    public void purchaseInApp(Activity activity, SkuDetails skuDetails) {
        // The returned BillingResult is not examined; the outcome arrives later in
        // onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() != OK) {
            onPurchaseFinishedListener.onPurchaseFail(result.getResponseCode());
        } else if (purchases == null || purchases.isEmpty()) {
            onPurchaseFinishedListener.onPurchError();
        } else {
            onPurchaseFinishedListener.onPurchaseSuccess(purchases);
        }
    }

    public List<Purchase> queryPurchasesSubs() {
        // Reads the client's cached subscription purchases synchronously rather than waiting on a
        // callback.
        return billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseSuccess(List<Purchase> purchases);

        void onPurchaseFail(int code);

        void onPurchError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(List<SkuDetails> list);

        void onQueryFail(int code);

        void onQueryError();
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int code);

        void onSetupError();
    }
}
