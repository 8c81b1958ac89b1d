/*
 * Finds the combo detail screen's views in a layout, stores them in the activity's fields and
 * sends clicks on the increase, decrease and OK buttons to its handlers; unbind clears the fields
 * and listeners again. The decrease and OK buttons are both fields and click targets, so one
 * lookup serves each. Their views are also kept here for unbind.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class SelectProductDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind call throws.
   */
  private SelectProductDetailsActivity target;

  /**
   * Button views are held only so unbind can remove their listeners.
   */
  private View viewIncreaseClick;

  private View viewDecreaseClick;

  private View viewOkClick;

  public SelectProductDetailsActivity_ViewBinding(SelectProductDetailsActivity target) {
    // Looks ids up in the window's decor view, so the layout must already be set, or the required
    // lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public SelectProductDetailsActivity_ViewBinding(final SelectProductDetailsActivity target, View source) {
    this.target = target;

    View view;
    target.productNameView = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productNameView'", TextView.class);
    target.selectionsView = Utils.findRequiredViewAsType(source, R.id.combo_selections, "field 'selectionsView'", RecyclerView.class);
    target.quantityView = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'quantityView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_increase, "method 'onIncreaseClick'");
    viewIncreaseClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreaseClick();
      }
    });
    // The quoted text names both uses and appears only in the error thrown when the id is missing.
    view = Utils.findRequiredView(source, R.id.btn_decrease, "field 'btnDecrease' and method 'onDecreaseClick'");
    // The same view as the click target, only cast; a view of another class fails here with an
    // error that names btnDecrease.
    target.btnDecrease = Utils.castView(view, R.id.btn_decrease, "field 'btnDecrease'", Button.class);
    viewDecreaseClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecreaseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onOkClick'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    viewOkClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    SelectProductDetailsActivity target = this.target;
    // Reading and clearing target first makes a repeated unbind fail before it touches released
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productNameView = null;
    target.selectionsView = null;
    target.quantityView = null;
    target.btnDecrease = null;
    target.btnOk = null;

    // Removing the listeners stops the buttons from referencing the activity through them.
    viewIncreaseClick.setOnClickListener(null);
    viewIncreaseClick = null;
    viewDecreaseClick.setOnClickListener(null);
    viewDecreaseClick = null;
    viewOkClick.setOnClickListener(null);
    viewOkClick = null;
  }
}
