/*
 * ButterKnife.bind builds this class for CreateTabDialog. It sets tabNameInput from the layout and
 * routes the OK and Cancel buttons to onOKClick and onCancelClick through debouncing listeners;
 * unbind clears both again.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CreateTabDialog_ViewBinding implements Unbinder {
  private CreateTabDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public CreateTabDialog_ViewBinding(final CreateTabDialog target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException naming the field if the layout lacks this EditText.
    target.tabNameInput = Utils.findRequiredViewAsType(source, R.id.tab_name_input, "field 'tabNameInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    // Debounced, so a quick double tap on OK runs onOKClick once.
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
    CreateTabDialog target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabNameInput = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
