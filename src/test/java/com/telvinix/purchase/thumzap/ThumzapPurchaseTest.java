/*
 * Tests ThumzapPurchase through AndroidPurchase, with a TestHost collecting results and with
 * IabHelper's store and ThumzapSDK's report list cleared in setUp. One RSA key pair, made once per
 * class, signs purchase data, and its public half goes to init as public_key. Purchases therefore
 * pass Security checks only when signed with that pair. Results are posted to the main looper, so
 * tests idle it or use waitFor before asserting.
 */
package com.telvinix.purchase.thumzap;

import static com.welberex.testing.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvinix.purchase.googlev3.Security;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.telvinix.purchase.thumzap.util.IabHelper;
import com.telvinix.purchase.thumzap.util.Purchase;
import com.telvinix.purchase.thumzap.util.SkuDetails;
import com.thumzap.api.ThumzapSDK;
import com.welberex.testing.TestHost;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumzapPurchaseTest {

    /**
     * Static and made once in makeKeys, because generating an RSA pair for every test would be
     * slow.
     */
    private static KeyPair keys;

    private final TestHost host = new TestHost();
    private final ThumzapPurchase billing = ThumzapPurchase.instance;
    private Activity game;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidPurchase.setup(game, false, host);
        IabHelper.sStore.mPurchaseMap.clear();
        IabHelper.sStore.mSkuMap.clear();
        ThumzapSDK.sReports.clear();
        sell("gold", "$1.99");
        // The comma decimal is kept: ownedSkus expects the price "0,99" with only the symbol
        // dropped.
        sell("gems", "€0,99");
    }

    private void init() {
        // The public key in X.509 encoding, as Base64.
        billing.init(Map.of("public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        // Runs the setup and inventory callbacks that IabHelper posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sell(String sku, String price) throws Exception {
        // Every product has the same micros amount and USD code; only the price string differs.
        IabHelper.sStore.mSkuMap.put(sku, new SkuDetails("{\"productId\": \"" + sku + "\", \"title\": \"" + sku
                + " title\", \"price\": \"" + price + "\", \"price_amount_micros\": 1990000, \"price_currency_code\": \"USD\"}"));
    }

    private static String purchaseData(String sku) {
        return "{\"productId\": \"" + sku + "\", \"orderId\": \"order-" + sku + "\"}";
    }

    /**
     * A SHA1withRSA signature over the UTF-8 bytes, in Base64, which Security.verifyPurchase
     * accepts for this key.
     */
    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void anUnpaidUnlockFailsAndTheItemStaysUnpurchased() throws Exception {
        init();
        host.results.clear();
        billing.unlock(Map.of("purchaseId", "gold"));
        waitFor(() -> !host.results.isEmpty());
        // The flow closes as cancelled, and the failure reaches the host with an empty sku and
        // code -1.
        assertEquals(List.of("fail  -1"), host.results);
        assertFalse(billing.isPurchased("gold"));
        assertEquals(List.of("track storeStarted", "track storeFailed"), ThumzapSDK.sReports);
    }

    @Test
    public void aSignedStoreResultIsReportedWithItsMessageAndConsumeMakesItAvailableAgain() throws Exception {
        // Asked before init, so gold's details can come with the first inventory query; the
        // success message later carries its title and price.
        billing.queryPurchaseInfo("gold");
        init();
        host.results.clear();
        billing.unlock(Map.of("purchaseId", "gold"));
        // Runs only the task that starts the purchase flow. The signed result below therefore
        // reaches handleActivityResult before the posted cancel, which then finds no listener and
        // is ignored.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String data = purchaseData("gold");
        // Must equal the request code the backend starts the flow with, or handleActivityResult
        // ignores the result.
        billing.handleActivityResult(12379, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, sign(data)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, host.results.size());
        String success = host.results.get(0);
        assertTrue(success, success.startsWith("success gold {"));
        assertTrue(success, success.contains("\"billing\":\"Thumzap\"") && success.contains("\"title\":\"gold title\"")
                && success.contains("\"price\":\"$1.99\"") && success.contains("\"errorCode\":0"));
        assertTrue(billing.isPurchased("gold"));

        // Consuming clears both the backend's own record and the store's purchase.
        billing.consume("gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.isPurchased("gold"));
        assertFalse(IabHelper.sStore.hasPurchase("gold"));
    }

    @Test
    public void ownedSkusAndPricesFromTheInventoryAreReported() throws Exception {
        String data = purchaseData("gems");
        IabHelper.sStore.mPurchaseMap.put("gems", new Purchase(data, sign(data)));
        // Carries gems' signature over different data, so the inventory query drops it and forged
        // is not owned.
        IabHelper.sStore.mPurchaseMap.put("forged", new Purchase(purchaseData("forged"), sign(data)));
        sell("forged", "$5");
        init();
        // Owned purchases found at init are reported as successes with a null message.
        assertTrue(host.results.contains("success gems null"));
        assertTrue(billing.isPurchased("gems"));
        assertFalse(billing.isPurchased("forged"));
        assertEquals("0,99", host.productInfo.get("gems").get("price"));

        billing.queryPurchaseInfo("gold");
        billing.refreshPurchasesInfo();
        shadowOf(Looper.getMainLooper()).idle();
        // Holds only the sku and the price, with the $ removed.
        assertEquals(Map.of("purchaseId", "gold", "price", "1.99"), host.productInfo.get("gold"));
    }

    @Test
    public void debugModeReportsTheRealSku() throws Exception {
        // In debug mode, unlock succeeds without the store and every sku counts as purchased.
        AndroidPurchase.setup(game, true, host);
        init();
        host.results.clear();
        billing.unlock(Map.of("purchaseId", "gold"));
        waitFor(() -> !host.results.isEmpty());
        assertEquals(List.of("success gold null"), host.results);
        assertTrue(billing.isPurchased("any sku"));
    }

    @Test
    public void gameEventsAreTracked() throws Exception {
        init();
        billing.onEvent("levelUp", Map.of("level_number", "3"));
        billing.onEvent("START_TUTORIAL", null);
        billing.onEvent("SHOP_ENTERED", null);
        shadowOf(Looper.getMainLooper()).idle();
        // level_number is sent as current_level. START_TUTORIAL adds nothing, and SHOP_ENTERED
        // adds shopEntered and then thumzapCenter.
        assertEquals(List.of("track levelUp {\"current_level\":\"3\"}", "track shopEntered", "thumzapCenter"),
                ThumzapSDK.sReports);
    }

    @Test
    public void grantsThatTheFixedKeyRefusesGrantNothing() throws Exception {
        init();
        String sku = purchaseData("gold");
        String credits = "{\"productId\": \"coins\", \"amount\": 500}";
        // Grant checks use a key fixed in the backend, not public_key, so data signed with the
        // test pair is refused and the host hears nothing.
        ThumzapSDK.sListener.grantSku("t1", sku, sign(sku));
        ThumzapSDK.sListener.grantCredits("t2", credits, sign(credits));
        assertEquals(List.of("grantResult t1 false", "grantResult t2 false"), ThumzapSDK.sReports);
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void securityAcceptsOnlyDataSignedByTheKey() throws Exception {
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = purchaseData("gold");
        assertTrue(Security.verifyPurchase(key, data, sign(data)));
        // Data other than what was signed, and text that is not a signature, both fail
        // verification.
        assertFalse(Security.verifyPurchase(key, purchaseData("gems"), sign(data)));
        assertFalse(Security.verifyPurchase("", data, sign(data)));
        assertFalse(Security.verifyPurchase(key, data, "not a signature"));
    }
}
