/*
 * Looks up PastOrdersActivity's six views by id in a root view, assigns them to its fields, and
 * wires the search and clear buttons to the activity's handlers. unbind reverses all of this,
 * once.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Attaches the views and the click handlers to a PastOrdersActivity.
 */
public class PastOrdersActivity_ViewBinding implements Unbinder {
  private PastOrdersActivity target;

  /**
   * The button views are kept so that unbind can detach their listeners after the activity's
   * fields are cleared.
   */
  private View viewSearch;

  private View viewClear;

  public PastOrdersActivity_ViewBinding(PastOrdersActivity target) {
    // Searches the window's decor view, so the activity's layout must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  public PastOrdersActivity_ViewBinding(final PastOrdersActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, and the message names
    // the field.
    target.ordersListView = Utils.findRequiredViewAsType(source, R.id.past_orders_list, "field 'ordersListView'", ListView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.past_orders_empty, "field 'emptyView'", TextView.class);
    target.searchFieldSpinner = Utils.findRequiredViewAsType(source, R.id.past_orders_search_field, "field 'searchFieldSpinner'", Spinner.class);
    target.searchText = Utils.findRequiredViewAsType(source, R.id.past_orders_search_text, "field 'searchText'", EditText.class);
    target.orderTypeSpinner = Utils.findRequiredViewAsType(source, R.id.past_orders_type, "field 'orderTypeSpinner'", Spinner.class);
    target.todayOnlyCheckBox = Utils.findRequiredViewAsType(source, R.id.past_orders_today, "field 'todayOnlyCheckBox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_past_orders_search, "method 'onSearchClick'");
    viewSearch = view;
    // ButterKnife's debouncing listener drops a second click that is posted before the first has
    // finished, so a fast double tap starts one search.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSearchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_past_orders_clear, "method 'onClearSearchClick'");
    viewClear = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClearSearchClick();
      }
    });
  }

  @Override
  public void unbind() {
    PastOrdersActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ordersListView = null;
    target.emptyView = null;
    target.searchFieldSpinner = null;
    target.searchText = null;
    target.orderTypeSpinner = null;
    target.todayOnlyCheckBox = null;

    // Removing the listeners drops the activity reference that the anonymous listener classes
    // hold.
    viewSearch.setOnClickListener(null);
    viewSearch = null;
    viewClear.setOnClickListener(null);
    viewClear = null;
  }
}
