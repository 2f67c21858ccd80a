package com.telvinix.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a backend tells the game about a purchase; toString gives it as JSON.
 */
public final class PurchaseMessage {

    private final JSONObject mFields = new JSONObject();

    private PurchaseMessage() {
    }

    public static PurchaseMessage create() {
        return new PurchaseMessage();
    }

    private PurchaseMessage put(String name, Object value) {
        try {
            mFields.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
        return this;
    }

    public PurchaseMessage setBilling(String billing) {
        return put("billing", billing);
    }

    public PurchaseMessage setErrorCode(int errorCode) {
        return put("errorCode", errorCode);
    }

    public PurchaseMessage setErrorMessage(String errorMessage) {
        return put("errorMessage", errorMessage);
    }

    public PurchaseMessage setData(String data) {
        return put("data", data);
    }

    public PurchaseMessage setSignature(String signature) {
        return put("signature", signature);
    }

    public PurchaseMessage setId(String id) {
        return put("id", id);
    }

    public PurchaseMessage setTitle(String title) {
        return put("title", title);
    }

    public PurchaseMessage setDescription(String description) {
        return put("description", description);
    }

    public PurchaseMessage setPrice(String price) {
        return put("price", price);
    }

    public PurchaseMessage setPriceAmount(double priceAmount) {
        return put("priceAmount", priceAmount);
    }

    public PurchaseMessage setCurrencyCode(String currencyCode) {
        return put("currencyCode", currencyCode);
    }

    @Override
    public String toString() {
        return mFields.toString();
    }
}
