/*
 * Stores a combo selection row's views on its holder: the selection text, the RadioGroup of
 * choices, and the modifiers title with its LinearLayout container. unbind clears all four.
 */
package com.garbevia.bestring.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binding for the combo selection row's ViewHolder: it fills the holder's fields from the row view
 * by resource ID.
 */
public class PortraitComboSelectionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PortraitComboSelectionsAdapter.ViewHolder target;

  public PortraitComboSelectionsAdapter$ViewHolder_ViewBinding(PortraitComboSelectionsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.textView = Utils.findRequiredViewAsType(source, R.id.selection_text, "field 'textView'", TextView.class);
    // The choices are looked up as a RadioGroup and the modifiers as a LinearLayout; a view of
    // another type under either id makes the lookup throw.
    target.selectionItemsView = Utils.findRequiredViewAsType(source, R.id.selection_items, "field 'selectionItemsView'", RadioGroup.class);
    target.modifiersTitle = Utils.findRequiredViewAsType(source, R.id.modifiers_title, "field 'modifiersTitle'", TextView.class);
    target.modifiersView = Utils.findRequiredViewAsType(source, R.id.modifiers, "field 'modifiersView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PortraitComboSelectionsAdapter.ViewHolder target = this.target;
    // target is cleared on the first unbind, so calling it twice throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.selectionItemsView = null;
    target.modifiersTitle = null;
    target.modifiersView = null;
  }
}
