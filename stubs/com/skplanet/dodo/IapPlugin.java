// Stand-in for the T store SDK's IapPlugin, the store's payment and command service. It sells
// nothing: every request is answered with an error, unless a test's own call has set the content
// that the store answers. Answers come later, off the caller's thread.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqid, String errcode, String errmsg);
    }

    /** The content the store answers to every request; null, the default, answers an error. */
    public static volatile String sAnswer;

    /** The requests sent to the store, in order. */
    public static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());

    private static final AtomicInteger sLastRequestId = new AtomicInteger();

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public Bundle sendPaymentRequest(String params, RequestCallback callback) {
        return send(params, callback);
    }

    public Bundle sendCommandRequest(String json, RequestCallback callback) {
        return send(json, callback);
    }

    private Bundle send(String request, final RequestCallback callback) {
        sRequests.add(request);
        final String requestId = "req." + sLastRequestId.incrementAndGet();
        final String answer = sAnswer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    callback.onError(requestId, "9999", "The store is not available");
                } else {
                    callback.onResponse(new IapResponse(answer));
                }
            }
        }).start();
        Bundle result = new Bundle();
        result.putString("req.id", requestId);
        return result;
    }
}
