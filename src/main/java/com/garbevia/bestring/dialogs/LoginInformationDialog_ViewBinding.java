/*
 * Connects LoginInformationDialog's layout to the dialog: the constructor fills its text views and
 * table rows by id and sends btn_dismiss clicks to onDismissClick through a debouncing listener.
 * unbind clears every one of those fields and detaches the click listener, and it allows this only
 * once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class LoginInformationDialog_ViewBinding implements Unbinder {
  private LoginInformationDialog target;

  private View viewDismissClick;

  /**
   * Every lookup is required: a missing id or a view of the wrong type throws, and the message
   * names the field.
   */
  public LoginInformationDialog_ViewBinding(final LoginInformationDialog target, View source) {
    this.target = target;

    View view;
    target.companyView = Utils.findRequiredViewAsType(source, R.id.company, "field 'companyView'", TextView.class);
    target.locationGroupView = Utils.findRequiredViewAsType(source, R.id.location_group, "field 'locationGroupView'", TextView.class);
    // The location group label is bound separately from its value and from its row.
    target.labelLocationGroup = Utils.findRequiredViewAsType(source, R.id.label_location_group, "field 'labelLocationGroup'", TextView.class);
    target.clerkView = Utils.findRequiredViewAsType(source, R.id.clerk, "field 'clerkView'", TextView.class);
    target.locationView = Utils.findRequiredViewAsType(source, R.id.location, "field 'locationView'", TextView.class);
    target.menuView = Utils.findRequiredViewAsType(source, R.id.menu, "field 'menuView'", TextView.class);
    // The rows are bound as TableRow, apart from the text views they hold.
    target.locationGroupRow = Utils.findRequiredViewAsType(source, R.id.location_group_row, "field 'locationGroupRow'", TableRow.class);
    target.clerkRow = Utils.findRequiredViewAsType(source, R.id.clerk_row, "field 'clerkRow'", TableRow.class);
    target.locationRow = Utils.findRequiredViewAsType(source, R.id.location_row, "field 'locationRow'", TableRow.class);
    target.menuRow = Utils.findRequiredViewAsType(source, R.id.menu_row, "field 'menuRow'", TableRow.class);
    // The dismiss button is only a click target, so it is not stored in a dialog field.
    view = Utils.findRequiredView(source, R.id.btn_dismiss, "method 'onDismissClick'");
    viewDismissClick = view;
    // The debouncing listener ignores a second quick tap, so onDismissClick is not run twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDismissClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginInformationDialog target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All ten view fields are set back to null so the dialog no longer holds the layout.
    target.companyView = null;
    target.locationGroupView = null;
    target.labelLocationGroup = null;
    target.clerkView = null;
    target.locationView = null;
    target.menuView = null;
    target.locationGroupRow = null;
    target.clerkRow = null;
    target.locationRow = null;
    target.menuRow = null;

    // Removing the listener stops the button from calling the dialog after unbind.
    viewDismissClick.setOnClickListener(null);
    viewDismissClick = null;
  }
}
