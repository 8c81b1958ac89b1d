/*
 * Butter Knife binding for ModifiersDialog. The constructor fills the dialog's listView and wires
 * the OK and cancel buttons to onOKClick and onCancelClick. It keeps the two button views so
 * unbind can detach their listeners later. Binding happens once per instance, and unbind may
 * follow only once.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects ModifiersDialog's field and click handlers to views under source. unbind undoes this.
 */
public class ModifiersDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here marks the binding as already released.
   */
  private ModifiersDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public ModifiersDialog_ViewBinding(final ModifiersDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing under source or has another type; the
    // quoted text names the binding in that message.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    // DebouncingOnClickListener ignores a click that arrives right after another, so a quick
    // double tap calls onOKClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelClick'");
    viewCancelClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    ModifiersDialog target = this.target;
    // A second unbind fails here rather than calling setOnClickListener on the already nulled
    // button fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
