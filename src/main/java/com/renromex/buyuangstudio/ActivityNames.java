package com.renromex.buyuangstudio;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The string "<class>_activity_title" of the screen at that index; the app's name when the
     * index is not in the list or the screen has no such string.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
