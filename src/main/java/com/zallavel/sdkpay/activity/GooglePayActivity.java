/*
 * Runs one Google Play billing flow for a caller and reports the outcome through setResult. It
 * reads purchase parameters from the launching intent, gives the shared billing helper this
 * activity's listeners and the product id lists from the SDK config, and then reacts to the
 * helper's setup, query and purchase callbacks. A successful query either launches the purchase of
 * the requested product or, in restore mode, returns the subscription purchases. A completed
 * purchase is cached, posted to the server's verify endpoint, and the server's reply is returned
 * with result code 88. Most failures return result code 56 with a TipsInfo code.
 */
package com.zallavel.sdkpay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.zallavel.sdkpay.GoogleBillingUtil;
import com.zallavel.sdkpay.R;
import com.zallavel.sdkpay.beans.PayResultMessage;
import com.zallavel.sdkpay.callback.HttpLinstener;
import com.zallavel.sdkpay.database.DataCache;
import com.zallavel.sdkpay.httputils.HttpUtils;
import com.zallavel.sdkpay.pay.PayConfig;
import com.zallavel.sdkpay.pay.ZallaVelSdkPayManager;
import com.zallavel.sdkpay.utils.RestoreResultMessage;
import com.zallavel.sdkpay.utils.TipsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePayActivity extends AppCompatActivity {

    private String appId;
    private String userId;
    /**
     * Replaced in toPay by the intent's "currentPrice" extra, which falls back to "6" when missing
     * or empty, so this initial "0" is not what gets sent.
     */
    private String currentPrice = "0";
    private String notify_url;//回调地址
    private String originalJson;
    private String signature;

    /**
     * Static, so the value is shared by every instance of this activity; onQuerySuccess compares
     * it against each queried SKU id.
     */
    static String productId = "";
    private String googleOrderId;
    private String packageName;

    private boolean isRestore;
    /**
     * Set to true just before a purchase or restore starts and back to false when a purchase
     * outcome arrives; onQuerySuccess acts only while it is false.
     */
    private boolean isPaying = false;
    private String extinfo = "";
    private GoogleBillingUtil googleBillingUtil = null;
    private Context context;
    private MyOnPurchaseFinishedListener mOnPurchaseFinishedListener = new MyOnPurchaseFinishedListener();
    private MyOnQueryFinishedListener mOnQueryFinishedListener = new MyOnQueryFinishedListener();
    private MyOnStartSetupFinishedListener mOnStartSetupFinishedListener = new MyOnStartSetupFinishedListener();
    /**
     * Receives the billing helper's purchase outcomes and turns each one into an activity result.
     */
    private class MyOnPurchaseFinishedListener implements GoogleBillingUtil.OnPurchaseFinishedListener {
        @Override
        public void onPurchaseSuccess(List<Purchase> purchases) {
            isPaying = false;
            // Each purchase in the list gets its own verify request, and each reply sets the
            // result and finishes the activity.
            for (Purchase purchase : purchases) {
                originalJson = purchase.getOriginalJson();
                googleOrderId = purchase.getOrderId();
                String signature = purchase.getSignature();
                Log.i("GooglePay: ", "付款成功：originalJson=" + originalJson);
                Log.i("GooglePay: ", "付款成功：signature=" + signature);
                // The raw purchase JSON and its signature are joined as "<json>##<signature>" and
                // sent as the single originalJson request field.
                String originalJsonSignature = originalJson + "##" + signature;


                // appId and userId come from the "appId" and "uid" intent extras; if either is
                // absent, the result is 88 with TipsInfo code 91 and no request is sent.
                if (appId == null || userId == null) {
                    TipsInfo tipsInfo = new TipsInfo();
                    tipsInfo.setCode(91);
                    tipsInfo.setMessage("没有设置appId 或者 userId");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("tipsInfo", tipsInfo);
                    setResult(88, resultIntent);
                    finish();
                    return;
                }
                final Map<String, String> param = new HashMap<>();
                param.put("appId", appId);
                param.put("userId", userId);
                param.put("notifyUrl", notify_url);
                param.put("currentPrice", currentPrice);
                param.put("originalJson", originalJsonSignature);
                param.put("googleOrderId", googleOrderId);
                param.put("productId", productId);
                param.put("extinfo", extinfo);
                param.put("packageName", packageName);
                // 缓存上报订单的信息
                DataCache
                    .getInstance()
                    .setString(
                                "clorderInfo",
                            (appId + "@#@" + userId + "@#@"
                                    + notify_url + "@#@" + currentPrice + "@#@"
                                    + originalJsonSignature + "@#@" + googleOrderId
                                    + "@#@" + extinfo + "@#@" + productId)
                );
                // The cache entry written just above joins appId, userId, notify_url,
                // currentPrice, the json##signature pair, googleOrderId, extinfo and productId
                // with "@#@", in that order; packageName is sent to the server but not cached.
                HttpUtils.doPost(param, "PlatformPay/googlePay/v2/verifyPurchase", new HttpLinstener() {
                    @Override
                    public void onRespose(boolean res, String response) {
                        // The body is parsed into a PayResultMessage whatever the value of res,
                        // and the raw JSON and this purchase's signature go back alongside it.
                        PayResultMessage resultMessage = new Gson().fromJson(response, PayResultMessage.class);
                        Intent intent = new Intent();
                        intent.putExtra("googlePayInfo", resultMessage);
                        intent.putExtra("originalJson", originalJson);
                        intent.putExtra("signature", signature);
                        setResult(88, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public void onPurchaseFail(int code) {
            //付款失败
            isPaying = false;
            Toast.makeText(getApplication(), "购买出错", Toast.LENGTH_SHORT).show();
            TipsInfo tipsInfo = new TipsInfo();
            tipsInfo.setCode(104);
            tipsInfo.setMessage("购买出错");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("tipsInfo", tipsInfo);
            setResult(56, resultIntent);
            finish();
        }

        @Override
        public void onPurchError() {
            //付款出错
            isPaying = false;
            Toast.makeText(getApplication(), "购买出错", Toast.LENGTH_SHORT).show();
            TipsInfo tipsInfo = new TipsInfo();
            tipsInfo.setCode(104);
            tipsInfo.setMessage("购买出错");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("tipsInfo", tipsInfo);
            setResult(56, resultIntent);
            finish();
        }
    }

    private class MyOnQueryFinishedListener implements GoogleBillingUtil.OnQueryFinishedListener {
        @Override
        public void onQuerySuccess(List<SkuDetails> list) {
            //列出查询的商品项信息
            Log.i("GooglePay: ", "查询成功");
            // Stays null unless a queried SKU id exactly equals productId; a null here later ends
            // the flow with code 91.
            SkuDetails currentSku = null;
            for (SkuDetails sku : list) {
                Log.i("GooglePay:查询成功-- ", sku.getSku());
                if (sku.getSku().equals(productId)) {
                    Log.i("GooglePay:查询成功-- ", sku.getDescription());
                    Log.i("GooglePay:查询成功-- ", sku.getPrice());
                    Log.i("GooglePay:查询成功-- ", sku.getSubscriptionPeriod());
                    currentSku = sku;
                }
            }
            // Once a purchase or restore has started, any later query result only logs, so no
            // second purchase flow is launched.
            if (!isPaying) {
                if (isRestore) {
                    Log.i("GooglePay: ", "开始恢复内购");
                    isPaying = true;
                    // Restore looks only at subscription purchases. The loop leaves the last
                    // purchase's order id, JSON and signature in the fields, while the whole list
                    // goes back to the caller with code 800 under result code 2488.
                    List<Purchase> restorePurchases = googleBillingUtil.queryPurchasesSubs();
                    if (restorePurchases != null && restorePurchases.size() > 0) {
                        for (Purchase p : restorePurchases) {
                            googleOrderId=p.getOrderId();
                            originalJson=p.getOriginalJson();
                            signature=p.getSignature();
                            Log.i("GooglePay: ", "有需要恢复内购的商品："+originalJson);
                        }
                        RestoreResultMessage resultMessage = new RestoreResultMessage();
                        resultMessage.setCode(800);
                        resultMessage.setMessage("有需要恢复内购的商品");
                        resultMessage.setPurchases(restorePurchases);
                        Intent intent = new Intent();
                        intent.putExtra("restoreInfo", resultMessage);
                        setResult(2488, intent);
                        finish();
                    } else {
                        // A null or empty purchase list still returns result code 2488, but with
                        // code 404.
                        Log.i("GooglePay: ", "没有需要恢复的商品");
                        RestoreResultMessage resultMsg = new RestoreResultMessage();
                        resultMsg.setCode(404);
                        resultMsg.setMessage("没有需要恢复的商品");
                        Toast.makeText(getApplication(), "没有需要恢复的商品", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("restoreInfo", resultMsg);
                        setResult(2488, intent);
                        finish();
                    }
                } else {
                    isPaying = true;
                    //发起付款
                    Log.i("GooglePay: ", "开始付款");
                    // context was set to this activity in onStart, so the cast hands the billing
                    // flow the current activity.
                    if (currentSku != null) {
                        googleBillingUtil.purchaseInApp((Activity) context, currentSku);
                    } else {
                        Toast.makeText(getApplication(), "计费点没有设置", Toast.LENGTH_SHORT).show();
                        TipsInfo tipsInfo = new TipsInfo();
                        tipsInfo.setCode(91);
                        tipsInfo.setMessage("计费点没有设置");
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("tipsInfo", tipsInfo);
                        setResult(56, resultIntent);
                        finish();
                    }
                }
            }
        }


        @Override
        public void onQueryFail(int code) {
            Log.i("GooglePay: ", "查询失败");
            Toast.makeText(getApplication(), "查询失败", Toast.LENGTH_SHORT).show();
            TipsInfo tipsInfo = new TipsInfo();
            tipsInfo.setCode(92);
            tipsInfo.setMessage("查询错误");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("tipsInfo", tipsInfo);
            setResult(56, resultIntent);
            finish();
        }

        @Override
        public void onQueryError() {
            //查询出错
            Log.i("GooglePay: ", "查询错误");
            Toast.makeText(getApplication(), "查询错误", Toast.LENGTH_SHORT).show();
            TipsInfo tipsInfo = new TipsInfo();
            tipsInfo.setCode(92);
            tipsInfo.setMessage("查询错误");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("tipsInfo", tipsInfo);
            setResult(56, resultIntent);
            finish();
        }
    }

    private class MyOnStartSetupFinishedListener implements GoogleBillingUtil.OnStartSetupFinishedListener {
        /**
         * Only logs; the flow moves on when the helper reports query results.
         */
        @Override
        public void onSetupSuccess() {//通信服务初始化成功
            Log.i("GooglePay: ", "服务初始化 onSetupSuccess");
        }

        @Override
        public void onSetupFail(int code) {//通信服务初始化失败
            Log.i("GooglePay: ", "服务初始化 onSetupFail");
            Toast.makeText(getApplication(), "服务初始化错误", Toast.LENGTH_SHORT).show();
            TipsInfo tipsInfo = new TipsInfo();
            tipsInfo.setCode(93);
            tipsInfo.setMessage("服务初始化 onSetupError");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("tipsInfo", tipsInfo);
            setResult(56, resultIntent);
            finish();
        }

        @Override
        public void onSetupError() {//通信服务初始化出错
            Log.i("GooglePay: ", "服务初始化 onSetupError");
            Toast.makeText(getApplication(), "服务初始化错误", Toast.LENGTH_SHORT).show();
            TipsInfo tipsInfo = new TipsInfo();
            tipsInfo.setCode(93);
            tipsInfo.setMessage("服务初始化 onSetupError");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("tipsInfo", tipsInfo);
            setResult(56, resultIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android needs window features requested before any content view is set, which is why
        // this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        context = this;
        Intent intent = this.getIntent();
        appId = intent.getStringExtra("appId");
        userId = intent.getStringExtra("uid");
        packageName = intent.getStringExtra("packageName");
        Map<String, String> param = new HashMap<>();
        param.put("appId", appId);
        param.put("userId", userId);
        param.put("packageName", packageName);
        toPay();
    }

    private void toPay() {
        // The helper returned by getInstance is given this activity's three listeners and then
        // built, so its callbacks land in the inner classes above.
        googleBillingUtil = GoogleBillingUtil.getInstance(context)
                .setOnPurchaseFinishedListener(mOnPurchaseFinishedListener)
                .setOnQueryFinishedListener(mOnQueryFinishedListener)
                .setOnStartSetupFinishedListener(mOnStartSetupFinishedListener)
                .build();
        Intent intent = getIntent();
        productId = intent.getStringExtra("payId");
        currentPrice = intent.getStringExtra("currentPrice");
        isRestore = intent.getBooleanExtra("isRestore",false);
        extinfo = intent.getStringExtra("extinfo");
        notify_url = intent.getStringExtra("notify_url");
        PayConfig payConfig = ZallaVelSdkPayManager.getInstance().getConfig();
        // The configured in-app product ids are copied into an array for the helper. If none are
        // configured, the result is 56 with TipsInfo code 91.
        if(payConfig.inAppIds.size()>0){
            String[] skus=new String[payConfig.inAppIds.size()];
            for (int i = 0; i <payConfig.inAppIds.size() ; i++) {
                skus[i]=payConfig.inAppIds.get(i);
            }
            googleBillingUtil.setInAppSKUS(skus);
        }else{
            TipsInfo tipsInfo = new TipsInfo();
            tipsInfo.setCode(91);
            tipsInfo.setMessage("没有设置商品计费点");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("tipsInfo", tipsInfo);
            setResult(56, resultIntent);
            finish();
        }
        // Subscription ids are optional: a null or empty list leaves the helper's subscription
        // SKUs unset.
        if(payConfig.subIds!=null&&payConfig.subIds.size()>0){
            String[] subs=new String[payConfig.subIds.size()];
            for (int i = 0; i <payConfig.subIds.size() ; i++) {
                subs[i]=payConfig.subIds.get(i);
            }
            googleBillingUtil.setSubsSKUS(subs);
        }
        // These defaults fill in missing or empty extras and are what the verify request sends,
        // for example extinfo "google_pay" when the caller gave none.
        if (extinfo == null || extinfo.isEmpty()) {
            extinfo = "google_pay";
        }
        if (currentPrice == null || currentPrice.isEmpty()) {
            currentPrice = "6";
        }
        if (notify_url == null || notify_url.isEmpty()) {
            notify_url = "PlatformPay/googlePay/callback";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
