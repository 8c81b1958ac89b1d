/*
 * Builds a price-entry dialog for one menu product, looked up by id in the shared cart's menu, and
 * returns a priced copy of that product to the host activity. newInstance puts the id into the
 * arguments and onAttach takes the host as listener. onCreate resolves the product, and
 * onCreateDialog binds the views and keeps OK in step with getEnteredPrice. onOKClick passes
 * createCustomProduct's result to the listener and leaves the dialog open for the host to close.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Asks the price of a custom product (a menu product priced at the register) and hands the host a
 * product of its own carrying that price. The host adds it to the cart and dismisses the dialog.
 */
public class CustomProductDialog extends DialogFragment {

    /**
     * Key for the product id in the arguments Bundle, which is restored when the fragment is
     * recreated, unlike plain fields.
     */
    private static final String ARG_PRODUCT_ID = "productId";

    @BindView(R.id.custom_price)
    EditText priceInput;

    @BindView(R.id.btn_ok)
    Button okButton;

    private DisplayProduct menuProduct;

    private CustomProductDialogListener mListener;

    public static CustomProductDialog newInstance(long productId) {
        CustomProductDialog dialog = new CustomProductDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_PRODUCT_ID, productId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * An empty public constructor lets the framework recreate the fragment; all inputs travel
     * through newInstance's arguments.
     */
    public CustomProductDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CustomProductDialogListener, otherwise this cast throws.
        mListener = (CustomProductDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Menu menu = ShoppingCart.getInstance().getMenu();
        // A missing menu, map or id leaves menuProduct null. OK then never enables and the title
        // falls back to the generic string.
        if (menu != null && menu.getProductMap() != null) {
            menuProduct = menu.getProductMap().get(getArguments().getLong(ARG_PRODUCT_ID));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_product, null);
        ButterKnife.bind(this, view);

        // OK stays off until the text is a price above zero (and while the product is unknown).
        okButton.setEnabled(false);
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                okButton.setEnabled(menuProduct != null && getEnteredPrice() != null);
            }
        });
        // The keyboard's Done key acts like OK, but only while OK is enabled. Returning false for
        // other actions leaves them to the default handling.
        priceInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && okButton.isEnabled()) {
                onOKClick();
                return true;
            }
            return false;
        });
        priceInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (menuProduct != null) {
            builder.setTitle(menuProduct.getProduct().getDisplayName());
        } else {
            builder.setTitle(R.string.dlg_title_custom_product);
        }
        builder.setView(view);
        return builder.create();
    }

    /**
     * The typed price rounded to cents, or null when it is not a number above zero.
     */
    private BigDecimal getEnteredPrice() {
        try {
            // For example, "12.345" becomes 12.35 and "0.004" becomes 0.00, which is then
            // rejected. Blank or non-numeric text throws NumberFormatException and yields null,
            // and surrounding spaces are trimmed first.
            BigDecimal price = new BigDecimal(priceInput.getText().toString().trim()).setScale(2, RoundingMode.HALF_UP);
            return price.compareTo(BigDecimal.ZERO) > 0 ? price : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        BigDecimal price = getEnteredPrice();
        // Both conditions are checked again here, so a call while OK is disabled does nothing.
        if (menuProduct == null || price == null) {
            return;
        }
        hideSoftKeyboard();
        // The dialog is not dismissed here; only the listener does that.
        mListener.onCustomProductEntered(this, createCustomProduct(price));
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        hideSoftKeyboard();
        dismiss();
    }

    /**
     * A copy of the menu's product with the typed price: the menu's instance is shared by the grid
     * and every cart line of it, so it keeps its own price. The typed price is the price shown to
     * the customer; on a tax-inclusive menu the pre-tax price is taken out of it, e.g. 10.80 at 8%
     * gives 10.00.
     */
    private DisplayProduct createCustomProduct(BigDecimal displayPrice) {
        BigDecimal price = displayPrice;
        Menu menu = ShoppingCart.getInstance().getMenu();
        if (menu != null && menu.getMenuTaxType() == TaxType.INCLUSIVE) {
            // Scale 2 with HALF_UP keeps the pre-tax price in cents. For example, 5.00 at 10%
            // gives 500.00 / 110 = 4.5454…, stored as 4.55.
            price = displayPrice.multiply(Constants.BIG_DECIMAL_HUNDRED)
                    .divide(BigDecimal.valueOf(100 + menuProduct.getProduct().getTaxRate()), 2, RoundingMode.HALF_UP);
        }

        // Serialising to a JSON tree and parsing it back yields new objects, so setting price and
        // displayPrice here leaves menuProduct untouched. Fields that Gson skips, such as
        // transient ones, come back with default values.
        Gson gson = new Gson();
        JsonObject product = gson.toJsonTree(menuProduct.getProduct()).getAsJsonObject();
        // addProperty replaces the existing member of the same name.
        product.addProperty("price", price);
        product.addProperty("displayPrice", displayPrice);
        JsonObject displayProduct = gson.toJsonTree(menuProduct).getAsJsonObject();
        // The altered product replaces the nested product member before the whole DisplayProduct
        // is rebuilt from the tree.
        displayProduct.add("product", product);
        return gson.fromJson(displayProduct, DisplayProduct.class);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The system service lookup can return null, in which case the keyboard is left as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(priceInput.getWindowToken(), 0);
        }
    }

    public interface CustomProductDialogListener {
        /**
         * The host adds displayProduct to the cart and dismisses fragment.
         */
        void onCustomProductEntered(DialogFragment fragment, DisplayProduct displayProduct);
    }
}
