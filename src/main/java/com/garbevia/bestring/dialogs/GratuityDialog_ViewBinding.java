/*
 * Connects GratuityDialog's layout to the dialog: the constructor looks up each required view by
 * id, stores it in the dialog's field, and sends OK and Cancel clicks to onOKClick and
 * onCancelClick through debouncing listeners. It keeps the clicked views so unbind can detach
 * their listeners and clear the fields, which it allows only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class GratuityDialog_ViewBinding implements Unbinder {
  private GratuityDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  /**
   * Each lookup throws if the id is missing or the view has the wrong type, and the message names
   * the field or method.
   */
  public GratuityDialog_ViewBinding(final GratuityDialog target, View source) {
    this.target = target;

    View view;
    target.percentageButtonsView = Utils.findRequiredViewAsType(source, R.id.percentage_buttons, "field 'percentageButtonsView'", LinearLayout.class);
    target.amountButtonsView = Utils.findRequiredViewAsType(source, R.id.amount_buttons, "field 'amountButtonsView'", LinearLayout.class);
    target.gratuityInput = Utils.findRequiredViewAsType(source, R.id.gratuity_input, "field 'gratuityInput'", EditText.class);
    // btn_ok is both the okButton field and a click target, so one lookup is cast for the field
    // and also kept for unbind.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
    viewOKClick = view;
    // The debouncing listener ignores a second tap that comes in too quickly, so OK does not act
    // twice.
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
    GratuityDialog target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.percentageButtonsView = null;
    target.amountButtonsView = null;
    target.gratuityInput = null;
    target.okButton = null;

    // Detaching the listeners stops the views from calling back into the dialog after unbind.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
