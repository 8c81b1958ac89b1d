/*
 * Fills TabsHomeActivity's tab list, buttons and text fields from its layout and routes every
 * button's clicks to the activity's handlers, keeping each button view so unbind can detach its
 * listener. Several actions have two controls, a Button and an ImageButton, that call the same
 * handler: close, create, delete, print, merge and add cart to tab. Edit exists only as an
 * ImageButton, and spill, discount and comp only as Buttons. Search, show-all and clear-search are
 * found by numeric id, are held in view7f09010d, view7f090117 and view7f0900ad, and have no
 * activity field.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds the views of activity_tabs_home to TabsHomeActivity's fields and click handlers. The
 * search and show-all handlers are named by numeric id in the activity; res/values/public.xml pins
 * btn_search_tabs (2131296525), btn_show_all_tabs (2131296535) and btn_clear_search (2131296429)
 * to those values.
 */
public class TabsHomeActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind call throws.
   */
  private TabsHomeActivity target;

  /**
   * Each button view is held only so unbind can remove its listener; the activity's own fields are
   * nulled separately.
   */
  private View viewBtnCloseTab;

  private View viewBtnPrintTab;

  private View viewBtnSpillTab;

  private View viewBtnTabDiscount;

  private View viewBtnDeleteTab;

  private View viewBtnCompTab;

  private View viewBtnCreateTab;

  private View viewIbtnCloseTab;

  private View viewIbtnCreateTab;

  private View viewIbtnDeleteTab;

  private View viewIbtnPrintTab;

  private View viewIbtnEditTab;

  private View viewIbtnAddCartToTab;

  private View viewIbtnMergeTabs;

  private View viewBtnMergeTabs;

  private View viewBtnAddCartTab;

  /**
   * Search button, found by numeric id; clicks go to onSearchTabsClick.
   */
  private View view7f09010d;

  /**
   * Show-all button, found by numeric id.
   */
  private View view7f090117;

  /**
   * Clear-search button, found by numeric id. Its clicks also go to onShowAllTabsClick.
   */
  private View view7f0900ad;

  public TabsHomeActivity_ViewBinding(TabsHomeActivity target) {
    // Looks ids up in the window's decor view, so the content must be set before binding, or the
    // required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public TabsHomeActivity_ViewBinding(final TabsHomeActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is missing or the view has another class. The quoted text
    // appears only in that error.
    target.tabsListView = Utils.findRequiredViewAsType(source, R.id.tab_list, "field 'tabsListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_close_tab, "field 'btnCloseTab' and method 'onCloseClick'");
    // castView checks the view found above against the field's type, so one lookup serves both the
    // field and the click target.
    target.btnCloseTab = Utils.castView(view, R.id.btn_close_tab, "field 'btnCloseTab'", Button.class);
    viewBtnCloseTab = view;
    // Debouncing drops clicks on any debounced view until the main thread has handled the current
    // one, so a quick double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print_tab, "field 'btnPrintTab' and method 'onPrintTabClick'");
    target.btnPrintTab = Utils.castView(view, R.id.btn_print_tab, "field 'btnPrintTab'", Button.class);
    viewBtnPrintTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrintTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_spill_tab, "field 'btnSpillTab' and method 'onSpilledTabClick'");
    target.btnSpillTab = Utils.castView(view, R.id.btn_spill_tab, "field 'btnSpillTab'", Button.class);
    viewBtnSpillTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpilledTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_tab_discount, "field 'btnTabDiscount' and method 'onTabDiscountClick'");
    target.btnTabDiscount = Utils.castView(view, R.id.btn_tab_discount, "field 'btnTabDiscount'", Button.class);
    viewBtnTabDiscount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTabDiscountClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete_tab, "field 'btnDeleteTab' and method 'onDeleteTabClick'");
    target.btnDeleteTab = Utils.castView(view, R.id.btn_delete_tab, "field 'btnDeleteTab'", Button.class);
    viewBtnDeleteTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_comp_tab, "field 'btnCompTab' and method 'onCompTabClick'");
    target.btnCompTab = Utils.castView(view, R.id.btn_comp_tab, "field 'btnCompTab'", Button.class);
    viewBtnCompTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_create_tab, "field 'btnCreateTab' and method 'onCreateTabClick'");
    target.btnCreateTab = Utils.castView(view, R.id.btn_create_tab, "field 'btnCreateTab'", Button.class);
    viewBtnCreateTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateTabClick();
      }
    });
    // ImageButton twin of btn_close_tab. Both call onCloseClick, which cannot tell which of the
    // two was pressed.
    view = Utils.findRequiredView(source, R.id.ibtn_close_tab, "field 'ibtnCloseTab' and method 'onCloseClick'");
    target.ibtnCloseTab = Utils.castView(view, R.id.ibtn_close_tab, "field 'ibtnCloseTab'", ImageButton.class);
    viewIbtnCloseTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
    // ImageButton twin of btn_create_tab, with the same handler.
    view = Utils.findRequiredView(source, R.id.ibtn_create_tab, "field 'ibtnCreateTab' and method 'onCreateTabClick'");
    target.ibtnCreateTab = Utils.castView(view, R.id.ibtn_create_tab, "field 'ibtnCreateTab'", ImageButton.class);
    viewIbtnCreateTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateTabClick();
      }
    });
    // ImageButton twin of btn_delete_tab, with the same handler.
    view = Utils.findRequiredView(source, R.id.ibtn_delete_tab, "field 'ibtnDeleteTab' and method 'onDeleteTabClick'");
    target.ibtnDeleteTab = Utils.castView(view, R.id.ibtn_delete_tab, "field 'ibtnDeleteTab'", ImageButton.class);
    viewIbtnDeleteTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteTabClick();
      }
    });
    // ImageButton twin of btn_print_tab, with the same handler.
    view = Utils.findRequiredView(source, R.id.ibtn_print_tab, "field 'ibtnPrintTab' and method 'onPrintTabClick'");
    target.ibtnPrintTab = Utils.castView(view, R.id.ibtn_print_tab, "field 'ibtnPrintTab'", ImageButton.class);
    viewIbtnPrintTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrintTabClick();
      }
    });
    // Edit has only this ImageButton; no Button calls onEditTabClick.
    view = Utils.findRequiredView(source, R.id.ibtn_edit_tab, "field 'ibtnEditTab' and method 'onEditTabClick'");
    target.ibtnEditTab = Utils.castView(view, R.id.ibtn_edit_tab, "field 'ibtnEditTab'", ImageButton.class);
    viewIbtnEditTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditTabClick();
      }
    });
    // The field is ibtnAddCartTab while the id and the kept view say add_cart_to_tab. It pairs
    // with btn_add_cart_tab below.
    view = Utils.findRequiredView(source, R.id.ibtn_add_cart_to_tab, "field 'ibtnAddCartTab' and method 'onAddCartToTabClick'");
    target.ibtnAddCartTab = Utils.castView(view, R.id.ibtn_add_cart_to_tab, "field 'ibtnAddCartTab'", ImageButton.class);
    viewIbtnAddCartToTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddCartToTabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_merge_tabs, "field 'ibtnMergeTabs' and method 'onMergeTabsClick'");
    target.ibtnMergeTabs = Utils.castView(view, R.id.ibtn_merge_tabs, "field 'ibtnMergeTabs'", ImageButton.class);
    viewIbtnMergeTabs = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMergeTabsClick();
      }
    });
    // Button twin of ibtn_merge_tabs; both call onMergeTabsClick.
    view = Utils.findRequiredView(source, R.id.btn_merge_tabs, "field 'btnMergeTabs' and method 'onMergeTabsClick'");
    target.btnMergeTabs = Utils.castView(view, R.id.btn_merge_tabs, "field 'btnMergeTabs'", Button.class);
    viewBtnMergeTabs = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMergeTabsClick();
      }
    });
    // Button twin of ibtn_add_cart_to_tab; both call onAddCartToTabClick.
    view = Utils.findRequiredView(source, R.id.btn_add_cart_tab, "field 'btnAddCartTab' and method 'onAddCartToTabClick'");
    target.btnAddCartTab = Utils.castView(view, R.id.btn_add_cart_tab, "field 'btnAddCartTab'", Button.class);
    viewBtnAddCartTab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddCartToTabClick();
      }
    });
    // Cast to TextView and assigned, so the activity's field must be TextView or a supertype; the
    // view itself may be any TextView subclass.
    target.lastFourEntry = Utils.findRequiredViewAsType(source, R.id.last_four_entry, "field 'lastFourEntry'", TextView.class);
    target.tabNameEntry = Utils.findRequiredViewAsType(source, R.id.tab_name_entry, "field 'tabNameEntry'", TextView.class);
    // Unlike the two entries above, this one must really be an EditText, or the lookup throws.
    target.searchEntry = Utils.findRequiredViewAsType(source, R.id.input_search, "field 'searchEntry'", EditText.class);
    // A literal id instead of an R constant. It must match the id the layout gives this button, or
    // the lookup throws an error that names onSearchTabsClick.
    view = Utils.findRequiredView(source, 2131296525, "method 'onSearchTabsClick'");
    view7f09010d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchTabsClick();
      }
    });
    view = Utils.findRequiredView(source, 2131296535, "method 'onShowAllTabsClick'");
    view7f090117 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowAllTabsClick();
      }
    });
    // Shares the show-all handler with the view above, so onShowAllTabsClick gets the same call
    // from either button.
    view = Utils.findRequiredView(source, 2131296429, "method 'onShowAllTabsClick'");
    view7f0900ad = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowAllTabsClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Target is read and cleared first, so a repeated unbind fails at once instead of acting on
    // released views.
    TabsHomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is cleared here; a new binding needs a matching line in
    // both places.
    target.tabsListView = null;
    target.btnCloseTab = null;
    target.btnPrintTab = null;
    target.btnSpillTab = null;
    target.btnTabDiscount = null;
    target.btnDeleteTab = null;
    target.btnCompTab = null;
    target.btnCreateTab = null;
    target.ibtnCloseTab = null;
    target.ibtnCreateTab = null;
    target.ibtnDeleteTab = null;
    target.ibtnPrintTab = null;
    target.ibtnEditTab = null;
    target.ibtnAddCartTab = null;
    target.ibtnMergeTabs = null;
    target.btnMergeTabs = null;
    target.btnAddCartTab = null;
    target.lastFourEntry = null;
    target.tabNameEntry = null;
    target.searchEntry = null;

    // Every view was required at bind time, so none is null here and no checks are needed.
    viewBtnCloseTab.setOnClickListener(null);
    viewBtnCloseTab = null;
    viewBtnPrintTab.setOnClickListener(null);
    viewBtnPrintTab = null;
    viewBtnSpillTab.setOnClickListener(null);
    viewBtnSpillTab = null;
    viewBtnTabDiscount.setOnClickListener(null);
    viewBtnTabDiscount = null;
    viewBtnDeleteTab.setOnClickListener(null);
    viewBtnDeleteTab = null;
    viewBtnCompTab.setOnClickListener(null);
    viewBtnCompTab = null;
    viewBtnCreateTab.setOnClickListener(null);
    viewBtnCreateTab = null;
    viewIbtnCloseTab.setOnClickListener(null);
    viewIbtnCloseTab = null;
    viewIbtnCreateTab.setOnClickListener(null);
    viewIbtnCreateTab = null;
    viewIbtnDeleteTab.setOnClickListener(null);
    viewIbtnDeleteTab = null;
    viewIbtnPrintTab.setOnClickListener(null);
    viewIbtnPrintTab = null;
    viewIbtnEditTab.setOnClickListener(null);
    viewIbtnEditTab = null;
    viewIbtnAddCartToTab.setOnClickListener(null);
    viewIbtnAddCartToTab = null;
    viewIbtnMergeTabs.setOnClickListener(null);
    viewIbtnMergeTabs = null;
    viewBtnMergeTabs.setOnClickListener(null);
    viewBtnMergeTabs = null;
    viewBtnAddCartTab.setOnClickListener(null);
    viewBtnAddCartTab = null;
    // The numeric-id views are released the same way as the rest.
    view7f09010d.setOnClickListener(null);
    view7f09010d = null;
    view7f090117.setOnClickListener(null);
    view7f090117 = null;
    view7f0900ad.setOnClickListener(null);
    view7f0900ad = null;
  }
}
