/*
 * OrderNoteDialog.onCreateDialog creates this binding through ButterKnife.bind. It sets the
 * dialog's note input and forwards OK and Cancel clicks through debouncing listeners. The lookups
 * throw when an id is missing from the layout, and unbind may run only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects OrderNoteDialog's field and click handlers to views under source. unbind undoes this.
 */
public class OrderNoteDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which makes a second unbind throw.
   */
  private OrderNoteDialog target;

  private View viewOKClick;

  private View viewCancelClick;

  public OrderNoteDialog_ViewBinding(final OrderNoteDialog target, View source) {
    this.target = target;

    View view;
    // The input is required, so a layout without this EditText fails here rather than later in
    // onCreateDialog.
    target.noteInput = Utils.findRequiredViewAsType(source, R.id.order_note_input, "field 'noteInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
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
    OrderNoteDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noteInput = null;

    // Listeners are removed before the references, so the buttons stop calling the dialog.
    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
    viewCancelClick.setOnClickListener(null);
    viewCancelClick = null;
  }
}
