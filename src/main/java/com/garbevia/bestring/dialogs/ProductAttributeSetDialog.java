/*
 * The attribute sets arrive as parcelables and the products as a JSON string. onCreate parses the
 * JSON once, keeping both the raw array and Product objects at the same indexes. onCreateDialog
 * builds one title and one RadioGroup per set and ties each radio button to its set's slot in
 * chosenAttributes. Every click re-runs refresh, which recomputes the enabled values, the single
 * matching product and the OK state. onOKClick hands the host that product's raw JSON wrapped as a
 * DisplayProduct, together with the separately kept quantity.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.PageProductType;
import com.garbevia.bestring.models.Attribute;
import com.garbevia.bestring.models.AttributeSet;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one product of a product group by its attributes: one value per attribute set (e.g. Size:
 * Large, Color: Red), and a quantity. Each product of the group names its values in
 * getAttributesSelected() as (set name, value name) pairs. Choosing values narrows the group's
 * products down; values that would leave no product are disabled, and OK is enabled once exactly
 * one product is left. The host adds that product and dismisses the dialog.
 */
public class ProductAttributeSetDialog extends DialogFragment {

    /**
     * Bundle keys; the arguments survive recreation, so onCreate can rebuild everything from them.
     */
    private static final String ARG_ATTRIBUTE_SETS = "attributeSets";
    private static final String ARG_PRODUCTS = "products";

    @BindView(R.id.attribute_sets)
    LinearLayout attributeSetsView;

    @BindView(R.id.selected_product)
    TextView selectedProductView;

    @BindView(R.id.quantity)
    TextView quantityView;

    @BindView(R.id.btn_ok)
    Button okButton;

    /**
     * Never null after onCreate; a missing argument becomes an empty list.
     */
    private List<AttributeSet> attributeSets;
    /**
     * The group's products as they came, so the chosen one is handed over as a fresh copy.
     */
    private JsonArray productsJson;
    /**
     * Parsed from productsJson in the same order, so index i names the same product in both.
     */
    private List<Product> products;
    /**
     * The value chosen in each attribute set, by the set's position; null while none is.
     */
    private Attribute[] chosenAttributes;
    /**
     * Radio buttons per set, in the order of that set's attributes, so in refresh buttons.get(i)
     * stands for attributes.get(i).
     */
    private final List<List<RadioButton>> attributeButtons = new ArrayList<>();
    /**
     * Kept apart from the selection: refresh only shows it, and choosing values never resets it.
     */
    private int quantity = 1;
    /**
     * Index into products of the one product that matches every chosen value, or -1 while there is
     * none.
     */
    private int selectedProductIndex = -1;

    private ProductAttributeSetDialogListener mListener;

