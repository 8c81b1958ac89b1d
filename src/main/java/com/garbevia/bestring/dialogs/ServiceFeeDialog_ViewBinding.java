/*
 * Wires a ServiceFeeDialog to its inflated layout: the constructor looks up the
 * selected-percentage text and six buttons under source, stores the text view on the dialog and
 * gives each button a listener that calls the matching dialog method. The buttons are kept here
 * only so unbind can remove those listeners again. Build one binding per inflated view and unbind
 * it once when that view goes away.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects ServiceFeeDialog's field and click handlers to views under source. unbind undoes this.
 */
public class ServiceFeeDialog_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, which is how a second unbind is detected.
   */
  private ServiceFeeDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  private View view15PercentClick;

  private View view20PercentClick;

  private View view25PercentClick;

  private View viewClearClick;

  public ServiceFeeDialog_ViewBinding(final ServiceFeeDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an IllegalStateException quoting the description string when
    // the id is absent or the view is not a TextView, so a mismatched layout fails at bind time,
    // not at first use.
    target.viewSelectedPercentage = Utils.findRequiredViewAsType(source, R.id.selected_percentage, "field 'viewSelectedPercentage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    // The debouncing listener ignores further clicks on bound views until the main thread runs its
    // next posted task, so a fast double tap calls onOKClick once.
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
    view = Utils.findRequiredView(source, R.id.btn_15_percent, "method 'on15PercentClick'");
    view15PercentClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.on15PercentClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_20_percent, "method 'on20PercentClick'");
    view20PercentClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.on20PercentClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_25_percent, "method 'on25PercentClick'");
    view25PercentClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.on25PercentClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClearClick'");
    viewClearClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearClick();
      }
    });
  }

  @Override
  public void unbind() {
    ServiceFeeDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewSelectedPercentage = null;

    // Removing the listeners drops the views' references to the dialog, so a view that outlives it
    // does not keep it reachable.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
    view15PercentClick.setOnClickListener(null);
    view15PercentClick = null;
    view20PercentClick.setOnClickListener(null);
    view20PercentClick = null;
    view25PercentClick.setOnClickListener(null);
    view25PercentClick = null;
    viewClearClick.setOnClickListener(null);
    viewClearClick = null;
  }
}
