/*
 * Binds ComboDialog to its inflated layout: the selections list and OK button become dialog
 * fields, and OK and Cancel get debounced listeners calling the dialog's handlers, so a double tap
 * reports to the dialog's listener once. unbind clears the fields and listeners.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects ComboDialog's fields and click handlers to views under source. unbind undoes this.
 */
public class ComboDialog_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so unbinding twice throws.
   */
  private ComboDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public ComboDialog_ViewBinding(final ComboDialog target, View source) {
    this.target = target;

    View view;
    target.selectionsView = Utils.findRequiredViewAsType(source, R.id.combo_selections, "field 'selectionsView'", RecyclerView.class);
    // One lookup serves both okButton and the OK handler; castView throws if that view is not a
    // Button, naming okButton.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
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
  }

  @Override
  public void unbind() {
    ComboDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectionsView = null;
    // okButton is cleared along with the list so the dialog no longer holds the old views.
    target.okButton = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
