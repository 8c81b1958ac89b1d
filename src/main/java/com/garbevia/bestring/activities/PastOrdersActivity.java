/*
 * Lists stored historical orders a page at a time and lets the user filter them and pick one for a
 * details pane. The search fields live in activity state, set by onSearchClick and reset by
 * onClearSearchClick. Both end in refreshOrdersList, which empties the list and calls
 * loadNextPage. The scroll listener calls loadNextPage again near the bottom until a short page
 * marks the end. The list adapter and the click handler share the orders list, so a row position
 * is also the index of its order.
 */
package com.garbevia.bestring.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PastOrdersAdapter;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.HistoricalOrderType;
import com.garbevia.bestring.fragments.PastOrderDetailsFragment;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The orders stored on this tablet for the loaded menu and its location, newest first, a page at a
 * time as the list is scrolled. They can be searched by payment email, cardholder name, card last
 * four or tag uid, by order type and for today only. The selected order is shown, and can be
 * emailed, reprinted, voided or deleted, in PastOrderDetailsFragment.
 */
public class PastOrdersActivity extends BaseActivity {

    /**
     * Rows fetched per query; a page with fewer rows than this ends the loading.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * Positions in the search field spinner, in the order buildScreen adds its labels.
     */
    private static final int SEARCH_EMAIL = 0;
    private static final int SEARCH_CARD_NAME = 1;
    private static final int SEARCH_CARD_LAST_FOUR = 2;
    private static final int SEARCH_UID = 3;

    @BindView(R.id.past_orders_list)
    ListView ordersListView;
    @BindView(R.id.past_orders_empty)
    TextView emptyView;
    @BindView(R.id.past_orders_search_field)
    Spinner searchFieldSpinner;
    @BindView(R.id.past_orders_search_text)
    EditText searchText;
    @BindView(R.id.past_orders_type)
    Spinner orderTypeSpinner;
    @BindView(R.id.past_orders_today)
    CheckBox todayOnlyCheckBox;

    private final List<HistoricalOrder> orders = new ArrayList<>();
    private PastOrdersAdapter pastOrdersAdapter;
    private PastOrderDetailsFragment detailsFragment;
    private long locationId;
    private long menuId;
    /**
     * Set once a page comes back short, so further scrolling runs no more queries;
     * refreshOrdersList resets it.
     */
    private boolean allLoaded;

