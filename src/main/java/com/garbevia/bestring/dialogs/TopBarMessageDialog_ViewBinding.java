/*
 * The constructor and unbind must pair up: one binding per inflated view, undone exactly once,
 * after which the dialog's messageView is null.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects TopBarMessageDialog's field and click handler to views under source. unbind undoes
 * this.
 */
public class TopBarMessageDialog_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind throws.
   */
  private TopBarMessageDialog target;

  private View viewOKClick;

  public TopBarMessageDialog_ViewBinding(final TopBarMessageDialog target, View source) {
    this.target = target;

    View view;
    // Throws an IllegalStateException quoting the description if the layout lacks the id or the
    // view is not a TextView.
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    // Debounced, so a double tap calls onOKClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
  }

  @Override
  public void unbind() {
    TopBarMessageDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageView = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
  }
}
