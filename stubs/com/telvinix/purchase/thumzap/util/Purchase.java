// Stand-in for the in-app billing helper's Purchase: a purchase read from the store's JSON.
package com.telvinix.purchase.thumzap.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    /**
     * Reads only productId; the helper's Purchase also reads order ID, token and state.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mSku = new JSONObject(originalJson).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
