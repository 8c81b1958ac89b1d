/*
 * Butter Knife binding that assigns the list_view and message views under the source view to
 * LocationListActivity's locationListView and messageView, requiring both, and nulls them in
 * unbind. The one-argument constructor searches the window's decor view, and unbind clears target
 * first so a second call throws IllegalStateException.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class LocationListActivity_ViewBinding implements Unbinder {
  private LocationListActivity target;

  public LocationListActivity_ViewBinding(LocationListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LocationListActivity_ViewBinding(LocationListActivity target, View source) {
    this.target = target;

    target.locationListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'locationListView'", ListView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
  }

  @Override
  public void unbind() {
    LocationListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.locationListView = null;
    target.messageView = null;
  }
}
