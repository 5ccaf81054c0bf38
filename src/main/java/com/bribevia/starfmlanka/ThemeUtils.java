package com.bribevia.starfmlanka;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the theme gives attr, or 0 when it gives none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) return value.resourceId;
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The colour that tints controls in the context's theme, or fallback when it gives none. */
    static int getTintColor(Context context, int fallback) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, fallback);
    }

    static int getPrimaryColor(Context context) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorPrimary, -1);
    }

    /** The title colour of the toolbar theme, or -1 when the theme names no toolbar theme. */
    static int getToolbarTitleColor(Context context) {
        int toolbarTheme = getResourceId(context, R.attr.toolbar_theme);
        return toolbarTheme != 0 ? getTextColor(getThemedContext(context, toolbarTheme)) : -1;
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
