/*
 * Posts a URL-encoded form to the configured server on a new thread and hands the body back on the
 * main thread.
 */
package com.zallavel.sdkpay.httputils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zallavel.sdkpay.callback.HttpLinstener;
import com.zallavel.sdkpay.pay.ZallaVelSdkPayManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

public class HttpUtils {
    public static void doPost(Map<String, String> param, String path, HttpLinstener listener) {
        // Built on the calling thread, so ZallaVelSdkPayManager.init must already have run; path
        // is appended to serverUrl as it is.
        String url = ZallaVelSdkPayManager.getInstance().getConfig().serverUrl + path;
        new Thread(() -> {
            String response = null;
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    // Null values are skipped: {appId=app1, uid=null} posts just appId=app1. Keys
                    // are not encoded.
                    if (entry.getValue() != null) {
                        form.append(form.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Enabling output makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
                try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                    // The \A delimiter reads the whole stream as one token; an empty body gives
                    // "".
                    response = in.useDelimiter("\\A").hasNext() ? in.next() : "";
                }
            } catch (IOException e) {
                // Any I/O failure leaves response null, which reaches the listener as res false.
                Log.e("HttpUtils", "POST " + url + " failed", e);
            }
            // Copied into an effectively final local so the lambda can use it.
            String body = response;
            new Handler(Looper.getMainLooper()).post(() -> listener.onRespose(body != null, body));
        }).start();
    }
}
