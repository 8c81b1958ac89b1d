/*
 * Holds a menu category's name and its pages of products, plus the index of the page shown. The
 * index is transient, so serializers that honour transient skip it, and it starts at 0 on each
 * load.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * A category of a menu, made of one or more pages of products. The page on show is remembered per
 * category while the menu is open.
 */
public class Category extends BaseModel {
    private String name;
    private List<Page> pages;
    private transient int selectedPageIndex;

    public String getName() {
        return name;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    public int getSelectedPageIndex() {
        return selectedPageIndex;
    }

    public void setSelectedPageIndex(int selectedPageIndex) {
        this.selectedPageIndex = selectedPageIndex;
    }
}
