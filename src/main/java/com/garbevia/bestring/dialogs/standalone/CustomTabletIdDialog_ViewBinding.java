package com.garbevia.bestring.dialogs.standalone;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects CustomTabletIdDialog's fields and click handlers to views under source. unbind undoes
 * this.
 */
public class CustomTabletIdDialog_ViewBinding implements Unbinder {
  private CustomTabletIdDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public CustomTabletIdDialog_ViewBinding(final CustomTabletIdDialog target, View source) {
    this.target = target;

    View view;
    target.customTabletIdInput = Utils.findRequiredViewAsType(source, R.id.custom_tablet_id, "field 'customTabletIdInput'", EditText.class);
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
    CustomTabletIdDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.customTabletIdInput = null;
    target.okButton = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
