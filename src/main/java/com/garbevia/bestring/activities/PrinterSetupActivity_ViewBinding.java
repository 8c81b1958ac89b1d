/*
 * Finds the printer setup screen's views in a layout, stores them in the activity's fields and
 * connects its buttons to the activity's click handlers; unbind undoes both. Search and add each
 * get their own listener. The three test buttons share one listener and the three clear buttons
 * share another, so onTestClick and onClearClick receive the clicked view and must use it to tell
 * the receipt, kitchen and bar buttons apart. Each button view is also kept here, because unbind
 * needs it to detach the listener.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Attaches the views and the click handlers to a PrinterSetupActivity.
 */
public class PrinterSetupActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, which is how a second unbind call is detected.
   */
  private PrinterSetupActivity target;

  /**
   * Button views are held only so unbind can remove the listeners set on them; the activity has no
   * field for these buttons.
   */
  private View viewSearch;

  private View viewAdd;

  private View viewTestReceipt;

  private View viewTestKitchen;

  private View viewTestBar;

  private View viewClearReceipt;

  private View viewClearKitchen;

  private View viewClearBar;

  /**
   * Looks ids up in the window's decor view, so the layout must already be set; otherwise the
   * required lookups below throw.
   */
  public PrinterSetupActivity_ViewBinding(PrinterSetupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PrinterSetupActivity_ViewBinding(final PrinterSetupActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws when the id is missing or the view is not of the given class.
    // The quoted text only names the field in that error.
    target.receiptPrinterValue = Utils.findRequiredViewAsType(source, R.id.receipt_printer_value, "field 'receiptPrinterValue'", TextView.class);
    target.kitchenPrinterValue = Utils.findRequiredViewAsType(source, R.id.kitchen_printer_value, "field 'kitchenPrinterValue'", TextView.class);
    target.barPrinterValue = Utils.findRequiredViewAsType(source, R.id.bar_printer_value, "field 'barPrinterValue'", TextView.class);
    target.addressInput = Utils.findRequiredViewAsType(source, R.id.printer_address_input, "field 'addressInput'", EditText.class);
    target.modeSpinner = Utils.findRequiredViewAsType(source, R.id.printer_mode, "field 'modeSpinner'", Spinner.class);
    target.foundPrintersList = Utils.findRequiredViewAsType(source, R.id.found_printers_list, "field 'foundPrintersList'", ListView.class);
    target.foundPrintersEmpty = Utils.findRequiredViewAsType(source, R.id.found_printers_empty, "field 'foundPrintersEmpty'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_search_printers, "method 'onSearchClick'");
    viewSearch = view;
    // The debouncing listener drops clicks on any debounced view until the main thread has handled
    // the current one, so a quick double tap runs onSearchClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSearchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_add_printer, "method 'onAddClick'");
    viewAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAddClick();
      }
    });
    // One listener instance serves all three test buttons; the handler works out which printer is
    // meant from clickedView.
    DebouncingOnClickListener testListener = new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTestClick(clickedView);
      }
    };
    viewTestReceipt = Utils.findRequiredView(source, R.id.btn_test_receipt_printer, "method 'onTestClick'");
    viewTestReceipt.setOnClickListener(testListener);
    viewTestKitchen = Utils.findRequiredView(source, R.id.btn_test_kitchen_printer, "method 'onTestClick'");
    viewTestKitchen.setOnClickListener(testListener);
    viewTestBar = Utils.findRequiredView(source, R.id.btn_test_bar_printer, "method 'onTestClick'");
    viewTestBar.setOnClickListener(testListener);
    // Shared the same way as the test listener, for the three clear buttons.
    DebouncingOnClickListener clearListener = new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClearClick(clickedView);
      }
    };
    viewClearReceipt = Utils.findRequiredView(source, R.id.btn_clear_receipt_printer, "method 'onClearClick'");
    viewClearReceipt.setOnClickListener(clearListener);
    viewClearKitchen = Utils.findRequiredView(source, R.id.btn_clear_kitchen_printer, "method 'onClearClick'");
    viewClearKitchen.setOnClickListener(clearListener);
    viewClearBar = Utils.findRequiredView(source, R.id.btn_clear_bar_printer, "method 'onClearClick'");
    viewClearBar.setOnClickListener(clearListener);
  }

  @Override
  public void unbind() {
    // Reads and clears target first, so a second call finds null and throws instead of touching
    // views that were already released.
    PrinterSetupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.receiptPrinterValue = null;
    target.kitchenPrinterValue = null;
    target.barPrinterValue = null;
    target.addressInput = null;
    target.modeSpinner = null;
    target.foundPrintersList = null;
    target.foundPrintersEmpty = null;

    // Removing the listeners stops the button views from holding the anonymous listeners, which
    // reference the activity.
    viewSearch.setOnClickListener(null);
    viewSearch = null;
    viewAdd.setOnClickListener(null);
    viewAdd = null;
    viewTestReceipt.setOnClickListener(null);
    viewTestReceipt = null;
    viewTestKitchen.setOnClickListener(null);
    viewTestKitchen = null;
    viewTestBar.setOnClickListener(null);
    viewTestBar = null;
    viewClearReceipt.setOnClickListener(null);
    viewClearReceipt = null;
    viewClearKitchen.setOnClickListener(null);
    viewClearKitchen = null;
    viewClearBar.setOnClickListener(null);
    viewClearBar = null;
  }
}
