/*
 * Tests TStorePurchase against IapPlugin. IapPlugin records each request text in sRequests and
 * answers with sAnswer on a new thread, or with an error when sAnswer is null. setUp sets a
 * two-product catalogue, initialises the store with app code APP01 and waits for init's first
 * result. A test's own request is therefore at sRequests index 1, after init's product query.
 */
package com.telvinix.purchase.tstore;

import static com.welberex.testing.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.skplanet.dodo.IapPlugin;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.welberex.testing.TestHost;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TStorePurchaseTest {

    /**
     * coins is consumable with validity 2; sword is non-consumable with validity 1 and price 3300.
     */
    private static final String PRODUCTS = "{\"result\": {\"code\": \"0000\", \"product\": ["
            + "{\"id\": \"coins\", \"name\": \"Coins\", \"kind\": \"consumable\", \"validity\": 2, \"price\": 1100},"
            + "{\"id\": \"sword\", \"name\": \"Sword\", \"type\": \"item\", \"kind\": \"non-consumable\", \"validity\": 1,"
            + " \"price\": 3300, \"purchasability\": true}]}}";

    private final TestHost host = new TestHost();
    private final TStorePurchase store = TStorePurchase.instance;

    @Before
    public void setUp() throws Exception {
        AndroidPurchase.setup(Robolectric.buildActivity(Activity.class).setup().get(), false, host);
        IapPlugin.sRequests.clear();
        IapPlugin.sAnswer = PRODUCTS;
        store.init(Map.of("tstore_app_code", "APP01"));
        waitFor(() -> !host.results.isEmpty());
    }

    /**
     * Runs one request against the given answer and returns every result joined with ", ". It
     * returns as soon as one result has arrived.
     */
    private String answer(String answer, Runnable request) throws Exception {
        host.results.clear();
        IapPlugin.sAnswer = answer;
        request.run();
        waitFor(() -> !host.results.isEmpty());
        return String.join(", ", host.results);
    }

    @Test
    public void initReportsEachConsumableOncePerValidityCount() {
        // Init reports coins twice, once per unit of validity, and does not report the
        // non-consumable sword. The product query sends an empty product_id list.
        assertEquals(List.of("success coins null", "success coins null"), host.results);
        assertEquals("{\"method\":\"request_product_info\",\"param\":{\"appid\":\"APP01\",\"product_id\":[]}}",
                IapPlugin.sRequests.get(0));
    }

    @Test
    public void unlockReportsWhatTheStoreAnswers() throws Exception {
        Map<String, String> sword = Map.of("purchaseId", "sword", "product_name", "Sword");
        // A null answer makes the store reply with an error, reported as code -1. Payment requests
        // are form-encoded, not JSON.
        assertEquals("fail sword -1", answer(null, () -> store.unlock(sword)));
        assertEquals("appid=APP01&product_id=sword&product_name=Sword", IapPlugin.sRequests.get(1));
        assertEquals("success sword null", answer("{\"result\": {\"code\": \"0000\"}}", () -> store.unlock(sword)));
    }

    @Test
    public void queryPurchaseInfoFillsTheProductMapOrFails() throws Exception {
        assertEquals("info sword", answer(PRODUCTS, () -> store.queryPurchaseInfo("sword")));
        Map<String, String> info = host.productInfo.get("sword");
        // The price is given as a double. The rounded form uses digit grouping, and KRW comes from
        // the backend, since the answer has no currency.
        assertEquals("3300.0", info.get("price"));
        assertTrue(info.get("priceRounded").startsWith("3,300"));
        assertEquals("KRW", info.get("currencyCodeValue"));
        assertEquals("Sword", info.get("name"));
        assertEquals("non-consumable", info.get("kind"));
        assertEquals("1", info.get("validity"));
        assertEquals("true", info.get("purchasability"));

        // A sku that is not in the answer fails.
        assertEquals("fail shield -1", answer(PRODUCTS, () -> store.queryPurchaseInfo("shield")));
    }

    @Test
    public void consumeSubtractsPointsOfTheSku() throws Exception {
        assertEquals("fail coins -1", answer(null, () -> store.consume("coins")));
        assertEquals("{\"method\":\"change_product_properties\",\"param\":{\"appid\":\"APP01\","
                + "\"action\":\"subtract_points\",\"product_id\":[\"coins\"]}}", IapPlugin.sRequests.get(1));
    }

    @Test
    public void aBadAnswerIsAFailure() throws Exception {
        Map<String, String> sword = Map.of("purchaseId", "sword");
        // A code other than 0000, empty content and unparsable content each fail with -1.
        assertEquals("fail sword -1", answer("{\"result\": {\"code\": \"9100\"}}", () -> store.unlock(sword)));
        assertEquals("fail sword -1", answer("", () -> store.unlock(sword)));
        assertEquals("fail sword -1", answer("not json", () -> store.unlock(sword)));
    }
}
