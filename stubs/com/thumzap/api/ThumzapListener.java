// Stand-in for the Thumzap SDK's ThumzapListener: what Thumzap tells the game.
package com.thumzap.api;

import android.content.Context;
import android.os.Bundle;

public abstract class ThumzapListener {

    public enum ThumzapExitCodes {
        CLOSED, START_NATIVE_STORE
    }

    public abstract void onIncomingNotification(Bundle extras);

    public abstract void grantSku(String transactionID, String data, String signature);

    public abstract void grantCredits(String transactionID, String data, String signature);

    public void onThumzapClosed(Context context, ThumzapExitCodes exitCode, String details) {
    }
}
