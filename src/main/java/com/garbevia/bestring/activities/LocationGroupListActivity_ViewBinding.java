/*
 * Butter Knife binding that, when constructed, assigns the list_view and message views under the
 * source view to the activity's locationGroupListView and messageView fields, and nulls them in
 * unbind. It wires no listeners; the activity sets its item click itself in buildScreen. A missing
 * view makes the constructor throw, and a second unbind throws IllegalStateException.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class LocationGroupListActivity_ViewBinding implements Unbinder {
  private LocationGroupListActivity target;

  public LocationGroupListActivity_ViewBinding(LocationGroupListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LocationGroupListActivity_ViewBinding(LocationGroupListActivity target, View source) {
    this.target = target;

    target.locationGroupListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'locationGroupListView'", ListView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
  }

  @Override
  public void unbind() {
    LocationGroupListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.locationGroupListView = null;
    target.messageView = null;
  }
}
