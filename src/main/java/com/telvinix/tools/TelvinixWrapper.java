package com.telvinix.tools;

import android.content.Context;
import android.os.Handler;

import org.w3c.dom.Node;

/**
 * Base of the publisher modules that the game engine creates. The host hands over its game
 * activity with setGameActivity before it calls init with the module's settings node.
 */
public abstract class TelvinixWrapper {

    private static GameActivity sGameActivity;

    private TelvinixTools mTelvinixTools;

    public static void setGameActivity(GameActivity gameActivity) {
        sGameActivity = gameActivity;
    }

    public static GameActivity getGameActivity() {
        return sGameActivity;
    }

    public abstract void init(Node node);

    public Context getContext() {
        return sGameActivity.getActivity();
    }

    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    public void runOnUiThread(Runnable runnable) {
        new Handler(getContext().getMainLooper()).post(runnable);
    }

    public TelvinixTools getTelvinixTools() {
        if (mTelvinixTools == null) {
            mTelvinixTools = new TelvinixTools(sGameActivity.getActivity());
        }
        return mTelvinixTools;
    }
}
