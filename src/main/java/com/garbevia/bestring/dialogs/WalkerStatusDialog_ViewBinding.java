/*
 * Binds WalkerStatusDialog's five status TextViews and attaches debounced click listeners to two
 * buttons that have no fields on the dialog, forwarding their clicks to onActionsClick and
 * onGetHelpClick. The two private View fields exist only so unbind can detach those listeners
 * later. A missing id or a wrong view type throws while binding. unbind works once; a second call
 * throws IllegalStateException.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class WalkerStatusDialog_ViewBinding implements Unbinder {
  private WalkerStatusDialog target;

  /**
   * These are the only references kept to the two buttons, because the dialog itself has no fields
   * for them.
   */
  private View view7f080077;

  private View view7f080092;

  public WalkerStatusDialog_ViewBinding(WalkerStatusDialog target, View source) {
    this.target = target;

    View view;
    target.statusView = Utils.findRequiredViewAsType(source, R.id.status, "field 'statusView'", TextView.class);
    target.serialNumberView = Utils.findRequiredViewAsType(source, R.id.serial_number, "field 'serialNumberView'", TextView.class);
    target.firmwareVersionView = Utils.findRequiredViewAsType(source, R.id.firmware_version, "field 'firmwareVersionView'", TextView.class);
    target.terminalSettingVersionView = Utils.findRequiredViewAsType(source, R.id.terminal_setting_version, "field 'terminalSettingVersionView'", TextView.class);
    target.emvKSNView = Utils.findRequiredViewAsType(source, R.id.ksn, "field 'emvKSNView'", TextView.class);
    // The lookup is still required even without a field: if btn_actions is absent from the layout,
    // binding throws.
    view = Utils.findRequiredView(source, R.id.btn_actions, "method 'onActionsClick'");
    view7f080077 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onActionsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_get_help, "method 'onGetHelpClick'");
    view7f080092 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onGetHelpClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is cleared first so a repeated unbind is caught by the guard. The text fields are
    // then nulled, and both listeners are removed because they captured the dialog when they were
    // created.
    WalkerStatusDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusView = null;
    target.serialNumberView = null;
    target.firmwareVersionView = null;
    target.terminalSettingVersionView = null;
    target.emvKSNView = null;

    view7f080077.setOnClickListener(null);
    view7f080077 = null;
    view7f080092.setOnClickListener(null);
    view7f080092 = null;
  }
}
