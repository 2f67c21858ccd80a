/*
 * Plays the engine host for AndroidPurchase in tests. Each callback becomes a short string in
 * results, and product info is kept per sku. The static helpers pump Robolectric's main looper
 * until background work finishes, and read tile names from a game list.
 */
package com.welberex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.welberex.marketing.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game engine's side in the tests: its main thread, and a listener that keeps every result. */
public final class TestHost implements AndroidPurchase.Host {

    /**
     * Thread-safe, because answers can arrive on other threads while the test reads. Entries look
     * like "success gold null" or "fail coins -1".
     */
    public final List<String> results = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> productInfo = new ConcurrentHashMap<>();

    public void postToMainThread(Runnable runnable) {
        // The posted work runs only when a test idles or steps the main looper.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void onPurchaseSuccess(String sku, PurchaseMessage message) {
        results.add("success " + sku + " " + message);
    }

    public void onPurchaseFail(String sku, int errorCode, PurchaseMessage message) {
        // The message is left out, so a failure string holds only the sku and the code.
        results.add("fail " + sku + " " + errorCode);
    }

    public void onProductInfo(String sku, Map<String, String> info) {
        productInfo.put(sku, info);
        results.add("info " + sku);
    }

    public void onCustomBillingResponse(Map<String, String> response) {
        results.add("custom " + response);
    }

    /** Runs the main thread until the condition gives a value other than null or false. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // 500 tries with 20 ms sleeps give about ten seconds, plus idle time, before the timeout.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Returning the value lets callers wait for a result and take it in one step, as with
            // an Intent.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    /** The names on the tiles of a GameListView, in order. */
    public static List<String> tileNames(View gameList) {
        // The list's first child holds the tiles, and each tile shows its name in R.id.text.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) gameList).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            names.add(((TextView) tiles.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }
}
