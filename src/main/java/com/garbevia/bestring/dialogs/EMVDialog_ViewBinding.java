/*
 * Looks up EMVDialog's image, cancel button, progress bar and display text by id under source, and
 * routes cancel clicks to onCancelClick. Each lookup is required, so a layout lacking any of these
 * ids fails at construction. unbind may run once; it clears all four fields and the cancel
 * listener.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Connects EMVDialog's fields and cancel handler to views under source (also used for
 * CloudTabEMVDialog, which has no binding of its own). unbind undoes this.
 */
public class EMVDialog_ViewBinding implements Unbinder {
  private EMVDialog target;

  /**
   * Holds the cancel view so unbind can detach the listener set on it.
   */
  private View view7f0900a3;

  public EMVDialog_ViewBinding(final EMVDialog target, View source) {
    this.target = target;

    View view;
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    // One lookup serves both negativeButton and the click handler; castView fails if the view is
    // not a Button.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'negativeButton' and method 'onCancelClick'");
    target.negativeButton = Utils.castView(view, R.id.btn_cancel, "field 'negativeButton'", Button.class);
    view7f0900a3 = view;
    // Debouncing drops a click that arrives before the previous one is handled, so a double tap
    // cancels once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.displayTextView = Utils.findRequiredViewAsType(source, R.id.display_text, "field 'displayTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    EMVDialog target = this.target;
    // A second unbind throws here instead of clearing already-null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.negativeButton = null;
    target.progressBar = null;
    target.displayTextView = null;

    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;
  }
}
