/*
 * Attaches ProductAttributeSetDialog to its inflated layout: the constructor fills the dialog's
 * view fields and routes four buttons to its handlers, and unbind reverses every step. Each button
 * view is kept in a field of its own, so unbind can later detach exactly the listeners the
 * constructor set. The constructor must run once, before the dialog touches its fields. unbind
 * must run at most once after that.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects ProductAttributeSetDialog's fields and click handlers to views under source. unbind
 * undoes this.
 */
public class ProductAttributeSetDialog_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled first thing in unbind. A null here therefore also marks the
   * bindings as already cleared.
   */
  private ProductAttributeSetDialog target;

  /**
   * The OK button, kept only so unbind can remove the click listener put on it.
   */
  private View viewOKClick;

  private View viewCancelClick;

  private View viewQuantityMinusClick;

  private View viewQuantityPlusClick;

  /**
   * Every lookup throws if source has no view with that id or the view has the wrong type. A
   * layout missing one of these views therefore fails here, not later at a click. The quoted text
   * only names the field or method in that error.
   */
  public ProductAttributeSetDialog_ViewBinding(final ProductAttributeSetDialog target, View source) {
    this.target = target;

    View view;
    target.attributeSetsView = Utils.findRequiredViewAsType(source, R.id.attribute_sets, "field 'attributeSetsView'", LinearLayout.class);
    target.selectedProductView = Utils.findRequiredViewAsType(source, R.id.selected_product, "field 'selectedProductView'", TextView.class);
    target.quantityView = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'quantityView'", TextView.class);
    // btn_ok serves both as the okButton field and as the onOKClick trigger, so it is found once
    // and then cast for the field.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
    viewOKClick = view;
    // DebouncingOnClickListener ignores clicks that arrive while a previous click is still being
    // handled, so a quick double tap calls onOKClick only once. The other three buttons use the
    // same listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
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
    view = Utils.findRequiredView(source, R.id.btn_quantity_minus, "method 'onQuantityMinusClick'");
    viewQuantityMinusClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onQuantityMinusClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_quantity_plus, "method 'onQuantityPlusClick'");
    viewQuantityPlusClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onQuantityPlusClick();
      }
    });
  }

  @Override
  public void unbind() {
    ProductAttributeSetDialog target = this.target;
    // A second unbind lands here and throws instead of calling setOnClickListener on fields that
    // are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.attributeSetsView = null;
    target.selectedProductView = null;
    target.quantityView = null;
    target.okButton = null;

    // Removing each listener drops the anonymous classes that hold target, so the views no longer
    // keep the dialog reachable.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
    viewQuantityMinusClick.setOnClickListener(null);
    viewQuantityMinusClick = null;
    viewQuantityPlusClick.setOnClickListener(null);
    viewQuantityPlusClick = null;
  }
}
