/*
 * Wires ModifyShoppingCartItemDialog to its inflated layout. The constructor finds each required
 * view under source, fills the dialog's bound fields and sets click listeners that forward to the
 * dialog's handlers. ButterKnife.bind in onCreateDialog creates it, and unbind clears the fields
 * and listeners and may run only once. The ids, field names and handler names here must match the
 * dialog's @BindView and @OnClick members.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Holds the dialog and each clicked view between binding and unbind.
 */
public class ModifyShoppingCartItemDialog_ViewBinding implements Unbinder {
  /**
   * The dialog being bound; set to null by unbind, which is how a second unbind is detected.
   */
  private ModifyShoppingCartItemDialog target;

  /**
   * Each clicked view is kept, one field per handler, so unbind can remove its listener.
   */
  private View viewIncreaseClick;

  private View viewDecreaseClick;

  private View viewOKClick;

  private View viewRemoveClick;

  private View viewEditSelectionsClick;

  private View viewCancelClick;

  public ModifyShoppingCartItemDialog_ViewBinding(final ModifyShoppingCartItemDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, naming the field, when the id is missing from the layout or
    // the view has another type, so the layout and the dialog must agree.
    target.itemNameView = Utils.findRequiredViewAsType(source, R.id.item_name, "field 'itemNameView'", TextView.class);
    target.itemDetailsView = Utils.findRequiredViewAsType(source, R.id.item_details, "field 'itemDetailsView'", TextView.class);
    target.quantityView = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'quantityView'", TextView.class);
    target.lineTotalView = Utils.findRequiredViewAsType(source, R.id.line_total, "field 'lineTotalView'", TextView.class);
    // Increase has a click handler but no bound field, so its view is kept only for unbinding.
    view = Utils.findRequiredView(source, R.id.btn_increase, "method 'onIncreaseClick'");
    viewIncreaseClick = view;
    // DebouncingOnClickListener ignores clicks on any bound view that come in together with one
    // already being handled, so simultaneous taps count once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreaseClick();
      }
    });
    // Decrease is both a field and a click target: one lookup, then castView checks that it is a
    // Button.
    view = Utils.findRequiredView(source, R.id.btn_decrease, "field 'btnDecrease' and method 'onDecreaseClick'");
    target.btnDecrease = Utils.castView(view, R.id.btn_decrease, "field 'btnDecrease'", Button.class);
    viewDecreaseClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecreaseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_remove, "method 'onRemoveClick'");
    viewRemoveClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveClick();
      }
    });
    // Edit selections is also both a field and a click target, so onCreateDialog can hide it.
    view = Utils.findRequiredView(source, R.id.btn_edit_selections, "field 'btnEditSelections' and method 'onEditSelectionsClick'");
    target.btnEditSelections = Utils.castView(view, R.id.btn_edit_selections, "field 'btnEditSelections'", Button.class);
    viewEditSelectionsClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditSelectionsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    viewCancelClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    ModifyShoppingCartItemDialog target = this.target;
    // A second unbind throws here instead of failing later on the cleared references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared so the dialog no longer holds views after unbinding.
    target.itemNameView = null;
    target.itemDetailsView = null;
    target.quantityView = null;
    target.lineTotalView = null;
    target.btnDecrease = null;
    target.btnEditSelections = null;

    // Listeners are removed before the references are dropped, so the views no longer call into
    // the dialog.
    viewIncreaseClick.setOnClickListener(null);
    viewIncreaseClick = null;
    viewDecreaseClick.setOnClickListener(null);
    viewDecreaseClick = null;
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewRemoveClick.setOnClickListener(null);
    viewRemoveClick = null;
    viewEditSelectionsClick.setOnClickListener(null);
    viewEditSelectionsClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
