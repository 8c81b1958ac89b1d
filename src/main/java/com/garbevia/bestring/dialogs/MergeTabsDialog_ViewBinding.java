/*
 * Connects MergeTabsDialog's list and OK button to its fields and sends OK and Cancel clicks to
 * the dialog's handlers through debouncing listeners. unbind clears the fields and detaches both
 * listeners, and it allows this only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class MergeTabsDialog_ViewBinding implements Unbinder {
  private MergeTabsDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public MergeTabsDialog_ViewBinding(final MergeTabsDialog target, View source) {
    this.target = target;

    View view;
    target.tabListView = Utils.findRequiredViewAsType(source, R.id.tab_list, "field 'tabListView'", ListView.class);
    // btn_ok is both the positiveButton field, which the list click enables, and a click target,
    // so one lookup serves both.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
    target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
    viewOKClick = view;
    // The debouncing listener ignores a second quick tap, so the merge is not reported twice.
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
    MergeTabsDialog target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabListView = null;
    target.positiveButton = null;

    // Detaching the listeners stops the buttons from calling the dialog after unbind.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
