/*
 * Attaches a VerifyAssetIdDialog to its layout. The asset id text view goes into the dialog's
 * field, and the Cancel and OK buttons call onCancelClick and onOKClick through debouncing
 * listeners. unbind clears the field and both listeners, and it throws if called a second time.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class VerifyAssetIdDialog_ViewBinding implements Unbinder {
  private VerifyAssetIdDialog target;

  /**
   * The Cancel and OK views are kept here only so unbind can detach their listeners; the dialog
   * stores no field for either button.
   */
  private View view7f0900a3;

  private View view7f0900ef;

  @UiThread
  public VerifyAssetIdDialog_ViewBinding(final VerifyAssetIdDialog target, View source) {
    this.target = target;

    View view;
    target.assetIdView = Utils.findRequiredViewAsType(source, R.id.asset_id, "field 'assetIdView'", TextView.class);
    // The description string names the method that needs this view, for the error raised when the
    // id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    view7f0900a3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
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
    VerifyAssetIdDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.assetIdView = null;

    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;
    view7f0900ef.setOnClickListener(null);
    view7f0900ef = null;
  }
}
