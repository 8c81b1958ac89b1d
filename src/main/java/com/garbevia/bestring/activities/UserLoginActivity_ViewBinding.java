/*
 * Binds the user login screen. The username box (an AutoCompleteTextView), the password box (a
 * plain EditText), the version label and the login button are found in the activity's layout and
 * stored on it, and debounced login-button clicks call onLoginClick. unbind() nulls those fields
 * and removes the listener; it clears target first, so a second call throws.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class UserLoginActivity_ViewBinding implements Unbinder {
  private UserLoginActivity target;

  private View btnLoginView;

  public UserLoginActivity_ViewBinding(UserLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserLoginActivity_ViewBinding(final UserLoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not of the given class. The
    // username view in the layout must therefore be an AutoCompleteTextView or a subclass of it.
    target.inputUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'inputUsername'", AutoCompleteTextView.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'inputPassword'", EditText.class);
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.text_app_version, "field 'appVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onLoginClick'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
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
    UserLoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputUsername = null;
    target.inputPassword = null;
    target.appVersion = null;
    target.btnLogin = null;

    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
  }
}
