/*
 * Binds a PastOrderDetailsFragment to its inflated layout. The constructor looks up each required
 * view by id and stores it in the fragment's fields. It also attaches debounced click listeners to
 * the four buttons, and each listener calls the fragment's matching handler. Each button view is
 * also kept in a private field so that unbind can detach its listener later. unbind clears every
 * fragment field and listener and can run only once, because it nulls the target reference first.
 */
package com.garbevia.bestring.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

public class PastOrderDetailsFragment_ViewBinding implements Unbinder {
  private PastOrderDetailsFragment target;

  /**
   * Held only so unbind can remove the listener set on the void button.
   */
  private View view7f090124;

  /**
   * Held only so unbind can remove the listener set on the send-email button.
   */
  private View view7f090113;

  /**
   * Held only so unbind can remove the listener set on the print button.
   */
  private View view7f0900f8;

  /**
   * Held only so unbind can remove the listener set on the delete button.
   */
  private View view7f0900c2;

  public PastOrderDetailsFragment_ViewBinding(final PastOrderDetailsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, naming the field, when the id is absent from source or the
    // view has another type. A layout change that drops or retypes any of these views therefore
    // fails here, at construction.
    target.summaryGrid = Utils.findRequiredViewAsType(source, R.id.order_summary, "field 'summaryGrid'", GridLayout.class);
    target.orderIdView = Utils.findRequiredViewAsType(source, R.id.order_id, "field 'orderIdView'", TextView.class);
    target.orderNoteLabel = Utils.findRequiredViewAsType(source, R.id.order_note_label, "field 'orderNoteLabel'", TextView.class);
    target.orderNoteView = Utils.findRequiredViewAsType(source, R.id.order_note, "field 'orderNoteView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.order_date, "field 'dateView'", TextView.class);
    target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
    target.totalView = Utils.findRequiredViewAsType(source, R.id.order_total, "field 'totalView'", TextView.class);
    target.itemsListView = Utils.findRequiredViewAsType(source, R.id.order_items_list, "field 'itemsListView'", ListView.class);
    target.subtotalView = Utils.findRequiredViewAsType(source, R.id.order_subtotal, "field 'subtotalView'", TextView.class);
    target.tipView = Utils.findRequiredViewAsType(source, R.id.order_tips, "field 'tipView'", TextView.class);
    target.taxesView = Utils.findRequiredViewAsType(source, R.id.order_total_taxes, "field 'taxesView'", TextView.class);
    target.paymentsListView = Utils.findRequiredViewAsType(source, R.id.payments_view, "field 'paymentsListView'", RecyclerView.class);
    target.orderTypeView = Utils.findRequiredViewAsType(source, R.id.order_type, "field 'orderTypeView'", TextView.class);
    target.uploadErrorLabel = Utils.findRequiredViewAsType(source, R.id.upload_error_label, "field 'uploadErrorLabel'", TextView.class);
    target.uploadErrorMessage = Utils.findRequiredViewAsType(source, R.id.upload_error_message, "field 'uploadErrorMessage'", TextView.class);
    // For buttons the view is found first and cast separately, so the same View reference can be
    // both assigned to the field and given a listener.
    view = Utils.findRequiredView(source, R.id.btn_void, "field 'btnVoid' and method 'onVoidClick'");
    target.btnVoid = Utils.castView(view, R.id.btn_void, "field 'btnVoid'", Button.class);
    view7f090124 = view;
    // DebouncingOnClickListener ignores repeated clicks in quick succession, so a double tap on
    // void runs onVoidClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onVoidClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_email, "field 'btnSendEmail' and method 'onSendEmailClick'");
    target.btnSendEmail = Utils.castView(view, R.id.btn_send_email, "field 'btnSendEmail'", Button.class);
    view7f090113 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSendEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print, "field 'btnPrint' and method 'onPrintClick'");
    target.btnPrint = Utils.castView(view, R.id.btn_print, "field 'btnPrint'", Button.class);
    view7f0900f8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPrintClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete, "field 'btnDelete' and method 'onDeleteClick'");
    target.btnDelete = Utils.castView(view, R.id.btn_delete, "field 'btnDelete'", Button.class);
    view7f0900c2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onDeleteClick();
      }
    });
  }

  @Override
  public void unbind() {
    PastOrderDetailsFragment target = this.target;
    // A second unbind finds target already null and throws here instead of nulling fields on a
    // released fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.summaryGrid = null;
    target.orderIdView = null;
    target.orderNoteLabel = null;
    target.orderNoteView = null;
    target.dateView = null;
    target.statusView = null;
    target.totalView = null;
    target.itemsListView = null;
    target.subtotalView = null;
    target.tipView = null;
    target.taxesView = null;
    target.paymentsListView = null;
    target.orderTypeView = null;
    target.uploadErrorLabel = null;
    target.uploadErrorMessage = null;
    target.btnVoid = null;
    target.btnSendEmail = null;
    target.btnPrint = null;
    target.btnDelete = null;

    // Removing the listeners drops the anonymous listener objects, which reference the fragment
    // through the captured target.
    view7f090124.setOnClickListener(null);
    view7f090124 = null;
    view7f090113.setOnClickListener(null);
    view7f090113 = null;
    view7f0900f8.setOnClickListener(null);
    view7f0900f8 = null;
    view7f0900c2.setOnClickListener(null);
    view7f0900c2 = null;
  }
}
