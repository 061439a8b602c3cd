/*
 * Static helpers that look up theme attributes: resource ids through the theme's resolveAttribute,
 * and colours through a one-entry styled attribute array, with each colour reader passing its own
 * fallback.
 */
package com.norbelix.WAMA;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from the current theme.
 */
final class ThemeAttrs {
    /**
     * The resource id the attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // With resolveRefs true, a reference chain is followed to the final value before its
        // resource id is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryColor(Context context) {
        // The fallback is 0, so an unset attribute gives a fully transparent colour.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * A colour state list gives its default colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);

        // TypedArray instances are pooled, so this one is recycled once the colour has been read.
        a.recycle();
        return color;
    }
}
