/*
 * Fetches a list of games as JSON from a publisher server in the background, parses the running
 * game, related games and banners from it, and preloads each item's image through a shared image
 * holder before a More Games screen may open. init registers lifecycle callbacks and starts the
 * first request. showMoreApps either opens the screen with the stored JSON or, while images are
 * still loading, marks the request as pending and waits, fetching again if the last load failed.
 * The response and every image callback are posted to the UI thread, where the counter, list
 * number and flags are updated. OnReady and OnFail settle a pending request.
 */
package com.telvinix.alawarmarketing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welberex.marketing.moregames.FeedbackActivity;
import com.welberex.marketing.moregames.GameDescription;
import com.welberex.marketing.moregames.ImageHolder;
import com.welberex.marketing.moregames.MoreGamesActivity;
import com.welberex.marketing.moregames.PublisherRequest;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

@SuppressWarnings("unused")
public class WelberexMarketingWrapper extends TelvinixWrapper {

    private static final String TAG = "WelberexMarketingWrapper";

    private ImageHolder mImageHolder;
    private String mJSONString;

	private MoreGamesActivityLifecycleCallbacks mLifecycleCallbacks;

    /**
     * Image requests of the latest list not yet ready; set to the item total in onInfoReceive and
     * lowered by each ready callback, so reaching zero means every image is cached.
     */
    private int mActiveDownloadsCount = 0;
    // Counts the game list responses, so image callbacks of an earlier list are told apart.
    private int mGameListNumber = 0;
    /**
     * Once true, showMoreApps opens the screen at once with the stored JSON instead of waiting.
     */
    private boolean mImageCached = false;
    /**
     * Set when showMoreApps was called before the images were ready; OnReady or OnFail clears it
     * and hides the wait screen.
     */
    private boolean mNeedShowMoreApps = false;
    /**
     * Set by OnFail and cleared by each response, so the next showMoreApps fetches the list again
     * rather than waiting on a load that has ended.
     */
    private boolean mFailedToLoad = false;

    @Override
    public void init(Node node) {
		mLifecycleCallbacks = new MoreGamesActivityLifecycleCallbacks(this, getGameActivity().getActivity());
		getGameActivity().getActivity().getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);

