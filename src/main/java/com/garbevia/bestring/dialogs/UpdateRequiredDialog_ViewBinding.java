/*
 * Connects an UpdateRequiredDialog to its inflated views. The constructor stores the message text
 * view and the OK button in the dialog's fields and sends OK clicks through a debouncing listener
 * to onOKClick. unbind reverses this by clearing the fields and the click listener, and it may run
 * only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class UpdateRequiredDialog_ViewBinding implements Unbinder {
  private UpdateRequiredDialog target;

  /**
   * Kept so that unbind can remove the click listener from the OK button.
   */
  private View view7f0900ef;

  @UiThread
  public UpdateRequiredDialog_ViewBinding(final UpdateRequiredDialog target, View source) {
    this.target = target;

    View view;
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onOKClick'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    view7f0900ef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
  }

  @Override
  public void unbind() {
    UpdateRequiredDialog target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.message = null;
    target.btnOk = null;

    view7f0900ef.setOnClickListener(null);
    view7f0900ef = null;
  }
}
