package com.telvinix.tools;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows and dismisses a plain indeterminate progress dialog over the game activity, from any
 * thread.
 */
public class TelvinixTools {

    private final Activity mActivity;
    private ProgressDialog mWaitDialog;

    public TelvinixTools(Activity activity) {
        mActivity = activity;
    }

    public void showWaitActivity() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWaitDialog == null) {
                    mWaitDialog = ProgressDialog.show(mActivity, null, null, true);
                }
            }
        });
    }

    public void hideWaitActivity() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWaitDialog != null) {
                    mWaitDialog.dismiss();
                    mWaitDialog = null;
                }
            }
        });
    }
}
