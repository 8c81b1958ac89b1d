/*
 * Binds a ModifiersActivity's list view and product name label from its layout, and sends
 * debounced taps on the OK button to onOkClick. unbind() clears both fields and the listener, and
 * throws IllegalStateException if called a second time.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class ModifiersActivity_ViewBinding implements Unbinder {
  private ModifiersActivity target;

  private View btnOkView;

  public ModifiersActivity_ViewBinding(ModifiersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ModifiersActivity_ViewBinding(final ModifiersActivity target, View source) {
    this.target = target;

    View view;
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    target.productNameView = Utils.findRequiredViewAsType(source, R.id.product_name, "field 'productNameView'", TextView.class);
    // The OK button has no field on the activity, so this saved reference is the only way unbind
    // can remove its listener.
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOkClick'");
    btnOkView = view;
    // The debouncing listener ignores further clicks on bound views until the main thread finishes
    // its current pass, so a quick double tap calls onOkClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
  }

  @Override
  public void unbind() {
    ModifiersActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.productNameView = null;

    btnOkView.setOnClickListener(null);
    btnOkView = null;
  }
}
