/*
 * Binds the dialog's buttons from an inflated view into the target's fields and sends each
 * button's click to a matching handler on the target; unbind undoes all of it. The constructor
 * looks up each button by id, stores ten of them into Button fields on the target, keeps every
 * looked-up view in a field of its own, and attaches a debouncing click listener that calls the
 * handler. The back button gets a listener but no target field. Bindings last from construction
 * until unbind, and unbind may be called only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class SelectAssetIdPrefixDialog_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind sets it to null, and a later unbind call sees
   * that null and throws.
   */
  private SelectAssetIdPrefixDialog target;

  /**
   * Each of these view fields keeps the looked-up view so unbind can detach its listener directly,
   * without going through the target's fields.
   */
  private View astro19View;

  private View astro20View;

  private View s6Lite22View;

  private View s6Lite23View;

  private View s6Lite24View;

  private View ymy5gView;

  private View ymy17View;

  private View ymy10View;

  private View wsc22View;

  private View okView;

  private View backView;

  /**
   * The source is the root view to search; a missing id or a view of the wrong type makes the
   * ButterKnife lookup throw, and the quoted description names the field or method in that error.
   */
  public SelectAssetIdPrefixDialog_ViewBinding(final SelectAssetIdPrefixDialog target,
      View source) {
    this.target = target;

    // A single scratch variable reused for every lookup; each view is copied into its own field
    // before the variable is reassigned.
    View view;
    view = Utils.findRequiredView(source, R.id.btn_astro19, "field 'btnAstro19' and method 'onAstro19Click'");
    target.btnAstro19 = Utils.castView(view, R.id.btn_astro19, "field 'btnAstro19'", Button.class);
    astro19View = view;
    // The ButterKnife debouncing listener drops a second click that arrives before the first has
    // been handled, so a double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAstro19Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_astro20, "field 'btnAstro20' and method 'onAstro20Click'");
    target.btnAstro20 = Utils.castView(view, R.id.btn_astro20, "field 'btnAstro20'", Button.class);
    astro20View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAstro20Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_s6lite22, "field 'btnS6Lite22' and method 'onS6Lite22Click'");
    target.btnS6Lite22 = Utils.castView(view, R.id.btn_s6lite22, "field 'btnS6Lite22'", Button.class);
    s6Lite22View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onS6Lite22Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_s6lite23, "field 'btnS6Lite23' and method 'onS6Lite23Click'");
    target.btnS6Lite23 = Utils.castView(view, R.id.btn_s6lite23, "field 'btnS6Lite23'", Button.class);
    s6Lite23View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onS6Lite23Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_s6lite24, "field 'btnS6Lite24' and method 'onS6Lite24Click'");
    target.btnS6Lite24 = Utils.castView(view, R.id.btn_s6lite24, "field 'btnS6Lite24'", Button.class);
    s6Lite24View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onS6Lite24Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ymy5g, "field 'btnYMY5G' and method 'onYMY5GClick'");
    target.btnYMY5G = Utils.castView(view, R.id.btn_ymy5g, "field 'btnYMY5G'", Button.class);
    ymy5gView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYMY5GClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ymy17, "field 'btnYMY17' and method 'onYMY17lick'");
    target.btnYMY17 = Utils.castView(view, R.id.btn_ymy17, "field 'btnYMY17'", Button.class);
    ymy17View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYMY17lick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ymy10, "field 'btnYMY10' and method 'onYMY10Click'");
    target.btnYMY10 = Utils.castView(view, R.id.btn_ymy10, "field 'btnYMY10'", Button.class);
    ymy10View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYMY10Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_wsc22, "field 'btnWSC22' and method 'onWSC22Click'");
    target.btnWSC22 = Utils.castView(view, R.id.btn_wsc22, "field 'btnWSC22'", Button.class);
    wsc22View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWSC22Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOK' and method 'onOKClick'");
    target.btnOK = Utils.castView(view, R.id.btn_ok, "field 'btnOK'", Button.class);
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    // The back button is bound only for its click, so the target has no field for it and unbind
    // clears only the listener and the stored view.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copying the target into a local and nulling the field first marks the bindings as cleared
    // before any other work happens.
    SelectAssetIdPrefixDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the target's fields leaves stale button references unusable once the view is gone.
    target.btnAstro19 = null;
    target.btnAstro20 = null;
    target.btnS6Lite22 = null;
    target.btnS6Lite23 = null;
    target.btnS6Lite24 = null;
    target.btnYMY5G = null;
    target.btnYMY17 = null;
    target.btnYMY10 = null;
    target.btnWSC22 = null;
    target.btnOK = null;

    // The anonymous listeners hold the target, so removing them keeps the views from holding on to
    // the dialog after unbind.
    astro19View.setOnClickListener(null);
    astro19View = null;
    astro20View.setOnClickListener(null);
    astro20View = null;
    s6Lite22View.setOnClickListener(null);
    s6Lite22View = null;
    s6Lite23View.setOnClickListener(null);
    s6Lite23View = null;
    s6Lite24View.setOnClickListener(null);
    s6Lite24View = null;
    ymy5gView.setOnClickListener(null);
    ymy5gView = null;
    ymy17View.setOnClickListener(null);
    ymy17View = null;
    ymy10View.setOnClickListener(null);
    ymy10View = null;
    wsc22View.setOnClickListener(null);
    wsc22View = null;
    okView.setOnClickListener(null);
    okView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
