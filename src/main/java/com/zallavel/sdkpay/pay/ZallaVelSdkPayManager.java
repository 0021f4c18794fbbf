/*
 * Process-wide holder of the PayConfig whose serverUrl HttpUtils reads. init also prepares
 * DataCache, so it must run before either is used; getConfig gives null until then.
 */
package com.zallavel.sdkpay.pay;

import android.content.Context;

import com.zallavel.sdkpay.database.DataCache;

public class ZallaVelSdkPayManager {
    private static final ZallaVelSdkPayManager instance = new ZallaVelSdkPayManager();
    private PayConfig config;

    public static ZallaVelSdkPayManager getInstance() {
        return instance;
    }

    public void init(Context context, PayConfig config) {
        this.config = config;
        DataCache.getInstance().init(context);
    }

    public PayConfig getConfig() {
        return config;
    }
}
