package com.welberex.marketing.moregames;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The publisher server's address, set by the system property "welberex.server", and the requests
 * that the screens send to it off the main thread.
 */
public final class PublisherRequest {

    private static final String TAG = "PublisherRequest";

    private PublisherRequest() {
    }

    public static String serverAddress() {
        return System.getProperty("welberex.server", "https://games.publisher.example");
    }

    /**
     * Sends the request to the server's path; onSuccess, when given, runs on the main thread
     * after the server accepted it.
     */
    static void send(final String method, final String path, final String body, final Runnable onSuccess) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(serverAddress() + path).openConnection();
                    c.setRequestMethod(method);
                    c.setReadTimeout(10000);
                    if (body != null) {
                        c.setDoOutput(true);
                        try (OutputStream out = c.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    return c.getResponseCode() < 300;
                } catch (IOException e) {
                    Log.e(TAG, "Request failed: " + path, e);
                    return false;
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean accepted) {
                if (accepted && onSuccess != null) {
                    onSuccess.run();
                }
            }
        }.execute();
    }
}
