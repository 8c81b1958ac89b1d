/*
 * Wires a CompanyLoginActivity to its layout. The constructor finds each required view by id,
 * casts it and stores it in one of the activity's fields. It then sends debounced clicks on the
 * login button to onLoginClick. unbind() undoes this by nulling those fields and detaching the
 * click listener, and it works only once per binding.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;
import com.garbevia.bestring.widgets.CustomEditText;

public class CompanyLoginActivity_ViewBinding implements Unbinder {
  private CompanyLoginActivity target;

  private View btnLoginView;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set. A missing or wrongly typed view makes the required lookups throw.
   */
  public CompanyLoginActivity_ViewBinding(CompanyLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CompanyLoginActivity_ViewBinding(final CompanyLoginActivity target, View source) {
    this.target = target;

    View view;
    target.inputUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'inputUsername'", CustomEditText.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'inputPassword'", CustomEditText.class);
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.text_app_version, "field 'appVersion'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onLoginClick'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    // The button is also kept here as a plain View so unbind can still detach its listener after
    // target.btnLogin has been nulled.
    btnLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
  }

  @Override
  public void unbind() {
    CompanyLoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputUsername = null;
    target.inputPassword = null;
    target.appVersion = null;
    target.toolbar = null;
    target.btnLogin = null;

    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
  }
}
