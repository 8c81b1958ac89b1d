/*
 * Fills each tab row from its DisplayTab on every getView call, setting text, color, image and
 * visibility on both branches, so a recycled row keeps nothing of the tab it showed before. The
 * total is formatted in the shopping cart singleton's currency, with a missing total shown as
 * zero, and the description string changes for discounted tabs. getBrandIcon maps the tab's icon
 * value to a drawable, giving 0 for none or for an unmapped value.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.util.List;

/**
 * Rows of the tabs list: name, item count and total, the card brand a cloud tab was opened with,
 * and a cloud tab's lock icon. A row of a checked tab has white text and the selected icon, the
 * same look TabsHomeActivity gives a row when it is clicked, so recycled rows stay in step.
 */
public class DisplayTabAdapter extends ArrayAdapter<DisplayTab> {

    private final int resourceId;

    public DisplayTabAdapter(Context context, int resourceId, List<DisplayTab> tabs) {
        super(context, resourceId, tabs);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Views are found by id on every call; no holder is kept.
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        }
        DisplayTab tab = getItem(position);

        TextView tabNameView = view.findViewById(R.id.tab_name);
        TextView tabDescriptionView = view.findViewById(R.id.tab_description);
        ImageView tabIconView = view.findViewById(R.id.tab_icon);
        ImageView cloudTabIconView = view.findViewById(R.id.cloud_tab_icon);

        tabNameView.setText(tab.getTabName());
        // A tab without a total shows zero instead of failing in the formatter.
        BigDecimal grandTotal = tab.getGrandTotal() != null ? tab.getGrandTotal() : BigDecimal.ZERO;
        String total = DisplayPriceFormatter.format(grandTotal, ShoppingCart.getInstance().getShoppingCartCurrency());
        // Both strings take the item count first and the formatted total second.
        tabDescriptionView.setText(getContext().getString(tab.getStatus() == TabStatus.DISCOUNTED
                ? R.string.tab_description_discounted : R.string.tab_description, tab.getTotalItemsCount(), total));

        // White text is only readable on the selected row look, so it follows the checked flag.
        int textColor = ContextCompat.getColor(getContext(), tab.isChecked() ? android.R.color.white : android.R.color.black);
        tabNameView.setTextColor(textColor);
        tabDescriptionView.setTextColor(textColor);

        int brandIcon = getBrandIcon(tab);
        if (brandIcon != 0) {
            tabIconView.setImageResource(brandIcon);
            tabIconView.setVisibility(View.VISIBLE);
        } else {
            // The image is cleared and the view made INVISIBLE rather than GONE, so it keeps its
            // space and rows with and without a brand line up.
            tabIconView.setImageDrawable(null);
            tabIconView.setVisibility(View.INVISIBLE);
        }

        // Only cloud tabs can be locked by another tablet, so local tabs show no lock icon.
        if (tab.isLocal()) {
            cloudTabIconView.setVisibility(View.GONE);
        } else {
            cloudTabIconView.setVisibility(View.VISIBLE);
            if (tab.isLocked()) {
                // A checked row uses the selected variant of each lock icon to match its selected
                // look.
                cloudTabIconView.setImageResource(tab.isChecked() ? R.drawable.ic_cloud_tab_locked_selected : R.drawable.ic_cloud_tab_locked);
            } else {
                cloudTabIconView.setImageResource(tab.isChecked() ? R.drawable.ic_cloud_tab_unlocked_selected : R.drawable.ic_cloud_tab_unlocked);
            }
        }
        return view;
    }

    /**
     * The drawable of the icon a cloud tab carries, or 0 when it has none.
     */
    private static int getBrandIcon(DisplayTab tab) {
        if (tab.getIcon() == null) {
            return 0;
        }
        switch (tab.getIcon()) {
            case VISA:
                return R.drawable.visa_icon;
            case MASTER_CARD:
                return R.drawable.mc_icon;
            case AMERICAN_EXPRESS:
                return R.drawable.amex_icon;
            case DISCOVER:
                return R.drawable.discover_icon;
            case CASH:
                return R.drawable.cash;
            default:
                // Returning 0 makes getView hide the brand icon.
                return 0;
        }
    }
}
