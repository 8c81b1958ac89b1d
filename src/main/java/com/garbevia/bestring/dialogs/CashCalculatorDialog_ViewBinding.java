/*
 * Wires the views of a cash-calculator dialog layout to a CashCalculatorDialog instance and later
 * releases them. The constructor looks up each required view under the given source view. It
 * stores the display text views, the decrease buttons and the three receipt radio buttons into the
 * target's fields. It also attaches a debounced click listener to every decrease and increase
 * button, and each listener forwards to a matching method on the target. The listener-bearing
 * views are also kept in this object's own fields so that unbind can detach them, including the
 * increase buttons, which the target never receives. The constructor runs once on the UI thread,
 * unbind may then be called once, and a second unbind throws IllegalStateException.
 */
package com.garbevia.bestring.dialogs;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class CashCalculatorDialog_ViewBinding implements Unbinder {
  /**
   * Dialog whose fields receive the views; unbind sets this to null, and that null is how a
   * repeated unbind is detected.
   */
  private CashCalculatorDialog target;

  /**
   * Each of these twenty references is held only so unbind can clear the button's click listener;
   * the decrease ones duplicate fields on the target, while the increase ones are kept nowhere
   * else in this code.
   */
  private View btnDecrease100View;
  private View btnDecrease50View;
  private View btnDecrease20View;
  private View btnDecrease10View;
  private View btnDecrease5View;
  private View btnDecrease1View;
  private View btnDecreaseQuarterView;
  private View btnDecreaseDimeView;
  private View btnDecreaseNickelView;
  private View btnDecreasePennyView;
  private View btnIncrease100View;
  private View btnIncrease50View;
  private View btnIncrease20View;
  private View btnIncrease10View;
  private View btnIncrease5View;
  private View btnIncrease1View;
  private View btnIncreaseQuarterView;
  private View btnIncreaseDimeView;
  private View btnIncreaseNickelView;
  private View btnIncreasePennyView;

  /**
   * Must run after a layout containing every listed id has been inflated under source, because an
   * absent id makes the lookup throw and the binding stops partway with the earlier fields already
   * set.
   */
  @UiThread
  public CashCalculatorDialog_ViewBinding(final CashCalculatorDialog target, View source) {
    this.target = target;

    View view;
    // Each lookup searches source's hierarchy by id and casts to the stated type; the quoted
    // description only names the field in the error raised when the view is missing or of the
    // wrong type.
    target.totalView = Utils.findRequiredViewAsType(source, R.id.total, "field 'totalView'", TextView.class);
    target.subtotalView = Utils.findRequiredViewAsType(source, R.id.subtotal, "field 'subtotalView'", TextView.class);
    target.taxesView = Utils.findRequiredViewAsType(source, R.id.taxes, "field 'taxesView'", TextView.class);
    target.couponView = Utils.findRequiredViewAsType(source, R.id.coupon, "field 'couponView'", TextView.class);
    target.labelCoupon = Utils.findRequiredViewAsType(source, R.id.label_coupon, "field 'labelCoupon'", TextView.class);
    target.serviceFeeView = Utils.findRequiredViewAsType(source, R.id.service_fee, "field 'serviceFeeView'", TextView.class);
    target.labelServiceFee = Utils.findRequiredViewAsType(source, R.id.label_service_fee, "field 'labelServiceFee'", TextView.class);
    target.amountReceivedView = Utils.findRequiredViewAsType(source, R.id.amount_received, "field 'amountReceivedView'", TextView.class);
    target.changeDueView = Utils.findRequiredViewAsType(source, R.id.change_due, "field 'changeDueView'", TextView.class);
    // The view is looked up once as a plain View and reused for both the typed field and the
    // listener, so one id yields a single object for both roles.
    view = Utils.findRequiredView(source, R.id.btn_decrease_100, "field 'btnDecrease100' and method 'onDecrease100Click'");
    // castView throws if the view at this id is not a Button, for example if the layout turns it
    // into an ImageButton, which is not a Button subclass.
    target.btnDecrease100 = Utils.castView(view, R.id.btn_decrease_100, "field 'btnDecrease100'", Button.class);
    // Kept here so unbind can still reach this view after the target's own field has been nulled.
    btnDecrease100View = view;
    // The debouncing listener drops a click that arrives before its re-enable task has run on the
    // main thread, so a fast double tap gives one decrement rather than two. Its flag is shared by
    // every such listener, so a tap on another button in that window is dropped too. The anonymous
    // class captures the final constructor parameter, not the field.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecrease100Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_50, "field 'btnDecrease50' and method 'onDecrease50Click'");
    target.btnDecrease50 = Utils.castView(view, R.id.btn_decrease_50, "field 'btnDecrease50'", Button.class);
    btnDecrease50View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecrease50Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_20, "field 'btnDecrease20' and method 'onDecrease20Click'");
    target.btnDecrease20 = Utils.castView(view, R.id.btn_decrease_20, "field 'btnDecrease20'", Button.class);
    btnDecrease20View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecrease20Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_10, "field 'btnDecrease10' and method 'onDecrease10Click'");
    target.btnDecrease10 = Utils.castView(view, R.id.btn_decrease_10, "field 'btnDecrease10'", Button.class);
    btnDecrease10View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecrease10Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_5, "field 'btnDecrease5' and method 'onDecrease5Click'");
    target.btnDecrease5 = Utils.castView(view, R.id.btn_decrease_5, "field 'btnDecrease5'", Button.class);
    btnDecrease5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecrease5Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_1, "field 'btnDecrease1' and method 'onDecrease1Click'");
    target.btnDecrease1 = Utils.castView(view, R.id.btn_decrease_1, "field 'btnDecrease1'", Button.class);
    btnDecrease1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecrease1Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_quarter, "field 'btnDecreaseQuarter' and method 'onDecreaseQuarterClick'");
    target.btnDecreaseQuarter = Utils.castView(view, R.id.btn_decrease_quarter, "field 'btnDecreaseQuarter'", Button.class);
    btnDecreaseQuarterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecreaseQuarterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_dime, "field 'btnDecreaseDime' and method 'onDecreaseDimeClick'");
    target.btnDecreaseDime = Utils.castView(view, R.id.btn_decrease_dime, "field 'btnDecreaseDime'", Button.class);
    btnDecreaseDimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecreaseDimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_nickel, "field 'btnDecreaseNickel' and method 'onDecreaseNickelClick'");
    target.btnDecreaseNickel = Utils.castView(view, R.id.btn_decrease_nickel, "field 'btnDecreaseNickel'", Button.class);
    btnDecreaseNickelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecreaseNickelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_decrease_penny, "field 'btnDecreasePenny' and method 'onDecreasePennyClick'");
    target.btnDecreasePenny = Utils.castView(view, R.id.btn_decrease_penny, "field 'btnDecreasePenny'", Button.class);
    btnDecreasePennyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDecreasePennyClick();
      }
    });
    // The receipt options are only looked up and assigned, with no listeners attached here, so the
    // dialog must read or observe their checked state itself.
    target.optionNoReceipt = Utils.findRequiredViewAsType(source, R.id.option_no_receipt, "field 'optionNoReceipt'", RadioButton.class);
    target.optionPrint = Utils.findRequiredViewAsType(source, R.id.option_print, "field 'optionPrint'", RadioButton.class);
    target.optionEmail = Utils.findRequiredViewAsType(source, R.id.option_email, "field 'optionEmail'", RadioButton.class);
    // Increase buttons are looked up without a type cast and not assigned to the target, so the
    // layout may use any View type for these ids; only the click handler ties them to the dialog.
    view = Utils.findRequiredView(source, R.id.btn_increase_100, "method 'onIncrease100Click'");
    btnIncrease100View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncrease100Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_50, "method 'onIncrease50Click'");
    btnIncrease50View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncrease50Click();
      }
    });
    // Clicks on this id go to onIncrease120Click, which is the method name the target must
    // declare.
    view = Utils.findRequiredView(source, R.id.btn_increase_20, "method 'onIncrease120Click'");
    btnIncrease20View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncrease120Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_10, "method 'onIncrease10Click'");
    btnIncrease10View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncrease10Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_5, "method 'onIncrease5Click'");
    btnIncrease5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncrease5Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_1, "method 'onIncrease1Click'");
    btnIncrease1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncrease1Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_quarter, "method 'onIncreaseQuarterClick'");
    btnIncreaseQuarterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreaseQuarterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_dime, "method 'onIncreaseDimeClick'");
    btnIncreaseDimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreaseDimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_nickel, "method 'onIncreaseNickelClick'");
    btnIncreaseNickelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreaseNickelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_increase_penny, "method 'onIncreasePennyClick'");
    btnIncreasePennyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncreasePennyClick();
      }
    });
  }

  /**
   * Undoes the constructor's bindings and throws IllegalStateException when they were already
   * cleared; the annotation requires an overriding subclass to call through to this method.
   */
  @Override
  @CallSuper
  public void unbind() {
    // The local copy lets the field be cleared first while the remaining steps can still reach the
    // dialog.
    CashCalculatorDialog target = this.target;
    // The constructor always sets target, so null here means unbind already ran. The guard turns a
    // repeated call into this exception instead of a NullPointerException on the view fields
    // below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other step, so if a later step throws, another call still reports the
    // binding as cleared instead of running again.
    this.target = null;

    // Nulling the dialog's view fields drops its references into the view hierarchy so those views
    // can be collected once the layout is discarded; dialog code that touches these fields after
    // unbind will see null.
    target.totalView = null;
    target.subtotalView = null;
    target.taxesView = null;
    target.couponView = null;
    target.labelCoupon = null;
    target.serviceFeeView = null;
    target.labelServiceFee = null;
    target.amountReceivedView = null;
    target.changeDueView = null;
    target.btnDecrease100 = null;
    target.btnDecrease50 = null;
    target.btnDecrease20 = null;
    target.btnDecrease10 = null;
    target.btnDecrease5 = null;
    target.btnDecrease1 = null;
    target.btnDecreaseQuarter = null;
    target.btnDecreaseDime = null;
    target.btnDecreaseNickel = null;
    target.btnDecreasePenny = null;
    target.optionNoReceipt = null;
    target.optionPrint = null;
    target.optionEmail = null;

    // Removing each listener breaks the path from the view back to the dialog through the captured
    // target, and nulling the field leaves this object holding no views either. Each field is
    // dereferenced directly, so these calls rely on the constructor having set all twenty.
    btnDecrease100View.setOnClickListener(null);
    btnDecrease100View = null;
    btnDecrease50View.setOnClickListener(null);
    btnDecrease50View = null;
    btnDecrease20View.setOnClickListener(null);
    btnDecrease20View = null;
    btnDecrease10View.setOnClickListener(null);
    btnDecrease10View = null;
    btnDecrease5View.setOnClickListener(null);
    btnDecrease5View = null;
    btnDecrease1View.setOnClickListener(null);
    btnDecrease1View = null;
    btnDecreaseQuarterView.setOnClickListener(null);
    btnDecreaseQuarterView = null;
    btnDecreaseDimeView.setOnClickListener(null);
    btnDecreaseDimeView = null;
    btnDecreaseNickelView.setOnClickListener(null);
    btnDecreaseNickelView = null;
    btnDecreasePennyView.setOnClickListener(null);
    btnDecreasePennyView = null;
    // The increase buttons are cleared only here, because the dialog holds no fields for them.
    btnIncrease100View.setOnClickListener(null);
    btnIncrease100View = null;
    btnIncrease50View.setOnClickListener(null);
    btnIncrease50View = null;
    btnIncrease20View.setOnClickListener(null);
    btnIncrease20View = null;
    btnIncrease10View.setOnClickListener(null);
    btnIncrease10View = null;
    btnIncrease5View.setOnClickListener(null);
    btnIncrease5View = null;
    btnIncrease1View.setOnClickListener(null);
    btnIncrease1View = null;
    btnIncreaseQuarterView.setOnClickListener(null);
    btnIncreaseQuarterView = null;
    btnIncreaseDimeView.setOnClickListener(null);
    btnIncreaseDimeView = null;
    btnIncreaseNickelView.setOnClickListener(null);
    btnIncreaseNickelView = null;
    btnIncreasePennyView.setOnClickListener(null);
    btnIncreasePennyView = null;
  }
}
