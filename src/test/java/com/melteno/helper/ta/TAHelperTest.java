/*
 * Tests TAHelper, which turns ad mediation callbacks, billing callbacks and its own initialisation
 * into TA events. Ads are driven through DGAdMediationManager. Purchases go through UnityIap,
 * either for real with its test payment switch or by firing its private callback Event directly.
 * The emitted events are read back from the recorded TA traffic. Events arrive asynchronously, so
 * each test first waits for an event it knows comes last, then reads the full lists.
 */
package com.melteno.helper.ta;

import static com.ixnotia.android.TestSupport.awaitEvent;
import static com.ixnotia.android.TestSupport.received;
import static com.ixnotia.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.billing.UnitySkuDetails;
import com.melteno.common.Event;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.sdk.TA;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TAHelperTest {
    /**
     * Shared mediation singleton; listeners registered by TAHelper hear every call made through
     * it.
     */
    private static final DGAdMediationManager ADS = DGAdMediationManager.INSTANCE;

    @Test
    public void adEventsAreTrackedByAdKind() {
        DGAdInfo banner = new DGAdInfo(DGAdType.Banner, "ban-1", DGAdPlatform.AdMob, "nb-1", DGAdMedian.Max).setRevenue(0.002);
        DGAdInfo inter = new DGAdInfo(DGAdType.Interstitial, "int-1", DGAdPlatform.Meta, "ni-1", DGAdMedian.AdMob).setRevenue(0.01);
        for (DGAdInfo ad : new DGAdInfo[]{banner, inter}) {
            ADS.showAd(ad);
            ADS.clickAd(ad);
            ADS.rewardUser(ad, new DGAdReward("coin", 5));
            ADS.payRevenue(ad);
            ADS.hideAd(ad);
        }
        // Banner shows and hides are not tracked, so the interstitial's close is the last event,
        // and once it arrives the lists below are complete.
        awaitEvent("ad_close");
        // Impressions and closes are tracked only for full-screen ads; clicks, rewards and revenue
        // are tracked for both kinds.
        assertEquals(Arrays.asList("Interstitial"), field("ad_impression", "ad_type"));
        assertEquals(Arrays.asList("Interstitial"), field("ad_close", "ad_type"));
        assertEquals(Arrays.asList("Banner", "Interstitial"), field("ad_click", "ad_type"));
        assertEquals(Arrays.asList("Banner", "Interstitial"), field("ad_reward", "ad_type"));
        assertEquals(Arrays.asList("Banner", "Interstitial"), field("ad_revenue", "ad_type"));
        assertEquals(Arrays.asList("ban-1", "int-1"), field("ad_revenue", "unit_id"));
        assertEquals(0.002, props("ad_revenue").get(0).optDouble("revenue"), 1e-12);
        // ecpm is revenue times 1000: 0.01 × 1000 = 10.
        assertEquals(10.0, props("ad_revenue").get(1).optDouble("ecpm"), 1e-9);
        assertEquals(Arrays.asList(inter.getTransactionId()), field("ad_impression", "transaction_id"));
    }

    @Test
    public void purchasesTrackRechargeEventsAndFirstPay() {
        // The price is in micros: 4,990,000 / 1,000,000 = 4.99 USD.
        UnitySkuDetails gems = new UnitySkuDetails("gems_100", 4_990_000L, "USD");
        UnityIap iap = UnityIap.getInstance();
        // With test payment off the purchase fails with NOT_PAID; the next two succeed.
        iap.setPayForTest(false);
        iap.purchase(gems);
        iap.setPayForTest(true);
        try {
            iap.purchase(gems);
            iap.purchase(gems);
        } finally {
            // Reset in finally so a failed assertion cannot leave test payment on for later tests.
            iap.setPayForTest(false);
        }
        // There is one user_add per successful purchase; waiting for both means all recharge
        // events have arrived.
        waitFor("two user adds", () -> received("user_add", null).size() == 2);
        List<JSONObject> starts = props("recharge");
        List<JSONObject> fails = props("recharge_fail");
        List<JSONObject> wins = props("recharge_success");
        assertEquals(3, starts.size());
        assertEquals(1, fails.size());
        assertEquals(2, wins.size());
        JSONObject fail = fails.get(0);
        assertEquals("gems_100", fail.optString("pay_reason"));
        // The error text joins the error name and its message with an underscore.
        assertEquals("NOT_PAID_not paid", fail.optString("pay_error"));
        assertEquals(1, fail.optInt("pay_error_code"));
        assertEquals(4.99, fail.optDouble("pay_amount"), 1e-9);
        assertEquals("USD", starts.get(0).optString("pay_type"));
        // A start and its result share a transaction id, which links each recharge to its outcome.
        assertEquals(starts.get(0).optString("transaction_id"), fail.optString("transaction_id"));
        // The failed attempt does not use up first pay: the second start and the first success are
        // the ones flagged.
        assertTrue(starts.get(1).optBoolean("is_first_pay"));
        assertTrue(wins.get(0).optBoolean("is_first_pay"));
        // The default of true makes a missing key fail the check, so false must actually be sent.
        assertEquals(false, wins.get(1).optBoolean("is_first_pay", true));
        assertEquals(false, starts.get(2).optBoolean("is_first_pay", true));
        assertEquals(4.99, wins.get(0).optDouble("pay_amount"), 1e-9);
        assertEquals(starts.get(1).optString("transaction_id"), wins.get(0).optString("transaction_id"));
        assertTrue(wins.get(0).optBoolean("is_test_order"));
        for (JSONObject add : received("user_add", null)) {
            // Both user_add events carry 4.99, the amount of a single purchase.
            assertEquals(4.99, add.optJSONObject("properties").optDouble("total_revenue"), 1e-9);
        }
    }

    @Test
    public void onlyPurchasesThisFlowStartedAreTracked() throws Exception {
        UnitySkuDetails coins = new UnitySkuDetails("coins_3", 990_000L, "EUR");
        // Results for a sku this flow never started are ignored.
        iap(c -> c.onIapPurchaseDidFail("foreign_sku", coins, "x", UnityBillingError.NOT_PAID));
        iap(c -> c.onIapPurchaseDidFinish(purchase("foreign_sku", 1), coins));
        iap(c -> c.onIapPurchaseDidStart("coins_3", coins));
        // A finish without sku details is ignored and leaves the start open for the next call.
        iap(c -> c.onIapPurchaseDidFinish(purchase("coins_3", 3), null));
        // The amount is price times quantity: 0.99 × 3 = 2.97.
        iap(c -> c.onIapPurchaseDidFinish(purchase("coins_3", 3), coins));
        // Once the purchase has completed, a repeated finish and a later failure for the same sku
        // are ignored.
        iap(c -> c.onIapPurchaseDidFinish(purchase("coins_3", 3), coins));
        iap(c -> c.onIapPurchaseDidFail("coins_3", coins, "x", UnityBillingError.NOT_PAID));
        UnityIap.getInstance().setPayForTest(false);
        // A real failing purchase serves as a barrier: once its recharge_fail appears, the
        // callbacks fired above have all been handled.
        UnityIap.getInstance().purchase(new UnitySkuDetails("barrier", 1_000_000L, "USD"));
        waitFor("barrier", () -> field("recharge_fail", "pay_reason").contains("barrier"));
        assertEquals(Arrays.asList("barrier"), field("recharge_fail", "pay_reason"));
        List<JSONObject> wins = props("recharge_success");
        assertEquals(1, wins.size());
        assertEquals(2.97, wins.get(0).optDouble("pay_amount"), 1e-9);
        assertEquals("coins_3", wins.get(0).optString("pay_reason"));
        assertEquals(1, received("user_add", null).size());
    }

    @Test
    public void listenerHearsInitOnceAndSecondInitIsIgnored() throws Exception {
        int[] calls = {0, 0};
        // calls[0] counts the listener added before init; calls[1] counts the one added during the
        // forced re-init.
        TAHelper.Listener after = e -> calls[0]++;
        TAHelper.Listener before = e -> {
            calls[1]++;
            TA.track("init_heard", null);
        };
        TAHelper.addListener(after);
        TAHelper.init();
        TAHelper.removeListener(after);
        assertEquals(1, calls[0]);
        // Reflection resets the completed flag, and the TA implementation is cleared, so the
        // private completion step can run again.
        Field done = TAHelper.class.getDeclaredField("isInitCompleted");
        done.setAccessible(true);
        try {
            done.setBoolean(null, false);
            TA.setImpl(null);
            TAHelper.addListener(before);
            // A listener added while init is incomplete is not called right away.
            assertEquals(0, calls[1]);
            Method complete = TAHelper.class.getDeclaredMethod("initDefaultTA");
            complete.setAccessible(true);
            // Completing init notifies the pending listener once, and init_heard arriving shows TA
            // was usable inside the listener.
            complete.invoke(null);
        } finally {
            // Restored so later tests see init as done.
            done.setBoolean(null, true);
            TAHelper.removeListener(before);
        }
        assertEquals(1, calls[1]);
        awaitEvent("init_heard");
        DGAdInfo ad = new DGAdInfo(DGAdType.Interstitial, "int-2", DGAdPlatform.AdMob, "ni-2", DGAdMedian.Max);
        ADS.clickAd(ad);
        ADS.hideAd(ad);
        awaitEvent("ad_close");
        // Only one ad_click is tracked despite the second init, so no second ad listener was
        // registered.
        assertEquals(1, received("track", "ad_click").size());
    }

    private static List<JSONObject> props(String event) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : received("track", event)) {
            found.add(record.optJSONObject("properties"));
        }
        return found;
    }

    private static List<String> field(String event, String key) {
        List<String> values = new ArrayList<>();
        for (JSONObject p : props(event)) {
            values.add(p.optString(key));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void iap(Event.Action<UnityIapCallback> action) throws Exception {
        Field f = UnityIap.class.getDeclaredField("callbacks");
        f.setAccessible(true);
        ((Event<UnityIapCallback>) f.get(UnityIap.getInstance())).notifyListeners(action);
    }

    /**
     * A minimal purchase whose order id is derived from the sku and which is never a test order.
     */
    private static IUnityPurchase purchase(String sku, int quantity) {
        return new IUnityPurchase() {
            public String getSku() { return sku; }
            public int getQuantity() { return quantity; }
            public String getOrderId() { return "order-" + sku; }
            public boolean isTestOrder() { return false; }
        };
    }
}
