/*
 * Each preference carries two Android resource ids that are fixed at construction: a string for
 * the label and a drawable for the icon. The getters return them unchanged.
 */
package com.garbevia.bestring.enums;

import com.garbevia.bestring.R;

/**
 * Whether an order is eaten in or taken away. The cart starts as NOT_SPECIFIED and the dining
 * preference button turns that into DINE_IN. The label and the icon of the button come from here.
 */
public enum DiningPreference
{
    /**
     * Ordinal 0, the state a new cart starts in.
     */
    NOT_SPECIFIED(R.string.dining_preference_not_specified, R.drawable.ic_dining_preference_not_specified),
    DINE_IN(R.string.dining_preference_dine_in, R.drawable.ic_dine_in),
    TO_GO(R.string.dining_preference_to_go, R.drawable.ic_to_go);

    /**
     * These are compile-time R constants; the caller turns them into text and images through the
     * app's resources.
     */
    private final int stringResourceId;
    private final int drawableResourceId;

    DiningPreference(int stringResourceId, int drawableResourceId)
    {
        this.stringResourceId = stringResourceId;
        this.drawableResourceId = drawableResourceId;
    }

    public int getStringResourceId()
    {
        return stringResourceId;
    }

    public int getDrawableResourceId()
    {
        return drawableResourceId;
    }
}
