/*
 * Connects MenuActivity's fields to the views of its layout and routes clicks on its buttons to
 * the activity's handler methods, in ButterKnife's binding style. The constructor looks each view
 * up once under the given root, casts it to the field's type and sets debouncing click listeners;
 * unbind later removes those listeners and sets the fields back to null. Views that carry a
 * listener are also kept in this object's own fields, so unbind can still reach them after the
 * activity's references are cleared. A binding can be unbound only once.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;
import com.garbevia.bestring.widgets.AutoResizeTextView;

public class MenuActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; it becomes null in unbind, which is how a second unbind is detected.
   */
  private MenuActivity target;

  /**
   * Listener-carrying views, held only so unbind can remove their listeners; for the two clear
   * buttons these are the only references, as the activity has no field for them.
   */
  private View tabClickView;
  private View payHereClickView;
  private View orderNoteClickView;
  private View ibtnOrderNoteClickView;
  private View diningPreferenceClickView;
  private View ibtnDiningPreferenceClickView;
  private View promotionBackClickView;
  private View clearClickView;
  private View ibtnClearClickView;

  /**
   * Binds against the window's decor view, so any view in the activity's content can be found.
   */
  public MenuActivity_ViewBinding(MenuActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each findRequired call throws with the given description when the id is missing under source,
   * and castView fails likewise when the view's class differs from the field's type, so binding
   * needs every listed id present.
   */
  public MenuActivity_ViewBinding(final MenuActivity target, View source) {
    this.target = target;

    // Reused holder for each clickable view between lookup, cast and listener setup.
    View view;
    target.categoriesView = Utils.findRequiredViewAsType(source, R.id.category_list, "field 'categoriesView'", ListView.class);
    target.categoriesPagesView = Utils.findRequiredViewAsType(source, R.id.category_page_list, "field 'categoriesPagesView'", RecyclerView.class);
    target.productsView = Utils.findRequiredViewAsType(source, R.id.product_list, "field 'productsView'", GridView.class);
    target.multiProductDiscountPromotionsView = Utils.findRequiredViewAsType(source, R.id.multi_product_discount_promotion_list, "field 'multiProductDiscountPromotionsView'", GridView.class);
    target.multiProductDiscountPromotionDivider = Utils.findRequiredView(source, R.id.multi_product_discount_promotion_divider, "field 'multiProductDiscountPromotionDivider'");
    target.multiProductDiscountPromotionSelectionView = Utils.findRequiredViewAsType(source, R.id.multi_product_discount_promotion_selection, "field 'multiProductDiscountPromotionSelectionView'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_tab, "field 'btnTab' and method 'onTabsClick'");
    target.btnTab = Utils.castView(view, R.id.btn_tab, "field 'btnTab'", Button.class);
    tabClickView = view;
    // DebouncingOnClickListener drops rapid repeat clicks and calls doClick, which forwards to the
    // activity handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pay_here, "field 'btnPayHere' and method 'onPayHereClick'");
    target.btnPayHere = Utils.castView(view, R.id.btn_pay_here, "field 'btnPayHere'", LinearLayout.class);
    payHereClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayHereClick();
      }
    });
    target.payHereItems = Utils.findRequiredViewAsType(source, R.id.btn_pay_here_items, "field 'payHereItems'", TextView.class);
    target.payHereTotal = Utils.findRequiredViewAsType(source, R.id.btn_pay_here_total, "field 'payHereTotal'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_order_note, "field 'btnOrderNote' and method 'onOrderNoteClick'");
    target.btnOrderNote = Utils.castView(view, R.id.btn_order_note, "field 'btnOrderNote'", AutoResizeTextView.class);
    orderNoteClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOrderNoteClick();
      }
    });
    // The text and image order-note views both call onOrderNoteClick, so either one opens the same
    // action.
    view = Utils.findRequiredView(source, R.id.ibtn_order_note, "field 'ibtnOrderNote' and method 'onOrderNoteClick'");
    target.ibtnOrderNote = Utils.castView(view, R.id.ibtn_order_note, "field 'ibtnOrderNote'", ImageView.class);
    ibtnOrderNoteClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOrderNoteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_dining_preference, "field 'btnDiningPreference' and method 'onDiningPreferenceClick'");
    target.btnDiningPreference = Utils.castView(view, R.id.btn_dining_preference, "field 'btnDiningPreference'", Button.class);
    diningPreferenceClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDiningPreferenceClick();
      }
    });
    // Unlike the order-note pair, the image dining-preference button calls its own handler,
    // onIDiningPreferenceClick, not onDiningPreferenceClick.
    view = Utils.findRequiredView(source, R.id.ibtn_dining_preference, "field 'ibtnDiningPreference' and method 'onIDiningPreferenceClick'");
    target.ibtnDiningPreference = Utils.castView(view, R.id.ibtn_dining_preference, "field 'ibtnDiningPreference'", ImageButton.class);
    ibtnDiningPreferenceClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIDiningPreferenceClick();
      }
    });
    target.multiProductDiscountPromotionSelectionTitle = Utils.findRequiredViewAsType(source, R.id.multi_product_discount_promotion_selection_title, "field 'multiProductDiscountPromotionSelectionTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.multi_product_discount_promotion_back_button, "field 'multiProductDiscountPromotionBackButton' and method 'onMultiProductDiscountPromotionBackClick'");
    target.multiProductDiscountPromotionBackButton = Utils.castView(view, R.id.multi_product_discount_promotion_back_button, "field 'multiProductDiscountPromotionBackButton'", Button.class);
    promotionBackClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMultiProductDiscountPromotionBackClick();
      }
    });
    // The clear buttons are looked up only for their click; no activity field receives them, and
    // both call onClearClick.
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClearClick'");
    clearClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_clear, "method 'onClearClick'");
    ibtnClearClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearClick();
      }
    });
  }

  /**
   * Valid once only: the target is nulled first, so a second call finds null and throws
   * IllegalStateException.
   */
  @Override
  public void unbind() {
    MenuActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's view fields lets it drop its references to the bound views.
    target.categoriesView = null;
    target.categoriesPagesView = null;
    target.productsView = null;
    target.multiProductDiscountPromotionsView = null;
    target.multiProductDiscountPromotionDivider = null;
    target.multiProductDiscountPromotionSelectionView = null;
    target.btnTab = null;
    target.btnPayHere = null;
    target.payHereItems = null;
    target.payHereTotal = null;
    target.btnOrderNote = null;
    target.ibtnOrderNote = null;
    target.btnDiningPreference = null;
    target.ibtnDiningPreference = null;
    target.multiProductDiscountPromotionSelectionTitle = null;
    target.multiProductDiscountPromotionBackButton = null;

    // Each anonymous listener keeps the target activity through the captured constructor
    // parameter, so listeners are removed from the kept views before those references are dropped.
    tabClickView.setOnClickListener(null);
    tabClickView = null;
    payHereClickView.setOnClickListener(null);
    payHereClickView = null;
    orderNoteClickView.setOnClickListener(null);
    orderNoteClickView = null;
    ibtnOrderNoteClickView.setOnClickListener(null);
    ibtnOrderNoteClickView = null;
    diningPreferenceClickView.setOnClickListener(null);
    diningPreferenceClickView = null;
    ibtnDiningPreferenceClickView.setOnClickListener(null);
    ibtnDiningPreferenceClickView = null;
    promotionBackClickView.setOnClickListener(null);
    promotionBackClickView = null;
    clearClickView.setOnClickListener(null);
    clearClickView = null;
    ibtnClearClickView.setOnClickListener(null);
    ibtnClearClickView = null;
  }
}
