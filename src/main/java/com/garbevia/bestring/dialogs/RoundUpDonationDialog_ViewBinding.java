/*
 * Connects RoundUpDonationDialog to its inflated layout. The constructor looks up each annotated
 * view by id, stores it in the dialog's fields, and attaches click listeners that forward to
 * onYesBtnClick and onNoBtnClick. unbind reverses this, clearing the dialog's view fields and
 * removing the listeners, and it can run only once per binding.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class RoundUpDonationDialog_ViewBinding implements Unbinder {
  /**
   * Null after unbind; a second unbind sees this and throws.
   */
  private RoundUpDonationDialog target;

  /**
   * Kept so unbind can detach the yes button's click listener.
   */
  private View view7f090325;

  /**
   * Kept so unbind can detach the no button's click listener.
   */
  private View view7f090324;

  @UiThread
  public RoundUpDonationDialog_ViewBinding(RoundUpDonationDialog target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field, if the id is missing from the layout or the
    // view has a different type.
    target.bannerImageView = Utils.findRequiredViewAsType(source, R.id.round_up_banner, "field 'bannerImageView'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.round_up_title, "field 'titleTextView'", TextView.class);
    target.roundUpAmountEditText = Utils.findRequiredViewAsType(source, R.id.round_up_amount, "field 'roundUpAmountEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.round_up_btn_yes, "field 'btnYes' and method 'onYesBtnClick'");
    target.btnYes = Utils.castView(view, R.id.round_up_btn_yes, "field 'btnYes'", Button.class);
    view7f090325 = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double tap
    // reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYesBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.round_up_btn_no, "field 'btnNo' and method 'onNoBtnClick'");
    target.btnNo = Utils.castView(view, R.id.round_up_btn_no, "field 'btnNo'", Button.class);
    view7f090324 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoBtnClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RoundUpDonationDialog target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bannerImageView = null;
    target.titleTextView = null;
    target.roundUpAmountEditText = null;
    target.btnYes = null;
    target.btnNo = null;

    // Removing the listeners drops their references back to the dialog.
    view7f090325.setOnClickListener(null);
    view7f090325 = null;
    view7f090324.setOnClickListener(null);
    view7f090324 = null;
  }
}
