/*
 * Payment result holding only TipsInfo's code and message.
 */
package com.zallavel.sdkpay.beans;

import com.zallavel.sdkpay.utils.TipsInfo;

public class PayResultMessage extends TipsInfo {
}
