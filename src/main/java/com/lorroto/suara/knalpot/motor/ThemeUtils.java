package com.lorroto.suara.knalpot.motor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes read from the current theme, such as the one R.attr.toolbar_theme names. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme that the attribute names, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, the colour drawn on its bars. */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, set off against color; color itself without one. */
    public static int getContrastColor(Context themedContext, int color) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int contrast = values.getColor(0, color);
        values.recycle();
        return contrast;
    }

    /** The colour of a colour attribute, 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
