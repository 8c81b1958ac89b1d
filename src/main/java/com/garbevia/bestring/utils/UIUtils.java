/*
 * Builds button backgrounds at run time from a colour string. getProductButtonSelector parses the
 * string, falling back to grey. It converts the corner radius from dp to pixels for the context's
 * screen. It then pairs two rounded rectangles: a darkened copy for the pressed state and the
 * plain colour for every other state. No state is kept, so each call returns new drawables.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;

/**
 * Drawables built at run time from colours the back end sends.
 */
public class UIUtils {
    private static final String TAG = UIUtils.class.getName();

    /**
     * Converted to pixels on each call, so on a screen of density 2 the corners get an 8 px
     * radius.
     */
    private static final float BUTTON_CORNER_RADIUS_DP = 4f;
    /**
     * A pressed button keeps this share of each colour channel.
     */
    private static final float PRESSED_DARKEN_FACTOR = 0.8f;

    /**
     * Background for a product or group button in the menu's colour for it: the colour itself,
     * darkened while pressed. The colour is "#RRGGBB" or "#AARRGGBB", with or without the "#".
     * A colour that cannot be parsed gives light grey, so one bad value does not break the menu.
     */
    public static Drawable getProductButtonSelector(Context context, String buttonColor) {
        int color = parseColor(buttonColor);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_CORNER_RADIUS_DP,
                context.getResources().getDisplayMetrics());

        StateListDrawable selector = new StateListDrawable();
        // The pressed entry must be added before the empty state set, because StateListDrawable
        // uses the first entry that matches and an empty set matches every state; in the reverse
        // order the pressed look would never show.
        selector.addState(new int[]{android.R.attr.state_pressed}, roundedRectangle(darken(color), radius));
        selector.addState(new int[]{}, roundedRectangle(color, radius));
        return selector;
    }

    private static int parseColor(String buttonColor) {
        // Null becomes an empty string so that trim and startsWith need no null check; the "#"
        // that results is not a valid colour and reaches the catch below.
        String value = buttonColor == null ? "" : buttonColor.trim();
        // Adding a missing "#" makes "FF8800" and "#FF8800" parse to the same colour.
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unknown button colour: " + buttonColor);
            return Color.LTGRAY;
        }
    }

    /**
     * Scales each RGB channel by the factor and truncates, keeping alpha: 0xFF8800 becomes red
     * 204, green 108 (136 × 0.8 = 108.8) and blue 0.
     */
    private static int darken(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * PRESSED_DARKEN_FACTOR),
                (int) (Color.green(color) * PRESSED_DARKEN_FACTOR),
                (int) (Color.blue(color) * PRESSED_DARKEN_FACTOR));
    }

    /**
     * Builds a new drawable on every call, so the pressed and normal states never share one
     * object.
     */
    private static GradientDrawable roundedRectangle(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }
}
