/*
 * Restore result that stores purchases as strings so the message stays Serializable.
 */
package com.zallavel.sdkpay.utils;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class RestoreResultMessage extends TipsInfo {
    // each purchase as originalJson + "##" + signature: Purchase is not Serializable
    private ArrayList<String> purchases = new ArrayList<>();

    /**
     * Returns the field itself, so changes to it show in this message.
     */
    public List<String> getPurchases() {
        return purchases;
    }

    /**
     * Appends rather than replaces, so a second call keeps the first call's entries.
     */
    public void setPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            this.purchases.add(purchase.getOriginalJson() + "##" + purchase.getSignature());
        }
    }
}
