/*
 * Wires an EnterTokenForAssetIdResetDialog to its inflated layout. The constructor fills the
 * dialog's title text, token input and OK button fields and gives both buttons debounced click
 * listeners that call onOKClick and onCancelClick. unbind releases those fields and listeners, and
 * may run only once per binding.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class EnterTokenForAssetIdResetDialog_ViewBinding implements Unbinder {
  private EnterTokenForAssetIdResetDialog target;

  private View btnOkView;

  private View btnCancelView;

  public EnterTokenForAssetIdResetDialog_ViewBinding(EnterTokenForAssetIdResetDialog target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from source, so the layout must contain
    // every id used here; the quoted text names the field or method in that error.
    target.enterTokenView = Utils.findRequiredViewAsType(source, R.id.enter_token, "field 'enterTokenView'", TextView.class);
    target.tokenInput = Utils.findRequiredViewAsType(source, R.id.token, "field 'tokenInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOK' and method 'onOKClick'");
    target.btnOK = Utils.castView(view, R.id.btn_ok, "field 'btnOK'", Button.class);
    // The clicked view is kept so unbind can detach its listener after the dialog's fields are
    // nulled.
    btnOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    // The cancel button has no field on the dialog, so this reference is the only handle unbind
    // has for removing its listener.
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    EnterTokenForAssetIdResetDialog target = this.target;
    // Clearing target before anything else makes a repeated unbind fail here instead of touching
    // the nulled views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.enterTokenView = null;
    target.tokenInput = null;
    target.btnOK = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
