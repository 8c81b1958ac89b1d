/*
 * Connects HeartbeatInfoDialog's refresh-SSIDs and get-help buttons to its handler methods. Each
 * view is looked up as required in the source view and given a debouncing click listener. unbind
 * detaches both listeners and clears every reference, and it may be called only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class HeartbeatInfoDialog_ViewBinding implements Unbinder {
  private HeartbeatInfoDialog target;

  /**
   * The button view is kept so unbind can remove its listener.
   */
  private View view2131296513;

  private View view2131296466;

  public HeartbeatInfoDialog_ViewBinding(final HeartbeatInfoDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_refresh_ssids, "method 'onRefreshSSIDsClick'");
    view2131296513 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefreshSSIDsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_get_help, "method 'onGetHelpClick'");
    view2131296466 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGetHelpClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind finds target null and throws, so each binding is cleared exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296513.setOnClickListener(null);
    view2131296513 = null;
    view2131296466.setOnClickListener(null);
    view2131296466 = null;
  }
}
