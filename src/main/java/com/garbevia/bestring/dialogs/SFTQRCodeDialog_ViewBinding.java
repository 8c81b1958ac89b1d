/*
 * The constructor must run before SFTQRCodeDialog reads qrCodeView or btnCancel, because that is
 * where they are set. unbind clears both fields and the cancel listener. It may run only once, and
 * a second call throws.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects SFTQRCodeDialog's fields and click handler to views under source. unbind undoes this.
 */
public class SFTQRCodeDialog_ViewBinding implements Unbinder {
  private SFTQRCodeDialog target;

  /**
   * The cancel button view, kept so unbind can detach the listener the constructor set.
   */
  private View view7f0900a3;

  public SFTQRCodeDialog_ViewBinding(final SFTQRCodeDialog target, View source) {
    this.target = target;

    View view;
    target.qrCodeView = Utils.findRequiredViewAsType(source, R.id.qr_code, "field 'qrCodeView'", ImageView.class);
    // btn_cancel is found once: cast for the btnCancel field and given the onCancelClick listener.
    // A missing view or one that is not a Button throws here.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onCancelClick'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    view7f0900a3 = view;
    // The debouncing listener drops further clicks that arrive while one is still being handled,
    // so onCancelClick does not run twice on a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    SFTQRCodeDialog target = this.target;
    // Once unbind has run, target is null and any further call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.qrCodeView = null;
    target.btnCancel = null;

    // Clearing the listener drops the reference to target that the anonymous class holds.
    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;
  }
}
