/*
 * Connects a GiftWithPurchaseDialog to its inflated layout. The constructor fills the message,
 * radio group and three button fields, and gives each button a debounced click listener that calls
 * the matching handler. unbind nulls those fields and detaches the listeners. Each binding can be
 * unbound only once; a second unbind call throws IllegalStateException.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class GiftWithPurchaseDialog_ViewBinding implements Unbinder {
  private GiftWithPurchaseDialog target;

  private View btnNoThanksView;

  private View btnRefillView;

  private View btnAcceptView;

  public GiftWithPurchaseDialog_ViewBinding(GiftWithPurchaseDialog target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from source, so the layout must define all
    // five ids; the quoted text names the field and method in that error.
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
    target.radioGroupGifts = Utils.findRequiredViewAsType(source, R.id.radio_group_gifts, "field 'radioGroupGifts'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.btn_no_thanks, "field 'btnNoThanks' and method 'onNoThanksClick'");
    target.btnNoThanks = Utils.castView(view, R.id.btn_no_thanks, "field 'btnNoThanks'", Button.class);
    // Button views are kept here because unbind detaches their listeners after the dialog's own
    // fields have been nulled.
    btnNoThanksView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap calls the handler and
    // its dismiss only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoThanksClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_refill, "field 'btnRefill' and method 'onRefillClick'");
    target.btnRefill = Utils.castView(view, R.id.btn_refill, "field 'btnRefill'", Button.class);
    btnRefillView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefillClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_accept, "field 'btnAccept' and method 'onAcceptClick'");
    target.btnAccept = Utils.castView(view, R.id.btn_accept, "field 'btnAccept'", Button.class);
    btnAcceptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptClick();
      }
    });
  }

  @Override
  public void unbind() {
    GiftWithPurchaseDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields makes a second unbind hit the check above.
    this.target = null;

    target.messageView = null;
    target.radioGroupGifts = null;
    target.btnNoThanks = null;
    target.btnRefill = null;
    target.btnAccept = null;

    btnNoThanksView.setOnClickListener(null);
    btnNoThanksView = null;
    btnRefillView.setOnClickListener(null);
    btnRefillView = null;
    btnAcceptView.setOnClickListener(null);
    btnAcceptView = null;
  }
}
