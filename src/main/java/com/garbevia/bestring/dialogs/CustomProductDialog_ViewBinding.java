/*
 * The constructor fills priceInput and okButton from the inflated content and attaches debouncing
 * listeners to OK and Cancel. Every view is required, so a missing id fails at construction.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects CustomProductDialog's fields and click handlers to views under source. unbind undoes
 * this.
 */
public class CustomProductDialog_ViewBinding implements Unbinder {
  private CustomProductDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public CustomProductDialog_ViewBinding(final CustomProductDialog target, View source) {
    this.target = target;

    View view;
    target.priceInput = Utils.findRequiredViewAsType(source, R.id.custom_price, "field 'priceInput'", EditText.class);
    // One lookup of the OK view serves both the okButton field and the click handler; castView
    // fails if the view is not a Button.
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'okButton' and method 'onOKClick'");
    target.okButton = Utils.castView(view, R.id.btn_ok, "field 'okButton'", Button.class);
    viewOKClick = view;
    // Debouncing drops a click that arrives before the previous one is handled, so one tap yields
    // one onOKClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    viewCancelClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    CustomProductDialog target = this.target;
    // Only one unbind is allowed; target is nulled right after this check so a later call trips
    // it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.priceInput = null;
    target.okButton = null;

    // Listeners are detached so the views stop calling into a dialog whose fields are already
    // null.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
