/*
 * Runs the tab list screen: it loads local tabs from TabDao and, when the menu enables cloud tabs,
 * cloud tab summaries from CloudTabDao into allTabs, copies them into filteredTabs for the list
 * adapter, and mirrors the checked rows into checkedTabs, which drives changeButtonsState and the
 * action buttons. Actions on a local tab work on the database, and comp, spill, walked, void and
 * delete close it by building an Order for OrderManager. Actions on a cloud tab first download it
 * through downloadCloudTab, which for edits also sets the local lock flag, then send a PUT and
 * unlock it on failure. Card swipes arrive as broadcasts, pass through validateTracks under the
 * processing flag, and either add the shopping cart to a matching tab or create a new one. Adding
 * cart items ends in kitchen and bar printing, after which the cart is cleared and the activity
 * finishes, while dialog results return through the listener interfaces with
 * selectedTabForAdminCodeEntry holding the tab a dialog was opened for.
 */
package com.garbevia.bestring.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.DisplayTabAdapter;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TabProductDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.ChooseTabActionDialog;
import com.garbevia.bestring.dialogs.CreateTabDialog;
import com.garbevia.bestring.dialogs.MergeTabsDialog;
import com.garbevia.bestring.dialogs.ProgressDialogFragment;
import com.garbevia.bestring.dialogs.RenameTabDialog;
import com.garbevia.bestring.dialogs.SelectPrintItemsDialog;
import com.garbevia.bestring.dialogs.TabDiscountDialog;
import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.ProcessOrderResultType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.listeners.CloudTabUnlockListener;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderTab;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.models.cloudtabs.CloudTab;
import com.garbevia.bestring.models.cloudtabs.CloudTabItem;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabToCreate;
import com.garbevia.bestring.models.cloudtabs.CloudTabToRename;
import com.garbevia.bestring.models.cloudtabs.CloudTabToUpdate;
import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.services.CloudTabService;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.OrderManager;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.AddCloudTabResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.FullCloudTabContent;
import com.garbevia.bestring.webservices.responses.FullCloudTabResponse;
import com.garbevia.bestring.webservices.responses.FullCloudTabsResponse;
import com.garbevia.bestring.webservices.responses.GenericResponse;
import com.garbevia.bestring.widgets.CheckableLinearLayout;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TabsHomeActivity extends BaseActivity implements CreateTabDialog.CreateTabDialogListener,
        AdminCodeEntryDialog.AdminCodeEntryDialogListener,
        MergeTabsDialog.MergeTabsDialogListener,
        TabDiscountDialog.TabDiscountDialogListener,
        ChooseTabActionDialog.ChooseTabActionListener,
        SelectPrintItemsDialog.SelectPrintItemsListener,
        RenameTabDialog.RenameTabDialogListener {

    private static final String TAG = TabsHomeActivity.class.getName();
    /**
     * Boolean result extra read in onActivityResult; when the cart screen returns RESULT_OK with
     * it set to true, this activity finishes as well.
     */
    public static final String ARG_CLOSE_TABS = "close_tabs";
    /**
     * Fragment tags of the admin code dialogs; onAdminCodeEntered reads the tag back from the
     * dialog to decide which action the entered code unlocks, so each value must stay distinct.
     */
    private static final String ADMIN_CODE_DELETE_TAB_DIALOG = "AdminCodeDeleteTabDialog";
    private static final String ADMIN_CODE_COMP_TAB_DIALOG = "AdminCodeCompTabDialog";
    private static final String ADMIN_CODE_VOIDED_TAB_DIALOG = "AdminCodeVoidTabDialog";
    private static final String ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG = "AdminCodeSpillTabDialog";
    private static final String ADMIN_CODE_WALKED_TAB_DIALOG = "AdminCodeWalkedTabDialog";
    private static final String ADMIN_CODE_EDIT_TAB_DIALOG = "AdminCodeEditTabDialog";
    /**
     * Tag of the create dialog opened by the create buttons; onCreateTabPositiveClick treats any
     * tag other than TAG_CREATE_TAB_WALKER_NO_NAME as a plain tab with no card payment.
     */
    public static final String TAG_CREATE_TAB_DIALOG = "CreateTabDialog";
    /**
     * Request code for ShoppingCartActivity and CloudTabActivity; onActivityResult uses it to tell
     * a returning tab screen from any other result.
     */
    private static final int REQUEST_CODE_SHOPPING_CART = 1;
    /**
     * Delay before the single retry to start the card reader: 10_000 ms, ten seconds after
     * onResume found the reader detaching or disconnected.
     */
    private static final int USB_DETACH_RETRY_DELAY_MS = 10_000;
    /**
     * Posts on the main looper, so the retry runnable runs on the UI thread; cancelUsbDetachRetry
     * removes it in onPause.
     */
    private final Handler usbDetachRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending retry, kept so it can be removed later; null when none is scheduled.
     */
    private Runnable usbDetachRetryRunnable;
    /**
     * Cart items to add to a tab; read in buildScreen, reread by createTab and
     * generateCloudTabToCreate, and used by changeButtonsState to enable the add-cart buttons.
     */
    private List<ShoppingCartItem> shoppingCartItemList;
    /**
     * Tag used when a swipe carries no cardholder name; the create dialog then asks for one, and
     * onCreateTabPositiveClick attaches the swipe held in emvSwipeData.
     */
    public static final String TAG_CREATE_TAB_WALKER_NO_NAME = "CreateTabDialogWalkerNoName";
    @BindView(R.id.tab_list)
    ListView tabsListView;
    private DisplayTabAdapter displayTabAdapter;
    /**
     * Tabs currently shown; it is the adapter's backing list, so every refresh clears and refills
     * it in place instead of replacing it.
     */
    private List<DisplayTab> filteredTabs;
    /**
     * Checked tabs keyed by tab id, kept in step with the ListView checks by the row click
     * listener; getSelectedTab and onMergeTabsClick read from it.
     */
    private HashMap<Long, DisplayTab> checkedTabs;
    @BindView(R.id.btn_close_tab)
    Button btnCloseTab;
    @BindView(R.id.btn_print_tab)
    Button btnPrintTab;
    @BindView(R.id.btn_spill_tab)
    Button btnSpillTab;
    @BindView(R.id.btn_tab_discount)
    Button btnTabDiscount;
    @BindView(R.id.btn_delete_tab)
    Button btnDeleteTab;
    @BindView(R.id.btn_comp_tab)
    Button btnCompTab;
    @BindView(R.id.btn_create_tab)
    Button btnCreateTab;

    @BindView(R.id.ibtn_close_tab)
    ImageButton ibtnCloseTab;
    @BindView(R.id.ibtn_create_tab)
    ImageButton ibtnCreateTab;
    @BindView(R.id.ibtn_delete_tab)
    ImageButton ibtnDeleteTab;
    @BindView(R.id.ibtn_print_tab)
    ImageButton ibtnPrintTab;
    @BindView(R.id.ibtn_edit_tab)
    ImageButton ibtnEditTab;
    @BindView(R.id.ibtn_add_cart_to_tab)
    ImageButton ibtnAddCartTab;
    @BindView(R.id.ibtn_merge_tabs)
    ImageButton ibtnMergeTabs;

    @BindView(R.id.btn_merge_tabs)
    Button btnMergeTabs;
    @BindView(R.id.btn_add_cart_tab)
    Button btnAddCartTab;
    @BindView(R.id.last_four_entry)
    TextView lastFourEntry;
    @BindView(R.id.tab_name_entry)
    TextView tabNameEntry;
    @BindView(R.id.input_search)
    EditText searchEntry;
    /**
     * Every loaded tab, local and cloud, before any search filter; searches copy matching entries
     * from it into filteredTabs.
     */
    private List<DisplayTab> allTabs;
    /**
     * Tab that an admin code, rename or action dialog was opened for, stored here because those
     * dialog callbacks do not hand the tab back.
     */
    private DisplayTab selectedTabForAdminCodeEntry;
    /**
     * Snapshot of the checked tabs taken when the merge dialog opens; the local merge in
     * onMergeTabsPositiveClick deletes or folds in exactly these tabs.
     */
    private List<DisplayTab> selectedDisplayTabs;
    /**
     * Progress dialog shared by the rename, delete, comp, spill, walked and void flows; each path
     * that shows it dismisses it inside try-catch in its callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * True while a swipe is being handled; set in emvSwipeReceiver and reset by error dialogs,
     * cancelled name prompts and failed cloud requests.
     */
    private boolean processing;
    /**
     * Swipe waiting for a tab name when the cardholder name was missing; onCreateTabPositiveClick
     * reads it under the walker tag.
     */
    private EmvSwipeData emvSwipeData;

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tabs_home;
    }

    /**
     * Receives card reader results; registered in onResume only when the menu enables credit
     * swipe, and unregistered in onPause under the same test.
     */
    private BroadcastReceiver emvSwipeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // While processing is true, every swipe broadcast is dropped. Dismissing a card error
            // dialog through ccErrorDialogDismissListener, cancelling the tab name dialog of a
            // swipe, or a failed cloud tab request sets it back to false.
            if (!processing) {
                BBDeviceController.CheckCardResult checkCardResult = (BBDeviceController.CheckCardResult) intent.getSerializableExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT);
                Serializable serializable = intent.getSerializableExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_CREDIT_CARD_DATA);
                Map emvSwipeDataAux = null;
                if (serializable != null) {
                    // Card data arrives as a serializable extra; anything that is not a Map is
                    // logged and left null, so the swipe is then ignored.
                    try {
                        emvSwipeDataAux = (Map) serializable;
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Unable to cast the C2X Walker answer", e);
                    }
                }

                // Only a magnetic read that carries data is validated; a bad swipe shows an error
                // whose dismiss resets processing, and any other result is ignored without
                // touching processing.
                if (checkCardResult == BBDeviceController.CheckCardResult.MSR
                        && emvSwipeDataAux != null) {
                    EmvSwipeData auxEmvSwipeData = new EmvSwipeData(emvSwipeDataAux);
                    processing = true;
                    validateTracks(auxEmvSwipeData);
                } else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                    processing = true;
                    DialogHelper.showCreditCardErrorDialog(TabsHomeActivity.this,
                            CreditCardValidationResult.BAD_SWIPE, ccErrorDialogDismissListener);
                }
            }
        }
    };

    /**
     * Reloads the list when a cloud tab count broadcast arrives; registered in onResume only when
     * cloud tabs are enabled.
     */
    private BroadcastReceiver tabCountListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The list view or lists can be null when buildScreen returned early on a missing
            // menu, so the refresh is skipped then.
            if (tabsListView != null && allTabs != null) {
                refreshTabListView();
            }
        }
    };

    @Override
    protected void buildScreen() {
        // Binds the annotated views and click handlers; it must run before any bound field is
        // touched below.
        ButterKnife.bind(this);
        // Guard against a missing menu
        if (ShoppingCart.getInstance().getMenu() == null) {
            // Returning here leaves the lists and adapter null; onResume checks the menu again and
            // shows an error instead of using them.
            return;
        }

        filteredTabs = new ArrayList<>();
        checkedTabs = new HashMap<>();
        allTabs = new ArrayList<>();

        // The adapter holds a reference to filteredTabs, which is why every refresh mutates that
        // list and then calls notifyDataSetChanged.
        displayTabAdapter = new DisplayTabAdapter(this,
                R.layout.item_tabs_home, filteredTabs);

        tabsListView.setAdapter(displayTabAdapter);

        // Row clicks copy the row's current checked state into checkedTabs and recolor the row:
        // white text and the selected lock or unlock icon when checked, black text and the plain
        // icons otherwise.
        tabsListView.setOnItemClickListener((parent, view, position, id) -> {
            TextView tabNameTv = (TextView) view.findViewById(R.id.tab_name);
            TextView tabDescriptionTv = (TextView) view.findViewById(R.id.tab_description);
            ImageView cloudTabIcon = (ImageView) view.findViewById(R.id.cloud_tab_icon);
            DisplayTab tab = filteredTabs.get(position);
            CheckableLinearLayout checkableLayout = (CheckableLinearLayout) view;
            if (checkableLayout.isChecked()) {
                checkedTabs.put(tab.getId(), tab);
                tabNameTv.setTextColor(getResources().getColor(android.R.color.white));
                tabDescriptionTv.setTextColor(getResources().getColor(android.R.color.white));
                if (tab.isLocked()) {
                    cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_locked_selected);
                } else {
                    cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_unlocked_selected);
                }
            } else {
                checkedTabs.remove(tab.getId());
                tabNameTv.setTextColor(getResources().getColor(android.R.color.black));
                tabDescriptionTv.setTextColor(getResources().getColor(android.R.color.black));
                if (tab.isLocked()) {
                    cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_locked);
                } else {
                    cloudTabIcon.setImageResource(R.drawable.ic_cloud_tab_unlocked);
                }
            }
            // The checked flag is also stored on the DisplayTab itself, next to its entry in
            // checkedTabs.
            filteredTabs.get(position).setChecked(checkableLayout.isChecked());
            changeButtonsState();
        });

        // Long press opens the rename dialog with the names of the other shown tabs; for example
        // with A, B and C shown and B pressed, the dialog gets A and C.
        tabsListView.setOnItemLongClickListener((adapterView, view, pos, l) -> {
            ArrayList<String> tabNames = new ArrayList<>();
            if (filteredTabs.size() > 0) {
                for (int i = 0; i < filteredTabs.size(); i++) {
                    if (i != pos) {
                        tabNames.add(filteredTabs.get(i).getTabName());
                    }
                }
            }
            // Stored for onNewTabName, which decides between a local and a cloud rename from this
            // tab.
            selectedTabForAdminCodeEntry = filteredTabs.get(pos);
            RenameTabDialog.newInstance(filteredTabs.get(pos).getId(), tabNames,
                    selectedTabForAdminCodeEntry.getTabName()).show(getFragmentManager(), "RenameTabDialog");
            // Returning false leaves the long click unconsumed.
            return false;
        });

        // Cart contents captured once here; changeButtonsState uses the list size to enable adding
        // the cart to a tab.
        shoppingCartItemList = ShoppingCart.getInstance().getShoppingCartItems();

        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        // A missing location id reads as 0; the subtitle is set only when the lookup finds a
        // location.
        long locationId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0L);

        if (getSupportActionBar() != null) {
            screenTitle.setText(R.string.title_tabs_home);
            LocationDao locationDao = new LocationDao(this);
            Location location = new Location();
            location.setId(locationId);
            Location foundLocation = locationDao.findOneByExample(location);
            if (foundLocation != null) {
                screenSubtitle.setText(foundLocation.getName());
            }
        }

        // Print buttons are hidden rather than disabled when no receipt printer is configured;
        // changeButtonsState still toggles their enabled state.
        if (!ReceiptPrinterManager.isPrinterConfigured(this)) {
            btnPrintTab.setVisibility(View.INVISIBLE);
            ibtnPrintTab.setVisibility(View.INVISIBLE);
        }

        searchEntry.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter is uppercased and matched with a case-sensitive contains, so typing
                // "jo" keeps only names that contain "JO".
                String filter = TabsHomeActivity.this.searchEntry.getText().toString().toUpperCase();
                // Text that is empty or only spaces shows every loaded tab again.
                if (!TabsHomeActivity.this.searchEntry.getText().toString().trim().isEmpty()) {
                    filteredTabs.clear();
                    for (DisplayTab tab : allTabs) {
                        if (tab.getTabName().contains(filter)) {
                            filteredTabs.add(tab);
                        }
                    }

                    displayTabAdapter.notifyDataSetChanged();
                    changeButtonsState();
                } else {
                    filteredTabs.clear();
                    filteredTabs.addAll(allTabs);

                    displayTabAdapter.notifyDataSetChanged();
                    changeButtonsState();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guard against a missing menu
        if (ShoppingCart.getInstance().getMenu() == null) {
            // Shows an error whose OK finishes the activity; nothing below runs, so no receiver is
            // registered, matching the menu check in onPause.
            errorMessageLoadingMenu();
            return;
        }

        // Checks are cleared before the reload because ListView checks are kept by position and
        // would point at different tabs once the list changes.
        tabsListView.clearChoices();
        tabsListView.requestLayout();
        allTabs.clear();
        checkedTabs.clear();
        TabDao tabDao = new TabDao(this);
        if (ShoppingCart.getInstance().getMenu() != null) {
            // Local tabs are read for the menu and its location.
            allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
                    ShoppingCart.getInstance().getMenu().getLocationId()));
        }

        // Cloud tab summaries are read by menu and location group, merged with the local ones and
        // sorted by DisplayTab's own ordering; the count receiver is registered only here, and
        // onPause repeats the same test to unregister it.
        if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
            CloudTabDao cloudTabDao = new CloudTabDao(this);
            SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            allTabs.addAll(cloudTabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
                    sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L)));
            Collections.sort(allTabs);
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
            registerReceiver(tabCountListener,
                    new IntentFilter("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT"),
                    Context.RECEIVER_NOT_EXPORTED);
        }
        // Any search text is not reapplied, so after resuming the list shows every tab.
        filteredTabs.clear();
        filteredTabs.addAll(allTabs);
        displayTabAdapter.notifyDataSetChanged();
        changeButtonsState();

        if (ShoppingCart.getInstance().getMenu() != null &&
                ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled()) {
            FCSDeviceManager.refresh("TabsHomeActivity_onResume");
            // The reader is started only when connected and not in the middle of a USB detach;
            // otherwise a single retry runs ten seconds later.
            if (!EmvSwipeReader.isUsbDetaching()
                    && EmvSwipeReader.isConnected()) {
                FCSDeviceManager.startEmvSwipeReader("TabsHomeActivity.onResume");
            } else {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ onResume: state=" + EmvSwipeReader.getState()
                        + ", scheduling retry");
                scheduleUsbDetachRetry();
            }
            // The swipe receiver is registered whether or not the reader started, so a retry that
            // succeeds later still delivers its results here.
            registerReceiver(emvSwipeReceiver,
                    new IntentFilter(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ),
                    Context.RECEIVER_NOT_EXPORTED);
            // A connected reader with invalid keys only triggers a warning; swipes are still
            // accepted afterwards.
            if (EmvSwipeReader.isConnected() && !EmvSwipeReader.isValidKey()) {
                DialogHelper.showOKAlert(this,
                        R.string.dlg_msg_device_has_wrong_keys,
                        R.string.dialog_error_title);
            }
        }
    }

    @Override
    protected void onPause() {
        // Cancelled first so a pending retry cannot start the reader once this screen is paused.
        cancelUsbDetachRetry();
        // Unregistration repeats the menu tests used for registration in onResume, so each
        // receiver is released under the same condition it was added.
        if (ShoppingCart.getInstance().getMenu() != null) {
            if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled()) {
                unregisterReceiver(emvSwipeReceiver);
                // Ends the card check started for this screen when it was resumed.
                EmvSwipeReader.cancelCheckCard("TabsHomeActivity.onPause");
            }
            if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
                unregisterReceiver(tabCountListener);
            }
        }
        super.onPause();
    }

    private void scheduleUsbDetachRetry() {
        // Any earlier retry is removed first, so at most one retry is pending.
        cancelUsbDetachRetry();
        usbDetachRetryRunnable = () -> {
            // Runs once; if the reader still has not recovered it only logs the event, and no
            // further retry is scheduled.
            if (EmvSwipeReader.isConnected() && !EmvSwipeReader.isUsbDetaching()) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ usbDetachRetry: state recovered to "
                        + EmvSwipeReader.getState() + ", starting EMV reader");
                FCSDeviceManager.startEmvSwipeReader("TabsHomeActivity.usbDetachRetry");
            } else {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ usbDetachRetry: state=" + EmvSwipeReader.getState()
                        + ", not starting EMV reader");
                FirebaseLogUtils.getInstance().logEvent("TabsHomeActivity_usbDetachRetry_not_recovered");
            }
        };
        usbDetachRetryHandler.postDelayed(usbDetachRetryRunnable, USB_DETACH_RETRY_DELAY_MS);
    }

    private void cancelUsbDetachRetry() {
        // The field is set to null after removal, so a second call does nothing.
        if (usbDetachRetryRunnable != null) {
            usbDetachRetryHandler.removeCallbacks(usbDetachRetryRunnable);
            usbDetachRetryRunnable = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cart screen finished with the close flag, so this screen finishes too after the
        // keep-lights flag set before starting it is reset.
        if (requestCode == REQUEST_CODE_SHOPPING_CART && resultCode == RESULT_OK
                && data != null && data.getBooleanExtra(ARG_CLOSE_TABS, false)) {
            FCSDeviceManager.setKeepACSLightsOn(false);
            finish();
        } else if (requestCode == REQUEST_CODE_SHOPPING_CART) {
            FCSDeviceManager.setKeepACSLightsOn(false);
        } else {
            // Results for other request codes reload only local tabs; cloud tabs come back with
            // the next onResume or refreshTabListView.
            TabDao tabDao = new TabDao(this);
            allTabs.clear();
            allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
                    ShoppingCart.getInstance().getMenu().getLocationId()));
            filteredTabs.clear();
            filteredTabs.addAll(allTabs);
            displayTabAdapter.notifyDataSetChanged();
        }
    }

    @OnClick(R.id.btn_search_tabs)
    void onSearchTabsClick() {
        // Name text is uppercased, last-four text is matched as typed, and both are searched in
        // the tab name; with both filled, a tab must contain both, for example "SMITH" and "1234".
        if (!tabNameEntry.getText().toString().isEmpty() && !lastFourEntry.getText().toString()
                .isEmpty()) {
            filteredTabs.clear();
            for (DisplayTab tab : allTabs) {
                if (tab.getTabName().contains(
                        tabNameEntry.getText().toString().toUpperCase()) &&
                        tab.getTabName().contains(lastFourEntry.getText().toString())) {
                    filteredTabs.add(tab);
                }
            }
            displayTabAdapter.notifyDataSetChanged();
            hideSoftKeyboard();
            changeButtonsState();
        } else if (!tabNameEntry.getText().toString().isEmpty()) {
            filteredTabs.clear();
            for (DisplayTab tab : allTabs) {
                if (tab.getTabName().contains(
                        tabNameEntry.getText().toString().toUpperCase())) {
                    filteredTabs.add(tab);
                }
            }
            displayTabAdapter.notifyDataSetChanged();
            hideSoftKeyboard();
            changeButtonsState();
        } else if (!lastFourEntry.getText().toString().isEmpty()) {
            filteredTabs.clear();
            for (DisplayTab tab : allTabs) {
                if (tab.getTabName().contains(
                        lastFourEntry.getText().toString())) {
                    filteredTabs.add(tab);
                }
            }
            displayTabAdapter.notifyDataSetChanged();
            hideSoftKeyboard();
            changeButtonsState();
        }
    }

    /**
     * Clears all three search fields and shows every loaded tab; clearing searchEntry also fires
     * its watcher, which refills the list the same way.
     */
    @OnClick({R.id.btn_show_all_tabs, R.id.btn_clear_search})
    void onShowAllTabsClick() {
        searchEntry.setText("");
        tabNameEntry.setText("");
        lastFourEntry.setText("");
        filteredTabs.clear();
        filteredTabs.addAll(allTabs);
        displayTabAdapter.notifyDataSetChanged();
        hideSoftKeyboard();
        changeButtonsState();
    }

    /**
     * All loaded tab names, not only the shown ones, go to the create dialog.
     */
    @OnClick({R.id.btn_create_tab, R.id.ibtn_create_tab})
    void onCreateTabClick() {
        ArrayList<String> tabNames = new ArrayList<>();
        if (allTabs.size() > 0) {
            for (DisplayTab tab : allTabs) {
                tabNames.add(tab.getTabName());
            }
        }
        CreateTabDialog.newInstance(tabNames).show(getFragmentManager(), TAG_CREATE_TAB_DIALOG);
    }

    @OnClick({R.id.btn_delete_tab, R.id.ibtn_delete_tab})
    void onDeleteTabClick() {
        // Deleting needs the manager code; the tab is remembered here and the work happens in
        // adminCodeDeleteTabPositiveClick once the code is accepted.
        selectedTabForAdminCodeEntry = getSelectedTab();
        AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
                R.string.dlg_title_manager_code, getString(R.string.manager_code),
                this).show(getFragmentManager(), ADMIN_CODE_DELETE_TAB_DIALOG);
    }

    @OnClick({R.id.btn_add_cart_tab, R.id.ibtn_add_cart_to_tab})
    void onAddCartToTabClick() {
        // Local tabs take the cart directly from the database; cloud tabs are downloaded, updated
        // on the server and then printed.
        DisplayTab tab = getSelectedTab();
        if (getSelectedTab().isLocal()) {
            saveCartToTabAnExit(tab);
        } else {
            downloadTabAndAddCart(tab);
        }
    }

    @OnClick({R.id.btn_merge_tabs, R.id.ibtn_merge_tabs})
    void onMergeTabsClick() {
        // Copies, not the listed DisplayTabs, go to the merge dialog; the originals stay in
        // selectedDisplayTabs for the local merge.
        selectedDisplayTabs = new ArrayList<>(checkedTabs.values());
        ArrayList<DisplayTab> tabCopies = new ArrayList<>();
        for (DisplayTab tab : selectedDisplayTabs) {
            tabCopies.add(tab.copy());
        }
        MergeTabsDialog.newInstance(tabCopies).show(getFragmentManager(), "MergeTabsDialog");
    }

    @OnClick(R.id.btn_comp_tab)
    void onCompTabClick() {
        // Comp, spill and edit ask for the admin code rather than the manager code, each under its
        // own dialog tag.
        selectedTabForAdminCodeEntry = getSelectedTab();

        AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(),
                R.string.dlg_title_admin_code, getString(R.string.admin_code),
                this).show(getFragmentManager(), ADMIN_CODE_COMP_TAB_DIALOG);
    }

    @OnClick(R.id.btn_spill_tab)
    void onSpilledTabClick() {
        selectedTabForAdminCodeEntry = getSelectedTab();

        AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(),
                R.string.dlg_title_admin_code, getString(R.string.admin_code),
                this).show(getFragmentManager(), ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG);
    }

    @OnClick(R.id.btn_tab_discount)
    void onTabDiscountClick() {
        // The discount dialog gets the selected tab with no code check and returns it in
        // onTabDiscountPositiveClick.
        TabDiscountDialog.newInstance(getSelectedTab()).show(getFragmentManager(),
                "TabDiscountDialog");
    }

    @OnClick({R.id.btn_close_tab, R.id.ibtn_close_tab})
    void onCloseClick() {
        DisplayTab selectedTab = getSelectedTab();
        // Logs and does nothing when no tab is checked.
        if (selectedTab == null) {
            Log.w(TAG, "selectedTab is null!");
        } else {
            proceedWithCloseTab(selectedTab);
        }
    }

    private void proceedWithCloseTab(DisplayTab selectedTab) {
        // Local tabs open ShoppingCartActivity from the database; cloud tabs are downloaded for
        // changes (readOnly false) and opened in CloudTabActivity once the download succeeds.
        if (selectedTab.isLocal()) {
            proceedWithCloseTabInternal(selectedTab);
        } else {
            downloadCloudTab(selectedTab, (tab, dialog) -> {
                ShoppingCart.getInstance().addTab(tab);
                Intent i = new Intent(TabsHomeActivity.this, CloudTabActivity.class);
                // The lights flag stays on while the tab screen is open; onActivityResult turns it
                // off on return.
                FCSDeviceManager.setKeepACSLightsOn(true);
                startActivityForResult(i, REQUEST_CODE_SHOPPING_CART);
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, false);
        }
    }

    private void proceedWithCloseTabInternal(DisplayTab selectedTab) {
        // The tab is loaded eagerly, products included, and placed in the shared cart before the
        // cart screen starts.
        TabDao tabDao = new TabDao(this, FetchType.EAGER);
        Tab tabToClose = new Tab();
        tabToClose.setId(selectedTab.getId());
        tabToClose.setLocal(true);
        tabToClose = tabDao.findOneByExample(tabToClose);
        ShoppingCart.getInstance().addTab(tabToClose);
        Intent i = new Intent(TabsHomeActivity.this, ShoppingCartActivity.class);
        FCSDeviceManager.setKeepACSLightsOn(true);
        startActivityForResult(i, REQUEST_CODE_SHOPPING_CART);
    }

    @OnClick({R.id.btn_print_tab, R.id.ibtn_print_tab})
    void onPrintTabClick() {
        final DisplayTab selectedTab = getSelectedTab();
        // Cloud tabs are downloaded read-only for printing, so the download does not set the local
        // lock flag.
        if (selectedTab.isLocal()) {
            SelectPrintItemsDialog.newInstance(loadTab(selectedTab))
                    .show(getFragmentManager(), "SelectPrintItemsDialog");
        } else {
            downloadCloudTab(selectedTab, (tab, dialog) -> {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                SelectPrintItemsDialog.newInstance(tab).show(getFragmentManager(), "SelectPrintItemsDialog");
            }, true);
        }
    }

    @OnClick(R.id.ibtn_edit_tab)
    void onEditTabClick() {
        // Edit leads, after the admin code, to ChooseTabActionDialog built with true, while the
        // spill button builds it with false.
        selectedTabForAdminCodeEntry = getSelectedTab();

        AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getAdminCode(),
                R.string.dlg_title_admin_code, getString(R.string.admin_code),
                this).show(getFragmentManager(), ADMIN_CODE_EDIT_TAB_DIALOG);
    }

    @Override
    public void onCreateTabPositiveClick(String dialogTag, String tabName) {

        // Menus with cloud tabs create the tab on the server; otherwise it is saved locally and
        // the cart items are printed.
        if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
            CloudTabToCreate cloudTabToCreate = generateCloudTabToCreate();
            cloudTabToCreate.setName(tabName);

            // Under the walker tag the stored swipe becomes a real-time card payment for the whole
            // grand total; its id is the tab's generated id plus the tablet id and "-1", so
            // "7-123-5" on tablet 7 gives "7-123-5-7-1".
            if (TAG_CREATE_TAB_WALKER_NO_NAME.equals(dialogTag)) {
                CloudTabPayment cloudTabPayment = new CloudTabPayment();

                SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                String orderPaymentId = cloudTabToCreate.getTabletGeneratedId() + "-" + sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L) + "-1";

                cloudTabPayment.setOrderPaymentTabletGeneratedId(orderPaymentId);
                cloudTabPayment.setSendType(Order.SendType.REAL_TIME);
                cloudTabPayment.setType(TenderType.CREDIT_SWIPE);
                cloudTabPayment.setEmvSwipeData(emvSwipeData);
                cloudTabPayment.setAmount(cloudTabToCreate.getGrandTotal());
                cloudTabPayment.setAmountBeforeTip(cloudTabToCreate.getGrandTotal());

                // The surcharge percentage is put on the payment before calculateSurcharge, which
                // is given only the payment.
                if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().isSurchargeEnabled()) {
                    cloudTabPayment.setSurchargePercentage(ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSurchargePercentage());
                    CreditCardUtils.calculateSurcharge(cloudTabPayment);
                }

                cloudTabToCreate.setPayments(new ArrayList<>());
                cloudTabToCreate.getPayments().add(cloudTabPayment);

                // Card types outside these four keep the CASH icon set by
                // generateCloudTabToCreate.
                CreditCardType ccType = cloudTabPayment.getEmvSwipeData().getType();
                switch (ccType) {
                    case VISA:
                        cloudTabToCreate.setIcon(CloudTabIcon.VISA);
                        break;
                    case MASTER_CARD:
                        cloudTabToCreate.setIcon(CloudTabIcon.MASTER_CARD);
                        break;
                    case AMERICAN_EXPRESS:
                        cloudTabToCreate.setIcon(CloudTabIcon.AMERICAN_EXPRESS);
                        break;
                    case DISCOVER:
                        cloudTabToCreate.setIcon(CloudTabIcon.DISCOVER);
                        break;
                }
            }

            sendNewCloudTab(cloudTabToCreate);
        } else {
            Tab tab = createTab();
            tab.setName(tabName);

            // A walker tab keeps the swipe data on the saved local tab.
            if (TAG_CREATE_TAB_WALKER_NO_NAME.equals(dialogTag)) {
                tab.setEmvPayment(emvSwipeData);
            }

            TabDao tabDao = new TabDao(this);
            tabDao.save(tab);

            // Prints the cart items and then clears the cart and finishes; with an empty cart it
            // finishes right away.
            printKitchenAndBarNewItems(tab);
        }

    }

    @Override
    public void onCreateTabCancelled(String dialogTag) {
        // A swipe that waited for a tab name is over, so swipes are taken again.
        if (TAG_CREATE_TAB_WALKER_NO_NAME.equals(dialogTag)) {
            processing = false;
        }
    }

    @Override
    public void onNewTabName(long tabId, String newName) {

        // selectedTabForAdminCodeEntry was set by the long press that opened the rename dialog,
        // which is how the local or cloud choice is made here.
        if (selectedTabForAdminCodeEntry.isLocal()) {
            Tab tab = new Tab();
            tab.setId(tabId);
            TabDao tabDao = new TabDao(this, FetchType.EAGER);
            tab = tabDao.findOneByExample(tab);
            tab.setName(newName);
            tabDao.update(tab);

            // A local rename rebuilds the list from local tabs only and drops every check.
            tabsListView.clearChoices();
            tabsListView.requestLayout();
            allTabs.clear();
            allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
                    ShoppingCart.getInstance().getMenu().getLocationId()));
            filteredTabs.clear();
            filteredTabs.addAll(allTabs);
            displayTabAdapter.notifyDataSetChanged();
            changeButtonsState();
        } else {
            // A cloud rename goes to the server first; the local summary row and the shown
            // DisplayTab change only after an OK response.
            progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_renaming_tab));

            SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            CloudTabToRename cloudTabToRename = new CloudTabToRename();
            cloudTabToRename.setName(newName);
            cloudTabToRename.setTabletId(sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L));
            cloudTabToRename.setUserId(sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L));
            cloudTabToRename.setTimestamp(Calendar.getInstance().getTimeInMillis());
            cloudTabToRename.setAppVersion("6.1.59");
            // The tab id goes in the path, while the body carries the new name, tablet, user and
            // timestamp.
            VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT, String.format(Locale.US,
                    "/api/v1/tabs/%d/rename", selectedTabForAdminCodeEntry.getId()),
                    GenericResponse.class, cloudTabToRename, response -> {
                        if (response.code == FCSResponse.Code.OK) {
                            CloudTabDao cloudTabDao = new CloudTabDao(this);
                            SummarizedCloudTab cloudTab = new SummarizedCloudTab();
                            cloudTab.setId(tabId);
                            cloudTab = cloudTabDao.findOneByExample(cloudTab);
                            cloudTab.setName(newName);
                            cloudTabDao.update(cloudTab);
                            // The DisplayTab is renamed in place, so the list redraws without a
                            // reload and keeps its position.
                            selectedTabForAdminCodeEntry.setTabName(newName);
                            displayTabAdapter.notifyDataSetChanged();
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // A non-OK answer shows the create-tab error text filled with the
                            // server message.
                            DialogHelper.showOKAlert(TabsHomeActivity.this,
                                    getString(R.string.dlg_msg_error_creating_tab, response.message),
                                    R.string.dlg_title_error_creating_tab);
                        }
                    }, error -> {
                        Log.e(TAG, "Error renaming the cloud tab", error);
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DialogHelper.showVolleyError(TabsHomeActivity.this, error);
                    });
        }
    }

    @Override
    public void onAdminCodeEntered(DialogFragment dialogFragment) {
        // Dispatches on the fragment tag: delete has its own handler, the other listed tags share
        // adminCodeTabPositiveClick, and an unknown tag is ignored.
        final String dialogTag = dialogFragment.getTag();
        if (dialogTag.equals(ADMIN_CODE_DELETE_TAB_DIALOG)) {
            adminCodeDeleteTabPositiveClick();
        } else if (dialogTag.equals(ADMIN_CODE_COMP_TAB_DIALOG)
                || dialogTag.equals(ADMIN_CODE_VOIDED_TAB_DIALOG)
                || dialogTag.equals(ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG)
                || dialogTag.equals(ADMIN_CODE_WALKED_TAB_DIALOG)
                || dialogTag.equals(ADMIN_CODE_EDIT_TAB_DIALOG)) {
            adminCodeTabPositiveClick(dialogTag);
        }
    }

    private void adminCodeDeleteTabPositiveClick() {
        final DisplayTab selectedTab = selectedTabForAdminCodeEntry;
        if (selectedTab.isLocal()) {
            TabDao tabDao = new TabDao(this, FetchType.EAGER);
            Tab tab = new Tab();
            tab.setId(selectedTab.getId());
            tab = tabDao.findOneByExample(tab);
            // A tab with no products, or a null product list, is deleted outright and removed from
            // the list, the check map and the adapter.
            if (tab.getTabProducts() == null || tab.getTabProducts().size() <= 0) {
                tabDao.delete(tab);

                // The row is unchecked by its position before it leaves the adapter, because
                // getPosition returns -1 for an item no longer in the adapter.
                tabsListView.setItemChecked(displayTabAdapter.getPosition(selectedTab), false);
                checkedTabs.remove(selectedTab.getId());
                allTabs.remove(selectedTab);
                displayTabAdapter.remove(selectedTab);
                displayTabAdapter.notifyDataSetChanged();
                changeButtonsState();
            } else {
                // A tab with items is closed through an order that needs no payment
                tab.setStatus(TabStatus.DELETED);
                // The DELETED status is set before changeTabProductsStatus runs with it; the tab
                // row itself is deleted by processOrder only when the order is processed or
                // batched.
                tab.changeTabProductsStatus();
                progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_processing_order));
                Order order = createOrderFromTab(tab);
                OrderPayment payment = new OrderPayment();
                payment.setType(TenderType.NO_PAYMENT_NEEDED);
                order.getPayments().add(payment);
                processOrder(selectedTab, tab, order);
            }
        } else {
            // Cloud tabs are deleted on the server, and an OK answer finishes the activity.
            sendCloudTabToDelete(selectedTab);
        }
    }

    private void adminCodeTabPositiveClick(String source) {
        // Spill and edit codes only open the action chooser, whose answer returns through
        // onSpillSelected, onWalkedSelected, onCompSelected or onDiscountSelected.
        if (source.equals(ADMIN_CODE_SPILL_OR_WALKED_TAB_DIALOG)) {
            ChooseTabActionDialog.newInstance(false)
                    .show(getFragmentManager(), "ChooseTabActionDialog");
        } else if (source.equals(ADMIN_CODE_EDIT_TAB_DIALOG)) {
            ChooseTabActionDialog.newInstance(true)
                    .show(getFragmentManager(), "ChooseTabActionDialog");
        } else {
            final DisplayTab selectedTab = selectedTabForAdminCodeEntry;
            // Comp and void both close the tab through processOrder with tips set to zero; each
            // asks first when the tab has tips.
            if (source.equals(ADMIN_CODE_COMP_TAB_DIALOG)) {
                final TabStatus newStatus = TabStatus.COMPLEMENTARY;
                if (selectedTab.isLocal()) {
                    TabDao tabDao = new TabDao(this, FetchType.EAGER);
                    Tab tabExample = new Tab();
                    tabExample.setId(selectedTab.getId());
                    Tab tab = tabDao.findOneByExample(tabExample);
                    // A local tab missing from the database is skipped with no message.
                    if (tab != null) {
                        // With tips above zero there are three choices: keep the gratuity and pay
                        // it in the cart screen, discard it and close the tab now, or cancel and
                        // leave the tab unchanged.
                        if (tab.getTips().compareTo(BigDecimal.ZERO) > 0) {
                            DialogHelper.showAlertDialog(this, getString(R.string.dlg_msg_comp_tab_with_tips,
                                    DisplayPriceFormatter.format(tab.getTips(), ShoppingCart.getInstance().getShoppingCartCurrency())),
                                    R.string.dlg_title_close_tab_without_tips,
                                    (dialog, which) -> {
                                        // The status is set to COMPLEMENTARY before
                                        // changeTabProductsStatus and back to REGULAR_PRICE after
                                        // it, so that call sees comp while the stored tab carries
                                        // regular price.
                                        final Tab tab1 = tab;
                                        tab1.setStatus(newStatus);
                                        tab1.changeTabProductsStatus();
                                        tab1.setStatus(TabStatus.REGULAR_PRICE);
                                        tabDao.update(tab1);

                                        ShoppingCart.getInstance().addTab(tab1);
                                        Intent intent = new Intent(TabsHomeActivity.this, ShoppingCartActivity.class);
                                        FCSDeviceManager.setKeepACSLightsOn(true);
                                        // The COMP_AND_PAY_GRATUITY extra marks this flow for the
                                        // cart screen, which is started with the same request code
                                        // as a normal close.
                                        intent.putExtra("com.garbevia.bestring.extra.COMP_AND_PAY_GRATUITY", true);
                                        startActivityForResult(intent, REQUEST_CODE_SHOPPING_CART);
                                    },
                                    R.string.btn_keep_gratuity,
                                    (dialog, which) -> {
                                        final Tab tab1 = tab;
                                        // Tips are zeroed before createOrderFromTab reads the
                                        // tab's totals into the order.
                                        tab1.setTips(BigDecimal.ZERO);
                                        tab1.setStatus(newStatus);
                                        tab1.changeTabProductsStatus();
                                        progressDialog = DialogHelper.showProgressDialog(TabsHomeActivity.this,
                                                getString(R.string.dlg_msg_processing_order));
                                        processOrder(selectedTab, tab1, createOrderFromTab(tab1));
                                    },
                                    R.string.btn_discard_gratuity,
                                    (dialog, which) -> {
                                    },
                                    R.string.cancel);
                        } else {
                            tab.setTips(BigDecimal.ZERO);
                            tab.setStatus(newStatus);
                            tab.changeTabProductsStatus();
                            progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_processing_order));
                            processOrder(selectedTab, tab, createOrderFromTab(tab));
                        }
                    }
                } else {
                    // A cloud comp downloads the tab, setting its local lock flag, and asks about
                    // tips in downloadTabAndApplyStatus.
                    downloadTabAndApplyStatus(selectedTab, TabStatus.COMPLEMENTARY);
                }
            } else {
                //voided
                final TabStatus newStatus = TabStatus.VOIDED;
                if (selectedTab.isLocal()) {
                    TabDao tabDao = new TabDao(this, FetchType.EAGER);
                    Tab tabExample = new Tab();
                    tabExample.setId(selectedTab.getId());
                    Tab tab = tabDao.findOneByExample(tabExample);
                    // Voiding a tab with tips offers only OK or cancel; OK zeroes the tips and
                    // closes the tab, cancel leaves it unchanged.
                    if (tab.getTips().compareTo(BigDecimal.ZERO) > 0) {
                        DialogHelper.showOKCancelAlert(this, getString(R.string.dlg_msg_comp_tab_with_tips,
                                DisplayPriceFormatter.format(tab.getTips(), ShoppingCart.getInstance().getShoppingCartCurrency())),
                                R.string.dlg_title_close_tab_without_tips, (dialog, which) -> {
                                    final Tab tab1 = tab;
                                    tab1.setTips(BigDecimal.ZERO);
                                    tab1.setStatus(newStatus);
                                    tab1.changeTabProductsStatus();
                                    progressDialog = DialogHelper.showProgressDialog(TabsHomeActivity.this,
                                            getString(R.string.dlg_msg_processing_order));
                                    processOrder(selectedTab, tab1, createOrderFromTab(tab1));
                                }
                                , (dialog, which) -> {
                                });
                    } else {
                        tab.setTips(BigDecimal.ZERO);
                        tab.setStatus(newStatus);
                        tab.changeTabProductsStatus();
                        progressDialog = DialogHelper.showProgressDialog(TabsHomeActivity.this,
                                getString(R.string.dlg_msg_processing_order));
                        processOrder(selectedTab, tab, createOrderFromTab(tab));
                    }
                }
            }
        }

    }

    @Override
    public void onMergeTabsPositiveClick(ArrayList<DisplayTab> tabs, DisplayTab selectedTab) {
        boolean cloudTabToSend = false;
        // The server is needed only when cloud tabs are enabled and the target or any merged tab
        // is a cloud tab; otherwise the merge stays in the local database.
        if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
            if (!selectedTab.isLocal()) {
                cloudTabToSend = true;
            } else {
                for (DisplayTab tab : tabs) {
                    if (!tab.isLocal()) {
                        cloudTabToSend = true;
                        break;
                    }
                }
            }
        }

        if (!cloudTabToSend) {
            TabDao tabDao = new TabDao(this, FetchType.EAGER);
            Tab selectedTabFull = new Tab();
            selectedTabFull.setId(selectedTab.getId());
            selectedTabFull = tabDao.findOneByExample(selectedTabFull);

            // Iterates selectedDisplayTabs from onMergeTabsClick, not the dialog's list; each
            // checked tab other than the target is unchecked and deleted, after its products are
            // moved into the target.
            for (DisplayTab tab : selectedDisplayTabs) {
                tabsListView.setItemChecked(displayTabAdapter.getPosition(tab), false);
                if (selectedTabFull.getId() != tab.getId()) {
                    Tab tabToDelete = new Tab();
                    tabToDelete.setId(tab.getId());
                    // An empty tab is deleted from its bare id without loading it.
                    if (tab.getTotalItemsCount() != 0) {
                        tabToDelete = tabDao.findOneByExample(tabToDelete);
                        selectedTabFull.addTabItemsToTab(tabToDelete.getTabProducts());
                    }
                    tabDao.delete(tabToDelete);
                }
            }

            // The target row is updated, then each of its products is inserted or updated by id.
            tabDao.update(selectedTabFull);
            saveAndUpdateTabProducts(selectedTabFull);

            // Rebuilds the list from local tabs only and drops every check.
            allTabs.clear();
            allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
                    ShoppingCart.getInstance().getMenu().getLocationId()));
            filteredTabs.clear();
            filteredTabs.addAll(allTabs);
            checkedTabs.clear();
            displayTabAdapter.notifyDataSetChanged();
            tabsListView.clearChoices();
            tabsListView.requestLayout();

            changeButtonsState();
        } else {
            // Cloud tabs are involved, merge through the server
            getDestinationTabForMerge(tabs, selectedTab);
        }
    }

    @Override
    public void onTabDiscountPositiveClick(DisplayTab tab, BigDecimal discountRate) {
        final DisplayTab selectedTab = tab;
        if (selectedTab.isLocal()) {
            Tab selectedTabFull = loadTab(selectedTab);
            selectedTabFull.setStatus(TabStatus.DISCOUNTED);

            // Only products still at regular price get the tab discount; products with any other
            // status keep their price.
            for (TabProduct product : selectedTabFull.getTabProducts()) {
                if (product.getStatus() == ProductStatus.REGULAR_PRICE) {
                    product.addDiscount(DiscountType.TAB_DISCOUNTED, discountRate);
                }
            }

            TabDao tabDao = new TabDao(this);
            tabDao.update(selectedTabFull);

            saveAndUpdateTabProducts(selectedTabFull);
            // The row is unchecked and the shown DisplayTab updated in place with the new grand
            // total and DISCOUNTED status, so no reload is needed.
            int selectedTabPosition = displayTabAdapter.getPosition(selectedTab);
            tabsListView.setItemChecked(selectedTabPosition, false);
            selectedTab.setChecked(false);
            selectedTab.setGrandTotal(selectedTabFull.getGrandTotal());
            selectedTab.setStatus(TabStatus.DISCOUNTED);

            changeButtonsState();

            displayTabAdapter.notifyDataSetChanged();
        } else {
            // A cloud tab is downloaded, discounted by the same rule and sent back without
            // printing.
            downloadTabAndApplyDiscount(selectedTab, discountRate);
        }
    }

    @Override
    public void onSpillSelected() {
        final DisplayTab selectedTab = selectedTabForAdminCodeEntry;
        // selectedTabForAdminCodeEntry was set by the spill or edit button before the code dialog
        // opened.
        if (selectedTab != null) {
            if (selectedTab.isLocal()) {
                final Tab tab = loadTab(selectedTab);
                // A tab missing from the database refreshes the list so its stale row goes away.
                if (tab != null) {
                    // A spilled tab loses its tips and closes through processOrder with no payment
                    // added, unlike a walked tab.
                    tab.setStatus(TabStatus.SPILLED);
                    tab.setTips(BigDecimal.ZERO);
                    tab.changeTabProductsStatus();
                    progressDialog = DialogHelper.showProgressDialog(TabsHomeActivity.this,
                            getString(R.string.dlg_msg_processing_order));
                    processOrder(selectedTab, tab, createOrderFromTab(tab));
                } else {
                    Log.w(TAG, "Tried to load tab but got null");
                    refreshTabListView();
                }
            } else {
                downloadTabAndApplyStatus(selectedTab, TabStatus.SPILLED);
            }
        } else {
            Log.w(TAG, "The \"selectedTab\" is null");
        }
    }

    @Override
    public void onWalkedSelected() {
        final DisplayTab selectedTab = selectedTabForAdminCodeEntry;
        if (selectedTab.isLocal()) {
            final Tab tab = loadTab(selectedTab);
            tab.setStatus(TabStatus.WALKED);
            tab.setTips(BigDecimal.ZERO);
            tab.changeTabProductsStatus();
            progressDialog = DialogHelper.showProgressDialog(TabsHomeActivity.this,
                    getString(R.string.dlg_msg_processing_order));
            // Walked and deleted tabs carry a NO_PAYMENT_NEEDED payment, so the order has a
            // payment entry although nothing is paid.
            Order order = createOrderFromTab(tab);
            OrderPayment payment = new OrderPayment();
            payment.setType(TenderType.NO_PAYMENT_NEEDED);
            order.getPayments().add(payment);
            processOrder(selectedTab, tab, order);
        } else {
            downloadTabAndApplyStatus(selectedTab, TabStatus.WALKED);
        }
    }

    @Override
    public void onCompSelected() {
        // Comp picked in the chooser runs the same path as the comp button after its code.
        adminCodeTabPositiveClick(ADMIN_CODE_COMP_TAB_DIALOG);
    }

    @Override
    public void onDiscountSelected() {
        // Discount picked in the chooser opens the same dialog as the discount button, for the
        // remembered tab.
        TabDiscountDialog.newInstance(selectedTabForAdminCodeEntry)
                .show(getFragmentManager(), "TabDiscountDialog");
    }

    @Override
    public void printItems(final Tab tab, final List<ShoppingCartItem> shoppingCartItems) {
        // Callback from SelectPrintItemsDialog with the items that were picked; only those are
        // printed.
        printNewTabItems(tab, shoppingCartItems);
    }

    private void changeButtonsState() {
        tabsListView.getCheckedItemCount();
        // The ListView's count of checked rows sets the state: none enables only create, one
        // enables the single-tab actions, more than one enables only merge.
        int checked = tabsListView.getCheckedItemCount();

        // An empty adapter counts as no selection even if the ListView still holds checked
        // positions.
        if (tabsListView.getAdapter().getCount() == 0) {
            checked = 0;
        }
        if (checked == 0) {
            btnCloseTab.setEnabled(false);
            btnPrintTab.setEnabled(false);
            btnSpillTab.setEnabled(false);
            btnTabDiscount.setEnabled(false);
            btnDeleteTab.setEnabled(false);
            btnCompTab.setEnabled(false);
            btnMergeTabs.setEnabled(false);
            btnAddCartTab.setEnabled(false);

            ibtnCloseTab.setEnabled(false);
            ibtnPrintTab.setEnabled(false);
            ibtnEditTab.setEnabled(false);
            ibtnDeleteTab.setEnabled(false);
            ibtnMergeTabs.setEnabled(false);
            ibtnAddCartTab.setEnabled(false);

            btnCreateTab.setEnabled(true);
            ibtnCreateTab.setEnabled(true);
        } else if (checked == 1) {
            btnDeleteTab.setEnabled(true);
            btnCreateTab.setEnabled(false);
            btnMergeTabs.setEnabled(false);

            ibtnDeleteTab.setEnabled(true);
            ibtnCreateTab.setEnabled(false);
            ibtnMergeTabs.setEnabled(false);

            // Adding the cart to a tab needs at least one cart item.
            btnAddCartTab.setEnabled(shoppingCartItemList.size() > 0);
            ibtnAddCartTab.setEnabled(shoppingCartItemList.size() > 0);

            DisplayTab selectedTab = getSelectedTab();

            // Close, comp, print and spill need a tab with items; an empty tab can only be deleted
            // or receive the cart.
            if (selectedTab != null &&
                    (selectedTab == null || selectedTab.getTotalItemsCount() != 0)) {
                btnCloseTab.setEnabled(true);
                btnCompTab.setEnabled(true);
                btnPrintTab.setEnabled(true);
                btnSpillTab.setEnabled(true);
                ibtnCloseTab.setEnabled(true);
                ibtnEditTab.setEnabled(true);
                ibtnPrintTab.setEnabled(true);
                // Discount and edit are offered only for a tab at regular price.
                if (selectedTab.getStatus() == TabStatus.REGULAR_PRICE) {
                    btnTabDiscount.setEnabled(true);
                    ibtnEditTab.setEnabled(true);
                } else {
                    btnTabDiscount.setEnabled(false);
                    ibtnEditTab.setEnabled(false);
                }
            } else {
                btnCloseTab.setEnabled(false);
                btnPrintTab.setEnabled(false);
                btnSpillTab.setEnabled(false);
                btnTabDiscount.setEnabled(false);
                btnCompTab.setEnabled(false);
                ibtnCloseTab.setEnabled(false);
                ibtnPrintTab.setEnabled(false);
                ibtnEditTab.setEnabled(false);
            }
        } else if (checked > 1) {
            btnCloseTab.setEnabled(false);
            btnPrintTab.setEnabled(false);
            btnSpillTab.setEnabled(false);
            btnTabDiscount.setEnabled(false);
            btnDeleteTab.setEnabled(false);
            btnCompTab.setEnabled(false);
            btnCreateTab.setEnabled(false);
            btnAddCartTab.setEnabled(false);

            ibtnCloseTab.setEnabled(false);
            ibtnPrintTab.setEnabled(false);
            ibtnEditTab.setEnabled(false);
            ibtnDeleteTab.setEnabled(false);
            ibtnCreateTab.setEnabled(false);
            ibtnAddCartTab.setEnabled(false);
            btnMergeTabs.setEnabled(true);
            ibtnMergeTabs.setEnabled(true);
        }
    }

    public void saveAndUpdateTabProducts(Tab tab) {
        TabProductDao productDao = new TabProductDao(this);
        for (TabProduct product : tab.getTabProducts()) {
            // Id 0 marks a product never saved, so it is inserted; any other id updates the
            // existing row, and products dropped from the tab are not deleted here.
            if (product.getId() != 0) {
                productDao.update(product);
            } else {
                productDao.save(product);
            }
        }
    }

    private DisplayTab getSelectedTab() {
        // Returns whichever checked tab the HashMap iterates first, or null when none is checked;
        // callers use it while exactly one tab is checked.
        for (DisplayTab tab : this.checkedTabs.values()) {
            return tab;
        }
        return null;
    }

    private Order createOrderFromTab(Tab tab) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        Order order = new Order();

        // The order id is tablet id, stored timestamp string and counter, so tablet 7, timestamp
        // "123" and counter 5 give "7-123-5"; the counter is saved as 6 for the next id, and a
        // missing counter starts at 0.
        long orderCounter = sharedPreferences.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0L);
        String orderTabletGeneratedId = sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L) + "-" +
                sharedPreferences.getString("com.garbevia.bestring.pref.TIMESTAMP", "0") + "-" + orderCounter;
        order.setOrderId(orderTabletGeneratedId);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", ++orderCounter);
        // apply writes to disk in the background, but the in-memory preferences already return the
        // new counter to the next read.
        editor.apply();

        order.setMenuId(ShoppingCart.getInstance().getMenu().getId());
        order.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
        order.setLocationGroupId(sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        order.setUserId(sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        order.setUsername(sharedPreferences.getString("com.garbevia.bestring.pref.USER_NAME", ""));
        order.setCurrency(ShoppingCart.getInstance().getShoppingCartCurrency());
        order.setTimestamp(Calendar.getInstance().getTimeInMillis());
        order.setIsTab(true);
        // The order keeps a snapshot of the tab's name, status, timestamps and local flag, so the
        // caller's new status must already be on the tab.
        order.setTab(new OrderTab(tab.getName(), tab.getStatus(), tab.getOpenTimestamp(), tab.getCloseTimestamp(), tab.isLocal()));

        order.setGrandTotal(tab.getGrandTotal());
        // The total before variable charges equals the grand total here.
        order.setGrandTotalBeforeVariableCharges(order.getGrandTotal());
        order.setTaxesTotal(tab.getTaxesTotal());
        order.setSubtotal(tab.getItemsTotal());
        // The list is handed to getCustomFeesAmount and then copied into the order, so whatever
        // that call adds becomes the order's custom fees.
        ArrayList fees = new ArrayList<>();
        order.setCustomFeeTotal(tab.getCustomFeesAmount(fees));
        order.setCustomFees(new ArrayList<>(fees));

        order.setItemsFromTab(tab.getTabProducts());

        order.setTabletId(sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L));
        order.setTransactionStartTime(ShoppingCart.getInstance().getTransactionStartTime());

        if (tab.getDiningPreference() != null) {
            order.setDiningPreference(tab.getDiningPreference());
        }

        return order;
    }

    private void processOrder(final DisplayTab selectedTab,
                              final Tab tab,
                              Order order) {
        // Sends the order as a batch and handles the result on the main thread; the caller must
        // already show progressDialog, since every branch dismisses it.
        new OrderManager(this).processOrder(this, order, OrderSendingType.BATCH)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(processOrderResult -> {
                    // Processed and batched both count as success: the local tab row is deleted
                    // and the tab leaves the list, the check map and the adapter, unchecked first
                    // while getPosition can still find it.
                    if (processOrderResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_PROCESSED
                            || processOrderResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_BATCHED) {
                        TabDao tabDao = new TabDao(this);

                        tabDao.delete(tab);

                        tabsListView.setItemChecked(displayTabAdapter.getPosition(selectedTab), false);
                        checkedTabs.remove(selectedTab.getId());
                        allTabs.remove(selectedTab);
                        displayTabAdapter.remove(selectedTab);
                        displayTabAdapter.notifyDataSetChanged();
                        changeButtonsState();
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (processOrderResult.getType() == ProcessOrderResultType.RESPONSE_ORDER_VALIDATION_ERROR) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DialogHelper.showOKAlert(TabsHomeActivity.this,
                                R.string.dlg_msg_order_not_batched,
                                R.string.dlg_title_order_not_batched);
                    }
                }, exception -> {
                    // Errors are recorded in Crashlytics and shown as a not-batched order; the tab
                    // stays in the database and the list.
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    Log.e(TAG, "Error saving Batched Order to database", exception);
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showOKAlert(TabsHomeActivity.this,
                            R.string.dlg_msg_order_not_batched,
                            R.string.dlg_title_order_not_batched);
                });
    }

    private void printKitchenAndBarNewItems(final Tab tab) {
        // Only the cart items go to the kitchen and bar, not the whole tab; an empty cart skips
        // printing, clears the cart and finishes.
        if (shoppingCartItemList.size() > 0) {
            printKitchenBarReceipts(createOrderFromList(tab, shoppingCartItemList));
        } else {
            ShoppingCart.getInstance().clear();
            finish();
        }
    }

    protected void printKitchenBarReceipts(final Order order) {
        ReceiptOptions receiptOptions = ShoppingCart.getInstance().getMenu().getReceiptOptions();

        // With neither kitchen nor bar printer the flow ends as after a successful print. When a
        // printer exists but the receipt options are null or disabled, neither branch runs and the
        // activity stays open with the cart untouched.
        if (!ReceiptPrinterManager.isKitchenPrinterConfigured(this) &&
                !ReceiptPrinterManager.isBarPrinterConfigured(this)) {
            ShoppingCart.getInstance().clear();
            finish();
        } else if (receiptOptions != null && receiptOptions.isEnabled()) {
            printKitchenBarReceipts(order, receiptOptions.getKitchenPrinterCopies(), receiptOptions.getBarPrinterCopies());
        }
    }

    protected void printKitchenBarReceipts(final Order order,
                                           final int kitchenCopies,
                                           final int barCopies) {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(getString(R.string.dlg_msg_printing_kitchen_bar_receipts));
        progressDialogFragment.show(getFragmentManager(), "KitchenBarProgressDialogFragment");
        // Printing runs on the AsyncTask thread pool and reports back on the main thread.
        ReceiptPrinterManager.printKitchenAndBarItems(this, order, kitchenCopies, barCopies)
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(processPrintingJobResult -> {
                    try {
                        progressDialogFragment.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (processPrintingJobResult.getType() == PrintingJobResult.SUCCESS) {
                        ShoppingCart.getInstance().clear();
                        finish();
                    } else {
                        DialogHelper.showPrinterErrorDialog(TabsHomeActivity.this,
                                processPrintingJobResult,
                                (dialog, which) -> {
                                    // Retry reprints only the failed side: with 2 kitchen and 1
                                    // bar copies and only the kitchen failing, it calls again with
                                    // 2 and 0.
                                    printKitchenBarReceipts(order,
                                            processPrintingJobResult.isPrintKitchenFailed() ? kitchenCopies : 0,
                                            processPrintingJobResult.isPrintBarFailed() ? barCopies : 0);
                                },
                                (dialog, which) -> {
                                    // Giving up also clears the cart and finishes; every caller
                                    // has already saved the items on the tab before printing.
                                    ShoppingCart.getInstance().clear();
                                    finish();
                                });
                    }
                }, throwable -> {
                    try {
                        progressDialogFragment.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // An exception retries with the full copy counts, since no failed side is
                    // known.
                    DialogHelper.showPrinterErrorDialog(TabsHomeActivity.this,
                            new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, throwable.getMessage()),
                            (dialog, which) -> printKitchenBarReceipts(order, kitchenCopies, barCopies),
                            (dialog, which) -> {
                                ShoppingCart.getInstance().clear();
                                finish();
                            });
                    Log.e(TAG, "Unable to print", throwable);
                });
    }

    private void printNewTabItems(final Tab tab, List<ShoppingCartItem> shoppingCartItems) {
        // Prints the picked items with the menu's receipt options; a retry resends the whole
        // selection, and both success and giving up clear the cart and finish.
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_printing));
        ReceiptPrinterManager.printItems(this, createOrderFromList(tab, shoppingCartItems), ShoppingCart
                .getInstance().getMenu().getReceiptOptions())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(processPrintingJobResult -> {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (processPrintingJobResult.getType() == PrintingJobResult.SUCCESS) {
                        ShoppingCart.getInstance().clear();
                        finish();
                    } else {
                        DialogHelper.showPrinterErrorDialog(TabsHomeActivity.this,
                                processPrintingJobResult,
                                (dialog, which) -> printNewTabItems(tab, shoppingCartItems),
                                (dialog, which) -> {
                                    ShoppingCart.getInstance().clear();
                                    finish();
                                });
                    }
                }, throwable -> {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showPrinterErrorDialog(TabsHomeActivity.this,
                            new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, throwable.getMessage()),
                            (dialog, which) -> printNewTabItems(tab, shoppingCartItems),
                            (dialog, which) -> {
                                ShoppingCart.getInstance().clear();
                                finish();
                            });
                    Log.e(TAG, "Unable to print", throwable);
                });
    }

    private Order createOrderFromList(Tab tab, List<ShoppingCartItem> shoppingCartItems) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);

        Menu selectedMenu = ShoppingCart.getInstance().getMenu();

        Order order = new Order();
        // The order built here is only passed to the printers in this file; its totals come from
        // the given items alone and no order id or counter is used.
        order.setTimestamp(Calendar.getInstance().getTimeInMillis());
        order.setMenuId(selectedMenu.getId());
        order.setCurrency(ShoppingCart.getInstance().getShoppingCartCurrency());
        order.setLocationId(selectedMenu.getLocationId());
        order.setLocationGroupId(sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L));
        order.setIsTab(true);

        order.setTab(new OrderTab(tab.getName(), tab.getStatus(), tab.getOpenTimestamp(), tab.getCloseTimestamp(), tab.isLocal()));
        // The items counter is the number of list entries.
        order.setItemsCounter(shoppingCartItems.size());
        order.setTaxesTotal(getTaxesTotal(shoppingCartItems));
        order.setSubtotal(getItemsTotal(shoppingCartItems));
        // Grand total is items plus taxes, so 10.00 and 0.83 give 10.83; no tips or fees are
        // added.
        order.setOrderTotal(getOrderTotal(shoppingCartItems));
        order.setGrandTotal(order.getOrderTotal());
        order.setItemsFromShoppingCart(shoppingCartItems);
        order.setUserId(sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0));
        order.setUsername(sharedPreferences.getString("com.garbevia.bestring.pref.USER_NAME", ""));
        order.setTabletId(sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0));
        order.setOrderNote(tab.getOrderNote());
        if (tab.getDiningPreference() != null) {
            order.setDiningPreference(tab.getDiningPreference());
        }
        return order;
    }

    private void validateTracks(EmvSwipeData emvSwipeData) {
        // Track data is checked first; any result other than VALID shows its error, and the
        // dismiss listener resets processing.
        CreditCardValidationResult result = CreditCardUtils.validateWalkerC2XData(emvSwipeData);

        if (result == CreditCardValidationResult.VALID) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            // A card stored for this location group with DECLINED status is refused even when its
            // tracks are valid.
            CreditCard creditCard = CreditCardUtils.findCreditCard(this,
                    sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L), emvSwipeData);
            if (creditCard != null && creditCard.getStatus() == CreditCardStatus.DECLINED) {
                DialogHelper.showCreditCardErrorDialog(TabsHomeActivity.this,
                        CreditCardValidationResult.DECLINED, ccErrorDialogDismissListener);
            } else {
                // The swipe's tab name is matched without regard to case against every loaded tab;
                // a match gets the cart, and no match creates a tab.
                DisplayTab tab = getTabFromName(emvSwipeData.getTabName());

                if (tab != null) {
                    if (tab.isLocal()) {
                        // The swipe is attached to the DisplayTab so saveCartToTabAnExit can copy
                        // it onto a stored tab that has no card payment yet.
                        tab.setEmvPayment(emvSwipeData);
                        saveCartToTabAnExit(tab);
                    } else {
                        downloadTabAndAddCart(tab);
                    }
                } else {
                    createTabWithPaymentAndExit(emvSwipeData);
                }
            }
        } else {
            DialogHelper.showCreditCardErrorDialog(TabsHomeActivity.this,
                    result, ccErrorDialogDismissListener);
        }
    }


    /**
     * Resets processing when a card error dialog is closed, which lets the next swipe through the
     * receiver.
     */
    DialogInterface.OnClickListener ccErrorDialogDismissListener =
            (dialog, which) -> {
                processing = false;
            };

    private void saveCartToTabAnExit(DisplayTab tab) {
        // Loads the stored tab, keeps any card payment it already has, appends the cart items,
        // writes the tab and its products, then prints and finishes.
        Tab tabFull = loadTab(tab);
        if (tab.getEmvPayment() != null && tabFull.getEmvPayment() == null) {
            tabFull.setEmvPayment(tab.getEmvPayment());
        }
        tabFull.addCurrentShoppingCartItemsToTab(shoppingCartItemList);

        TabDao tabDao = new TabDao(this);
        tabDao.update(tabFull);

        saveAndUpdateTabProducts(tabFull);
        printKitchenAndBarNewItems(tabFull);
    }

    private Tab createTab() {
        Tab tab = new Tab();
        // Cart items are reread from the shared cart into shoppingCartItemList, which the print
        // step uses afterwards.
        shoppingCartItemList = ShoppingCart.getInstance().getShoppingCartItems();
        List<TabProduct> tabProducts = new ArrayList<>();

        for (ShoppingCartItem item : shoppingCartItemList) {
            TabProduct tabProduct = new TabProduct(item);
            tabProducts.add(tabProduct);
        }
        tab.setTabProducts(tabProducts);
        tab.setMenuId(ShoppingCart.getInstance().getMenu().getId());
        tab.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
        tab.setServiceFeeTaxRate(ShoppingCart.getInstance().getMenu().getServiceFeeTaxRate());
        tab.setOpenTimestamp(Calendar.getInstance().getTimeInMillis());
        if (ShoppingCart.getInstance().getDiningPreference() != null) {
            tab.setDiningPreference(ShoppingCart.getInstance().getDiningPreference());
        }
        tab.setOrderNote(ShoppingCart.getInstance().getOrderNote());
        // Applied promotions are copied into a new list, so later changes to the cart's list do
        // not reach the tab's list.
        if (ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions() != null)
            tab.setDisplayMultiProductDiscountPromotions(new ArrayList<>(ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions()));

        return tab;
    }

    private CloudTabToCreate generateCloudTabToCreate() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CloudTabToCreate cloudTabToCreate = new CloudTabToCreate();

        // The tab's generated id uses the same tablet-timestamp-counter scheme as
        // createOrderFromTab and advances the same counter, so a tab and an order built one after
        // the other get different ids.
        long orderCounter = sharedPreferences.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0L);
        String tabletGeneratedId = sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L) + "-" +
                sharedPreferences.getString("com.garbevia.bestring.pref.TIMESTAMP", "0") + "-" + orderCounter;
        cloudTabToCreate.setTabletGeneratedId(tabletGeneratedId);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", ++orderCounter);
        editor.apply();

        cloudTabToCreate.setTabletId(sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L));
        cloudTabToCreate.setOrderNote(ShoppingCart.getInstance().getOrderNote());
        cloudTabToCreate.setMenuId(ShoppingCart.getInstance().getMenu().getId());
        cloudTabToCreate.setLocationId(ShoppingCart.getInstance().getMenu().getLocationId());
        cloudTabToCreate.setLocationGroupId(sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L));
        cloudTabToCreate.setUserId(sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L));
        // Totals come from the shared cart, and the grand total includes the tip.
        cloudTabToCreate.setGrandTotal(ShoppingCart.getInstance().getGrandTotalWithTip());
        cloudTabToCreate.setTotalItemsCount(ShoppingCart.getInstance().getItemsCounter());
        cloudTabToCreate.setTaxesTotal(ShoppingCart.getInstance().getTaxesTotal());
        cloudTabToCreate.setSubtotal(ShoppingCart.getInstance().getItemsTotal());
        // Starts as a cash-icon, regular-price tab with no service fee; card paths replace the
        // icon afterwards.
        cloudTabToCreate.setIcon(CloudTabIcon.CASH);
        cloudTabToCreate.setTabStatus(TabStatus.REGULAR_PRICE);
        cloudTabToCreate.setServiceFee(BigDecimal.ZERO);
        cloudTabToCreate.setServiceFeeRate(0);
        cloudTabToCreate.setServiceFeeTax(BigDecimal.ZERO);
        cloudTabToCreate.setServiceFeeTaxRate(ShoppingCart.getInstance().getMenu().getServiceFeeTaxRate());
        cloudTabToCreate.setOpenTimestamp(Calendar.getInstance().getTimeInMillis());
        // Round-up donation is included only when the cart has it enabled, otherwise zero.
        cloudTabToCreate.setRoundUpDonationTotal(ShoppingCart.getInstance().isRoundUpDonationEnabled()
                ? ShoppingCart.getInstance().getRoundUpDonationTotal() : BigDecimal.ZERO);
        if (ShoppingCart.getInstance().getDiningPreference() != null) {
            cloudTabToCreate.setDiningPreference(ShoppingCart.getInstance().getDiningPreference());
        }

        shoppingCartItemList = ShoppingCart.getInstance().getShoppingCartItems();
        List<CloudTabItem> cloudTabItems = new ArrayList<>();
        for (ShoppingCartItem item : shoppingCartItemList) {
            // Each item's sub-item, modifier and discount amounts are recalculated before it is
            // converted into a cloud tab item.
            item.recalculateSubItemsPriceAndModifiersPriceAndDiscounts();
            cloudTabItems.add(new CloudTabItem(item));
        }
        cloudTabToCreate.setItems(cloudTabItems);

        return cloudTabToCreate;
    }

    private void createTabWithPaymentAndExit(EmvSwipeData emvSwipeData) {
        // A missing, empty or blank cardholder name opens the create dialog under the walker tag. The
        // swipe data waits in the emvSwipeData field until a name is entered.
        if (emvSwipeData.getCardholderName() == null || emvSwipeData.getCardholderName().trim().isEmpty()) {//no name, so create and prompt for name
            this.emvSwipeData = emvSwipeData;
            ArrayList<String> tabNames = new ArrayList<>();
            if (allTabs.size() > 0) {
                for (DisplayTab tab : allTabs) {
                    tabNames.add(tab.getTabName());
                }
            }
            CreateTabDialog.newInstance(tabNames).show(getFragmentManager(),
                    TAG_CREATE_TAB_WALKER_NO_NAME);
        } else {
            // With a name present the tab is named from the swipe and created at once, as a cloud
            // tab with a card payment or as a local tab holding the swipe.
            if (ShoppingCart.getInstance().getMenu().isCloudTabEnabled()) {
                CloudTabToCreate cloudTabToCreate = generateCloudTabToCreate();
                cloudTabToCreate.setName(emvSwipeData.getTabName());

                CloudTabPayment cloudTabPayment = new CloudTabPayment();

                SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);

                // The payment id is built from the counter after generateCloudTabToCreate advanced
                // it, then extended with the tablet id and "-1": a tab id of "7-123-5" leaves
                // counter 6, giving "7-123-6-7-1", and the counter is saved as 7.
                long orderCounter = sharedPreferences.getLong("com.garbevia.bestring.pref.ORDER_COUNTER", 0L);
                String orderPaymentId = sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L) + "-" +
                        sharedPreferences.getString("com.garbevia.bestring.pref.TIMESTAMP", "0") + "-" + orderCounter;

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", ++orderCounter);
                editor.apply();

                orderPaymentId = orderPaymentId + "-" + sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L) + "-1";

                cloudTabPayment.setOrderPaymentTabletGeneratedId(orderPaymentId);
                cloudTabPayment.setSendType(Order.SendType.REAL_TIME);
                cloudTabPayment.setType(TenderType.CREDIT_SWIPE);
                cloudTabPayment.setEmvSwipeData(emvSwipeData);
                cloudTabPayment.setAmount(cloudTabToCreate.getGrandTotal());
                cloudTabPayment.setAmountBeforeTip(cloudTabToCreate.getGrandTotal());


                if (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().isSurchargeEnabled()) {
                    cloudTabPayment.setSurchargePercentage(ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSurchargePercentage());
                    CreditCardUtils.calculateSurcharge(cloudTabPayment);
                }

                cloudTabToCreate.setPayments(new ArrayList<>());
                cloudTabToCreate.getPayments().add(cloudTabPayment);

                CreditCardType ccType = cloudTabPayment.getEmvSwipeData().getType();

                switch (ccType) {
                    case VISA:
                        cloudTabToCreate.setIcon(CloudTabIcon.VISA);
                        break;
                    case MASTER_CARD:
                        cloudTabToCreate.setIcon(CloudTabIcon.MASTER_CARD);
                        break;
                    case AMERICAN_EXPRESS:
                        cloudTabToCreate.setIcon(CloudTabIcon.AMERICAN_EXPRESS);
                        break;
                    case DISCOVER:
                        cloudTabToCreate.setIcon(CloudTabIcon.DISCOVER);
                        break;
                }

                sendNewCloudTab(cloudTabToCreate);
            } else {
                Tab tab = createTab();
                tab.setName(emvSwipeData.getTabName());
                tab.setEmvPayment(emvSwipeData);
                TabDao tabDao = new TabDao(TabsHomeActivity.this);
                tabDao.save(tab);
                printKitchenAndBarNewItems(tab);
            }
        }
    }

    private DisplayTab getTabFromName(String tabName) {
        // Returns the first name that matches without regard to case; a null name matches nothing,
        // so a new tab is created.
        for (DisplayTab tab : allTabs) {
            if (tab.getTabName().equalsIgnoreCase(tabName)) {
                return tab;
            }
        }
        return null;
    }

    private Tab loadTab(DisplayTab tab) {
        // Eager fetch so the tab comes with its products; returns whatever findOneByExample finds,
        // which can be null.
        TabDao tabDao = new TabDao(this, FetchType.EAGER);
        Tab tabFull = new Tab();
        tabFull.setId(tab.getId());
        return tabDao.findOneByExample(tabFull);
    }

    public BigDecimal getTaxesTotal(List<ShoppingCartItem> shoppingCartItems) {
        BigDecimal taxesTotal = BigDecimal.ZERO;
        for (ShoppingCartItem item : shoppingCartItems) {
            taxesTotal = taxesTotal.add(item.getTotalTax());
        }
        // Sums unrounded item taxes and rounds once at the end to two places half up, so 0.505
        // plus 0.500 gives 1.005 and then 1.01; an empty list gives 0.00.
        return taxesTotal.setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getItemsTotal(List<ShoppingCartItem> shoppingCartItems) {
        BigDecimal result = BigDecimal.ZERO;
        for (ShoppingCartItem item : shoppingCartItems) {
            result = result.add(item.getTotalPrice());
        }
        // Same single rounding at the end as the tax total; an empty list gives 0.00.
        return result.setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getOrderTotal(List<ShoppingCartItem> shoppingCartItems) {
        return getItemsTotal(shoppingCartItems).add(getTaxesTotal(shoppingCartItems)).setScale(2, RoundingMode.HALF_UP);
    }

    private void sendNewCloudTab(CloudTabToCreate cloudTabToCreate) {
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.wait_creating_tab));
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.POST, "/api/v1/tabs",
                AddCloudTabResponse.class, cloudTabToCreate, response -> {
                    // Success needs both an OK code and content, which carries the server's tab
                    // and order ids.
                    if (response.code == FCSResponse.Code.OK && response.content != null) {
                        // A local summary row is saved so the list can show the new tab, unlocked
                        // and with its totals and item count.
                        SummarizedCloudTab cloudTab = new SummarizedCloudTab();
                        cloudTab.setId(response.content.getTabId());
                        cloudTab.setOrderId(response.content.getOrderId());
                        cloudTab.setName(cloudTabToCreate.getName());
                        cloudTab.setIcon(cloudTabToCreate.getIcon());
                        cloudTab.setGrandTotal(cloudTabToCreate.getGrandTotal().doubleValue());
                        cloudTab.setLocationGroupId(cloudTabToCreate.getLocationGroupId());
                        cloudTab.setMenuId(cloudTabToCreate.getMenuId());
                        cloudTab.setLocked(false);
                        cloudTab.setStatus(cloudTabToCreate.getTabStatus());
                        cloudTab.setTotalItemsCount(cloudTabToCreate.getTotalItemsCount());

                        CloudTabDao cloudTabDao = new CloudTabDao(this);
                        cloudTabDao.save(cloudTab);

                        // This Tab is built only to carry the server id, name, note and cart items
                        // into printing; it is not saved.
                        Tab localCloudTab = createTab();
                        localCloudTab.setId(cloudTab.getId());
                        localCloudTab.setName(cloudTab.getName());
                        localCloudTab.setOrderNote(cloudTabToCreate.getOrderNote());

                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        printKitchenAndBarNewItems(localCloudTab);
                    } else {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DialogHelper.showOKAlert(this,
                                getString(R.string.dlg_msg_error_creating_tab, response.message),
                                R.string.dlg_title_error_creating_tab);
                        // On failure processing is reset so another swipe can try again; the cart
                        // stays and the activity stays open.
                        processing = false;
                    }
                }, error -> {
                    Log.e(TAG, "Error sending the cloud tab", error);
                    processing = false;
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showVolleyError(TabsHomeActivity.this, error);
                });
    }

    private void downloadTabAndAddCart(DisplayTab tab) {
        downloadCloudTab(tab, (cloudTab, dialog) -> {
            // The cart items are added to the downloaded tab, which returns the products to send;
            // the cart's applied promotions replace the tab's only when there are any.
            List<TabProduct> productsToCreate = cloudTab.addCurrentShoppingCartItemsToCloudTab(shoppingCartItemList);
            if (ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions() != null &&
                    !ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions().isEmpty()) {
                cloudTab.setDisplayMultiProductDiscountPromotions(ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions());
            }
            sendCloudTabToAddItems(cloudTab, productsToCreate, dialog);
        }, false);
    }

    private void sendCloudTabToAddItems(CloudTab cloudTab, List<TabProduct> productsToCreate, ProgressDialog progressDialog) {
        boolean reportMissingTicket = false;

        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CloudTabToUpdate cloudTabToUpdate = new CloudTabToUpdate(cloudTab, sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L));

        for (TabProduct product : productsToCreate) {
            CloudTabItem cloudTabItem = new CloudTabItem(product);
            // Ids above zero are existing items to update and id 0 marks new ones; a negative id
            // lands in neither list.
            if (product.getId() > 0) {
                cloudTabToUpdate.getItemsToUpdate().add(cloudTabItem);
            } else if (product.getId() == 0) {
                cloudTabToUpdate.getItemsToCreate().add(cloudTabItem);
            }
            // A taxable product with a positive price but zero tax is reported as a non-fatal
            // exception, and the update is still sent.
            if (product.getProduct().getTaxRate() > 0) {
                if (cloudTabItem.getTotalPrice().compareTo(BigDecimal.ZERO) > 0) {
                    if (cloudTabItem.getTax().compareTo(BigDecimal.ZERO) == 0) {
                        reportMissingTicket = true;
                    }
                }
            }
        }

        if (reportMissingTicket) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Cloud tab with id " + cloudTab.getId() + " has order items with tax in 0"));
        }

        // print is true, so a successful update prints the new items before finishing.
        sendCloudTabToUpdate(cloudTabToUpdate, cloudTab, progressDialog, true);
    }

    private void unlockTab(final long tabId,
                           final ProgressDialog progressDialog,
                           CloudTabUnlockListener cloudTabUnlockListener) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String uri = String.format(Locale.US, "/api/v2/tabs/%d?tabletId=%d&timestamp=%d", tabId,
                sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                Calendar.getInstance().getTimeInMillis());

        Response.Listener<GenericResponse> listener = response -> {
            // The dialog is dismissed before any result handling, so dialogs opened by the
            // listener run without it.
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only an OK answer marks the local summary unlocked and calls the listener; a failure
            // shows an alert and the listener never runs.
            if (response.code == FCSResponse.Code.OK) {
                CloudTabDao tabDao = new CloudTabDao(this);
                SummarizedCloudTab cloudTab = new SummarizedCloudTab();
                cloudTab.setId(tabId);
                cloudTab = tabDao.findOneByExample(cloudTab);
                if (cloudTab != null) {
                    cloudTab.setLocked(false);
                    tabDao.update(cloudTab);
                }
                cloudTabUnlockListener.onTabUnlocked();
            } else {
                DialogHelper.showOKAlert(TabsHomeActivity.this,
                        R.string.dlg_msg_unlock_error_contact_admin,
                        R.string.dlg_title_unlock_error);
            }
        };

        VolleyManager.executeNewGsonRequest(Request.Method.PUT, uri,
                GenericResponse.class,
                listener, error -> {
                    Log.e(TAG, "Unable to unlock tab", error);
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showOKAlert(TabsHomeActivity.this,
                            R.string.dlg_msg_unlock_error_contact_admin,
                            R.string.dlg_title_unlock_error);
                });
    }

    private void downloadTabAndApplyDiscount(DisplayTab tab, BigDecimal discountRate) {
        downloadCloudTab(tab, (cloudTab, dialog) -> {
            // Same product rule as the local discount, with an extra true argument to addDiscount,
            // then sent back without printing.
            cloudTab.setStatus(TabStatus.DISCOUNTED);

            for (TabProduct product : cloudTab.getTabProducts()) {
                if (product.getStatus() == ProductStatus.REGULAR_PRICE) {
                    product.addDiscount(DiscountType.TAB_DISCOUNTED, discountRate, true);
                }
            }

            sendCloudTabToChangeStatus(cloudTab, dialog);
        }, false);
    }

    private void sendCloudTabToChangeStatus(CloudTab cloudTab, ProgressDialog progressDialog) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CloudTabToUpdate cloudTabToUpdate = new CloudTabToUpdate(cloudTab, sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L));

        // Every product of the tab is sent, split by id as in sendCloudTabToAddItems, but without
        // the zero-tax check.
        for (TabProduct product : cloudTab.getTabProducts()) {
            CloudTabItem cloudTabItem = new CloudTabItem(product);
            if (product.getId() > 0) {
                cloudTabToUpdate.getItemsToUpdate().add(cloudTabItem);
            } else if (product.getId() == 0) {
                cloudTabToUpdate.getItemsToCreate().add(cloudTabItem);
            }
        }

        // print is false, so a successful update finishes the activity.
        sendCloudTabToUpdate(cloudTabToUpdate, cloudTab, progressDialog, false);
    }

    private void downloadTabAndApplyStatus(DisplayTab tab, TabStatus newStatus) {
        downloadCloudTab(tab, (cloudTab, dialog) -> {
            // A comp with tips above zero offers keep, discard or cancel; any other status, or no
            // tips, is applied and sent at once.
            if (newStatus == TabStatus.COMPLEMENTARY
                    && cloudTab.getTips().compareTo(BigDecimal.ZERO) > 0) {
                DialogHelper.showAlertDialog(TabsHomeActivity.this,
                        getString(R.string.dlg_msg_comp_tab_with_tips,
                                DisplayPriceFormatter.format(cloudTab.getTips(),
                                        ShoppingCart.getInstance().getShoppingCartCurrency())),
                        R.string.dlg_title_close_tab_without_tips,
                        (dialog1, which) -> sendCloudTabToCompAndPayGratuity(cloudTab, dialog),
                        R.string.btn_keep_gratuity,
                        (dialog1, which) -> {
                            cloudTab.setStatus(newStatus);
                            cloudTab.changeTabProductsStatus();
                            sendCloudTabToChangeStatus(cloudTab, dialog);
                        },
                        R.string.btn_discard_gratuity,
                        (dialog1, which) -> {
                            // Cancel unlocks the tab on the server, since the download for changes
                            // set it locked.
                            unlockTab(cloudTab.getId(), dialog,
                                    () -> updateSummarizedCloudTabLockFlag(tab, false));
                        },
                        R.string.cancel);
            } else {
                cloudTab.setStatus(newStatus);
                cloudTab.changeTabProductsStatus();
                sendCloudTabToChangeStatus(cloudTab, dialog);
            }
        }, false);
    }

    private void sendCloudTabToDelete(final DisplayTab tab) {
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dialog_please_wait_title));
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String uri = String.format(Locale.US, "/api/v1/tabs/%d?userId=%d&tabletId=%d&timestamp=%d",
                tab.getId(), sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L),
                sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                Calendar.getInstance().getTimeInMillis());

        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.DELETE, uri, GenericResponse.class,
                null, response -> {
                    // CloudTabService is started on every response, OK or not.
                    Intent i = new Intent(this, CloudTabService.class);
                    startService(i);
                    if (response.code == FCSResponse.Code.OK) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Success finishes the activity instead of removing the row from the list.
                        finish();
                    } else {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DialogHelper.showOKAlert(TabsHomeActivity.this,
                                getString(R.string.dlg_msg_error_deleting_tab, response.message),
                                R.string.dlg_title_error_deleting_tab);
                    }
                }, error -> {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showVolleyError(TabsHomeActivity.this, error);
                });
    }

    private void sendCloudTabToUpdate(CloudTabToUpdate cloudTabToUpdate,
                                      final CloudTab cloudTab,
                                      final ProgressDialog progressDialog,
                                      final boolean print) {
        // The timestamp is set just before sending, and the request carries unlock=true; success
        // marks the local row unlocked.
        cloudTabToUpdate.setTimestamp(Calendar.getInstance().getTimeInMillis());
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT,
                String.format(Locale.US, "/api/v1/tabs/%d?unlock=%b",
                        cloudTab.getId(), true),
                GenericResponse.class, cloudTabToUpdate,
                response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        // Discounted or regular-price tabs stay open, so their summary row gets
                        // the new total, item count and status and is unlocked.
                        if (cloudTab.getStatus() == TabStatus.DISCOUNTED || cloudTab.getStatus() == TabStatus.REGULAR_PRICE) {
                            SummarizedCloudTab summarizedCloudTab = new SummarizedCloudTab();
                            summarizedCloudTab.setId(cloudTab.getId());
                            CloudTabDao cloudTabDao = new CloudTabDao(TabsHomeActivity.this);
                            summarizedCloudTab = cloudTabDao.findOneByExample(summarizedCloudTab);
                            summarizedCloudTab.setGrandTotal(cloudTab.getGrandTotal().doubleValue());
                            summarizedCloudTab.setLocked(false);
                            summarizedCloudTab.setStatus(cloudTab.getStatus());
                            summarizedCloudTab.setTotalItemsCount(cloudTab.getProductsCounter());
                            cloudTabDao.update(summarizedCloudTab);
                        } else {
                            // Any other status closes the tab: the summary row is deleted and the
                            // tab saved as a real-time historical order under the tab's own
                            // generated id.
                            SummarizedCloudTab summarizedCloudTab = new SummarizedCloudTab();
                            summarizedCloudTab.setId(cloudTab.getId());
                            CloudTabDao cloudTabDao = new CloudTabDao(TabsHomeActivity.this);
                            cloudTabDao.delete(summarizedCloudTab);

                            Order order = createOrderFromTab(cloudTab);
                            order.setOrderId(cloudTab.getOrderTabletGeneratedId());
                            new OrderManager(this).saveRealTimeHistoricalOrder(this, order);
                        }
                        Intent i = new Intent(TabsHomeActivity.this, CloudTabService.class);
                        startService(i);
                        if (print) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            printKitchenAndBarNewItems(cloudTab);
                        } else {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            finish();
                        }
                    } else {
                        // On a non-OK answer processing is reset and the tab unlocked first; the
                        // server message is shown only if that unlock succeeds.
                        processing = false;
                        progressDialog.setMessage(getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
                        unlockTab(cloudTab.getId(), progressDialog, () -> {
                            DialogHelper.showOKAlert(TabsHomeActivity.this,
                                    getString(R.string.dlg_msg_error_tab_change_status_response_message,
                                            response.message),
                                    R.string.dlg_title_error_updating_tab);
                        });
                    }
                },
                error -> {
                    Log.e(TAG, "Failed to send the items", error);
                    processing = false;
                    progressDialog.setMessage(getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
                    unlockTab(cloudTab.getId(), progressDialog, () -> {
                        DialogHelper.showVolleyError(TabsHomeActivity.this,
                                R.string.dlg_title_error_updating_tab, error);
                    });
                });
    }

    private void downloadCloudTab(DisplayTab tab, CloudTabDownloadListener cloudTabDownloadListener, boolean readOnly) {
        // Convenience form that shows its own progress dialog; the download listener receives it
        // and must dismiss it.
        downloadCloudTab(tab, cloudTabDownloadListener,
                DialogHelper.showProgressDialog(this, getString(R.string.dialog_please_wait_title)), readOnly);
    }

    private void downloadCloudTab(DisplayTab tab, CloudTabDownloadListener cloudTabDownloadListener,
                                  ProgressDialog progressDialog, boolean readOnly) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        // readOnly false marks this as a download for changes, and success then sets the local
        // lock flag; readOnly true leaves the flag alone.
        String uri = String.format(Locale.US,
                "/api/v3/tabs/%d?tabletId=%d&userId=%d&timestamp=%d&readOnly=%b",
                tab.getId(), sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L),
                Calendar.getInstance().getTimeInMillis(), readOnly);

        Response.Listener<FullCloudTabResponse> listener =
                response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        CloudTab cloudTab = new CloudTab(TabsHomeActivity.this, response.content);
                        if (!readOnly) {
                            updateSummarizedCloudTabLockFlag(tab, true);
                        }
                        // The listener takes over the progress dialog from here, so every path it
                        // starts must dismiss it.
                        cloudTabDownloadListener.onCloudTabDownloaded(cloudTab, progressDialog);
                    } else if (response.message != null && response.message.contains("currently locked")) {
                        processing = false;
                        if (!tab.isLocked()) {
                            updateSummarizedCloudTabLockFlag(tab, true);
                        }
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        showUnlockOptionDialog(tab, response.message);
                    } else {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DialogHelper.showOKAlert(TabsHomeActivity.this,
                                getString(R.string.dlg_msg_error_fetching_tab, response.message),
                                R.string.dlg_title_error_fetching_tab);
                        processing = false;
                    }
                };

        VolleyManager.executeNewGsonRequest(Request.Method.GET, uri, FullCloudTabResponse.class,
                listener,
                error -> {
                    processing = false;
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showVolleyError(TabsHomeActivity.this, error);
                });
    }

    private void showUnlockOptionDialog(DisplayTab tab, String message) {
        DialogHelper.showAlertDialog(TabsHomeActivity.this,
                getString(R.string.dlg_msg_error_fetching_tab, message),
                R.string.dlg_title_error_fetching_tab,
                (dialog, which) -> {
                    // Unlocking needs the manager code; the entered-code callback unlocks the tab
                    // and then clears the local lock flag.
                    AdminCodeEntryDialog.newInstance(ShoppingCart.getInstance().getMenu().getManagerCode(),
                            R.string.dlg_title_manager_code,
                            getString(R.string.manager_code),
                            dialogFragment -> {
                                //mgr code correct, unlock
                                ProgressDialog progressDialog = DialogHelper.showProgressDialog(TabsHomeActivity.this, "");
                                unlockTab(tab.getId(), progressDialog, () -> {
                                    updateSummarizedCloudTabLockFlag(tab, false);
                                });
                            }).show(getFragmentManager(), "AdminCodeEntryDialog");
                },
                R.string.btn_unlock,
                (dialog, which) -> {
                },
                R.string.btn_cancel);
    }

    private void updateSummarizedCloudTabLockFlag(DisplayTab tab, boolean locked) {
        CloudTabDao cloudTabDao = new CloudTabDao(TabsHomeActivity.this);
        SummarizedCloudTab cloudTab = new SummarizedCloudTab();
        cloudTab.setId(tab.getId());
        cloudTab = cloudTabDao.findOneByExample(cloudTab);
        // The row and the DisplayTab change only when the row exists and is not already locked.
        if (cloudTab != null && !cloudTab.isLocked()) {
            cloudTab.setLocked(locked);
            cloudTabDao.update(cloudTab);
            tab.setLocked(locked);
            displayTabAdapter.notifyDataSetChanged();
        }
    }

    private void getDestinationTabForMerge(ArrayList<DisplayTab> tabs, final DisplayTab tab) {
        // The target is loaded from the database when local, or downloaded for changes when a
        // cloud tab, before the sources are collected.
        if (tab.isLocal()) {
            TabDao tabDao = new TabDao(this, FetchType.EAGER);
            Tab localTab = new Tab();
            localTab.setId(tab.getId());
            localTab = tabDao.findOneByExample(localTab);
            downloadSourceTabsForMerge(tabs, localTab,
                    DialogHelper.showProgressDialog(this,
                            getString(R.string.dialog_please_wait_title)));
        } else {
            downloadCloudTab(tab, (cloudTab, dialog) -> {
                downloadSourceTabsForMerge(tabs, cloudTab, dialog);
            }, false);
        }
    }

    private void downloadSourceTabsForMerge(ArrayList<DisplayTab> tabs, final Tab destinationTab,
                                            final ProgressDialog progressDialog) {
        ArrayList<DisplayTab> localTabs = new ArrayList<>();
        ArrayList<DisplayTab> cloudTabs = new ArrayList<>();
        ArrayList<Long> localIds = new ArrayList<>();
        ArrayList<Long> cloudIds = new ArrayList<>();
        // Sources are split by origin: local ones load from the database, and every cloud one
        // comes in a single GET with comma-joined ids.
        for (DisplayTab tab : tabs) {
            if (tab.isLocal()) {
                localTabs.add(tab);
                localIds.add(tab.getId());
            } else {
                cloudTabs.add(tab);
                cloudIds.add(tab.getId());
            }
        }
        ArrayList<Tab> sourceTabs = new ArrayList<>();
        if (localTabs.size() > 0) {
            TabDao tabDao = new TabDao(this, FetchType.EAGER);
            for (DisplayTab localTab : localTabs) {
                Tab localTabFull = new Tab();
                localTabFull.setId(localTab.getId());
                sourceTabs.add(tabDao.findOneByExample(localTabFull));
            }
        }
        if (cloudTabs.size() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            String uri = String.format(Locale.US,
                    "/api/v2/tabs?tabIds=%s&tabletId=%d&userId=%d&timestamp=%d", getIdsForUri(cloudIds),
                    sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                    sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L),
                    Calendar.getInstance().getTimeInMillis());
            Response.Listener<FullCloudTabsResponse> listener =
                    response -> {
                        if (response.code == FCSResponse.Code.OK) {
                            // The response content is cast through a raw list to the expected
                            // element type.
                            for (FullCloudTabContent content : (ArrayList<FullCloudTabContent>) (ArrayList) response.content) {
                                sourceTabs.add(new CloudTab(this, content));
                            }
                            doMergeTabs(destinationTab, sourceTabs, localIds,
                                    cloudIds, progressDialog);
                        } else {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            DialogHelper.showOKAlert(this,
                                    getString(R.string.dlg_msg_error_fetching_tab, response.message),
                                    R.string.dlg_title_error_fetching_tab);
                        }
                    };
            VolleyManager.executeNewGsonRequest(Request.Method.GET, uri, FullCloudTabsResponse.class,
                    null, listener,
                    error -> {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DialogHelper.showVolleyError(this, error);
                    });
        } else {
            // With no cloud sources the merge runs at once.
            doMergeTabs(destinationTab, sourceTabs, localIds,
                    cloudIds, progressDialog);
        }
    }

    private void doMergeTabs(Tab destinationTab, ArrayList<Tab> sourceTabs,
                             final ArrayList<Long> localIds,
                             final ArrayList<Long> cloudIds,
                             final ProgressDialog progressDialog) {
        //first we merge all the source tabs
        for (Tab sourceTab : sourceTabs) {
            // Sources with products have them added to the target; empty sources are only deleted.
            if (sourceTab.getProductsCounter() > 0) {
                destinationTab.addTabItemsToTab(sourceTab.getTabProducts());
            }
        }
        // A local target is written with its products and the local sources deleted, then the
        // cloud sources are deleted on the server; this path runs only when some merged tab is a
        // cloud tab, so cloudIds is not empty here.
        if (destinationTab.isLocal()) {
            TabDao tabDao = new TabDao(this);
            tabDao.update(destinationTab);
            saveAndUpdateTabProducts(destinationTab);
            for (Long localTabId : localIds) {
                Tab tabToDelete = new Tab();
                tabToDelete.setId(localTabId);
                tabDao.delete(tabToDelete);
            }
            deleteCloudTabsAfterMerge(cloudIds, progressDialog);//this will also finish activity
        } else {
            //then we add the items to the destination cloud tab
            CloudTabToUpdate cloudTabToUpdate = generateCloudTabToUpdate((CloudTab) destinationTab);

            VolleyManager.executeSingleTryOrderServerRequest(Request.Method.PUT,
                    String.format(Locale.US, "/api/v1/tabs/%d?unlock=%b",
                            destinationTab.getId(), true),
                    GenericResponse.class, cloudTabToUpdate,
                    response -> {
                        if (response.code == FCSResponse.Code.OK) {
                            SummarizedCloudTab summarizedCloudTab = new SummarizedCloudTab();
                            summarizedCloudTab.setId(destinationTab.getId());
                            CloudTabDao cloudTabDao = new CloudTabDao(this);
                            summarizedCloudTab = cloudTabDao.findOneByExample(summarizedCloudTab);
                            summarizedCloudTab.setGrandTotal(destinationTab.getGrandTotal().doubleValue());
                            summarizedCloudTab.setLocked(false);
                            summarizedCloudTab.setStatus(destinationTab.getStatus());
                            summarizedCloudTab.setTotalItemsCount(destinationTab.getProductsCounter());
                            cloudTabDao.update(summarizedCloudTab);
                            TabDao tabDao = new TabDao(this);
                            for (Long localTabId : localIds) {
                                Tab tabToDelete = new Tab();
                                tabToDelete.setId(localTabId);
                                tabDao.delete(tabToDelete);
                            }
                            if (cloudIds.size() > 0) {
                                deleteCloudTabsAfterMerge(cloudIds, progressDialog);//this will also finish activity
                            } else {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                finish();//we finish the activity
                            }
                        } else {
                            // On failure the target's id joins cloudIds so unlockTabs frees it
                            // together with the sources.
                            progressDialog.setMessage(getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
                            if (!destinationTab.isLocal()) {
                                cloudIds.add(destinationTab.getId());
                            }
                            unlockTabs(cloudIds, progressDialog);
                        }
                    },
                    error -> {
                        Log.e(TAG, "Failure doing the cloud tabs merge", error);
                        progressDialog.setMessage(getString(R.string.dlg_msg_error_tab_change_status_unlock_tab));
                        if (!destinationTab.isLocal()) {
                            cloudIds.add(destinationTab.getId());
                        }
                        unlockTabs(cloudIds, progressDialog);
                    });
        }
    }

    private void deleteCloudTabsAfterMerge(ArrayList<Long> cloudIds, ProgressDialog progressDialog) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String uri = String.format(Locale.US, "/api/v1/tabs?tabIds=%s&userId=%d&tabletId=%d&timestamp=%d",
                getIdsForUri(cloudIds), sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L),
                sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                Calendar.getInstance().getTimeInMillis());

        // The ids go both in the query string and as the request body.
        VolleyManager.executeSingleTryOrderServerRequest(Request.Method.DELETE, uri, GenericResponse.class,
                cloudIds, response -> {
                    if (response.code == FCSResponse.Code.OK) {
                        CloudTabDao cloudTabDao = new CloudTabDao(this);
                        List<SummarizedCloudTab> cloudTabs = new ArrayList<>();
                        for (Long id : cloudIds) {
                            SummarizedCloudTab cloudTab = new SummarizedCloudTab();
                            cloudTab.setId(id);
                            cloudTabs.add(cloudTab);
                        }
                        // Removes the local summaries of the deleted tabs, refreshes the list and
                        // finishes.
                        cloudTabDao.deleteList(cloudTabs);
                        refreshTabListView();
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finish();//we finish the activity
                    } else {
                        // Reaching here means the merge already succeeded, so the message says
                        // only the deletion failed, and the activity stays open.
                        refreshTabListView();
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DialogHelper.showOKAlert(this,
                                R.string.dlg_msg_merge_success_delete_failed,
                                R.string.dlg_title_merge_success_delete_failed);
                    }
                },
                error -> {
                    refreshTabListView();
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showOKAlert(this,
                            R.string.dlg_msg_merge_success_delete_failed,
                            R.string.dlg_title_merge_success_delete_failed);
                });
    }

    private void unlockTabs(final ArrayList<Long> cloudIds,
                            final ProgressDialog progressDialog) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String uri = String.format(Locale.US,
                "/api/v2/tabs?tabIds=%s&tabletId=%d&timestamp=%d", getIdsForUri(cloudIds),
                sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L),
                Calendar.getInstance().getTimeInMillis());

        Response.Listener<GenericResponse> listener = response -> {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // An OK unlock marks each local row unlocked and then reports that the merge failed,
            // since unlockTabs is called only after a failed merge.
            if (response.code == FCSResponse.Code.OK) {
                CloudTabDao tabDao = new CloudTabDao(this);
                for (Long id : cloudIds) {
                    SummarizedCloudTab cloudTab = new SummarizedCloudTab();
                    cloudTab.setId(id);
                    cloudTab = tabDao.findOneByExample(cloudTab);
                    if (cloudTab != null) {
                        cloudTab.setLocked(false);
                        tabDao.update(cloudTab);
                    }
                }
                DialogHelper.showOKAlert(this,
                        R.string.dlg_msg_merge_failed,
                        R.string.dlg_title_merge_failed);
            } else {
                DialogHelper.showOKAlert(TabsHomeActivity.this,
                        R.string.dlg_msg_unlock_error_contact_admin,
                        R.string.dlg_title_unlock_error);
            }
        };

        VolleyManager.executeNewGsonRequest(Request.Method.PUT, uri,
                GenericResponse.class,
                listener, error -> {
                    Log.e(TAG, "Unable to unlock tab", error);
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DialogHelper.showOKAlert(TabsHomeActivity.this,
                            R.string.dlg_msg_unlock_error_contact_admin,
                            R.string.dlg_title_unlock_error);
                });
    }

    private void refreshTabListView() {
        // Rebuilds allTabs from local tabs and cloud summaries, sorts, shows everything and
        // recomputes the buttons; cloud summaries are read here even when the menu has cloud tabs
        // disabled.
        tabsListView.clearChoices();
        allTabs.clear();
        TabDao tabDao = new TabDao(this);
        allTabs.addAll(tabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
                ShoppingCart.getInstance().getMenu().getLocationId()));

        CloudTabDao cloudTabDao = new CloudTabDao(this);
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        allTabs.addAll(cloudTabDao.getDisplayTabs(ShoppingCart.getInstance().getMenu().getId(),
                sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L)));

        Collections.sort(allTabs);

        filteredTabs.clear();
        filteredTabs.addAll(allTabs);
        displayTabAdapter.notifyDataSetChanged();
        changeButtonsState();
    }

    private CloudTabToUpdate generateCloudTabToUpdate(CloudTab cloudTab) {
        boolean reportMissingTicket = false;

        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        CloudTabToUpdate cloudTabToUpdate = new CloudTabToUpdate(cloudTab, sharedPreferences.getLong("com.garbevia.bestring.pref.TABLET_ID", 0L), sharedPreferences.getLong("com.garbevia.bestring.pref.USER_ID", 0L));
        // Same id split and zero-tax report as sendCloudTabToAddItems, applied to every product of
        // the merged tab.
        cloudTabToUpdate.setTimestamp(Calendar.getInstance().getTimeInMillis());

        for (TabProduct product : cloudTab.getTabProducts()) {
            CloudTabItem cloudTabItem = new CloudTabItem(product);
            if (product.getId() > 0) {
                cloudTabToUpdate.getItemsToUpdate().add(cloudTabItem);
            } else if (product.getId() == 0) {
                cloudTabToUpdate.getItemsToCreate().add(cloudTabItem);
            }

            if (product.getProduct().getTaxRate() > 0) {
                if (cloudTabItem.getTotalPrice().compareTo(BigDecimal.ZERO) > 0) {
                    if (cloudTabItem.getTax().compareTo(BigDecimal.ZERO) == 0) {
                        reportMissingTicket = true;
                    }
                }
            }
        }

        if (reportMissingTicket) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Cloud tab with id " + cloudTab.getId() + " has order items with tax in 0"));
        }
        return cloudTabToUpdate;
    }

    private void sendCloudTabToCompAndPayGratuity(final CloudTab tab, ProgressDialog dialog) {
        // Products are marked comp through the explicit status while the tab keeps its own, and
        // the tab opens in CloudTabActivity with the gratuity flag and the shared request code.
        tab.changeTabProductsStatus(TabStatus.COMPLEMENTARY);
        ShoppingCart.getInstance().addTab(tab);
        Intent intent = new Intent(this, CloudTabActivity.class);
        intent.putExtra("com.garbevia.bestring.extra.COMP_AND_PAY_GRATUITY", true);
        FCSDeviceManager.setKeepACSLightsOn(true);
        startActivityForResult(intent, REQUEST_CODE_SHOPPING_CART);
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getIdsForUri(List<Long> ids) {
        StringBuilder uriList = new StringBuilder();
        // Joins ids with commas, so [4, 9, 12] gives "4,9,12"; an empty list makes get(0) throw,
        // so callers pass at least one id.
        uriList.append(ids.get(0));
        for (int i = 1; i < ids.size(); i++) {
            uriList.append(",");
            uriList.append(ids.get(i));
        }
        return uriList.toString();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Any view in the window supplies a usable token; the name field's is used.
            inputMethodManager.hideSoftInputFromWindow(tabNameEntry.getWindowToken(), 0);
        }
    }

    private void errorMessageLoadingMenu() {
        // OK finishes the activity, since the screen needs a menu to work.
        DialogHelper.showOKAlert(this, R.string.dialog_error_database_menu, R.string.dialog_error_title, (dialog1, which) -> {
            finish();
        });
    }

    /**
     * Called with the downloaded tab and the still-open progress dialog, which the implementation
     * owns and must dismiss or pass on.
     */
    private interface CloudTabDownloadListener {
        void onCloudTabDownloaded(CloudTab cloudTab, ProgressDialog progressDialog);
    }
}
