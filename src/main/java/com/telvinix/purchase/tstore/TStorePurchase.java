/*
 * Adapts an IapPlugin payment SDK to the AndroidPurchase interface through one shared instance.
 * init picks the app code and the development or release mode, obtains the plugin and at once
 * queries the product list, so that every consumable with a positive validity is reported as
 * successful once per unit. unlock, consume and queryPurchaseInfo each send a request with a
 * ResponseHandler, which parses the reply and posts onSuccess or onFail to the main thread through
 * sPostCallback. CheckRequest reports failure at once when the plugin hands back no request id.
 * init must run first, because mPlugin and mAppCode are set only there.
 */
package com.telvinix.purchase.tstore;

import android.content.Intent;
import android.os.Bundle;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.telvinix.purchase.tstore.helper.CommandBuilder;
import com.telvinix.purchase.tstore.helper.ConverterFactory;
import com.telvinix.purchase.tstore.helper.ParamsBuilder;
import com.telvinix.purchase.tstore.pdu.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TStorePurchase extends AndroidPurchase {

	private static final String TAG = "TelvinixTStorePurchase";

	private static final String APP_CODE = "tstore_app_code";

    private static final String DEV_MODE = "development";

    private static final String RELEASE_MODE = "release";

	/**
	 * Eager singleton; the private constructor makes this the only instance.
	 */
	public static final TStorePurchase instance = new TStorePurchase();

    private String mAppCode;

    private IapPlugin mPlugin;
    
	private TStorePurchase() {

	}

    /**
     * A null bundle, or one whose "req.id" is null or empty, means the request was not accepted,
     * so the sku fails with -1 right away; with a valid id the outcome arrives later through the
     * ResponseHandler.
     */
    private void CheckRequest(Bundle req, String sku)
    {
        if(req == null) {
            Log.d(TAG, "CheckRequest() request failure");
            onFail(sku, -1);
        }
        else {
            String requestId = req.getString("req.id");
            if(requestId == null || requestId.length() == 0) {
                Log.d(TAG, "CheckRequest() request failure");
                onFail(sku, -1);
            }
        }
    }

	@Override
	public void unlock(Map<String, String> params) {
		// With null params nothing is sent and no callback fires.
		if (params != null) {
			String sku = params.get("purchaseId");
			Log.d(TAG, "unlock(): " + sku);

			// Values absent from params are passed to ParamsBuilder as null.
			ParamsBuilder pb = new ParamsBuilder();
			pb.put("appid", mAppCode);
			pb.put("product_id", sku);
            pb.put("product_name", params.get("product_name"));
			pb.put("tid", params.get("tid"));
			pb.put("bpinfo", params.get("bpinfo"));
			String parameter = pb.build();
			
			Log.d(TAG, "unlock(): " + parameter);

			Bundle req = mPlugin.sendPaymentRequest(parameter, new ResponseHandler(sku) {
                @Override
                public void onSuccess(String sku, Response response) {
                    Log.d(TAG, "unlock(): onSuccess() " + sku);
                    Log.d(TAG, "unlock(): Response " + response.toString());
                    // Success carries no extra data, so null is passed.
                    onSuccessfull(sku, null);
                }
            });

            CheckRequest(req, sku);

		}
	}

	@Override
	public void purchaseCurrency(Map<String, String> params) {
		// Currency purchases take exactly the same payment path as unlock.
		unlock(params);
	}

	@Override
	public boolean isPurchased(String sku) {
		// Always reports not purchased; owned consumables instead reach the caller through
		// updatePurchase during init.
		return false;
	}

	@Override
	public void consume(String sku) {
		Log.d(TAG, "consume(): " + sku);

        CommandBuilder cb = new CommandBuilder();

		// Asks the server to apply the "subtract_points" property change to this sku. On success
		// the handler only logs, so only failures reach the caller.
		String json = cb.changeProductProperties(mAppCode, "subtract_points", sku);

        Log.d(TAG, "consume(): " + json);
		Bundle req = mPlugin.sendCommandRequest(json, new ResponseHandler(sku) {
            @Override
            public void onSuccess(String sku, Response response) {
                Log.d(TAG, "consume: onSuccess() " + sku);
            }
        });

        CheckRequest(req, sku);

	}

	@Override
	public void queryPurchaseInfo(String sku) {
		Log.d(TAG, "queryPurchaseInfo(): " + sku);

        final CommandBuilder cb = new CommandBuilder();
        
		// The query returns every product of the app, and the handler filters for the sku.
		String json = cb.requestProductInfo(mAppCode);
		Log.d(TAG, "queryPurchaseInfo(): " + json);
		Bundle req = mPlugin.sendCommandRequest(json, new ResponseHandler(sku) {
            @Override
            public void onSuccess(String sku, Response response) {
                Log.d(TAG, "queryPurchaseInfo: onSuccess() " + sku);
                boolean exists = false;
                try{
                    // Each product whose id equals the sku triggers its own responseProductInfo
                    // call, so duplicate ids give several callbacks.
                    for (Response.Product product : response.result.product) {

                        // skip if not equal to sku
                        if (product.id.equals(sku)) {

                            exists = true;

                            Map<String, String> productInfo = new HashMap<String, String>();

                            // fill in the map with the product info
                            productInfo.put("purchaseId", product.id);
                            productInfo.put("price", Double.toString(product.price));

                            // Formats in the Korean locale with grouping, after truncating to int;
                            // for example 1500.7 becomes "1,500원".
                            String priceRounded = String.format(Locale.KOREAN, "%,d원",
                                    (int) product.price);

                            // The default-charset bytes are decoded again as ISO-8859-1, so each
                            // byte becomes one char; the same is done for the name below.
                            productInfo.put("priceRounded", new String(priceRounded
                                            .getBytes(), "ISO-8859-1"));
                            productInfo.put("priceValue", Double.toString(product.price));
                            productInfo.put("currencyCodeValue", "KRW");
                            if (product.name != null) {
                                productInfo.put("name", new String(product.name.getBytes(),
                                                "ISO-8859-1"));
                            }
                            if (product.type != null) {
                                productInfo.put("type", product.type);
                            }
                            if (product.kind != null) {
                                productInfo.put("kind", product.kind);
                            }
                            productInfo.put("validity", Integer.toString(product.validity));
                            if (product.startDate != null) {
                                productInfo.put("startDate", product.startDate);
                            }
                            if (product.endDate != null) {
                                productInfo.put("endDate", product.endDate);
                            }
                            productInfo.put("purchasability", Boolean.toString(
                                            product.purchasability));
                            if (product.status != null) {
                                productInfo.put("status", product.status.toString());
                            }

                            Log.d(TAG, "queryPurchaseInfo() valid: " + sku + ", price = " + product.price);

                            responseProductInfo(sku, productInfo);

                        }
                    }

                    // A list with no matching id is reported as failure -1.
                    if (! exists) {
                        onFail(sku, -1);
                    }

                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "ResponseHandler::onSuccess : error has occred while parsing json!");
                    onFail(sku, -1);
                }
            }
        });
        
        CheckRequest(req, sku);
	}

	@Override
	public void restore(Map<String, String> params) {
	}
	
	// DEFAULT

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

    }

    @Override
    public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {

	}
	
	// API initialization 

	@Override
	public void init(Map<String, String> params) {

	    Log.d(TAG, "init with params: " + params.toString());

	    // Params take precedence; a missing or empty value falls back to the string resource named
	    // tstore_app_code.
	    mAppCode = params.get(APP_CODE);
        if (mAppCode == null || mAppCode.isEmpty()) {
            mAppCode = Utils.getStringResource(sActivity, APP_CODE);
        }
        
        // Debug is on only when the "debug" entry equals exactly "true".
        boolean debug = (params.containsKey("debug") && params.get("debug").equals("true")) ? true : false;
        
        // Either the global sIsDebug flag or the params flag selects development mode.
        String mode = (sIsDebug || debug) ? DEV_MODE : RELEASE_MODE;
        
        Log.d(TAG, "init mAppCode: " + mAppCode + ", mode: " + mode);

        /*
        DEV_MODE	개발모드일경우
        RELEASE_MODE	출시모드일 경우
         */
        mPlugin = IapPlugin.getPlugin(sActivity, mode);

		// Must follow getPlugin, since updatePurchase sends through mPlugin.
		updatePurchase();
	}

	@Override
	public void onFail(String sku, int errorCode) {
		// The base callback's third argument is always passed as null.
		super.onFail(sku, errorCode, null);
	}

	/**
	 * For each consumable product with validity n > 0, onSuccessfull is called n times; for
	 * example validity 3 yields three successes for that id. The empty sku means failures here are
	 * reported with "".
	 */
	private void updatePurchase() {
		Log.d(TAG, "updatePurchase()");

        final CommandBuilder cb = new CommandBuilder();

		String json = cb.requestProductInfo(mAppCode);
		Log.d(TAG, "updatePurchase(): " + json);
		Bundle req = mPlugin.sendCommandRequest(json, new ResponseHandler("") {
            @Override
            public void onSuccess(String sku, Response response) {
                Log.d(TAG,"updatePurchase: onSuccess()");

                for (Response.Product product : response.result.product) {
                    if (product.kind != null && product.kind.equals("consumable")) {
                        if (product.validity > 0) {
                            Log.d(TAG, "updatePurchase(): onSuccess() " + product.id + ", count: " + product.validity);
                            for (int i = 0; i < product.validity; i++) {
                                onSuccessfull(product.id, null);
                            }
                        }
                    }
                }
            }
        });

        CheckRequest(req, "");
	}

	/**
	 * Base callback for every request. The sku is captured at construction because the plugin's
	 * callbacks do not carry it, and subclasses override onSuccess, which does nothing by default.
	 */
	private class ResponseHandler implements IapPlugin.RequestCallback
	{
		protected String mSku;

        ResponseHandler(String sku) {
            mSku = sku;
		}

		public void onSuccess(String sku, Response response) {}

        @Override
        public void onResponse(IapResponse data) {

            Log.d(TAG, "onResponse: " + mSku);

            // Null data or a content length of 0 counts as failure.
            if(data != null && data.getContentLength() > 0) {

                final Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());

                String responseString = data.getContentToString();
                Log.d(TAG, "onResponse(): " + responseString);

                // Only a parsed response whose result code is "0000" counts as success; a failed
                // parse or any other code posts onFail.
                if (response == null) {
                    Log.d(TAG, "onResponse(): invalid response data");
                    postOnFail();
                }
                else if (! response.result.code.equals("0000"))
                {
                    Log.d(TAG, "onResponse(): request failed");
                    postOnFail();
                }
                else
                {
                    final String sku = mSku;
                    // Both success and failure are delivered through
                    // sPostCallback.postToMainThread rather than directly from onResponse.
                    sPostCallback.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(sku, response);
                        }
                    });
                }
            } else {
                Log.d(TAG, "onResponse: response data is null");
                postOnFail();
            }
        }

        @Override
        public void onError(String reqid, String errcode, String errmsg) {
            Log.d(TAG, "onError(): identifier:"+reqid+" code:"+errcode+" msg:"+errmsg);
            postOnFail();
        }

        private void postOnFail()
        {
            // Copied into a final local so the posted Runnable can capture it.
            final String sku = mSku;
            sPostCallback.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    onFail(sku, -1);
                }
            });
        }
	}
}
