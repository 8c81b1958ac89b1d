/*
 * Binds a flat list of category pages to a RecyclerView strip and tracks the one highlighted
 * entry. onBindViewHolder fills the name and page label, colors the row by comparing its position
 * with selectedIndex, and sets a click handler. A click moves selectedIndex, rebinds the old and
 * the new row so only one stays highlighted, and then hands the entry to the
 * OnPageSelectedListener. The list is kept by reference, so changes to it reach the strip only
 * through the adapter's notify calls.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.listeners.OnPageSelectedListener;
import com.garbevia.bestring.models.FlattenCategory;
import com.garbevia.bestring.models.Page;

import java.util.List;

/**
 * The horizontal category strip of portrait layouts: one entry per category page. The category
 * name shows only where the entry says so (the first page of a category), and the page label only
 * for pages of multi-page categories. Tapping an entry selects it and hands it to the listener.
 */
public class FlattenCategoryAdapter extends RecyclerView.Adapter<FlattenCategoryAdapter.ViewHolder> {

    private List<FlattenCategory> flattenCategories;
    private OnPageSelectedListener listener;
    /**
     * Starts at 0, so the first entry is highlighted until setSelectedIndex or a click changes it.
     */
    private int selectedIndex;

    public FlattenCategoryAdapter(List<FlattenCategory> flattenCategories, OnPageSelectedListener listener) {
        this.flattenCategories = flattenCategories;
        this.listener = listener;
    }

    /**
     * Only stores the index: rows already bound keep their colors until they are bound again, for
     * example after a notify call.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flatten_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        FlattenCategory flattenCategory = flattenCategories.get(position);
        Context context = holder.itemView.getContext();
        boolean selected = position == selectedIndex;

        holder.categoryName.setText(flattenCategory.getCategory().getName());
        // INVISIBLE keeps the page entries of a category as tall as its first entry
        holder.categoryName.setVisibility(flattenCategory.isDisplayCategory() ? View.VISIBLE : View.INVISIBLE);
        // GONE, unlike the INVISIBLE category name, lets an entry without a page label shrink.
        if (flattenCategory.isDisplayPage()) {
            holder.pageName.setText(getPageLabel(context, flattenCategory));
            holder.pageName.setVisibility(View.VISIBLE);
        } else {
            holder.pageName.setVisibility(View.GONE);
        }

        // Both colors are set on every bind because holders are recycled; a row that was once
        // selected would otherwise keep the selected colors.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                selected ? R.color.category_selected_background : R.color.category_background));
        int textColor = ContextCompat.getColor(context, selected ? R.color.category_selected_text : R.color.category_text);
        holder.categoryName.setTextColor(textColor);
        holder.pageName.setTextColor(textColor);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, since the row may have moved since it was bound;
            // NO_POSITION means the item is being removed or is not laid out yet.
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition == RecyclerView.NO_POSITION) {
                return;
            }
            int previousIndex = selectedIndex;
            selectedIndex = clickedPosition;
            // Clicking the selected entry again makes both calls rebind the same row, and the
            // listener is still called.
            notifyItemChanged(previousIndex);
            notifyItemChanged(clickedPosition);
            listener.onPageSelected(flattenCategories.get(clickedPosition));
        });
    }

    @Override
    public int getItemCount() {
        return flattenCategories.size();
    }

    /**
     * Returns the page name, untrimmed, when it has any non-space character; otherwise a 1-based
     * number: the third page of a category with a blank name gives index 2, and the string is
     * formatted with 3.
     */
    private String getPageLabel(Context context, FlattenCategory flattenCategory) {
        Page page = flattenCategory.getPage();
        if (page.getName() != null && !page.getName().trim().isEmpty()) {
            return page.getName();
        }
        int index = flattenCategory.getCategory().getPages().indexOf(page);
        return context.getString(R.string.category_page_number, index + 1);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        TextView pageName;

        ViewHolder(View view) {
            super(view);
            categoryName = view.findViewById(R.id.category_name);
            pageName = view.findViewById(R.id.page_name);
        }
    }
}
