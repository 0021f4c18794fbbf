// Stand-in for Google Play billing, not on this machine: this shadow of BillingClient.Builder hands out a client
// that answers on the main looper, sets up OK, lists each product asked for and answers unpaid unless a test sets paid.
package com.zallavel.sdkpay.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    public static boolean paid;
    @RealObject
    private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        return new Client(listener);
    }

    static class Client extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<String> subs = new ArrayList<>();
        private final PurchasesUpdatedListener listener;

        Client(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        private static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        private static List<Purchase> purchases(List<String> skus) {
            List<Purchase> purchases = new ArrayList<>();
            try {
                for (String sku : paid ? skus : Collections.<String>emptyList()) {
                    purchases.add(new Purchase(new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                            .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                            .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID()).toString(), "stand-in"));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return purchases;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // Setup always succeeds here, with no connection made; the real client binds to the
            // Play Store service and can report failure.
            main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener skuListener) {
            List<SkuDetails> list = new ArrayList<>();
            try {
                // Makes details for every id asked for, with only productId and type; real Play
                // Billing returns only products defined for the app.
                for (String sku : params.getSkusList()) {
                    list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (SkuType.SUBS.equals(params.getSkuType())) {
                subs.addAll(params.getSkusList());
            }
            main.post(() -> skuListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Shows no purchase screen and reports at once: OK with one purchase when paid is set,
            // USER_CANCELED otherwise.
            List<Purchase> bought = purchases(Collections.singletonList(params.zzj().get(0).getSku()));
            main.post(() -> listener.onPurchasesUpdated(
                    result(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), bought));
            return result(BillingResponseCode.OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            // The type argument is ignored: every subscription id queried so far comes back when
            // paid is set.
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases(subs));
        }

        private static RuntimeException unused() {
            return new UnsupportedOperationException("nothing calls this");
        }

        @Override public int getConnectionState() { throw unused(); }
        @Override public boolean isReady() { throw unused(); }
        @Override public BillingResult isFeatureSupported(String f) { throw unused(); }
        @Override public void endConnection() { throw unused(); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw unused(); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { throw unused(); }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { throw unused(); }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { throw unused(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p,
                PriceChangeConfirmationListener l) { throw unused(); }
    }
}
