/*
 * Looks the combo up in the menu of the shared ShoppingCart and lists its selections through a
 * PortraitComboSelectionsAdapter, which calls onComboSelectionProductSelected after a pick so the
 * OK button can be re-checked. The picks end up on those shared ComboSelection objects, where this
 * class reads them. The result Intent carries only the id, position and quantity, so on RESULT_OK
 * the picks stay on the shared combo, and onBackPressed has to erase them. The quantity is kept in
 * this activity and shown through refreshQuantity.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PortraitComboSelectionsAdapter;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;

import java.util.List;

/**
 * Portrait screen to fill the selections of a combo product of the menu in the cart (extra
 * PRODUCT_ID): one product per selection, each with its modifiers, and how many of the combo. The
 * picks are stored on the combo's selections (preset ones, when a cart line at PRODUCT_POSITION is
 * edited, start checked, and the quantity starts at that line's). OK, enabled once every selection
 * has a product, returns RESULT_OK with PRODUCT_ID, PRODUCT_QUANTITY and PRODUCT_POSITION. Going
 * back clears the picks and returns RESULT_CANCELED.
 */
public class SelectProductDetailsActivity extends BaseActivity implements PortraitComboSelectionsAdapter.ComboSelectionsAdapterListener {

    private static final String EXTRA_PRODUCT_ID = "com.garbevia.bestring.extra.PRODUCT_ID";
    private static final String EXTRA_PRODUCT_POSITION = "com.garbevia.bestring.extra.PRODUCT_POSITION";
    private static final String EXTRA_PRODUCT_QUANTITY = "com.garbevia.bestring.extra.PRODUCT_QUANTITY";

    @BindView(R.id.product_name)
    TextView productNameView;
    @BindView(R.id.combo_selections)
    RecyclerView selectionsView;
    @BindView(R.id.quantity)
    TextView quantityView;
    @BindView(R.id.btn_decrease)
    Button btnDecrease;
    @BindView(R.id.btn_ok)
    Button btnOk;

    /**
     * The same object held in the menu's product map, so selections changed here are seen wherever
     * that menu is used.
     */
    private DisplayProduct combo;
    private long productId;
    /**
     * Cart line being edited, or -1 when the extra is absent. It is passed back unchanged in the
     * result.
     */
    private int position;
    /**
     * Never below 1: the decrease button is disabled at 1, and onDecreaseClick also stops there.
     */
    private int quantity = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_product_details;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        // A missing id reads as 0. It finds nothing unless the map has key 0, and then the screen
        // closes.
        productId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, 0);
        position = getIntent().getIntExtra(EXTRA_PRODUCT_POSITION, -1);

        combo = ShoppingCart.getInstance().getMenu() != null
                ? ShoppingCart.getInstance().getMenu().getProductMap().get(productId) : null;
        if (combo == null) {
            // Nothing to choose from: the caller gets no product back.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        List<ShoppingCartItem> items = ShoppingCart.getInstance().getShoppingCartItems();
        // Out-of-range positions, including -1, keep quantity at 1. Example: a line with quantity
        // 0 still starts the screen at 1.
        if (position >= 0 && position < items.size()) {
            quantity = Math.max(1, items.get(position).getQuantity());
        }

        screenTitle.setText(combo.getProduct().getDisplayName());
        productNameView.setText(combo.getProduct().getDisplayName());

        // Run once before any pick so the OK button reflects preset picks; if every selection is
        // already preset, OK starts enabled.
        onComboSelectionProductSelected();
        refreshQuantity();
        selectionsView.setLayoutManager(new LinearLayoutManager(this));
        selectionsView.setAdapter(new PortraitComboSelectionsAdapter(this, combo.getProduct().getSelections(), this));
    }

    @Override
    public void onComboSelectionProductSelected() {
        // A combo with no selections counts as complete, so OK is enabled at once.
        boolean complete = true;
        for (ComboSelection selection : combo.getProduct().getSelections()) {
            if (selection.getSelectedProduct() == null) {
                complete = false;
                break;
            }
        }
        btnOk.setEnabled(complete);
    }

    private void refreshQuantity() {
        quantityView.setText(String.valueOf(quantity));
        // Example: quantity 2 enables decrease; one tap brings it to 1 and disables it.
        btnDecrease.setEnabled(quantity > 1);
    }

    @OnClick(R.id.btn_increase)
    void onIncreaseClick() {
        quantity++;
        refreshQuantity();
    }

    @OnClick(R.id.btn_decrease)
    void onDecreaseClick() {
        if (quantity > 1) {
            quantity--;
            refreshQuantity();
        }
    }

    @OnClick(R.id.btn_ok)
    void onOkClick() {
        Intent data = new Intent();
        data.putExtra(EXTRA_PRODUCT_ID, productId);
        data.putExtra(EXTRA_PRODUCT_POSITION, position);
        data.putExtra(EXTRA_PRODUCT_QUANTITY, quantity);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // combo is null only when buildScreen closed the screen early.
        if (combo != null) {
            for (ComboSelection selection : combo.getProduct().getSelections()) {
                if (selection.getSelectedProduct() != null) {
                    // Modifiers are cleared through the product before it is unlinked, because
                    // afterwards the selection no longer reaches it.
                    selection.getSelectedProduct().setSelectedModifiers(null);
                    selection.setSelectedProduct(null);
                }
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
