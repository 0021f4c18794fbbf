/*
 * Serializable code-and-message pair that the result messages extend, so they can travel as Intent
 * extras.
 */
package com.zallavel.sdkpay.utils;

import java.io.Serializable;

public class TipsInfo implements Serializable {
    /**
     * Stays 0 until setCode is called.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
