package com.telvinix.purchase.thumzap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.googlev3.Security;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.telvinix.purchase.thumzap.util.IabHelper;
import com.telvinix.purchase.thumzap.util.IabResult;
import com.telvinix.purchase.thumzap.util.Inventory;
import com.telvinix.purchase.thumzap.util.Purchase;
import com.telvinix.purchase.thumzap.util.SkuDetails;
import com.thumzap.api.ThumzapListener;
import com.thumzap.api.ThumzapSDK;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase backend that drives billing through Thumzap and IabHelper. Per-SKU purchase state is
 * kept in the "PurchasingStates" preferences as PurchaseStates ordinals, so it survives restarts.
 * Only the single static instance exists because the constructor is private.
 */
public final class ThumzapPurchase extends AndroidPurchase {

	public static final ThumzapPurchase instance = new ThumzapPurchase();

	private static final String LEVEL_NUMBER_PARAMETER = "level_number";
	private static final String START_TUTORIAL = "START_TUTORIAL";
	private static final String BASE64_PUBLIC_KEY = "MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEArVZo5RL8u0QHf5jcygbsa7qT7XEElnG8U5M45ivTOLUXlT46rD6nhtKkpCCrLP3a9d6D/HdjVuG9SrlDLxITnIO7wLiOZdfU0jnYMnDAij6eVWZMGFE0+uh+HuV2GiuCbWnXFGiFuS0GzrU3LS/yTGFxkCjYnrQxgFfjRQkD/n8eu6c9PFNMOcTDUAWSuo9eD8OJcH8ifYauY7+ZdtZWG4tVp7HAruKaTvmTbX/hzL57+OzuDdFAus+rLvVQrgRRbj03Lr7fX4q6xLKj5HY1dXovlZGhclYTVpA3RVLxJyMbm5MGFZn3X2ZK6+ZNMwYwKen1gTap6/VW7vYVN+ZgDwIBEQ==";
	private static final int RC_REQUEST = 12379;
	private static final String PURCHASING_STATES = "PurchasingStates";
	private static final String PARAMETER_PUBLIC_KEY = "public_key";
	private static final String TEST_SKU = "android.test.purchased";
	private static final String TAG = "TelvinixBillingThumzap";

	private IabHelper mHelper;
	private static Inventory mInventory;
	private final Map<String, Purchase> mPurchases = new HashMap<>();
	private final Map<String, String> mEventNames = new HashMap<>();
	/**
	 * Polled in FIFO order. poll() returns null once the queue is empty.
	 */
	private final Queue<String> mStackDebugSkus = new LinkedList<>();

	/**
	 * Ordinals are what gets persisted. Reordering or inserting constants changes the meaning of
	 * states already stored on devices. AVAILABLE (0) is also the default for SKUs never written.
	 */
	private enum PurchaseStates {
		AVAILABLE, PENDING, PURCHASED
	}