    // The search in force; all null/0 while the plain list is shown.
    private boolean searching;
    private String searchEmail;
    private String searchCardName;
    private String searchCardLastFour;
    private String searchUid;
    private long searchStart;
    private long searchEnd;
    private List<HistoricalOrderType> searchTypes;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_past_orders;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);
        screenTitle.setText(R.string.past_orders_screen_title);

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String locationName = preferences.getString("com.garbevia.bestring.pref.LOCATION_NAME", null);
        if (locationName != null && screenSubtitle != null) {
            screenSubtitle.setText(locationName);
            screenSubtitle.setVisibility(View.VISIBLE);
        }
        // Orders are stored with the menu's own ids, so the loaded menu decides which are listed.
        Menu menu = ShoppingCart.getInstance().getMenu();
        if (menu != null) {
            menuId = menu.getId();
            locationId = menu.getLocationId();
        } else {
            // Without a loaded menu, the ids last saved in the preferences are used, or 0 when
            // none were saved.
            menuId = preferences.getLong("com.garbevia.bestring.pref.MENU_ID", 0);
            locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
        }

        searchFieldSpinner.setAdapter(spinnerAdapter(R.string.past_orders_search_email,
                R.string.past_orders_search_card_name, R.string.past_orders_search_card_last_four,
                R.string.past_orders_search_uid));
        orderTypeSpinner.setAdapter(spinnerAdapter(R.string.past_orders_type_all,
                R.string.past_orders_type_regular, R.string.past_orders_type_local,
                R.string.past_orders_type_cloud));
        // The keyboard's search action runs the same search as the search button.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchClick();
                return true;
            }
            return false;
        });

        pastOrdersAdapter = new PastOrdersAdapter(this, R.layout.item_past_order, orders);
        ordersListView.setAdapter(pastOrdersAdapter);
        ordersListView.setEmptyView(emptyView);
        ordersListView.setOnItemClickListener((parent, view, position, id) -> {
            ordersListView.setItemChecked(position, true);
            // Redraws the rows so only the checked one takes the selection background.
            pastOrdersAdapter.notifyDataSetChanged();
            // The order is taken from the shared list by the row position, so the list and the
            // adapter must stay in step.
            detailsFragment.onPastOrderSelected(orders.get(position));
        });
        ordersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when the last visible row is the last one loaded; the zero check skips
                // calls while the list has no rows, and allLoaded stops repeat calls after the
                // end.
                if (!allLoaded && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already in the container, as after a configuration change, is reused instead
        // of adding a second one.
        detailsFragment = (PastOrderDetailsFragment) fragmentManager.findFragmentById(R.id.past_order_details_container);
        if (detailsFragment == null) {
            detailsFragment = PastOrderDetailsFragment.newInstance(null);
            fragmentManager.beginTransaction()
                    .add(R.id.past_order_details_container, detailsFragment)
                    .commitNow();
        }

        refreshOrdersList();
    }

    /**
     * Reloads the list from its first page with the search in force and clears the selection.
     */
    public void refreshOrdersList() {
        orders.clear();
        allLoaded = false;
        // Drops the checked row, since that position would point at a different order after
        // reloading.
        ordersListView.clearChoices();
        loadNextPage();
    }

    private void loadNextPage() {
        HistoricalOrderDao historicalOrderDao = new HistoricalOrderDao(this, FetchType.EAGER);
        List<HistoricalOrder> page;
        // orders.size() is the offset, so each call asks for the rows after those already shown;
        // with 50 loaded, the next query skips 50.
        if (searching) {
            page = historicalOrderDao.getSearchPastOrders(locationId, menuId, searchEmail, searchCardName,
                    searchCardLastFour, searchUid, searchStart, searchEnd, PAGE_SIZE, orders.size(), searchTypes);
        } else {
            page = historicalOrderDao.getPastOrders(locationId, menuId, PAGE_SIZE, orders.size());
        }
        // Example: a full page of 50 keeps loading open, while 37 rows or 0 rows mark the end; if
        // the last page holds exactly 50 rows, one more empty query is needed.
        allLoaded = page.size() < PAGE_SIZE;
        orders.addAll(page);
        pastOrdersAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.btn_past_orders_search)
    void onSearchClick() {
        // Only the field chosen in the spinner gets the text and the other three stay null; blank
        // text sets no text field at all.
        String text = searchText.getText().toString().trim();
        searchEmail = null;
        searchCardName = null;
        searchCardLastFour = null;
        searchUid = null;
        if (!text.isEmpty()) {
            switch (searchFieldSpinner.getSelectedItemPosition()) {
                case SEARCH_EMAIL:
                    searchEmail = text;
                    break;
                case SEARCH_CARD_NAME:
                    searchCardName = text;
                    break;
                case SEARCH_CARD_LAST_FOUR:
                    searchCardLastFour = text;
                    break;
                case SEARCH_UID:
                    searchUid = text;
                    break;
            }
        }

        // The first entry lists every type; the others follow HistoricalOrderType's order.
        int typePosition = orderTypeSpinner.getSelectedItemPosition();
        // Example: spinner position 2 picks HistoricalOrderType.values()[1]; position 0 leaves the
        // type list null, which stands for every type.
        searchTypes = typePosition > 0
                ? Collections.singletonList(HistoricalOrderType.values()[typePosition - 1])
                : null;

        // Today only runs from local midnight up to the moment of the click, so orders made after
        // the search was pressed appear only when it is pressed again.
        if (todayOnlyCheckBox.isChecked()) {
            Calendar startOfDay = Calendar.getInstance();
            startOfDay.set(Calendar.HOUR_OF_DAY, 0);
            startOfDay.set(Calendar.MINUTE, 0);
            startOfDay.set(Calendar.SECOND, 0);
            startOfDay.set(Calendar.MILLISECOND, 0);
            searchStart = startOfDay.getTimeInMillis();
            searchEnd = System.currentTimeMillis();
        } else {
            searchStart = 0;
            searchEnd = 0;
        }

        searching = true;
        // Empties the details pane first, since the selected order may not be in the new results.
        detailsFragment.onPastOrderSelected(null);
        refreshOrdersList();
    }

    @OnClick(R.id.btn_past_orders_clear)
    void onClearSearchClick() {
        searchText.setText("");
        // Resets every control to its first entry so the next search starts from the defaults, and
        // the list goes back to the unfiltered query.
        searchFieldSpinner.setSelection(SEARCH_EMAIL);
        orderTypeSpinner.setSelection(0);
        todayOnlyCheckBox.setChecked(false);
        searching = false;
        detailsFragment.onPastOrderSelected(null);
        refreshOrdersList();
    }

    /**
     * Builds a spinner adapter from string resources in the given order, which fixes the positions
     * the handlers test against.
     */
    private ArrayAdapter<String> spinnerAdapter(int... labelIds) {
        String[] labels = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            labels[i] = getString(labelIds[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>(Arrays.asList(labels)));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
