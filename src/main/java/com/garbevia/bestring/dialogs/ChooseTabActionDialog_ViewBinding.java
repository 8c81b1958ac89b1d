/*
 * Connects ChooseTabActionDialog's OK button, radio group and comp and discount radio buttons to
 * views under source. OK and cancel clicks go to onOKClick and onCancelClick through debouncing
 * listeners. unbind clears the fields and listeners and throws if called a second time.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class ChooseTabActionDialog_ViewBinding implements Unbinder {
  private ChooseTabActionDialog target;

  /**
   * Holds the OK button so unbind can detach its listener.
   */
  private View view7f0900ef;

  /**
   * Holds the cancel button, which has no field on the target, for the same reason.
   */
  private View view7f0900a3;

  public ChooseTabActionDialog_ViewBinding(final ChooseTabActionDialog target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the positiveButton field and the onOKClick handler; a missing id or
    // wrong type throws with the named field in the message.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'positiveButton' and method 'onOKClick'");
    target.positiveButton = Utils.castView(view, R.id.btn_ok, "field 'positiveButton'", Button.class);
    view7f0900ef = view;
    // Repeated rapid taps are collapsed, so the listener callback and dismiss run once per tap
    // burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    // The radio group and the two optional buttons are required views, so the layout must contain
    // all of them even when they are hidden.
    target.optionsView = Utils.findRequiredViewAsType(source, R.id.options, "field 'optionsView'", RadioGroup.class);
    target.optionComp = Utils.findRequiredViewAsType(source, R.id.option_comp, "field 'optionComp'", RadioButton.class);
    target.optionDiscount = Utils.findRequiredViewAsType(source, R.id.option_discount, "field 'optionDiscount'", RadioButton.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view7f0900a3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    ChooseTabActionDialog target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.positiveButton = null;
    target.optionsView = null;
    target.optionComp = null;
    target.optionDiscount = null;

    // Detaching the listeners drops the references the buttons hold to the dialog.
    view7f0900ef.setOnClickListener(null);
    view7f0900ef = null;
    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;
  }
}
