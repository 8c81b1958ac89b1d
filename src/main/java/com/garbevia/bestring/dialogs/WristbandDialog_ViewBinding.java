/*
 * ButterKnife.bind(this, view) in WristbandDialog creates this class, which looks up the cancel
 * button, image and title in the inflated layout, assigns them to the dialog's fields, and routes
 * cancel clicks to onCancelClick. unbind clears those fields and the click listener.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class WristbandDialog_ViewBinding implements Unbinder {
  private WristbandDialog target;

  /**
   * Kept so unbind can detach the click listener from the cancel button.
   */
  private View view7f0b0027;

  public WristbandDialog_ViewBinding(final WristbandDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'negativeButton' and method 'onCancelClick'");
    target.negativeButton = Utils.castView(view, R.id.btn_cancel, "field 'negativeButton'", Button.class);
    view7f0b0027 = view;
    // The debouncing listener drops rapid repeated taps, so onCancelClick does not run twice for
    // one burst of clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.scanWristbandTextView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'scanWristbandTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    WristbandDialog target = this.target;
    // Each binding can be released once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.negativeButton = null;
    target.imageView = null;
    target.scanWristbandTextView = null;

    view7f0b0027.setOnClickListener(null);
    view7f0b0027 = null;
  }
}
