/*
 * Receives doPost's outcome on the main thread; res is true exactly when response holds a body.
 */
package com.zallavel.sdkpay.callback;

public interface HttpLinstener {
    void onRespose(boolean res, String response);
}
