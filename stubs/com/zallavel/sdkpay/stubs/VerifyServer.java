// Stand-in for the pay platform's server, which can't be had here: on the JDK's HTTP server, bound to
// 127.0.0.1, it serves PlatformPay/googlePay/v2/verifyPurchase and checks the purchase that is posted.
package com.zallavel.sdkpay.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class VerifyServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PlatformPay/googlePay/v2/verifyPurchase", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            byte[] answer = verify(form).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static JsonObject verify(Map<String, String> form) {
        String reason;
        try {
            JsonObject purchase = JsonParser.parseString(form.get("originalJson").split("##")[0]).getAsJsonObject();
            reason = !purchase.get("orderId").getAsString().equals(form.get("googleOrderId")) ? "orderId does not match"
                    : !purchase.get("productId").getAsString().equals(form.get("productId")) ? "productId does not match"
                    : purchase.get("purchaseState").getAsInt() != 0 ? "the purchase is not paid" : null;
        } catch (RuntimeException e) {
            reason = "no readable purchase: " + e;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", reason == null ? 200 : 400);
        answer.addProperty("message", reason == null ? "verified" : reason);
        return answer;
    }
}