    /**
     * @param attributeSets the group's attribute sets, in display order
     * @param productsJson  the group's products as a JSON array
     */
    public static ProductAttributeSetDialog newInstance(ArrayList<AttributeSet> attributeSets, String productsJson) {
        ProductAttributeSetDialog dialog = new ProductAttributeSetDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ATTRIBUTE_SETS, attributeSets);
        args.putString(ARG_PRODUCTS, productsJson);
        dialog.setArguments(args);
        return dialog;
    }

    public ProductAttributeSetDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ProductAttributeSetDialogListener, otherwise this cast
        // throws.
        mListener = (ProductAttributeSetDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attributeSets = getArguments().getParcelableArrayList(ARG_ATTRIBUTE_SETS);
        if (attributeSets == null) {
            attributeSets = new ArrayList<>();
        }
        String json = getArguments().getString(ARG_PRODUCTS);
        // A missing products string gives an empty group, so no value is ever enabled and OK stays
        // off; text that is not a JSON array makes Gson throw here.
        productsJson = json == null ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
        Gson gson = new Gson();
        products = new ArrayList<>();
        for (int i = 0; i < productsJson.size(); i++) {
            // Each element is converted on its own, while productsJson keeps the untouched element
            // for onOKClick.
            products.add(gson.fromJson(productsJson.get(i), Product.class));
        }
        // One slot per set, all null at first, so no product is filtered out until a value is
        // chosen.
        chosenAttributes = new Attribute[attributeSets.size()];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_product_attribute_set, null);
        ButterKnife.bind(this, view);

        // Emptied before rebuilding, so attributeButtons.get(setIndex) always lines up with
        // attributeSets.
        attributeButtons.clear();
        for (int setIndex = 0; setIndex < attributeSets.size(); setIndex++) {
            AttributeSet attributeSet = attributeSets.get(setIndex);
            TextView title = new TextView(getActivity());
            title.setText(attributeSet.getName());
            title.setTextSize(18);
            attributeSetsView.addView(title);

            RadioGroup group = new RadioGroup(getActivity());
            group.setOrientation(RadioGroup.HORIZONTAL);
            List<RadioButton> buttons = new ArrayList<>();
            // A set with no attribute list gets an empty group with no buttons.
            List<Attribute> attributes = attributeSet.getAttributes() == null ? new ArrayList<>() : attributeSet.getAttributes();
            for (Attribute attribute : attributes) {
                RadioButton button = new RadioButton(getActivity());
                // Distinct ids let the RadioGroup keep only one value checked.
                button.setId(View.generateViewId());
                button.setText(attribute.getName());
                // Copied to a final local so the click lambda captures this set's index.
                final int chosenSetIndex = setIndex;
                button.setOnClickListener(v -> {
                    // Records the value in its set's slot and re-runs refresh; clicking a checked
                    // radio button does not uncheck it, so a slot never goes back to null this
                    // way.
                    chosenAttributes[chosenSetIndex] = attribute;
                    refresh();
                });
                group.addView(button);
                buttons.add(button);
            }
            attributeButtons.add(buttons);
            attributeSetsView.addView(group);
        }

        // First pass with nothing chosen: every value that some product has is enabled, and OK is
        // on only when the group has exactly one product.
        refresh();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_product_attribute_set)
                .setView(view);
        return builder.create();
    }

    /**
     * Whether the product has the value of every set whose value is chosen, the set at skipIndex
     * aside (-1 skips none).
     */
    private boolean matchesChosenAttributes(Product product, int skipIndex) {
        // A set with no chosen value does not restrict the product.
        for (int i = 0; i < attributeSets.size(); i++) {
            if (i != skipIndex && chosenAttributes[i] != null
                    && !hasAttribute(product, attributeSets.get(i), chosenAttributes[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches by name on both sides: the pair's first must equal the set name and its second the
     * attribute name; a product with no pairs matches nothing.
     */
    private static boolean hasAttribute(Product product, AttributeSet attributeSet, Attribute attribute) {
        if (product.getAttributesSelected() == null) {
            return false;
        }
        for (Pair<String, String> pair : product.getAttributesSelected()) {
            if (pair.first != null && pair.first.equals(attributeSet.getName())
                    && pair.second != null && pair.second.equals(attribute.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables the values that still lead to a product, given the values chosen in the other sets,
     * and shows the product left when only one is.
     */
    private void refresh() {
        // Reachability of each value ignores its own set, so after one value is picked the others
        // in that set stay enabled and the choice can be switched. Example: with Size=Large
        // chosen, Color Red stays enabled if some Large product is Red, and Size Small stays
        // enabled if some Small product fits the chosen color.
        for (int setIndex = 0; setIndex < attributeSets.size(); setIndex++) {
            List<Attribute> attributes = attributeSets.get(setIndex).getAttributes();
            List<RadioButton> buttons = attributeButtons.get(setIndex);
            for (int i = 0; i < buttons.size(); i++) {
                boolean reachable = false;
                for (Product product : products) {
                    if (matchesChosenAttributes(product, setIndex)
                            && hasAttribute(product, attributeSets.get(setIndex), attributes.get(i))) {
                        reachable = true;
                        break;
                    }
                }
                buttons.get(i).setEnabled(reachable);
            }
        }

        selectedProductIndex = -1;
        int matching = 0;
        // Counts the products that match every chosen value and keeps the last match's index,
        // which is used only when the count is exactly one. Example: choosing only Size=Large when
        // Large comes in Red and Blue gives 2 matches, so nothing is selected and OK stays off
        // until a color is picked.
        for (int i = 0; i < products.size(); i++) {
            if (matchesChosenAttributes(products.get(i), -1)) {
                matching++;
                selectedProductIndex = i;
            }
        }
        if (matching != 1) {
            selectedProductIndex = -1;
        }

        if (selectedProductIndex >= 0) {
            Product product = products.get(selectedProductIndex);
            // The single match's name and display price, in the cart's currency, fill the format
            // string's two places.
            selectedProductView.setText(getString(R.string.product_attribute_set_selected_product, product.getDisplayName(),
                    DisplayPriceFormatter.format(product.getDisplayPrice(), ShoppingCart.getInstance().getShoppingCartCurrency())));
        } else {
            selectedProductView.setText(R.string.product_attribute_set_choose_attributes);
        }
        okButton.setEnabled(selectedProductIndex >= 0);
        quantityView.setText(String.valueOf(quantity));
    }

    @OnClick(R.id.btn_quantity_minus)
    void onQuantityMinusClick() {
        // Quantity never falls below one, and these buttons change only the text, never the
        // selection.
        if (quantity > 1) {
            quantity--;
            quantityView.setText(String.valueOf(quantity));
        }
    }

    @OnClick(R.id.btn_quantity_plus)
    void onQuantityPlusClick() {
        quantity++;
        quantityView.setText(String.valueOf(quantity));
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // Without a single matching product there is nothing to hand over.
        if (selectedProductIndex < 0) {
            return;
        }
        // A fresh copy of the product, so the cart line does not share it with the menu.
        JsonObject displayProductJson = new JsonObject();
        // The wrapper is built as JSON and parsed once, so the DisplayProduct gets its own Product
        // object rather than one from products.
        displayProductJson.addProperty("pageProductType", PageProductType.PRODUCT.name());
        // The raw element at the selected index; products and productsJson share indexes, so this
        // is the product whose name and price were shown.
        displayProductJson.add("product", productsJson.get(selectedProductIndex));
        DisplayProduct displayProduct = new Gson().fromJson(displayProductJson, DisplayProduct.class);
        mListener.onFilteredProductList(this, displayProduct, quantity);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    public interface ProductAttributeSetDialogListener {
        /**
         * The host adds quantity units of displayProduct to the cart and dismisses fragment.
         */
        void onFilteredProductList(DialogFragment fragment, DisplayProduct displayProduct, int quantity);
    }
}
