/*
 * ButterKnife.bind(this, view) in WrongTokenDialog creates this class, which assigns the date-time
 * text view and wires the update-date-time and OK buttons to their handlers. unbind clears the
 * field and both listeners.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class WrongTokenDialog_ViewBinding implements Unbinder {
  private WrongTokenDialog target;

  /**
   * Holds the update-date-time button so unbind can remove its listener.
   */
  private View view7f0b00ac;

  /**
   * Holds the OK button so unbind can remove its listener.
   */
  private View view7f0b002a;

  public WrongTokenDialog_ViewBinding(final WrongTokenDialog target, View source) {
    this.target = target;

    View view;
    target.dateTimeView = Utils.findRequiredViewAsType(source, R.id.date_time, "field 'dateTimeView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_update_date_time, "method 'onUpdateDateAndTimeClick'");
    view7f0b00ac = view;
    // The debouncing listener drops rapid repeated taps, so the settings screen is not launched
    // twice for one burst of clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateDateAndTimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    view7f0b002a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
  }

  @Override
  public void unbind() {
    WrongTokenDialog target = this.target;
    // Each binding can be released once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateTimeView = null;

    view7f0b00ac.setOnClickListener(null);
    view7f0b00ac = null;
    view7f0b002a.setOnClickListener(null);
    view7f0b002a = null;
  }
}
