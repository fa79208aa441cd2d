/*
 * Resolves colours and resource ids from a Context's theme. Most lookups go through one private
 * helper that reads a single attribute into a TypedArray and always recycles it. getThemedContext
 * wraps a context in a given theme, so the colour lookups can then run against that theme rather
 * than the caller's.
 */
package com.mivorio.dev710560.app760568;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups that tint the music controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attrRes) {
        // Falls back to 0, which is fully transparent, when the theme gives no colour.
        return getColor(context, attrRes, 0);
    }

    /**
     * The resource an attribute refers to, for example a theme; 0 when the theme leaves it unset.
     */
    public static int resolveResourceId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // With true, resolveAttribute follows references to the final value; resourceId is 0 when
        // that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attrRes, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, which the active controls take.
     */
    public static int getTextColor(Context themed) {
        // Falls back to opaque white, 0xFFFFFFFF, when the theme leaves the attribute unset.
        return getColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The theme's secondary text colour, which the inactive indicators take; fallbackColor when
     * the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getColor(Context themed, int attrRes, int fallbackColor) {
        // The attribute array has one element, so the colour sits at index 0, and recycle in
        // finally releases the array even if getColor throws.
        TypedArray values = themed.obtainStyledAttributes(new int[]{attrRes});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
