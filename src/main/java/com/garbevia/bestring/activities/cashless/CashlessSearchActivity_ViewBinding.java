/*
 * Binds the cashless search screen: the search input and search button are stored on the activity,
 * and debounced clicks on the button call onContinueClick. unbind() clears both fields and the
 * listener once; a later call throws IllegalStateException.
 */
package com.garbevia.bestring.activities.cashless;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;
import com.garbevia.bestring.widgets.CustomEditText;

public class CashlessSearchActivity_ViewBinding implements Unbinder {
  private CashlessSearchActivity target;

  private View btnSearchView;

  public CashlessSearchActivity_ViewBinding(CashlessSearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CashlessSearchActivity_ViewBinding(final CashlessSearchActivity target, View source) {
    this.target = target;

    View view;
    target.inputSearch = Utils.findRequiredViewAsType(source, R.id.search, "field 'inputSearch'", CustomEditText.class);
    // The description string is used only in the message of the exception thrown when the
    // btn_search view is missing.
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'onContinueClick'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    btnSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueClick();
      }
    });
  }

  @Override
  public void unbind() {
    CashlessSearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputSearch = null;
    target.btnSearch = null;

    // The listener is removed through the saved view because target.btnSearch has already been
    // nulled above.
    btnSearchView.setOnClickListener(null);
    btnSearchView = null;
  }
}
