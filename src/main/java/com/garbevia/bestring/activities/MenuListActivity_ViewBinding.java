/*
 * Binds a MenuListActivity's list and message views by id from a root view. Each lookup fails if
 * its view is missing or has another type. unbind clears both fields and may run only once.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class MenuListActivity_ViewBinding implements Unbinder {
  private MenuListActivity target;

  public MenuListActivity_ViewBinding(MenuListActivity target) {
    // With no root given, the activity window's decor view is searched, so the activity's content
    // must already hold both views.
    this(target, target.getWindow().getDecorView());
  }

  public MenuListActivity_ViewBinding(MenuListActivity target, View source) {
    this.target = target;

    target.menuListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'menuListView'", ListView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
  }

  @Override
  public void unbind() {
    MenuListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menuListView = null;
    target.messageView = null;
  }
}
