/*
 * Reads one cart line by index from the shared ShoppingCart in onCreate and keeps a working
 * quantity apart from it. The plus and minus buttons change only that working copy, and
 * refreshQuantity redraws the count and the line total. Only onOKClick and onRemoveClick write to
 * the cart, and both then clear the cart's multi-product discount cache before calling the host.
 * The host is captured in onAttach, so it must be attached before any click arrives.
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
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.List;

/**
 * Changes one line of the cart, given by its index: its quantity (at least one), its removal, or,
 * for a combo or a product with modifiers, its selections (left to the host). OK applies a changed
 * quantity and Remove takes the whole line out; both tell the host, which dismisses the dialog.
 * Cancel, or OK with nothing changed, leaves the cart as it was.
 */
public class ModifyShoppingCartItemDialog extends DialogFragment {

    /**
     * Bundle key for the cart index; newInstance writes it and onCreate reads it back, so the
     * index survives the fragment being recreated.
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
    @BindView(R.id.btn_edit_selections)
    Button btnEditSelections;

    /**
     * The host activity, set in onAttach; every call back to the host goes through it.
     */
    private ModifyShoppingCartItemDialogListener mListener;
    /**
     * Index into the cart's item list as given at creation; onEditSelectionsClick hands it back
     * unchanged.
     */
    private int position;
    /**
     * The cart line itself as held by the list, so the writes in onOKClick change the cart
     * directly; null when the index was out of range.
     */
    private ShoppingCartItem item;
    /**
     * Working quantity shown in the dialog; it starts at the line's quantity and reaches the line
     * only through onOKClick, and decrease never takes it below 1.
     */
    private int quantity;

    /**
     * Only the index goes into the arguments; the line itself is looked up again in onCreate.
     */
    public static ModifyShoppingCartItemDialog newInstance(int position) {
        ModifyShoppingCartItemDialog dialog = new ModifyShoppingCartItemDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        dialog.setArguments(args);
        return dialog;
    }

    public ModifyShoppingCartItemDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ModifyShoppingCartItemDialogListener, otherwise this cast throws.
        mListener = (ModifyShoppingCartItemDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
        List<ShoppingCartItem> items = ShoppingCart.getInstance().getShoppingCartItems();
        // The cart may have changed since the dialog was asked for; then there is nothing to edit.
        if (position < 0 || position >= items.size()) {
            // Keeps the fragment from showing a dialog, and the state-loss variant lets the
            // dismissal go through even after the host's state was saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return;
        }
        item = items.get(position);
        quantity = item.getQuantity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_modify_shopping_cart_item, null);
        ButterKnife.bind(this, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.modify_item_title)
                .setView(view);
        // Reached when onCreate found no line at the index: a bare dialog is returned without
        // touching the views, since item is null.
        if (item == null) {
            return builder.create();
        }

        itemNameView.setText(item.getProduct().getDisplayName());

        String details = item.getDetailsAsString();
        itemDetailsView.setText(details);
        itemDetailsView.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);

        // Edit selections is offered only for a combo or for a product with at least one modifier;
        // a null modifier list counts as none.
        boolean editable = item.getProduct().getProductClass() == ProductClass.COMBO
                || (item.getProduct().getModifiers() != null && !item.getProduct().getModifiers().isEmpty());
        btnEditSelections.setVisibility(editable ? View.VISIBLE : View.GONE);

        refreshQuantity();
        return builder.create();
    }

    /**
     * Runs after every quantity change and once when the dialog is built; it needs the bound views
     * and a non-null item.
     */
    private void refreshQuantity() {
        quantityView.setText(String.valueOf(quantity));
        btnDecrease.setEnabled(quantity > 1);
        // The line's shown total per unit, times the quantity chosen here.
        BigDecimal unitTotal = item.getQuantity() > 0
                ? item.getDisplayPriceTotal().divide(BigDecimal.valueOf(item.getQuantity()), 6, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // Example: a line of 3 units with a shown total of 10.00 gives 10.00 / 3 = 3.333333 per
        // unit (six decimals, half up), and at quantity 4 that is 13.333332, shown as 13.33. At
        // the line's own quantity the result rounds back to its total.
        lineTotalView.setText(DisplayPriceFormatter.format(unitTotal.multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP),
                ShoppingCart.getInstance().getShoppingCartCurrency()));
    }

    @OnClick(R.id.btn_increase)
    void onIncreaseClick() {
        quantity++;
        refreshQuantity();
    }

    @OnClick(R.id.btn_decrease)
    void onDecreaseClick() {
        // The guard matches btnDecrease being disabled at 1, so the quantity never drops below
        // one.
        if (quantity > 1) {
            quantity--;
            refreshQuantity();
        }
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Nothing changed: the dialog closes itself and the host is not told.
        if (quantity == item.getQuantity()) {
            dismiss();
            return;
        }
        // One adding timestamp is kept per unit, oldest first.
        List<Long> timestamps = item.getAddingTimestamps();
        // Growing, e.g. from 2 to 4, appends two timestamps of the current time, one per new unit.
        for (int i = item.getQuantity(); i < quantity; i++) {
            timestamps.add(Calendar.getInstance().getTimeInMillis());
        }
        // Shrinking, e.g. from 4 to 1, drops three entries from the end, so the newest units go
        // first; the loop also stops if the list runs out.
        for (int i = item.getQuantity(); i > quantity && !timestamps.isEmpty(); i--) {
            timestamps.remove(timestamps.size() - 1);
        }
        // The quantity is set only after the timestamps, because both loops count from the line's
        // old quantity.
        item.setQuantity(quantity);
        // Discounts are worked out again for the new quantity.
        if (!item.getDiscounts().isEmpty()) {
            item.recalculateFinalPrice();
        }
        // The cache is cleared after the line changes, so no discount value worked out before the
        // change is reused.
        ShoppingCart.getInstance().invalidateMultiProductDiscountCache();
        mListener.onModifyShoppingCartItem(this);
    }

    @OnClick(R.id.btn_remove)
    void onRemoveClick() {
        // Lines are removed by identity: another line may be equal to this one.
        List<ShoppingCartItem> items = ShoppingCart.getInstance().getShoppingCartItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                // Removes by index rather than by object, because List.remove(Object) would take
                // the first line equal to this one. If the line is no longer in the list, nothing
                // is removed, but the host is still told.
                items.remove(i);
                break;
            }
        }
        ShoppingCart.getInstance().invalidateMultiProductDiscountCache();
        mListener.onModifyShoppingCartItem(this);
    }

    @OnClick(R.id.btn_edit_selections)
    void onEditSelectionsClick() {
        // Closes itself first, then hands back the index it was created with, and the host edits
        // the line at that index.
        dismiss();
        mListener.onEditItemSelectionsClick(position);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    public interface ModifyShoppingCartItemDialogListener {
        /**
         * The cart was changed (a quantity or a removed line); the host dismisses the dialog.
         */
        void onModifyShoppingCartItem(DialogFragment dialog);

        /**
         * @param position index in the cart of the line whose selections are to be edited
         */
        void onEditItemSelectionsClick(int position);
    }
}
