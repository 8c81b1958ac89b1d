/*
 * Fills EnterAssetIdDialog's prefix label, input and OK fields from views under source, and routes
 * OK and Back clicks to onOKClick and onBackClick through debouncing listeners. Every view is
 * required, so a missing id or an OK view that is not a Button fails in the constructor. unbind
 * then clears the fields and both listeners.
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

/**
 * Binds the asset id dialog's views and click handlers to the given dialog; unbind() undoes this
 * and can run only once.
 */
public class EnterAssetIdDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that null is what marks the binding as cleared.
   */
  private EnterAssetIdDialog target;

  /**
   * Kept so unbind can remove the OK listener set here.
   */
  private View btnOkView;

  private View btnBackView;

  public EnterAssetIdDialog_ViewBinding(EnterAssetIdDialog target, View source) {
    this.target = target;

    View view;
    target.assetIdPrefixView = Utils.findRequiredViewAsType(source, R.id.asset_id_prefix, "field 'assetIdPrefixView'", TextView.class);
    target.assetIdInput = Utils.findRequiredViewAsType(source, R.id.asset_id_input, "field 'assetIdInput'", EditText.class);
    // One lookup of the OK view serves both the btnOK field and the onOKClick handler.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOK' and method 'onOKClick'");
    target.btnOK = Utils.castView(view, R.id.btn_ok, "field 'btnOK'", Button.class);
    btnOkView = view;
    // Debouncing drops a click that arrives before the previous one is handled, so a double tap
    // opens only one VerifyAssetIdDialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackClick'");
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    EnterAssetIdDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the dialog's fields are nulled; the views themselves keep their text and state.
    target.assetIdPrefixView = null;
    target.assetIdInput = null;
    target.btnOK = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}
