/*
 * Shows a product's modifiers as a multiple-choice list, pre-ticks those the caller passed in, and
 * hands the ticked ones back with the ids the caller sent. buildScreen reads the extras and the
 * cart's menu and fills the modifiers list that backs the ListView. Both exits build their result
 * through buildResult.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.ShoppingCart;

import java.util.ArrayList;

/**
 * Portrait screen to tick the modifiers of one product of the menu in the cart (extra PRODUCT_ID),
 * starting from the modifiers given in SELECTED_MODIFIERS (editing a cart line) or from none. OK
 * returns RESULT_OK with the ticked modifiers in the product's order (SELECTED_MODIFIERS) and the
 * PRODUCT_ID and PRODUCT_POSITION it was started with. Going back returns RESULT_CANCELED with the
 * same ids and no modifiers, which the menu screen takes as the product without modifiers.
 */
public class ModifiersActivity extends BaseActivity {

    /**
     * The same keys are used to read the starting extras and to write the result, so caller and
     * result share one set of names.
     */
    private static final String EXTRA_PRODUCT_ID = "com.garbevia.bestring.extra.PRODUCT_ID";
    private static final String EXTRA_PRODUCT_POSITION = "com.garbevia.bestring.extra.PRODUCT_POSITION";
    private static final String EXTRA_SELECTED_MODIFIERS = "com.garbevia.bestring.extra.SELECTED_MODIFIERS";

    @BindView(R.id.list_view)
    ListView listView;

    @BindView(R.id.product_name)
    TextView productNameView;

    private long productId;
    private int position;
    private ArrayList<Modifier> modifiers = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modifiers;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);

        // A missing product id reads as 0 and a missing position as -1; both are passed back
        // unchanged in the result.
        productId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, 0);
        position = getIntent().getIntExtra(EXTRA_PRODUCT_POSITION, -1);

        // With no menu loaded or no product for the id, the title is left as it was and the list
        // stays empty, so OK returns an empty selection.
        DisplayProduct displayProduct = ShoppingCart.getInstance().getMenu() != null
                ? ShoppingCart.getInstance().getMenu().getProductMap().get(productId) : null;
        if (displayProduct != null) {
            screenTitle.setText(displayProduct.getProduct().getDisplayName());
            productNameView.setText(displayProduct.getProduct().getDisplayName());
            if (displayProduct.getProduct().getModifiers() != null) {
                modifiers.addAll(displayProduct.getProduct().getModifiers());
            }
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, modifiers));
        // Modifiers are equal by id, so choices made on other copies of them are found here.
        ArrayList<Modifier> selectedModifiers = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED_MODIFIERS);
        if (selectedModifiers != null) {
            for (int i = 0; i < modifiers.size(); i++) {
                // Sets unticked as well as ticked rows, so every row matches the passed list;
                // passed modifiers that the product lacks are ignored.
                listView.setItemChecked(i, selectedModifiers.contains(modifiers.get(i)));
            }
        }
    }

    /**
     * Carries only the ids; onOkClick adds the modifiers when there is a selection to return.
     */
    private Intent buildResult() {
        Intent data = new Intent();
        data.putExtra(EXTRA_PRODUCT_ID, productId);
        data.putExtra(EXTRA_PRODUCT_POSITION, position);
        return data;
    }

    @OnClick(R.id.btn_ok)
    void onOkClick() {
        ArrayList<Modifier> checkedModifiers = new ArrayList<>();
        // Walks the rows in the product's order, so the result keeps that order whatever order the
        // rows were ticked in; nothing ticked gives an empty list, not null.
        for (int i = 0; i < modifiers.size(); i++) {
            if (listView.isItemChecked(i)) {
                checkedModifiers.add(modifiers.get(i));
            }
        }
        Intent data = buildResult();
        data.putParcelableArrayListExtra(EXTRA_SELECTED_MODIFIERS, checkedModifiers);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The menu screen reads the result data whatever the result code, so it always gets the ids.
        setResult(RESULT_CANCELED, buildResult());
        finish();
    }
}
