/*
 * Static helpers that read values from a context's theme. resolveResourceId and resolveColor use
 * resolveAttribute for raw ids and colours, and the two text-colour getters read styled attributes
 * with a fallback. getThemedContext wraps a context with a style, so the text-colour getters can
 * then read that style's values instead of the activity's.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screen's theme: the toolbar's theme and the colours the music controls take from it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (such as a style) that a theme attribute names, or 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and value holds the final resource, not
        // the attribute that points to it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour that a theme attribute holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The context with a theme style applied over its own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getPrimaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The secondary text colour of a (themed) context, used for controls that are off; without
     * one, the given colour at half its opacity.
     */
    public static int getSecondaryColor(Context context, int color) {
        // The fallback halves the alpha byte and keeps the RGB: for 0xFFFFFFFF, shifting right by
        // 25 and then left by 24 gives an alpha of 0x7F, so the result is 0x7FFFFFFF.
        return textColor(context, android.R.attr.textColorSecondary, (color & 0x00FFFFFF) | ((color >>> 25) << 24));
    }

    private static int textColor(Context context, int attr, int fallback) {
        // Reads one attribute through the context's theme; getColor returns the fallback when the
        // theme does not set that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even if getColor throws.
            a.recycle();
        }
    }
}
