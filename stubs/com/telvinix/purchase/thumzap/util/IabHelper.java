// Stand-in for the Play in-app billing helper with Thumzap's payment-menu calls. The store it
// talks to (sStore) sells nothing and holds no purchases unless a test's own call fills it; its
// purchase screen closes as cancelled unless the host hands on a signed result first. Every
// purchase is checked against the key the helper was created with, as the Play helper does.
// Listeners are answered on the main thread.
package com.telvinix.purchase.thumzap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telvinix.purchase.googlev3.Security;
import com.thumzap.api.ThumzapSDK;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The store: the products it sells and the purchases the user owns. */
    public static final Inventory sStore = new Inventory();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Ignores its argument, where the Play helper's flag turns on its debug logging.
     */
    public void enableDebugLogging(boolean enable) {
    }

    /** The stand-in's payment menu sells nothing itself, so it has no Thumzap purchase to check. */
    public void setThumzapSignaturePublicKey(String base64PublicKey) {
    }

    /**
     * Reports success on the next main-loop pass without binding to any billing service, where the
     * Play helper connects to Google Play first and can report a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (Purchase purchase : sStore.mPurchaseMap.values()) {
            if (Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature())) {
                inventory.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }
        if (querySkuDetails) {
            Set<String> skus = new HashSet<>(inventory.mPurchaseMap.keySet());
            skus.addAll(moreSkus);
            for (String sku : skus) {
                if (sStore.getSkuDetails(sku) != null) {
                    inventory.mSkuMap.put(sku, sStore.getSkuDetails(sku));
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchChoosePaymentMethodMenu(Activity activity, String sku, boolean showNativeStore) {
        ThumzapSDK.showPaymentMenu(activity, sku);
    }

    /**
     * Does not check that setup has finished, where the Play helper throws IllegalStateException
     * when it has not.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    /** Takes the result of the store's purchase screen; false when no purchase waits for it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        mPurchaseListener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
            listener.onIabPurchaseFinished(
                    new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(purchaseData, signature);
            sStore.mPurchaseMap.put(purchase.getSku(), purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
        }
        return true;
    }

    /**
     * Removes the purchase at once on the caller's thread, where the Play helper consumes it on a
     * background thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        sStore.mPurchaseMap.remove(purchase.getSku());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed."));
            }
        });
    }
}
