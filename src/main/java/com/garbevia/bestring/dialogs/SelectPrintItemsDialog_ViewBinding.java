/*
 * Attaches SelectPrintItemsDialog to its inflated layout. The constructor sets the product list
 * field and routes four buttons to OK, Cancel, Select all and Select none. unbind clears the list
 * field and all four listeners, and it may run only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class SelectPrintItemsDialog_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which is how a repeated unbind is detected.
   */
  private SelectPrintItemsDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  private View viewSelectAllClick;

  private View viewSelectNoneClick;

  public SelectPrintItemsDialog_ViewBinding(final SelectPrintItemsDialog target, View source) {
    this.target = target;

    View view;
    // The only field set on the dialog. The four buttons get listeners but no fields.
    target.productsView = Utils.findRequiredViewAsType(source, R.id.product_list, "field 'productsView'", ListView.class);
    // Each button view is stored so unbind can remove exactly the listener set here.
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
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
    // The select buttons use the same debouncing listener as OK and Cancel, so a double tap calls
    // the handler once.
    view = Utils.findRequiredView(source, R.id.btn_select_all, "method 'onSelectAllClick'");
    viewSelectAllClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectAllClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_select_none, "method 'onSelectNoneClick'");
    viewSelectNoneClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectNoneClick();
      }
    });
  }

  @Override
  public void unbind() {
    SelectPrintItemsDialog target = this.target;
    // A second call throws here instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productsView = null;

    // Each listener is removed before its field is cleared, so no view keeps the dialog reachable
    // through a listener.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
    viewSelectAllClick.setOnClickListener(null);
    viewSelectAllClick = null;
    viewSelectNoneClick.setOnClickListener(null);
    viewSelectNoneClick = null;
  }
}
