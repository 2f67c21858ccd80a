package com.welberex.marketing.moregames;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the catalogue: the running game, a related game or a banner.
 */
public class GameDescription {

    private final String mImageURL;
    private final String mGameName;
    private final String mStoreURL;
    private final Set<GameCategory> mGameCategories = EnumSet.noneOf(GameCategory.class);

    private GameDescription(String imageURL, String gameName, String storeURL) {
        mImageURL = imageURL;
        mGameName = gameName;
        mStoreURL = storeURL;
    }

    public static GameDescription runningGameFromJson(JSONObject data) throws JSONException {
        return new GameDescription(data.getString("image"), null, null);
    }

    public static GameDescription gameFromJson(JSONObject json) throws JSONException {
        GameDescription game = new GameDescription(
                json.getString("image"), json.getString("name"), json.getString("url"));
        JSONArray categories = json.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            for (GameCategory category : GameCategory.values()) {
                if (category.name().equalsIgnoreCase(categories.getString(i))) {
                    game.mGameCategories.add(category);
                }
            }
        }
        return game;
    }

    public static GameDescription bannerFromJson(JSONObject json) throws JSONException {
        return new GameDescription(json.getString("image"), null, json.getString("url"));
    }

    public String getImageURL() {
        return mImageURL;
    }

    public String getGameName() {
        return mGameName;
    }

    public Set<GameCategory> getGameCategories() {
        return mGameCategories;
    }

    /**
     * Opens the entry's store page.
     */
    public void ShowInStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mStoreURL)));
    }
}
