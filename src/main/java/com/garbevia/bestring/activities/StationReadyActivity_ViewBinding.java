/*
 * Looks up the ready title in the activity's window for its field and clears it again on unbind.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class StationReadyActivity_ViewBinding implements Unbinder {
  private StationReadyActivity target;

  public StationReadyActivity_ViewBinding(StationReadyActivity target) {
    // Uses the window's decor view as the lookup root.
    this(target, target.getWindow().getDecorView());
  }

  public StationReadyActivity_ViewBinding(StationReadyActivity target, View source) {
    this.target = target;

    target.readyTitle = Utils.findRequiredViewAsType(source, R.id.ready_title, "field 'readyTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    StationReadyActivity target = this.target;
    // A second unbind throws, since target is nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.readyTitle = null;
  }
}
