/*
 * Drives GooglePayActivity as a host app would: run reads its extras from pay.* system properties
 * and prints the result code and each result extra as JSON. start, also used by the tests, builds
 * the PayConfig, serves a local verify server, launches the activity and pumps the main looper
 * until it finishes. The server lives only for one start call.
 */
package com.zallavel.sdkpay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.zallavel.sdkpay.activity.GooglePayActivity;
import com.zallavel.sdkpay.pay.PayConfig;
import com.zallavel.sdkpay.pay.ZallaVelSdkPayManager;
import com.zallavel.sdkpay.stubs.VerifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// The start: a host app's part, with the extras given as -Dpay.* properties; prints the result.
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void run() throws Exception {
        Map<String, String> pay = new HashMap<>();
        // -Dpay.payId=coin_6 becomes the extra payId with the value coin_6; other properties are
        // ignored.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pay.")) {
                pay.put(name.substring(4), System.getProperty(name));
            }
        }
        ShadowActivity result = shadowOf(start(pay));
        System.out.println("result code: " + result.getResultCode());
        Bundle extras = result.getResultIntent().getExtras();
        for (String key : extras.keySet()) {
            System.out.println(key + ": " + new Gson().toJson(extras.get(key)));
        }
    }

    // inAppIds (by default payId) and subIds are comma-separated
    static GooglePayActivity start(Map<String, String> pay) throws Exception {
        // Port 0 lets the system pick a free port, read back below for serverUrl; finally stops
        // the server even if the activity throws.
        HttpServer server = VerifyServer.start(0);
        try {
            PayConfig config = new PayConfig();
            // With inAppIds absent, payId alone becomes the list, e.g. payId coin_6 gives
            // [coin_6]; with neither key present, split is called on null and throws
            // NullPointerException.
            config.inAppIds.addAll(Arrays.asList(pay.getOrDefault("inAppIds", pay.get("payId")).split(",")));
            // Left null when subIds is absent.
            config.subIds = pay.containsKey("subIds") ? Arrays.asList(pay.get("subIds").split(",")) : null;
            config.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ZallaVelSdkPayManager.getInstance().init(RuntimeEnvironment.getApplication(), config);
            Intent intent = new Intent();
            for (Map.Entry<String, String> extra : pay.entrySet()) {
                // Every key goes in as a String extra, isRestore included, which the next line
                // replaces with a boolean; parseBoolean(null) is false, so restore is off by
                // default.
                intent.putExtra(extra.getKey(), extra.getValue());
            }
            intent.putExtra("isRestore", Boolean.parseBoolean(pay.get("isRestore")));
            GooglePayActivity activity = Robolectric.buildActivity(GooglePayActivity.class, intent).setup().get();
            // Up to 200 rounds of 25 ms, about 5 seconds: idle runs tasks posted to the main
            // looper, such as the billing callbacks and the HTTP response, and the sleep gives the
            // request thread time to run. An activity that has not finished is still returned.
            for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            return activity;
        } finally {
            server.stop(0);
        }
    }
}
