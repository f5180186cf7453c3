package com.beldevik.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes, for the screens' control tints: the toolbar theme named by the
 * toolbar_theme attribute and the colour attributes of the activity theme.
 */
class ThemeUtils {

    /** The resource id an attribute of the context's theme refers to; 0 if the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context with the given theme laid over its own. */
    static Context obtainStyles(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context: the colour of text and controls on the toolbar. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the primary colour at half its alpha. */
    static int getSecondaryColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, ColorUtils.setAlphaComponent(primary, Color.alpha(primary) / 2));
        a.recycle();
        return color;
    }

    /** The colour value of a theme attribute (a colour state list gives its default colour). */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
