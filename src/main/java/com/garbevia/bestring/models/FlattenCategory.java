/*
 * Holds a category, one of its pages and two display flags as plain mutable fields. Nothing here
 * computes the flags, so whoever builds the strip has to set them for each entry, following the
 * rule in the class comment.
 */
package com.garbevia.bestring.models;

/**
 * One entry of the flattened category strip of portrait layouts: a single page of a category. Only
 * the first page of a multi-page category shows the category name, and only multi-page categories
 * show page labels.
 */
public class FlattenCategory {
    private Category category;
    private Page page;
    /**
     * Both flags start false, so an entry left unset shows neither the category name nor a page
     * label.
     */
    private boolean displayCategory;
    private boolean displayPage;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public boolean isDisplayCategory() {
        return displayCategory;
    }

    public void setDisplayCategory(boolean displayCategory) {
        this.displayCategory = displayCategory;
    }

    public boolean isDisplayPage() {
        return displayPage;
    }

    public void setDisplayPage(boolean displayPage) {
        this.displayPage = displayPage;
    }
}
