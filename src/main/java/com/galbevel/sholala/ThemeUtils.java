/*
 * Resolves attributes against a context's current theme, following references, and turns them into
 * style ids or colour ints. The colour methods share colorOf, so a plain colour and a colour state
 * list both come out as one int.
 */
package com.galbevel.sholala;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource that the attribute names, 0 when the theme does not set it. */
    public static int resolveToolbarTheme(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Wraps context with style applied over its theme, so views inflated from the wrapper take the
     * style's attributes.
     */
    public static Context createThemedContext(Context context, @StyleRes int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int resolveThemeColorOrDefault(Context context, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true))
            return fallback;
        return colorOf(context, value);
    }

    public static int resolveColor(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // Unlike resolveThemeColorOrDefault, this does not check whether resolveAttribute found
        // attr.
        context.getTheme().resolveAttribute(attr, value, true);
        return colorOf(context, value);
    }

    private static int colorOf(Context context, TypedValue value) {
        // A value backed by a resource that is not an inline colour, such as a colour state list
        // file, gives that list's default colour; an inline colour int is returned from data as
        // is.
        if (value.resourceId != 0
                && (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT))
            return ContextCompat.getColorStateList(context, value.resourceId)
                                                          .getDefaultColor();
        return value.data;
    }
}
