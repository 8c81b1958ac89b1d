/*
 * Shows one RecyclerView row per combo selection, with a radio button for each product the
 * selection offers and, for the chosen product, a check box for each modifier. Product objects are
 * looked up in the ShoppingCart menu the first time a selection is bound and are cached in the
 * selection itself. Choosing a product stores it in the selection, clears the modifiers ticked on
 * the product it replaces and calls the listener. Ticking a modifier updates that product's
 * selected-modifier list.
 */
package com.garbevia.bestring.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCart;

import java.util.ArrayList;
import java.util.List;

public class PortraitComboSelectionsAdapter extends RecyclerView.Adapter<PortraitComboSelectionsAdapter.ViewHolder> {

    private Activity context;
    private List<ComboSelection> comboSelections;
    private boolean processingModifiers;
    //Notified whenever a product on the RadioGroup is selected.
    private ComboSelectionsAdapterListener comboSelectionsAdapterListener;


    public PortraitComboSelectionsAdapter(Activity context, List<ComboSelection> comboSelections, ComboSelectionsAdapterListener comboSelectionsAdapterListener) {
        this.context = context;
        this.comboSelections = comboSelections;
        this.comboSelectionsAdapterListener = comboSelectionsAdapterListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_combo_selection, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ComboSelection comboSelection = comboSelections.get(position);
        holder.textView.setText(comboSelection.getDisplayText());

        // Loading happens once per selection. IDs missing from the product map, and any lookup
        // made while the menu or map is null, are skipped, and the resulting list, even if empty,
        // is kept and not rebuilt on later binds.
        if (comboSelection.getLoadedProducts() == null) {
            comboSelection.setLoadedProducts(new ArrayList<>());
            for (Long productId : comboSelection.getProducts()) {
                if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().getProductMap() != null && ShoppingCart.getInstance().getMenu().getProductMap().get(productId) != null) {
                    comboSelection.getLoadedProducts().add(ShoppingCart.getInstance().getMenu().getProductMap().get(productId).getProduct());
                }
            }
        }

        // a recycled holder still contains the buttons of its previous selection
        holder.selectionItemsView.removeAllViews();
        holder.modifiersView.removeAllViews();
        // The title starts hidden and is shown again only when the selected product has modifiers
        // to list.
        holder.modifiersTitle.setVisibility(View.GONE);

        for (Product product : comboSelection.getLoadedProducts()) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.item_combo_selection_product, null, false);
            // Each button gets a fresh unique ID so that the RadioGroup can track which one is
            // checked.
            radioButton.setId(View.generateViewId());
            radioButton.setText(product.toString());

            // An empty list is set up front so the modifier check boxes can query and change it
            // without null checks.
            if (product.getSelectedModifiers() == null) {
                product.setSelectedModifiers(new ArrayList<>());
            }

            // This restores the stored choice on rebind: its button is checked, the listener is
            // told, and its modifiers are shown.
            if (comboSelection.getSelectedProduct() != null && comboSelection.getSelectedProduct().equals(product)) {
                radioButton.setChecked(true);
                comboSelectionsAdapterListener.onComboSelectionProductSelected();
                displayProductModifiers(holder.modifiersTitle, holder.modifiersView, product);
            }

            radioButton.setOnClickListener(view -> {
                // When the click moves to a different product, the modifiers ticked on the old one
                // are cleared, so switching back to it starts with none ticked.
                if (comboSelection.getSelectedProduct() != null && !comboSelection.getSelectedProduct().equals(product) && comboSelection.getSelectedProduct().getSelectedModifiers() != null) {
                    comboSelection.getSelectedProduct().getSelectedModifiers().clear();
                }

                if (product.equals(comboSelection.getSelectedProduct()) == false) {
                    comboSelection.setSelectedProduct(product);
                }

                // The listener and the modifier list are refreshed even when the clicked product
                // is already the selected one.
                comboSelectionsAdapterListener.onComboSelectionProductSelected();
                displayProductModifiers(holder.modifiersTitle, holder.modifiersView, product);
            });

            holder.selectionItemsView.addView(radioButton);
        }

        // The selected product's index in the loaded list matches its child position in the
        // RadioGroup. The listener is notified once more here, so a bind that has a selection
        // calls it twice.
        if (comboSelection.getSelectedProduct() != null) {
            final int selectedItemIndex = comboSelection.getLoadedProducts().indexOf(comboSelection.getSelectedProduct());
            holder.selectionItemsView.getChildAt(selectedItemIndex).setSelected(true);
            comboSelectionsAdapterListener.onComboSelectionProductSelected();
        }
    }

    @Override
    public int getItemCount() {
        return comboSelections.size();
    }

    private void displayProductModifiers(TextView modifiersTitle, LinearLayout modifiersLayout, Product selectedProduct) {
        // The layout is emptied first because this runs again on every click and every rebind.
        modifiersLayout.removeAllViews();
        if (selectedProduct.getModifiers().size() > 0) {
            modifiersTitle.setVisibility(View.VISIBLE);
            modifiersTitle.setText(context.getString(R.string.dlg_title_modifiers, selectedProduct.getDisplayName()));
            for (Modifier modifier : selectedProduct.getModifiers()) {
                final CheckBox modifierCheckBox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.item_combo_selection_product_modifier, null, false);
                modifierCheckBox.setText(modifier.toString());
                modifiersLayout.addView(modifierCheckBox);

                // The box is checked before its listener is attached, so restoring the state does
                // not fire the listener and add the modifier to the list a second time.
                modifierCheckBox.setChecked(selectedProduct.getSelectedModifiers().contains(modifier));
                modifierCheckBox.setOnCheckedChangeListener((button, b) -> {
                    // Each toggle updates both the modifier's own flag and the product's
                    // selected-modifier list.
                    modifier.setChecked(b);
                    if (b) {
                        selectedProduct.getSelectedModifiers().add(modifier);
                    } else {
                        selectedProduct.getSelectedModifiers().remove(modifier);
                    }
                });
            }
        } else {
            modifiersTitle.setVisibility(View.GONE);
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.selection_text)
        TextView textView;
        @BindView(R.id.selection_items)
        RadioGroup selectionItemsView;
        @BindView(R.id.modifiers_title)
        TextView modifiersTitle;
        @BindView(R.id.modifiers)
        LinearLayout modifiersView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Fired when a product is clicked and when a row that already has a selection is bound. It
     * carries no arguments.
     */
    public interface ComboSelectionsAdapterListener {
        void onComboSelectionProductSelected();
    }

}
