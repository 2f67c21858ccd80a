package com.telvinix;

import android.content.Context;

public final class Utils {

    private Utils() {
    }

    /**
     * The application's string resource of that name, or null when it has none.
     */
    public static String getStringResource(Context context, String name) {
        final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
