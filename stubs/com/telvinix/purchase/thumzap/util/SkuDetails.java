// Stand-in for the in-app billing helper's SkuDetails: a product read from the store's JSON.
package com.telvinix.purchase.thumzap.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public double getPriceAmount() {
        return mJson.optLong("price_amount_micros") / 1000000.0;
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }
}
