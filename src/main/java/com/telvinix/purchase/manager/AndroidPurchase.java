package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the purchase backends that the game engine drives. The host calls setup once, then
 * init, the purchase calls and the lifecycle calls of the backend it uses; results reach it
 * through its Host.
 */
public abstract class AndroidPurchase {

    /**
     * The game engine's side: its main thread, and the listener of purchase results.
     */
    public interface Host {
        void postToMainThread(Runnable runnable);

        void onPurchaseSuccess(String sku, PurchaseMessage message);

        void onPurchaseFail(String sku, int errorCode, PurchaseMessage message);

        void onProductInfo(String sku, Map<String, String> productInfo);

        void onCustomBillingResponse(Map<String, String> response);
    }

    public static Activity sActivity;
    public static boolean sIsDebug;
    public static Host sPostCallback;

    /** The SKUs asked for by queryPurchaseInfo, handed to the inventory query. */
    protected final List<String> mSkuContainer = new ArrayList<>();

    public static void setup(Activity activity, boolean isDebug, Host host) {
        sActivity = activity;
        sIsDebug = isDebug;
        sPostCallback = host;
    }

    public abstract void init(Map<String, String> params);

    public abstract void unlock(Map<String, String> params);

    public abstract void purchaseCurrency(Map<String, String> params);

    public abstract boolean isPurchased(String sku);

    public abstract void consume(String sku);

    public void queryPurchaseInfo(String sku) {
        if (!mSkuContainer.contains(sku)) {
            mSkuContainer.add(sku);
        }
    }

    public void refreshPurchasesInfo() {
    }

    public void restore(Map<String, String> params) {
    }

    public void onEvent(String eventName, Map<String, String> params) {
    }

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onRestart();

    public abstract void onDestroy();

    public void onNewIntent(Intent intent) {
    }

    protected void onSuccessfull(String sku, PurchaseMessage message) {
        sPostCallback.onPurchaseSuccess(sku, message);
    }

    protected void onFail(String sku, int errorCode, PurchaseMessage message) {
        sPostCallback.onPurchaseFail(sku, errorCode, message);
    }

    public void onFail(String sku, int errorCode) {
        onFail(sku, errorCode, null);
    }

    /** Reports a SKU that the store says is owned as purchased. */
    protected void onAlreadyPurchased(String sku) {
        onSuccessfull(sku, null);
    }

    protected void responseProductInfo(String sku, Map<String, String> productInfo) {
        sPostCallback.onProductInfo(sku, productInfo);
    }

    protected void onCustomBillingResponse(Map<String, String> response) {
        sPostCallback.onCustomBillingResponse(response);
    }

    /** The parameter of that name, else the application's string resource of that name. */
    protected String findParameter(Map<String, String> params, String name) {
        final String value = params.get(name);
        return value != null ? value : Utils.getStringResource(sActivity, name);
    }
}