		mImageHolder = ImageHolder.getInstance();
        // Initialised before requestGameList, because cacheImages uses this holder once the
        // response is parsed.
        mImageHolder.init(getApplicationContext());
        requestGameList();
    }

    @SuppressWarnings("unused")
    public void showMoreApps() {
        // The call is remembered rather than dropped, so OnReady can repeat it after the last
        // image is cached.
        if (!mImageCached) {
            mNeedShowMoreApps = true;
            if (mFailedToLoad) {
                requestGameList();
            } else {
                getTelvinixTools().showWaitActivity();
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {

                    Intent intent = new Intent(getContext(), MoreGamesActivity.class);
                    intent.putExtra("json", mJSONString);
                    getGameActivity().getActivity().startActivity(intent);

                    Log.i(TAG, "More Games shown");
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public void showFeedback() {
        runOnUiThread(new Runnable() {
            public void run() {

                Intent intent = new Intent(getContext(), FeedbackActivity.class);
                getGameActivity().getActivity().startActivity(intent);

                Log.i(TAG, "Feedback shown");
            }
        });
    }

    private void requestGameList() {

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {

                String result;
                try {
                    // With a package name such as com.example.game and language "en", this
                    // requests the server address followed by /getGames/com.example.game/en. An
                    // IOException becomes an empty string, which onInfoReceive treats as a
                    // failure.
                    result = getContent(String.format(PublisherRequest.serverAddress() + "/getGames/%s/%s", params[0], params[1]));
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    result = "";
                }

                return result;
            }

            @Override
            protected void onPostExecute(final String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInfoReceive(s);
                    }
                });
            }

            private String getContent(String path) throws IOException {
                Log.d(TAG, "url: " + path);
                BufferedReader reader = null;
                HttpURLConnection c = null;
                try {
                    URL url = new URL(path);
                    c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    // A read that stalls for ten seconds throws a SocketTimeoutException, an
                    // IOException, so the result becomes empty.
                    c.setReadTimeout(10000);
                    c.connect();
                    // Lines are joined without separators, which leaves valid JSON valid, since
                    // newlines in JSON are only whitespace.
                    reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder buf = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                        // Cancellation is checked after each line, so a cancelled task returns
                        // only the part read so far.
                        if (isCancelled()) {
                            break;
                        }
                    }
                    return buf.toString();
                }
                finally {
                    // Runs even when reading throws, closing the reader before the connection is
                    // released.
                    if (reader != null) {
                        reader.close();
                    }
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        };

        // params[0] is the package name and params[1] is the language code of the default locale,
        // in the order the URL format expects.
        task.execute(getGameActivity().getActivity().getPackageName(), Locale.getDefault().getLanguage());
    }

    /**
     * The flag stays set until the next response arrives, and the wait screen is hidden only when
     * a show is pending.
     */
    private void OnFail() {
        mFailedToLoad = true;
        if (mNeedShowMoreApps) {
            mNeedShowMoreApps = false;
            getTelvinixTools().hideWaitActivity();
        }
    }

    private void OnReady() {
        if (mNeedShowMoreApps) {
            mNeedShowMoreApps = false;
            getTelvinixTools().hideWaitActivity();
            // By now mImageCached is true, so this call opens the screen rather than setting the
            // pending flag again.
            showMoreApps();
        }
    }

    private void onInfoReceive(String jsonResponse) {

        mFailedToLoad = false;
        // Raised before parsing, so image callbacks of an earlier list, which captured the old
        // number, are ignored from here on.
        mGameListNumber++;
        mJSONString = jsonResponse;

        if (mJSONString.isEmpty()) {
            Log.e(TAG, "Empty json object.");
            OnFail();
            return;
        }
        Log.d(TAG, jsonResponse);

        ArrayList<GameDescription> games = new ArrayList<>();
        ArrayList<GameDescription> banners = new ArrayList<>();
        ArrayList<GameDescription> runningGame = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(jsonResponse);
            json = json.getJSONObject("data");

            // The running game is read from the data object itself. A missing "related" or
            // "banners" array throws JSONException, and the whole response is then treated as a
            // failure.
            runningGame.add(GameDescription.runningGameFromJson(json));

            JSONArray jsonRelated = json.getJSONArray("related");
            for (int i = 0; i < jsonRelated.length(); ++i) {
                games.add(GameDescription.gameFromJson(jsonRelated.getJSONObject(i)));
            }

            JSONArray jsonBanners = json.getJSONArray("banners");
            for (int i = 0; i < jsonBanners.length(); ++i) {
                banners.add(GameDescription.bannerFromJson(jsonBanners.getJSONObject(i)));
            }

        } catch (JSONException e) {
            Log.e(TAG, "Invalid json object: " + jsonResponse);
            e.printStackTrace();
            OnFail();
            return;
        }

        Log.d(TAG, "games size: " + games.size());
        Log.d(TAG, "banners size: " + banners.size());

        // For example, one running game, three related games and two banners give 6; each ready
        // image lowers the count, and the sixth brings it to zero.
        mActiveDownloadsCount = banners.size() + games.size() + runningGame.size();
        if (mActiveDownloadsCount == 0) {
            mImageCached = true;
            OnReady();
        } else {
			if (mNeedShowMoreApps) {
                // A pending show keeps the wait screen up while the images of this list load.
                getTelvinixTools().showWaitActivity();
			}
            cacheImages(banners);
            cacheImages(games);
            cacheImages(runningGame);
        }
    }

    private void cacheImages(List<GameDescription> games) {
        // Each callback compares this snapshot with the current list number to tell whether it
        // still belongs to the latest response.
        final int gameListNumber = mGameListNumber;
        for (GameDescription game : games) {
            mImageHolder.getImage(game.getImageURL(), new ImageHolder.OnImageReadyCallback() {
                @Override
                public void onReady(Bitmap result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Decremented only on the UI thread, so this update is never
                            // interleaved with the reset in onInfoReceive or with other callbacks.
                            // Those of an earlier list are left out.
                            if (gameListNumber != mGameListNumber) {
                                return;
                            }
                            mActiveDownloadsCount--;
                            if (mActiveDownloadsCount == 0) {
                                mImageCached = true;
                                OnReady();
                            }
                        }
                    });
                }

                @Override
                public void OnFail() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A single failed image of the latest list marks the whole load as
                            // failed, so the next showMoreApps call fetches the game list again.
                            if (gameListNumber == mGameListNumber) {
                                WelberexMarketingWrapper.this.OnFail();
                            }
                        }
                    });
                }
            });
        }
    }
}
