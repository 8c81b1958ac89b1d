/*
 * The superclass constructor binds the shared cart views first, then the save tab click is wired
 * here. unbind removes this class's listener before delegating; its own target field, separate
 * from the superclass's, makes a second call throw here before the superclass is reached.
 */
package com.garbevia.bestring.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds CloudTabActivity: everything ShoppingCartActivity binds, plus the save button's click,
 * which only this screen handles (ShoppingCartActivity binds btn_save_tab as a field alone).
 */
public class CloudTabActivity_ViewBinding extends ShoppingCartActivity_ViewBinding {
  private CloudTabActivity target;

  private View viewSaveTabClick;

  public CloudTabActivity_ViewBinding(CloudTabActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CloudTabActivity_ViewBinding(final CloudTabActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_save_tab, "method 'onSaveTabClick'");
    viewSaveTabClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed to the handler, which the other bindings shown here do not
        // do.
        target.onSaveTabClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewSaveTabClick.setOnClickListener(null);
    viewSaveTabClick = null;

    super.unbind();
  }
}
