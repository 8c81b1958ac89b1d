/*
 * onCreate looks up one line of the cart by index. A working quantity is kept apart from the
 * line's own quantity, which is the upper limit until OK. The plus and minus buttons move the
 * working quantity between 1 and that limit, and refreshQuantity redraws the count, the button
 * states and the line total each time. OK writes the new quantity, trims the unit timestamps and
 * scales the discounts, while Remove takes the line out of both the cart list and the tab's
 * products. Both clear the cart's multi-product discount cache and report to the host; Cancel, and
 * OK with no change, only dismiss.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Takes units off one line of a cloud tab in the cart, given by its index, or removes the line.
 * The line keeps the unit price the server holds for it; its discounts shrink with the quantity.
 * A removed line that the server already has is handed to the host, which sends it as deleted with
 * the next save. The quantity can go back up only to what the line had, since new units are added
 * from the menu, not here. The host dismisses the dialog.
 */
public class ModifyCloudTabItemDialog extends DialogFragment {

    /**
     * Argument key for the line's index in the cart's item list.
     */
    private static final String ARG_POSITION = "position";

    @BindView(R.id.item_name)
    TextView itemNameView;
    @BindView(R.id.item_details)
    TextView itemDetailsView;
    @BindView(R.id.quantity)
    TextView quantityView;
    @BindView(R.id.line_total)
    TextView lineTotalView;
    @BindView(R.id.btn_decrease)
    Button btnDecrease;
    @BindView(R.id.btn_increase)
    Button btnIncrease;

    private ModifyCloudTabItemDialogListener mListener;
    /**
     * The cart's own line object, so changes made here show in the cart. It stays null when the
     * index was out of range.
     */
    private ShoppingCartItem item;
    /**
     * Working quantity; it is written to the line only on OK.
     */
    private int quantity;

    public static ModifyCloudTabItemDialog newInstance(int position) {
        ModifyCloudTabItemDialog dialog = new ModifyCloudTabItemDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ModifyCloudTabItemDialogListener, otherwise this cast throws.
        mListener = (ModifyCloudTabItemDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position = getArguments().getInt(ARG_POSITION);
        List<ShoppingCartItem> items = ShoppingCart.getInstance().getShoppingCartItems();
        // The cart may have changed since the dialog was asked for; then there is nothing to edit.
        if (position < 0 || position >= items.size()) {
            // No dialog window is created. dismissAllowingStateLoss lets the removal go through
            // even if the activity's state has already been saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return;
        }
        item = items.get(position);
        quantity = item.getQuantity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_modify_cloud_tab_item, null);
        ButterKnife.bind(this, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.modify_item_title)
                .setView(view);
        // With no line to edit, an empty dialog is returned and no field is filled, so nothing
        // reads the null item.
        if (item == null) {
            return builder.create();
        }

        itemNameView.setText(item.getProduct().getDisplayName());
        String details = item.getDetailsAsString();
        itemDetailsView.setText(details);
        // A line with no details hides the details view instead of leaving an empty gap.
        itemDetailsView.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);

