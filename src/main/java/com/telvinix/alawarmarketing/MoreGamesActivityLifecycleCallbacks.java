package com.telvinix.alawarmarketing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by the wrapper on the game's application; unregisters itself once the game activity
 * it was made for is destroyed.
 */
public class MoreGamesActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final Activity mGameActivity;

    public MoreGamesActivityLifecycleCallbacks(WelberexMarketingWrapper wrapper, Activity gameActivity) {
        mGameActivity = gameActivity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mGameActivity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
