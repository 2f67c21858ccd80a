package com.telvinix.tools;

import android.app.Activity;

/**
 * The game's activity as the host hands it to the wrappers.
 */
public interface GameActivity {

    Activity getActivity();
}
