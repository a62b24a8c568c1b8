package com.renromex.buyuangstudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and derives readable control colours from them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the theme attribute holds, or 0 when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
        }
        return 0;
    }

    /** The resource id that the theme attribute points at, or 0 when it points at none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The background colour of the given theme style, white when it sets none. */
    public static int getBackgroundColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** Black on a light colour, white on a dark one. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway between the background and the given colour. */
    public static int getDimmedColor(int background, int color) {
        return Color.rgb((Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }
}
