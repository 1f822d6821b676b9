package com.lorroto.suara.knalpot.motor;

import android.content.Context;
import android.util.TypedValue;

/** The theme's accent colour resource and its name, which the share text falls back on. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The resource id of the theme's colorAccent. */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.resourceId;
    }

    public static String getColorName(Context context, int colorResId) {
        return context.getResources().getResourceEntryName(colorResId);
    }
}
