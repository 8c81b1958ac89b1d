/*
 * Attaches PromotionReceivedDialog to its inflated layout. The constructor sets the image and
 * message fields and routes btn_ok to onOKClick. unbind clears the fields and the listener, and it
 * may run only once.
 */
package com.garbevia.bestring.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class PromotionReceivedDialog_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind. A null here means the bindings were already cleared.
   */
  private PromotionReceivedDialog target;

  private View viewOKClick;

  public PromotionReceivedDialog_ViewBinding(final PromotionReceivedDialog target, View source) {
    this.target = target;

    View view;
    target.imageView = Utils.findRequiredViewAsType(source, R.id.promotion_image, "field 'imageView'", ImageView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.promotion_message, "field 'messageView'", TextView.class);
    // btn_ok only triggers onOKClick. The dialog has no field for it, so the view is kept here
    // just for unbind.
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onOKClick'");
    viewOKClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOKClick();
      }
    });
  }

  @Override
  public void unbind() {
    PromotionReceivedDialog target = this.target;
    // A repeated unbind throws here instead of dereferencing listeners that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.messageView = null;

    viewOKClick.setOnClickListener(null);
    viewOKClick = null;
  }
}