        refreshQuantity();
        return builder.create();
    }

    /**
     * Decrease is enabled only above 1, so the quantity never reaches 0 here; Remove takes the
     * line out. Increase stops at the line's original quantity.
     */
    private void refreshQuantity() {
        quantityView.setText(String.valueOf(quantity));
        btnDecrease.setEnabled(quantity > 1);
        btnIncrease.setEnabled(quantity < item.getQuantity());
        // The line's total per unit, at the price it has on the tab, times the quantity chosen.
        BigDecimal unitTotal = item.getQuantity() > 0
                ? item.getTotalPrice().divide(BigDecimal.valueOf(item.getQuantity()), 6, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // The unit total keeps six places so the result is exact at full quantity. For example
        // 10.00 for 3 gives 3.333333, times 3 is 9.999999, which shows as 10.00; times 2 is
        // 6.666666, which shows as 6.67.
        lineTotalView.setText(DisplayPriceFormatter.format(unitTotal.multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP),
                ShoppingCart.getInstance().getShoppingCartCurrency()));
    }

    @OnClick(R.id.btn_increase)
    void onIncreaseClick() {
        // The guard repeats the button's enabled rule, so a click never raises the quantity past
        // the line's own.
        if (quantity < item.getQuantity()) {
            quantity++;
            refreshQuantity();
        }
    }

    @OnClick(R.id.btn_decrease)
    void onDecreaseClick() {
        // The guard repeats the button's enabled rule, so a click never takes the quantity below
        // 1.
        if (quantity > 1) {
            quantity--;
            refreshQuantity();
        }
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        int oldQuantity = item.getQuantity();
        // No change means nothing is written and the host is not called.
        if (quantity == oldQuantity) {
            dismiss();
            return;
        }
        // One adding timestamp is kept per unit; the latest go first.
        List<Long> timestamps = item.getAddingTimestamps();
        // The loop runs oldQuantity minus quantity times, so going from 5 to 3 drops the last two
        // timestamps. It stops early if the list is null or empty.
        for (int i = oldQuantity; i > quantity && timestamps != null && !timestamps.isEmpty(); i--) {
            timestamps.remove(timestamps.size() - 1);
        }
        // The unit price stays; each discount keeps its share per unit. For example 3 × 4.50 with a
        // 4.50 discount becomes 2 × 4.50 with a 3.00 discount.
        for (OrderItemDiscount discount : item.getDiscounts()) {
            discount.setAmount(scale(discount.getAmount(), oldQuantity));
            discount.setAmountRedeemed(scale(discount.getAmountRedeemed(), oldQuantity));
        }
        // oldQuantity was read before this write, and the discount scaling above relies on it.
        item.setQuantity(quantity);
        // The cached multi-product discounts were worked out for the old quantity, so they are
        // cleared.
        ShoppingCart.getInstance().invalidateMultiProductDiscountCache();
        // An empty list: nothing is deleted on the server, and the host dismisses the dialog.
        mListener.onModifyCloudTabItem(this, new ArrayList<>());
    }

    /**
     * Returns amount × quantity ÷ oldQuantity to two places, rounding HALF_UP; 1.00 going from 3
     * units to 1 gives 0.33. A null amount or a non-positive old quantity is returned unchanged,
     * which also avoids dividing by zero.
     */
    private BigDecimal scale(BigDecimal amount, int oldQuantity) {
        if (amount == null || oldQuantity <= 0) {
            return amount;
        }
        return amount.multiply(BigDecimal.valueOf(quantity)).divide(BigDecimal.valueOf(oldQuantity), 2, RoundingMode.HALF_UP);
    }

    /**
     * Matches by identity, not equals, so a different line that compares equal is left alone. Only
     * the first match is removed.
     */
    private static void removeSame(Collection<?> list, Object target) {
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            if (it.next() == target) {
                it.remove();
                return;
            }
        }
    }

    @OnClick(R.id.btn_remove)
    void onRemoveClick() {
        removeSame(ShoppingCart.getInstance().getShoppingCartItems(), item);
        // The cart holds the tab's own product objects, so the line leaves the tab as well and the
        // tab's totals and fees stop counting it.
        Tab tab = ShoppingCart.getInstance().getTab();
        if (tab != null && tab.getTabProducts() != null) {
            removeSame(tab.getTabProducts(), item);
        }
        ShoppingCart.getInstance().invalidateMultiProductDiscountCache();

        // A line that was never saved to the server (id 0) has nothing to delete there.
        ArrayList<ShoppingCartItem> deletedItems = new ArrayList<>();
        if (item.getId() > 0) {
            deletedItems.add(item);
        }
        // The host takes the deleted line for the next save and dismisses the dialog.
        mListener.onModifyCloudTabItem(this, deletedItems);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    /**
     * Implemented by the host activity, which onAttach casts; this interface is also the only way
     * the dialog closes after a change.
     */
    public interface ModifyCloudTabItemDialogListener {
        /**
         * The cart was changed; the host dismisses the dialog.
         *
         * @param deletedItems lines removed from the cart that the server has to delete
         */
        void onModifyCloudTabItem(DialogFragment dialog, ArrayList<ShoppingCartItem> deletedItems);
    }
}
