/*
 * Drives BillingManager and its command classes against a billing client whose answers come from
 * the PlayStore catalog. Each command reports back to the game's scripts through a handler
 * interface; here one recording proxy plays every handler, so a test reads the calls heard, in
 * order, and parses their JSON arguments. The client posts its answers to the main looper, so each
 * helper drains that looper with idle() before the test checks what was heard. Before each test
 * both products are put in the catalog and a connected manager is made.
 */
package com.alteza.sharedpayments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alteza.Game;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * A one-time product priced 990000 micros, that is 0.99 EUR; the query test expects these
     * fields back under sku, price, priceAmountMicros and priceCurrencyCode.
     */
    static final String COINS = "{productId: 'coins_100', type: 'inapp', title: '100 coins', description: 'Coins',"
            + " oneTimePurchaseOfferDetails: {formattedPrice: '€0.99', priceAmountMicros: 990000, priceCurrencyCode: 'EUR'}}";
    /**
     * A subscription with two pricing phases, a free week for one cycle and then 4.99 a month; the
     * v4 test expects the free phase to become freeTrialPeriod and the paid one to give price and
     * subscriptionPeriod.
     */
    static final String VIP = "{productId: 'vip_month', type: 'subs', title: 'VIP', description: 'VIP pass',"
            + " subscriptionOfferDetails: [{pricingPhases: ["
            + "{formattedPrice: 'Free', priceAmountMicros: 0, priceCurrencyCode: 'EUR', billingPeriod: 'P1W', billingCycleCount: 1, recurrenceMode: 2},"
            + "{formattedPrice: '€4.99', priceAmountMicros: 4990000, priceCurrencyCode: 'EUR', billingPeriod: 'P1M', billingCycleCount: 0, recurrenceMode: 1}]}]}";

    /** What the game's scripts hear: each call as its method name followed by its arguments. */
    private final List<List<Object>> heard = new ArrayList<>();
    /**
     * One dynamic proxy implements all five handler interfaces, so the same object can be cast to
     * whichever handler a command takes; each call is appended to heard and answers null.
     */
    private final Object scripts = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IUnityAndroidBillingHandler.class, IUnityAndroidSkuDetailsHandler.class,
                    IUnityAndroidStartPurchaseHandler.class, IUnityAndroidGetPurchasesHandler.class,
                    IUnityAndroidConsumeHandler.class},
            (proxy, method, args) -> {
                List<Object> call = new ArrayList<>(Collections.singletonList(method.getName()));
                // A Java proxy gets null, not an empty array, for a method without parameters,
                // such as disconnected, so such a call is recorded as its name alone.
                call.addAll(args == null ? Collections.emptyList() : Arrays.asList(args));
                heard.add(call);
                return null;
            });
    private BillingManager billing;

    @Before
    public void connect() throws JSONException {
        Game.launch();
        // Products must be in the catalog before any query; once connected() returns,
        // setupFinished has already been heard.
        PlayStore.addProduct(COINS);
        PlayStore.addProduct(VIP);
        billing = connected();
    }

    @After
    public void restoreStore() {
        // productDetailsSupported is static and the v4 test turns it off, so it is put back to
        // keep later tests on the product details path.
        PlayStore.productDetailsSupported = true;
    }

    private BillingManager connected() {
        BillingManager manager = new BillingManager((IUnityAndroidBillingHandler) scripts);
        manager.connect();
        // The client posts onBillingSetupFinished to the main looper; without idling,
        // setupFinished would not yet be heard when a test starts.
        idle();
        return manager;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> last() {
        return heard.get(heard.size() - 1);
    }

    /**
     * Parses the given argument of the last call as a JSON array and requires exactly one entry;
     * onlyEntry(1) on skuDetailsResponse, for example, reads the list of products found.
     */
    private JSONObject onlyEntry(int argument) throws JSONException {
        JSONArray entries = new JSONArray((String) last().get(argument));
        assertEquals(1, entries.length());
        return entries.getJSONObject(0);
    }

    private void query(BillingManager manager, int type, String skus) {
        new GetSkuDetailsCommand(manager, (IUnityAndroidSkuDetailsHandler) scripts).querySkuDetailsAsync(type, skus);
        idle();
    }

    private void purchase(BillingManager manager, String sku) {
        new StartPurchaseCommand(manager, (IUnityAndroidStartPurchaseHandler) scripts).startInAppPurchase(sku, "acct");
        idle();
    }

    private void queryPurchases() {
        new GetPurchasesCommand(billing, (IUnityAndroidGetPurchasesHandler) scripts).queryInAppPurchases();
        idle();
    }

    private void consume(String token) {
        new ConsumePurchaseCommand(billing, (IUnityAndroidConsumeHandler) scripts).consumeInAppPurchase(token);
        idle();
    }

    @Test
    public void connectsAndReportsTheConnectionState() {
        // The client's OK result carries no message, yet the scripts are expected to hear "ok"
        // beside the code.
        assertEquals(Arrays.asList("setupFinished", BillingResponseCode.OK, "ok"), last());
        assertTrue(billing.isReady());
        assertFalse(new BillingManager((IUnityAndroidBillingHandler) scripts).isReady());

        // Called directly to act out a dropped connection; the scripts hear disconnected with no
        // arguments.
        billing.onBillingServiceDisconnected();
        assertEquals(Collections.singletonList("disconnected"), last());
        billing.endConnection();
        assertFalse(billing.isReady());
    }

    @Test
    public void productDetailsAreCachedAndSentAsJson() throws JSONException {
        // Ids are separated by a newline; missing is not in the catalog, so only coins_100 comes
        // back and onlyEntry(1) holds.
        query(billing, GetSkuDetailsCommand.SKU_TYPE_INAPP, "coins_100\nmissing");
        JSONObject coins = onlyEntry(1);
        assertEquals("skuDetailsResponse", last().get(0));
        assertEquals("coins_100", coins.getString("sku"));
        assertEquals("€0.99", coins.getString("price"));
        assertEquals(990000, coins.getLong("priceAmountMicros"));
        assertEquals("EUR", coins.getString("priceCurrencyCode"));
        // The cache is expected to find the product queried as coins_100 under the upper-case id
        // COINS_100.
        assertNotNull(billing.getProductCache().get("COINS_100"));
    }

    @Test
    public void withoutProductDetailsSupportTheV4PathFlattensSubscriptionPhases() throws JSONException {
        // With the flag off, the client's feature check answers FEATURE_NOT_SUPPORTED, and the
        // manager connected after that is expected to cache results as SKUs rather than products.
        PlayStore.productDetailsSupported = false;
        BillingManager v4 = connected();
        query(v4, GetSkuDetailsCommand.SKU_TYPE_SUBS, "vip_month");
        JSONObject vip = onlyEntry(1);
        assertEquals("P1W", vip.getString("freeTrialPeriod"));
        assertEquals("P1M", vip.getString("subscriptionPeriod"));
        assertEquals("€4.99", vip.getString("price"));
        assertEquals(4990000, vip.getLong("priceAmountMicros"));
        assertTrue(vip.isNull("introductoryPrice"));
        assertNotNull(v4.getSkuCache().get("vip_month"));
        assertNull(v4.getProductCache().get("vip_month"));

        // gems was never queried, so it is not in the SKU cache and the purchase is refused with
        // DEVELOPER_ERROR.
        purchase(v4, "gems");
        assertEquals(Arrays.asList("startInAppPurchaseError", BillingResponseCode.DEVELOPER_ERROR, "Sku not cached gems"), last());
    }

    @Test
    public void anUnpaidPurchaseLaunchesThenEndsCanceled() {
        query(billing, GetSkuDetailsCommand.SKU_TYPE_INAPP, "coins_100");
        // coins_100 is not marked paid, so the store is expected to give no purchase: the launch
        // itself succeeds, and the posted update that follows carries USER_CANCELED, which is why
        // success is the second-to-last call.
        purchase(billing, "COINS_100");
        assertEquals(Collections.singletonList("startInAppPurchaseSuccess"), heard.get(heard.size() - 2));
        assertEquals("purchasesUpdated", last().get(0));
        assertEquals(BillingResponseCode.USER_CANCELED, last().get(1));
        // The fourth argument is the purchases JSON, an empty array when the flow ended without a
        // purchase.
        assertEquals("[]", last().get(3));

        purchase(billing, "gems");
        assertEquals(Arrays.asList("startInAppPurchaseError", 5, "Sku not cached gems"), last());
    }

    @Test
    public void ownedPurchasesAreListedUntilConsumed() throws JSONException {
        queryPurchases();
        assertEquals(Arrays.asList("queryPurchasesResult", "[]"), last());

        // Marking the product paid first makes the flow end OK with one purchase, whose token is
        // kept for the purchase query and the consume.
        PlayStore.markPaid("coins_100");
        query(billing, GetSkuDetailsCommand.SKU_TYPE_INAPP, "coins_100");
        purchase(billing, "coins_100");
        assertEquals(BillingResponseCode.OK, last().get(1));
        String token = onlyEntry(3).getString("purchaseToken");

        queryPurchases();
        JSONObject owned = onlyEntry(1);
        assertEquals("[\"coins_100\"]", owned.getJSONArray("skus").toString());
        assertEquals(token, owned.getString("purchaseToken"));
        assertEquals(1, owned.getInt("purchaseState"));

        consume(token);
        assertEquals(Arrays.asList("consumeSuccess", token), last());
        queryPurchases();
        assertEquals(Arrays.asList("queryPurchasesResult", "[]"), last());
    }

    @Test
    public void storeErrorsReachTheScriptsWithTheirCodes() {
        // No purchase has this token, so the client answers ITEM_NOT_OWNED and the scripts hear
        // consumeError with that code.
        consume("unknown");
        assertEquals("consumeError", last().get(0));
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, last().get(1));

        // After the connection ends, the client's product and purchase queries answer
        // SERVICE_DISCONNECTED with its message, which reaches both error callbacks unchanged.
        billing.endConnection();
        query(billing, GetSkuDetailsCommand.SKU_TYPE_INAPP, "coins_100");
        assertEquals(Arrays.asList("skuDetailsError", BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected"), last());
        queryPurchases();
        assertEquals(Arrays.asList("queryPurchasesError", BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected"), last());
    }

    @Test
    public void bothPurchaseSerializersWriteTheSameJson() throws JSONException {
        Purchase purchase = new Purchase("{orderId: 'GPA.1', packageName: 'com.alteza.carsuperstar', productIds: ['coins_100'],"
                + " purchaseTime: 5, purchaseState: 1, purchaseToken: 'tok', quantity: 2, autoRenewing: false}", "sig");
        List<Purchase> purchases = Collections.singletonList(purchase);
        String json = billing.purchasesToJson(purchases);
        // The V4 serializer, built here with a null argument, is used only to check that its JSON
        // matches the manager's.
        assertEquals(json, new BillingImplementationV4(null).purchasesToJsonV4(purchases));
        JSONObject entry = new JSONArray(json).getJSONObject(0);
        assertEquals(2, entry.getInt("quantity"));
        assertEquals("sig", entry.getString("signature"));
        // A null list is expected to give an empty JSON array rather than fail.
        assertEquals("[]", billing.purchasesToJson(null));
    }
}
