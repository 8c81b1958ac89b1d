/*
 * The overload is chosen by the argument's declared type at compile time, not by its runtime
 * class.
 */
package com.garbevia.bestring.listeners;

import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.FlattenCategory;

/**
 * Called when a menu page is chosen, either a page of a category or a flattened category page.
 */
public interface OnPageSelectedListener
{
    void onPageSelected(Category category);

    void onPageSelected(FlattenCategory category);
}
