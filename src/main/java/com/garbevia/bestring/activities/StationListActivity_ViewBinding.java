/*
 * Looks up the list view and the message view in the activity's window, assigns them to its
 * fields, and sets them back to null on unbind.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class StationListActivity_ViewBinding implements Unbinder {
  private StationListActivity target;

  public StationListActivity_ViewBinding(StationListActivity target) {
    // Uses the window's decor view as the root for both lookups.
    this(target, target.getWindow().getDecorView());
  }

  public StationListActivity_ViewBinding(StationListActivity target, View source) {
    this.target = target;

    target.stationListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'stationListView'", ListView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
  }

  @Override
  public void unbind() {
    StationListActivity target = this.target;
    // A second unbind throws, because target is cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.stationListView = null;
    target.messageView = null;
  }
}