	private ThumzapPurchase() {}

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // A failed query keeps the previous mPurchases and mInventory rather than clearing
            // them.
            if (result == null || inventory == null || result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            mPurchases.clear();
            mPurchases.putAll(inventory.mPurchaseMap);
            // mInventory must be assigned before the price loop below, because
            // processResponsePurchaseInfo reads it and returns early while it is null.
            mInventory = inventory;
            final Set<String> skusSet = inventory.mSkuMap.keySet();
            for (String sku : skusSet) {
                if (inventory.hasPurchase(sku)) {
                    onAlreadyPurchased(sku);
                }
            }
            final List<SkuDetails> skus = mInventory.getAllSkus();
            for (SkuDetails skuDetails : skus) {
               if (skuDetails != null) {
                   processResponsePurchaseInfo(skuDetails.getSku());
               }
            }
            
            Log.d(TAG, "Initial inventory query finished.");
        }
    };

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			String sku = "";

			if (purchase != null) {
				sku = purchase.getSku();
			}

			// In debug mode the result is not checked. Every callback counts as a success on
			// TEST_SKU, even when purchase is null.
			if (sIsDebug) {
				Log.d(TAG, "Purchase successful.");
				sku = TEST_SKU;
				mPurchases.put(sku, purchase);
				purchaseSuccessfull(sku, null);
			} else {
				// Built before the success check so the error code and message reach the game.
				// buildPurchaseMessage reads mInventory for SKU details.
				final PurchaseMessage message = buildPurchaseMessage(result, purchase);
				if (result.isFailure()) {
					Log.e(TAG, "Error purchasing: " + result);
					purchaseFailed(sku);
				} else {
					Log.d(TAG, "Purchase successful.");
					mPurchases.put(sku, purchase);
					purchaseSuccessfull(sku, message);					
				}
			}
		}
	};

	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				// Resetting to AVAILABLE makes isPurchased false and stops consume() from
				// consuming the same SKU again.
				changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

    @Override
    public void onDestroy() {
        try {
            // Exceptions from the SDK lifecycle hooks are printed and swallowed so the host
            // activity's lifecycle continues.
            ThumzapSDK.onDestroy(sActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            ThumzapSDK.onNewIntent(sActivity, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onRestart() {
	}

	@Override
	public void unlock(final Map<String, String> parameters) {
		if (parameters != null) {
		    final String sku = parameters.get("purchaseId");
			startPurchase(sku);
		}
	}

	@Override
	public void purchaseCurrency(final Map<String, String> parameters) {
		unlock(parameters);
	}

	@Override
	public boolean isPurchased(final String sku) {
		// In debug mode every SKU maps to TEST_SKU, so all SKUs share one stored state.
		final String useSku = sIsDebug ? TEST_SKU : sku;
		return readPurchaseState(useSku) == PurchaseStates.PURCHASED.ordinal();
	}

	@Override
	public void consume(final String sku) {
		final String useSku = sIsDebug ? TEST_SKU : sku;
		final Purchase purchase = mPurchases.get(useSku);

		// Both conditions are needed: an in-memory Purchase object to consume, and a persisted
		// PURCHASED state.
		if (purchase != null && readPurchaseState(useSku) == PurchaseStates.PURCHASED.ordinal()) {
			startBillingAsyncOperation(new BillingAsyncOperation() {
				@Override
				public void doTry() {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}

				@Override
				public void doCatch() {
					// Re-entering consume() re-checks both conditions. If the retry throws again,
					// startBillingAsyncOperation schedules another one, so retries repeat every 3
					// seconds until the call succeeds or the state changes.
					consume(useSku);
				}
			});
		}
	}

	@Override
	protected void onAlreadyPurchased(final String sku) {
		String useSku = sku;
		if (sIsDebug) {
            useSku = mStackDebugSkus.poll();            
			Log.d(TAG, "[Debug mode] Real sku is: "+ useSku);
		}
		changePurchaseState(useSku, PurchaseStates.PURCHASED.ordinal());
		super.onAlreadyPurchased(useSku);
	}

	private void init(final String publicKey) {
		mHelper = new IabHelper(sActivity, publicKey);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}
				Log.d(TAG, "Setup successful. Querying inventory.");
				startBillingAsyncOperation(new BillingAsyncOperation() {
                    @Override
                    public void doTry() {
                        mHelper.queryInventoryAsync(true, mSkuContainer, mGotInventoryListener);
                    }

                    @Override
                    public void doCatch() {
                        // The retry repeats the same query with the same SKU container and
                        // listener.
                        mHelper.queryInventoryAsync(true, mSkuContainer, mGotInventoryListener);
                    }
                });
			}
		});

		ThumzapSDK.onCreate(sActivity, new ThumzapListener() {
            @Override
            public void onIncomingNotification(Bundle extras) {
                Log.i("THUMZAP", "OnIncomingInformation. Incoming extras = " + extras.toString());
                ThumzapSDK.showNotification(sActivity, extras);
            }

            @Override
            public void grantSku(String transactionID, String data, String signature) {
                boolean skuSuccessfulyGranted = false;
                final String key = "MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEArVZo5RL8u0QHf5jcygbsa7qT7XEElnG8U5M45ivTOLUXlT46rD6nhtKkpCCrLP3a9d6D/HdjVuG9SrlDLxITnIO7wLiOZdfU0jnYMnDAij6eVWZMGFE0+uh+HuV2GiuCbWnXFGiFuS0GzrU3LS/yTGFxkCjYnrQxgFfjRQkD/n8eu6c9PFNMOcTDUAWSuo9eD8OJcH8ifYauY7+ZdtZWG4tVp7HAruKaTvmTbX/hzL57+OzuDdFAus+rLvVQrgRRbj03Lr7fX4q6xLKj5HY1dXovlZGhclYTVpA3RVLxJyMbm5MGFZn3X2ZK6+ZNMwYwKen1gTap6/VW7vYVN+ZgDwIBEQ==";
                // Only a verified payload is granted. grantResult is reported either way, with
                // false when verification fails.
                if(Security.verifyPurchase(key, data, signature)) {
                    String productId = "";
                    try {
                        JSONObject jData = new JSONObject(data);
                        productId = jData.optString("productId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    purchaseSuccessfull(productId, null);
                    skuSuccessfulyGranted = true;
                }
                ThumzapSDK.grantResult(transactionID, skuSuccessfulyGranted);
            }

            @Override
            public void grantCredits(String transactionID, String data, String signature) {
                boolean skuSuccessfulyGranted = false;
                final String key = "MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEArVZo5RL8u0QHf5jcygbsa7qT7XEElnG8U5M45ivTOLUXlT46rD6nhtKkpCCrLP3a9d6D/HdjVuG9SrlDLxITnIO7wLiOZdfU0jnYMnDAij6eVWZMGFE0+uh+HuV2GiuCbWnXFGiFuS0GzrU3LS/yTGFxkCjYnrQxgFfjRQkD/n8eu6c9PFNMOcTDUAWSuo9eD8OJcH8ifYauY7+ZdtZWG4tVp7HAruKaTvmTbX/hzL57+OzuDdFAus+rLvVQrgRRbj03Lr7fX4q6xLKj5HY1dXovlZGhclYTVpA3RVLxJyMbm5MGFZn3X2ZK6+ZNMwYwKen1gTap6/VW7vYVN+ZgDwIBEQ==";
                if(Security.verifyPurchase(key, data, signature)) {
                    final Map<String, String> credits_params = new HashMap<String, String>();
                    try {
                        final JSONObject data_json = new JSONObject(data);
                        final String productId = data_json.optString("productId");
                        // optInt gives 0 when "amount" is absent, so the map then holds "0".
                        final int amount = data_json.optInt("amount");
                        final String amount_str = Integer.toString(amount);
                        credits_params.put("product_id", productId); 
                        credits_params.put("amount", amount_str); 
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If parsing fails, an empty map is passed on.
                    onCustomBillingResponse(credits_params);
                    skuSuccessfulyGranted = true;
                }
                ThumzapSDK.grantResult(transactionID, skuSuccessfulyGranted);
            }

            @Override
            public void onThumzapClosed(Context context, ThumzapExitCodes exitCode, String details) {
            	super.onThumzapClosed(context, exitCode, details);
            	// details is passed to launchPurchaseFlow as the SKU. RC_REQUEST routes the result
            	// back through handleActivityResult.
            	if (exitCode == ThumzapExitCodes.START_NATIVE_STORE) {
                        mHelper.launchPurchaseFlow(sActivity, details, "inapp",
							RC_REQUEST, mPurchaseFinishedListener, "");
				}
            }
        });
		
		// Set after startSetup and ThumzapSDK.onCreate have been called on the new helper.
		mHelper.setThumzapSignaturePublicKey(BASE64_PUBLIC_KEY);
	}

	private void startPurchase(final String sku) {
		Log.i(TAG, "Starting purchase with SKU: " + sku);
		final String useSku = sIsDebug ? TEST_SKU : sku;
		if (sIsDebug) {
			mStackDebugSkus.add(sku);
		}
		// Marked PENDING before the menu opens. A failed purchase sets it back to AVAILABLE, and a
		// successful one to PURCHASED.
		changePurchaseState(useSku, PurchaseStates.PENDING.ordinal());		
		mHelper.launchChoosePaymentMethodMenu(sActivity, useSku, true);
		onEvent("PLAYSTORE_PURCHASE_STARTED");
	}

	private void changePurchaseState(final String key, final int value) {
		final SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		// apply() writes to disk asynchronously. The in-memory preferences update at once, so
		// readPurchaseState sees the new value immediately.
		editor.apply();
	}

	private int readPurchaseState(final String key) {
		final SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
		return settings.getInt(key, PurchaseStates.AVAILABLE.ordinal());
	}

	@Override
	public void init(Map<String, String> params) {
		// With null params nothing is set up: mHelper stays null and no event names are mapped.
		if (params != null) {
			// Maps game event names to Thumzap tracking names. Names not listed here are tracked
			// as null.
			mEventNames.put("GAME_INITIALIZED", "gameInitialized");
			mEventNames.put("GAME_STARTED", "gameStarted");
			mEventNames.put("MATCH_LOST", "matchLost");
			mEventNames.put("SHOP_ENTERED", "shopEntered");
			mEventNames.put("PLAYSTORE_PURCHASE_STARTED", "storeStarted");
			mEventNames.put("PLAYSTORE_PURCHASE_SUCCESS", "storeSuccess");
			mEventNames.put("PLAYSTORE_PURCHASE_FAILURE", "storeFailed");
			final String publicKey = findParameter(params, PARAMETER_PUBLIC_KEY);
			init(publicKey);
		}
	}

    @Override
    public void onResume() {
        Log.d(TAG, "resume");
        try {
            ThumzapSDK.onResume(sActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onPause() {
		Log.d(TAG, "pause");
        try {
            ThumzapSDK.onPause(sActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	@Override
	public void onEvent(final String eventName, final Map<String, String> parameters) {
		// levelUp requires a non-null parameters map that carries "level_number".
		if ("levelUp".equals(eventName)) {
			onLevelFinished(parameters.get(LEVEL_NUMBER_PARAMETER));
		} else if (START_TUTORIAL.equals(eventName)) {
			startTutorial();
		} else {
			onEvent(eventName);
		}
	}

	private void onEvent(final String eventName) {
		Log.i(TAG, "event " + mEventNames.get(eventName) + " tracked");
		ThumzapSDK.track(sActivity.getApplicationContext(), mEventNames.get(eventName));
	}

	private void onLevelFinished(final String currentLevel) {
	    final JSONObject json = new JSONObject();
	    try {
            json.put("current_level", currentLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

	    Log.i(TAG, "levelUp for level " + json.toString() + " tracked");
		ThumzapSDK.track(sActivity.getApplicationContext(),"levelUp", json);
	}


	@Override
	public void handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		Log.i("Thumzap", "onActivityResult(" + requestCode + "," + resultCode + "," + intent);		
        // ThumzapSDK gets the result first. Only results it does not handle go to IabHelper.
        if (!ThumzapSDK.handleActivityResult(sActivity, requestCode, resultCode, intent)) {
            mHelper.handleActivityResult(requestCode, resultCode, intent);
        }
	}

	private void purchaseSuccessfull(final String sku, final PurchaseMessage message) {
		final String useSku = sIsDebug ? TEST_SKU : sku;
		changePurchaseState(useSku, PurchaseStates.PURCHASED.ordinal());
		if (sIsDebug) {
            // In debug mode the game is told about the queued real SKU, not TEST_SKU. If the queue
            // is empty, no success callback is sent, but the state is still written and the
            // success event is still tracked.
            final String useSku2 = mStackDebugSkus.poll();
            Log.d(TAG, "[Debug mode] Real sku is: "+ useSku2);
            if(useSku2 != null) {
                onSuccessfull(useSku2, message);
            }
		} else {
            onSuccessfull(sku, message);
		}
		onEvent("PLAYSTORE_PURCHASE_SUCCESS");
	}

	private void purchaseFailed(final String sku) {
		final String useSku = sIsDebug ? TEST_SKU : sku;
		changePurchaseState(useSku, PurchaseStates.AVAILABLE.ordinal());
		if (sIsDebug) {
            final String useSku2 = mStackDebugSkus.poll();            
            Log.e(TAG, "Here 1");
            onFail(useSku2, -1, null);
		} else {
            Log.e(TAG, "Here 2");
			onFail(sku, -1, null);
		}
		onEvent("PLAYSTORE_PURCHASE_FAILURE");
	}

	/**
	 * Runs the operation at once. If it throws, waits 3 seconds on a worker thread so the main
	 * thread is not blocked, then runs doCatch on the main thread. An exception from doCatch is
	 * only printed here.
	 */
	private void startBillingAsyncOperation(final BillingAsyncOperation billingOperation) {
		try {
			billingOperation.doTry();
		} catch (Exception e) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sPostCallback.postToMainThread(new Runnable() {
						@Override
						public void run() {
							try {
								billingOperation.doCatch();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}).start();
		}
	}

	private interface BillingAsyncOperation {
		void doTry();
		void doCatch();
	}

	private void startTutorial() {
		sPostCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				ThumzapSDK.startThumzapCenter(sActivity);
			}
		});
	}

	/**
	 * Error fields are filled only when result is non-null. Product fields are filled only when
	 * the inventory knows the SKU.
	 */
	private PurchaseMessage buildPurchaseMessage(IabResult result, Purchase purchase) {
		final PurchaseMessage message = PurchaseMessage.create().setBilling("Thumzap");

		if (result != null) {
			message.setErrorCode(result.getResponse());
			message.setErrorMessage(result.getMessage());
		}

		if (purchase != null) {
			message.setData(purchase.getOriginalJson());
			message.setSignature(purchase.getSignature());

			final SkuDetails skuDetails = mInventory.getSkuDetails(purchase.getSku());
			if (skuDetails != null) {
				message.setId(purchase.getSku());
				message.setTitle(skuDetails.getTitle());
				message.setDescription(skuDetails.getDescription());
				message.setPrice(skuDetails.getPrice());
				message.setPriceAmount(skuDetails.getPriceAmount());
				message.setCurrencyCode(skuDetails.getPriceCurrencyCode());
			}
		}
		return message;
	}
	
    private void processResponsePurchaseInfo(final String sku) {
        if (mInventory == null) {
            Log.d(TAG, "Inventory is null!");
            return;
        }
        final SkuDetails skuDetails = mInventory.getSkuDetails(sku);
        if (skuDetails != null) {
            String price = skuDetails.getPrice();
            // keep only the numeric part of the formatted price
            final Pattern digitsPattern = Pattern.compile("([^0-9]*)([0-9\\s]+[\\.,]*[0-9\\s]*)(.*)");
            price = digitsPattern.matcher(price).replaceAll("$2");
            final Map<String, String> purchaseInfo = new HashMap<String, String>();
            purchaseInfo.put("purchaseId", sku); 
            purchaseInfo.put("price", price); 
            responseProductInfo(sku, purchaseInfo);
        }
    }
    
    @Override
    public void queryPurchaseInfo(String productId) {
        super.queryPurchaseInfo(productId);
        // Answered from the cached inventory. If no inventory query has succeeded yet, nothing is
        // reported.
        processResponsePurchaseInfo(productId);
    }

	@Override
	public void refreshPurchasesInfo() {
		Log.d(TAG, "Setup successful. Refresh inventory.");
		startBillingAsyncOperation(new BillingAsyncOperation() {
			@Override
			public void doTry() {
				mHelper.queryInventoryAsync(true, mSkuContainer, mGotInventoryListener);
			}

			@Override
			public void doCatch() {
				mHelper.queryInventoryAsync(true, mSkuContainer, mGotInventoryListener);
			}
		});
	}

}
