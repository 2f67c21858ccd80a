// Stand-in for the Thumzap SDK, a payment and event-tracking service. Its payment menu offers no
// payment of its own and hands every SKU to the native store; what the game reports (tracked
// events, grant results, opened screens) is kept in sReports instead of being sent.
package com.thumzap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ThumzapSDK {

    /** The listener the game registered; Thumzap's server pushes notifications and grants to it. */
    public static ThumzapListener sListener;

    /** What the game reported to Thumzap, in order. */
    public static final List<String> sReports = new ArrayList<>();

    private ThumzapSDK() {
    }

    public static void onCreate(Activity activity, ThumzapListener listener) {
        sListener = listener;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
        sListener = null;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    /** True for the results of Thumzap's own screens; the stand-in opens none. */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static void showNotification(Activity activity, Bundle extras) {
        sReports.add("notification " + extras);
    }

    public static void grantResult(String transactionID, boolean granted) {
        sReports.add("grantResult " + transactionID + " " + granted);
    }

    public static void track(Context context, String event) {
        sReports.add("track " + event);
    }

    public static void track(Context context, String event, JSONObject parameters) {
        sReports.add("track " + event + " " + parameters);
    }

    public static void startThumzapCenter(Activity activity) {
        sReports.add("thumzapCenter");
    }

    /** The payment menu, which closes at once and hands the SKU to the native store. */
    public static void showPaymentMenu(final Activity activity, final String sku) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sListener.onThumzapClosed(activity, ThumzapListener.ThumzapExitCodes.START_NATIVE_STORE, sku);
            }
        });
    }
}
