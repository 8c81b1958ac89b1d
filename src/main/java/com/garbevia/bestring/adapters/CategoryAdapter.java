/*
 * Draws category rows from a list shared with the caller and tracks the highlighted row in
 * selectedIndex, set from outside through setSelectedIndex or by a tap. Taps go through
 * selectPage, which ignores categories without pages, falls back to page 0 for an out-of-range
 * index, and records the row and the page on the category object itself before calling the
 * listener. The adapter never refreshes itself after a tap; the highlight and page buttons only
 * change when the list is drawn again.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.R;
import com.garbevia.bestring.listeners.OnPageSelectedListener;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.Page;

import java.util.List;

/**
 * The category list of the menu screen. Each row is a category; the selected category is
 * highlighted and, when it has more than one page, shows a button per page. Tapping a category
 * shows the page it last showed, tapping a page button shows that page. Either way the category,
 * with its selected page index set, goes to the listener, which redraws this list.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

    private int resourceId;
    private OnPageSelectedListener listener;
    /**
     * Starts at 0, so the first row is highlighted until a caller or a tap changes it.
     */
    private int selectedIndex;

    public CategoryAdapter(Context context, int resource, List<Category> categories, OnPageSelectedListener listener) {
        super(context, resource, categories);
        this.resourceId = resource;
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Category category = getItem(position);
        final boolean selected = position == selectedIndex;

        holder.categoryName.setText(category.getName());
        holder.categoryName.setBackgroundColor(ContextCompat.getColor(getContext(),
                selected ? R.color.category_selected_background : R.color.category_background));
        holder.categoryName.setTextColor(ContextCompat.getColor(getContext(),
                selected ? R.color.category_selected_text : R.color.category_text));
        // Passes the category's remembered page index, which selectPage checks before use.
        holder.categoryName.setOnClickListener(v -> selectPage(position, category, category.getSelectedPageIndex()));

        // a recycled row still holds the page buttons of the category it showed before
        holder.pagesLayout.removeAllViews();
        List<Page> pages = category.getPages();
        // Page buttons appear only on the selected row and only for two or more pages; a single
        // page needs no choice.
        if (selected && pages != null && pages.size() > 1) {
            holder.pagesLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < pages.size(); i++) {
                final int pageIndex = i;
                // Buttons are inflated anew each time the row is drawn, after the removal above.
                Button pageButton = (Button) LayoutInflater.from(getContext()).inflate(R.layout.item_category_page, holder.pagesLayout, false);
                pageButton.setText(getPageLabel(pages.get(i), i));
                boolean pageSelected = i == category.getSelectedPageIndex();
                pageButton.setBackgroundColor(ContextCompat.getColor(getContext(),
                        pageSelected ? R.color.category_selected_background : R.color.category_background));
                pageButton.setTextColor(ContextCompat.getColor(getContext(),
                        pageSelected ? R.color.category_selected_text : R.color.category_text));
                pageButton.setOnClickListener(v -> selectPage(position, category, pageIndex));
                holder.pagesLayout.addView(pageButton);
            }
        } else {
            holder.pagesLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void selectPage(int position, Category category, int pageIndex) {
        // a category without pages has nothing to show
        if (category.getPages() == null || category.getPages().isEmpty()) {
            return;
        }
        // An out-of-range index falls back to the first page: a category that last showed index 2
        // but now has only two pages shows index 0.
        if (pageIndex < 0 || pageIndex >= category.getPages().size()) {
            pageIndex = 0;
        }
        // The row index is stored before the listener runs, so a redraw it triggers highlights
        // this row.
        selectedIndex = position;
        category.setSelectedPageIndex(pageIndex);
        listener.onPageSelected(category);
    }

    private String getPageLabel(Page page, int index) {
        if (page.getName() != null && !page.getName().trim().isEmpty()) {
            return page.getName();
        }
        // Unnamed pages get a 1-based number: the page at index 2 is labelled with 3.
        return getContext().getString(R.string.category_page_number, index + 1);
    }

    class ViewHolder {
        TextView categoryName;
        LinearLayout pagesLayout;

        public ViewHolder(View view) {
            categoryName = view.findViewById(R.id.category_name);
            pagesLayout = view.findViewById(R.id.category_pages);
        }
    }
}
