/*
 * Lists the shopping cart as a flat sequence of group headers and item rows, using one Android
 * view type per ShoppingCartDisplayItem.Type. Headers show the group name and a cancel button that
 * reports the header item to the listener. Item rows are built by ShoppingCartItemAdapter's static
 * binder, with a flag marking items that belong to a group. setDisplayItems only swaps the list;
 * the caller must then ask the adapter to notify its view.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ShoppingCartDisplayItem;
import com.garbevia.bestring.models.ShoppingCartItem;

import java.util.List;

public class ShoppingCartGroupedAdapter extends BaseAdapter {

    private List<ShoppingCartDisplayItem> displayItems;
    private LayoutInflater inflater;
    protected ShoppingCartGroupedAdapterListener mListener;

    public interface ShoppingCartGroupedAdapterListener{
        void onCancelMultiProductClicked(ShoppingCartDisplayItem displayItem);
    }

    public ShoppingCartGroupedAdapter(Context context, List<ShoppingCartDisplayItem> shoppingCartDisplayItems, ShoppingCartGroupedAdapterListener listener) {
        this.displayItems = shoppingCartDisplayItems;
        this.inflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal always lies between 0 and values().length - 1, which is the range
        // getViewTypeCount promises.
        return displayItems.get(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ShoppingCartDisplayItem.Type.values().length;
    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    @Override
    public Object getItem(int position) {
        return displayItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public List<ShoppingCartDisplayItem> getDisplayItems() {
        return this.displayItems;
    }

    public void setDisplayItems(List<ShoppingCartDisplayItem> displayItems) {
        this.displayItems = displayItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ShoppingCartDisplayItem displayItem = displayItems.get(position);
        // Row kinds are told apart by a string tag, and only a view tagged GROUP_HEADER is reused
        // as a header. The click handler is set again on each bind so it refers to the current
        // header item rather than one from a recycled view.
        if (displayItem.getType() == ShoppingCartDisplayItem.Type.GROUP_HEADER) {
            if (convertView == null || convertView.getTag() == null ||
                    !convertView.getTag().equals("GROUP_HEADER")) {
                view = inflater.inflate(R.layout.item_group_header, parent, false);
                view.setTag("GROUP_HEADER");
            } else {
                view = convertView;
            }
            TextView groupTitle = view.findViewById(R.id.groupTitle);
            groupTitle.setText(displayItem.getGroupName());
            Button btnCancelGroup = view.findViewById(R.id.btn_cancel_group);
            btnCancelGroup.setOnClickListener(v -> {
                if(mListener != null){
                    mListener.onCancelMultiProductClicked(displayItem);
                }
            });
        } else {
            ShoppingCartItem shoppingCartItem = displayItem.getItem();
            // Item rows are built by the shared static binder, which also receives the recycled
            // view, and the tag is then set so that this view is never reused as a header.
            view = ShoppingCartItemAdapter.bindShoppingCartItemView(convertView, parent, parent.getContext(),shoppingCartItem, null, displayItem.isGroupedItem());
            view.setTag("SHOPPING_CART_ITEM");
        }
        return view;
    }

}
