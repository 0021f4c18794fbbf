/*
 * Robolectric tests that run GooglePayActivity through PayExample.start against the shadowed
 * billing client and the local verify server, checking the activity's result code and the TipsInfo
 * it returns as an extra.
 */
package com.zallavel.sdkpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.zallavel.sdkpay.stubs.ShadowBillingClientBuilder;
import com.zallavel.sdkpay.utils.RestoreResultMessage;
import com.zallavel.sdkpay.utils.TipsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePayActivityTest {

    /**
     * extras are read as alternating keys and values and put after the defaults, so a pair can
     * override one: "uid", null replaces user1 with null. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static <T extends TipsInfo> T pay(int resultCode, String extra, String... extras) throws Exception {
        Map<String, String> pay = new HashMap<>();
        pay.put("appId", "app1");
        pay.put("uid", "user1");
        for (int i = 0; i < extras.length; i += 2) {
            pay.put(extras[i], extras[i + 1]);
        }
        ShadowActivity result = shadowOf(PayExample.start(pay));
        assertEquals(resultCode, result.getResultCode());
        // Unchecked cast: a wrong T fails only where the caller uses the value, as a
        // ClassCastException.
        return (T) result.getResultIntent().getSerializableExtra(extra);
    }

    @Test
    public void paidPurchaseIsVerifiedByTheServerAndCached() throws Exception {
        // paid is a static flag on the shadow, so each test sets it before every call that depends
        // on it.
        ShadowBillingClientBuilder.paid = true;
        assertEquals(200, pay(88, "googlePayInfo", "payId", "coin_6").getCode());
        String cached = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("clorderInfo", "");
        // Checks only the ends of the cached order string, whose fields are joined by @#@; the
        // middle is left free.
        assertTrue(cached, cached.startsWith("app1@#@user1@#@") && cached.endsWith("@#@google_pay@#@coin_6"));
    }

    @Test
    public void restoreGivesOwnedSubscriptionsOr404() throws Exception {
        String[] restore = {"payId", "coin_6", "subIds", "vip_month", "isRestore", "true"};
        ShadowBillingClientBuilder.paid = true;
        // The subscription query registers vip_month with the shadow client, so with paid set the
        // restore finds exactly that one purchase.
        RestoreResultMessage owned = pay(2488, "restoreInfo", restore);
        assertEquals(800, owned.getCode());
        assertTrue(owned.getPurchases().toString(), owned.getPurchases().size() == 1
                && owned.getPurchases().get(0).contains("vip_month"));
        ShadowBillingClientBuilder.paid = false;
        // Without paid the shadow reports no owned subscriptions, and the restore ends with 404.
        assertEquals(404, pay(2488, "restoreInfo", restore).getCode());
    }

    @Test
    public void failedChecksEndWithTheirTips() throws Exception {
        ShadowBillingClientBuilder.paid = false;
        assertEquals(104, pay(56, "tipsInfo", "payId", "coin_6").getCode());
        // A payId that is not among inAppIds ends with 91.
        assertEquals(91, pay(56, "tipsInfo", "payId", "coin_60", "inAppIds", "coin_6").getCode());
        ShadowBillingClientBuilder.paid = true;
        // A paid purchase with a null uid still gives result code 88, but tips code 91 instead of
        // 200.
        assertEquals(91, pay(88, "tipsInfo", "payId", "coin_6", "uid", null).getCode());
    }
}
