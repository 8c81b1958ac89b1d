/*
 * Runs the menu ordering screen. It loads a menu, either from the ShoppingCart singleton after
 * recreation or from the local database by id, then shows categories and a product grid, and sends
 * product taps into the cart through modifier, combo and custom-product flows. Each of those flows
 * clears the processing flag when it ends, which is what lets the next tap through. Multi-product
 * discount promotions are built by filling a fixed-size slot group and are applied when the last
 * slot is filled; removals and reconciliation take them apart again. Gift-with-purchase offers are
 * re-checked on every cart change, while Volley menu syncs, broadcast receivers, an inactivity
 * timer and reader resets keep the local menu and device current.
 */
package com.garbevia.bestring.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.garbevia.bestring.BestRingApp;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.standalone.WelcomeActivity;
import com.garbevia.bestring.adapters.CategoryAdapter;
import com.garbevia.bestring.adapters.FlattenCategoryAdapter;
import com.garbevia.bestring.adapters.MultiProductDiscountPromotionAdapter;
import com.garbevia.bestring.adapters.ProductAdapter;
import com.garbevia.bestring.adapters.ProductImageAdapter;
import com.garbevia.bestring.daos.CloudTabDao;
import com.garbevia.bestring.daos.CustomFeeDao;
import com.garbevia.bestring.daos.CustomFeeSettingsDao;
import com.garbevia.bestring.daos.GiftWithPurchasePromotionDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.MultiProductDiscountPromotionDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TenderTypeOptionsDao;
import com.garbevia.bestring.dialogs.AdminCodeEntryDialog;
import com.garbevia.bestring.dialogs.ClerkLockCodeDialog;
import com.garbevia.bestring.dialogs.CustomProductDialog;
import com.garbevia.bestring.dialogs.GiftWithPurchaseDialog;
import com.garbevia.bestring.dialogs.OrderNoteDialog;
import com.garbevia.bestring.dialogs.ProductAttributeSetDialog;
import com.garbevia.bestring.dialogs.TopBarMessageDialog;
import com.garbevia.bestring.dialogs.UpdateRequiredDialog;
import com.garbevia.bestring.dialogs.standalone.ComboDialog;
import com.garbevia.bestring.dialogs.standalone.CustomTabletIdDialog;
import com.garbevia.bestring.dialogs.standalone.ModifiersDialog;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.listeners.OnMultiProductDiscountPromotionClickListener;
import com.garbevia.bestring.listeners.OnPageSelectedListener;
import com.garbevia.bestring.listeners.OnShoppingCartChangeListener;
import com.garbevia.bestring.models.Category;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.CustomFee;
import com.garbevia.bestring.models.CustomFeeSettings;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.FlattenCategory;
import com.garbevia.bestring.models.GiftWithPurchasePromotion;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.MenuLocationOptions;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.MultiProductDiscountPromotion;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.Page;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.TenderTypeOptions;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.services.CloudTabService;
import com.garbevia.bestring.services.CreditCardInfoService;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.SecurityUtils;
import com.garbevia.bestring.utils.SettingsChangeLogUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.MenuSyncResponse;
import com.garbevia.bestring.widgets.AutoResizeTextView;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvReaderStateMachine;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements the adapter, dialog and reader listener interfaces, so those components call straight
 * back into this activity. Cart contents live in the ShoppingCart singleton rather than in the
 * activity, and the static menu and isForceSyncing fields outlive any one instance.
 */
public class MenuActivity extends BaseActivity implements OnPageSelectedListener, OnShoppingCartChangeListener,
        CustomProductDialog.CustomProductDialogListener, OrderNoteDialog.OrderNoteDialogListener, ProductAttributeSetDialog.ProductAttributeSetDialogListener, EmvSwipeReader.EMVResetListener, CustomTabletIdDialog.CustomTabletIdDialogListener, OnMultiProductDiscountPromotionClickListener, GiftWithPurchaseDialog.GiftWithPurchaseDialogListener {

    private static final String TAG = MenuActivity.class.getName();

    /**
     * Key for saving processing, so that a recreated activity keeps blocking product taps if a
     * flow was still open.
     */
    private static final String KEY_PROCESSING = "processing";
    // extras
    public static final String ARG_MENU_UPDATED = "menu_updated";
    /**
     * Key for saving getMenuFromCart; when it is restored as true, buildScreen takes the menu from
     * the cart instead of reloading it and clearing the cart.
     */
    private static final String KEY_RESTORE_MENU = "restore_menu";

    // disconnect timer
    public static final long DISCONNECT_TIMEOUT = 30000L;
    /**
     * Request codes that onActivityResult branches on. Product details always return through this
     * path. The cart and modifiers screens use it only below Android Q; newer versions go through
     * the registered launchers.
     */
    private static final int REQUEST_CODE_SHOPPING_CART = 1;
    private static final int REQUEST_CODE_SETTINGS = 2;
    private static final int REQUEST_CODE_PAST_ORDERS = 3;
    private static final int REQUEST_CODE_PRODUCT_DETAILS = 4;
    private static final int REQUEST_CODE_MODIFIERS = 5;

    //flags
    private boolean processing;
    /**
     * When true, onDeviceReset and the 20 s reset fallback continue to the cart screen through
     * afterPayHereClick, which sets it back to false.
     */
    private boolean isPayHereClicked;
    /**
     * Static, so it survives a new instance started by the immediate-sync receiver. While it is
     * set, onResume skips the update prompt and the inactivity callback does nothing but re-arm
     * itself; onResume clears it right after the prompt check.
     */
    private static boolean isForceSyncing;

    /**
     * This flag marks if the menu should be reloaded from the shopping cart because an activity was destroyed
     */
    private boolean getMenuFromCart;

    /**
     * Static, so the broadcast receivers and a recreated instance still reach the last loaded
     * menu; updateMenuData re-points it at the cart's menu on each rebuild.
     */
    private static Menu menu;

    /**
     * Portrait-only builds show categories as a horizontal strip of flattened pages, and other
     * builds use the ListView below. buildScreen hides whichever one is not used.
     */
    @BindView(R.id.category_page_list)
    RecyclerView categoriesPagesView;
    @BindView(R.id.category_list)
    ListView categoriesView;
    @BindView(R.id.product_list)
    GridView productsView;

    /**
     * Item count and formatted total on the pay button; updatePayHereButton and onClearClick
     * rewrite both after cart changes.
     */
    @BindView(R.id.btn_pay_here_items)
    TextView payHereItems;
    @BindView(R.id.btn_pay_here_total)
    TextView payHereTotal;
    @BindView(R.id.btn_tab)
    Button btnTab;
    /**
     * Text button used in landscape layouts; the image button below plays the same role in
     * portrait-only builds.
     */
    @BindView(R.id.btn_dining_preference)
    Button btnDiningPreference;
    @BindView(R.id.ibtn_dining_preference)
    ImageButton ibtnDiningPreference;
    @BindView(R.id.ibtn_order_note)
    ImageView ibtnOrderNote;
    @BindView(R.id.btn_order_note)
    AutoResizeTextView btnOrderNote;
    @BindView(R.id.btn_pay_here)
    LinearLayout btnPayHere;
    /**
     * The promotion tile grid and the slot-selection panel take turns: the grid shows while no
     * promotion is being built, and the panel shows while one is.
     */
    @BindView(R.id.multi_product_discount_promotion_list)
    GridView multiProductDiscountPromotionsView;
    @BindView(R.id.multi_product_discount_promotion_selection)
    LinearLayout multiProductDiscountPromotionSelectionView;
    @BindView(R.id.multi_product_discount_promotion_selection_title)
    TextView multiProductDiscountPromotionSelectionTitle;
    @BindView(R.id.multi_product_discount_promotion_back_button)
    Button multiProductDiscountPromotionBackButton;
    @BindView(R.id.multi_product_discount_promotion_divider)
    View multiProductDiscountPromotionDivider;

    private List<Category> categories;
    private ArrayList<FlattenCategory> flattenCategories;
    /**
     * Backing list of productsAdapter. The page handlers clear and refill it in place, so the
     * adapter keeps pointing at the same list object.
     */
    private List<DisplayProduct> displayProducts;
    /**
     * Backing list of the promotion tile adapter, rebuilt by
     * refreshDisplayMultiProductDiscountPromotions.
     */
    private List<DisplayMultiProductDiscountPromotion> displayMultiProductDiscountPromotions;
    /**
     * Gift-with-purchase promotions allowed by the current tender options and found in the local
     * database, in the menu's id order.
     */
    private List<GiftWithPurchasePromotion> giftWithPurchasePromotions;
    /**
     * Guard that makes evaluateGiftWithPurchasePromotions return at once if it is entered again
     * before the running pass finishes.
     */
    private boolean evaluatingGwp = false;
    /**
     * -1 means no gift dialog is waiting for an answer. Otherwise it holds the promotion id of the
     * open dialog, and the first of the three gift callbacks to run takes it and resets it.
     */
    private long pendingGwpPromotionId = -1;

    /**
     * The page handlers set one of these and null the other; refreshDisplayProducts rebuilds the
     * grid from whichever one is set.
     */
    private Category selectedCategory;
    private FlattenCategory selectedFlattenCategory;

    private CategoryAdapter categoriesAdapter;
    private FlattenCategoryAdapter flattenCategoryAdapter;
    /**
     * Typed as a plain ArrayAdapter so the image and text product adapters can be swapped when the
     * image setting changes.
     */
    private ArrayAdapter productsAdapter;
    /**
     * Stays null until the tender options enable multi-product discounts with at least one
     * promotion id; refreshDisplayMultiProductDiscountPromotions may create it later.
     */
    private ArrayAdapter multiProductDiscountPromotionAdapter;

    private MenuItem warningMenuItem;
    /** When true, the warning toolbar icon is shown; tapping opens TopBarMessageDialog with the last warning text. */
    private boolean warningVisible;
    /**
     * Text shown by the warning icon. The sync response handler sets it from the first failed
     * validity check.
     */
    private String warningMessage;

    /**
     * Clone of the promotion whose slots are being filled. While it is non-null, tabs are blocked,
     * the pay button is disabled and cart-based counter syncing is skipped.
     */
    private DisplayMultiProductDiscountPromotion currentdisplayMultiProductDiscountPromotion;

    /**
     * Registered in onResume and unregistered in onPause. The immediate-sync receiver instead
     * lives from onCreate to onDestroy, so it also fires while other screens are in front.
     */
    private BroadcastReceiver forceMenuSyncReceiver;
    private BroadcastReceiver forceMenuSyncImmediatelyReceiver;
    private BroadcastReceiver tabCountListener;
    private MenuItem forceMenuSyncMenuItem;
    private MenuItem standaloneMenuItem;
    private MenuItem rfidLookupMenuItem;
    private MenuItem sendingTypeMenuItem;

    /**
     * Progress dialog shown during a reader reset, and the handler that runs its 20 s fallback
     * dismissal.
     */
    private ProgressDialog progressDialog;
    private Handler dismissProgressDialogHandler;

    /**
     * Registered as a field initializer, as the activity result API requires registration before
     * the activity starts. When the cart screen returns on Android Q and later, it turns the
     * reader lights off again, like the REQUEST_CODE_SHOPPING_CART branch does on older versions.
     */
    private ActivityResultLauncher<Intent> shoppingCartActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> FCSDeviceManager.setKeepACSLightsOn(false));

    private ActivityResultLauncher<Intent> modifiersActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cleared before the data is checked, so a modifiers screen that returns without
                // data still unblocks product taps.
                processing = false;
                Intent data = result.getData();
                if (data != null) {
                    ArrayList<Modifier> selectedModifiersList = data.getParcelableArrayListExtra("com.garbevia.bestring.extra.SELECTED_MODIFIERS");
                    long productId = data.getLongExtra("com.garbevia.bestring.extra.PRODUCT_ID", 0);
                    // The product is resolved by id through the cart menu's product map; a missing
                    // id extra gives 0.
                    onModifiersAccepted(selectedModifiersList, ShoppingCart.getInstance().getMenu().getProductMap().get(productId));
                }
            });

    /**
     * Reads saved flags and registers the immediate-sync receiver before super.onCreate, so both
     * are in place for anything the base class runs during creation. A failure in either step is
     * logged and creation goes on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                getMenuFromCart = savedInstanceState.getBoolean(KEY_RESTORE_MENU);
                processing = savedInstanceState.getBoolean(KEY_PROCESSING);
            } catch (Exception e) {
                Map<String, Object> map = new HashMap<>();
                map.put("error", e.getMessage());
                FirebaseLogUtils.getInstance().logEvent("MenuActivity_onCreate_exception", map);
            }
        }
        try {
            // Registered here, not in onResume, so a forced sync request still reaches this
            // instance while another activity is in front.
            forceMenuSyncImmediatelyReceiver = getForceMenuSyncImmediatelyReceiver();
            registerReceiver(forceMenuSyncImmediatelyReceiver, new IntentFilter("com.garbevia.bestring.broadcast.FORCE_MENU_SYNC_IMMEDIATELY"));
        } catch (Exception e) {
            Map<String, Object> map = new HashMap<>();
            map.put("error", e.getMessage());
            FirebaseLogUtils.getInstance().logEvent("MenuActivity_onCreate_exception", map);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the screen in three stages. First it resolves the menu: from the cart when restoring,
     * otherwise from the database by the MENU_ID extra. Next it attaches the category and product
     * adapters. On a fresh load it then looks up tender options, the location group and active
     * custom fees and initializes the cart. A missing prerequisite shows the loading error and
     * returns early; otherwise it fills the views through updateMenuData, starts services and
     * posts a silent sync.
     */
    @Override
    protected void buildScreen() {
        try {
            // bind
            ButterKnife.bind(this);
            blockAPKUpdate = true;

            displayProducts = new ArrayList<>();
            displayMultiProductDiscountPromotions = new ArrayList<>();
            giftWithPurchasePromotions = new ArrayList<>();
            categories = new ArrayList<>();
            flattenCategories = new ArrayList<>();

            // Retrieve menu instance
            if (getMenuFromCart) {
                menu = ShoppingCart.getInstance().getMenu();
            }
            // Falls back to the database when the cart holds no menu even though a restore was
            // requested, and clears the flag so the fresh-load branch below runs too.
            if (!getMenuFromCart || menu == null) {
                getMenuFromCart = false;
                MenuDao menuDao = new MenuDao(this, FetchType.EAGER);
                Menu menu = new Menu();
                // Query by example: only the id is set on the probe, and a missing extra gives id
                // 0.
                menu.setId(getIntent().getLongExtra("com.garbevia.bestring.extra.MENU_ID", 0));
                MenuActivity.menu = menuDao.findOneByExample(menu);

            }

            if (menu == null) {
                errorMessageLoadingMenu("menu_null");
                return;
            }
            // Publishes the clerk-lock state to the application object as soon as a menu is known.
            refreshClerkLockMarker();
        } catch (Exception e) {
            Map<String, Object> map = new HashMap<>();
            map.put("error", e.getMessage());
            FirebaseLogUtils.getInstance().logEvent("MenuActivity_buildScreen_exception", map);
            errorMessageLoadingMenu("buildScreen_exception");
            return;
        }
        // Portrait-only resource flag: selects the flattened page strip instead of the category
        // list, and it is checked the same way in every later layout branch.
        if (getResources().getBoolean(R.bool.portrait_only)) {

            LinearLayoutManager linearLayoutManager
                    = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            flattenCategoryAdapter =
                    new FlattenCategoryAdapter(flattenCategories, this);
            categoriesPagesView.setAdapter(flattenCategoryAdapter);

            categoriesPagesView.setVisibility(View.VISIBLE);
            categoriesPagesView.setLayoutManager(linearLayoutManager);
            categoriesView.setVisibility(View.GONE);
        } else {
            categoriesAdapter = new CategoryAdapter(this, R.layout.item_category, categories, this);
            categoriesView.setAdapter(categoriesAdapter);

            categoriesPagesView.setVisibility(View.GONE);
            categoriesView.setVisibility(View.VISIBLE);
        }

        // Image tiles or text tiles, chosen from the menu's setting; updateMenuData swaps the
        // adapter if a sync changes it.
        if (menu.isProductImageEnabled()) {
            productsAdapter = new ProductImageAdapter(this, displayProducts, this);
        } else {
            productsAdapter = new ProductAdapter(this, R.layout.item_display_product, displayProducts, this);
        }
        productsView.setAdapter(productsAdapter);

        // Runs only on a fresh load. After recreation the cart already holds the menu, its tender
        // options and its fees, and clearing it would drop the order in progress.
        if (!getMenuFromCart) {
            // Load tender type options
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0L);
            TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(this, FetchType.EAGER);
            TenderTypeOptions tenderTypeOptions = new TenderTypeOptions();
            tenderTypeOptions.setLocationId(locationId);
            tenderTypeOptions.setMenuId(menu.getId());
            tenderTypeOptions = tenderTypeOptionsDao.findOneByExample(tenderTypeOptions);

            // Without tender options for this location and menu the screen cannot work, so loading
            // stops with the error dialog.
            if (tenderTypeOptions == null) {
                errorMessageLoadingMenu("tenderTypes_null");
                return;
            }

            btnOrderNote.setVisibility(View.VISIBLE);

            // Get Location Group
            LocationGroupDao locationGroupDao = new LocationGroupDao(this, FetchType.EAGER);
            LocationGroup locationGroup = new LocationGroup();
            locationGroup.setId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0L));
            locationGroup = locationGroupDao.findOneByExample(locationGroup);

            // Location and tender options are attached to the menu object before it is handed to
            // the cart, which is how later code reaches them through menu.getTenderTypes().
            menu.setLocationId(locationId);
            menu.setTenderTypes(tenderTypeOptions);

            // Initialize shopping cart
            ShoppingCart.getInstance().clear();

            // Load custom fee
            CustomFeeDao customFeeDao = new CustomFeeDao(this);
            CustomFee customFeeExample = new CustomFee();
            customFeeExample.setLocationGroupId(locationGroup.getId());
            customFeeExample.setEnabled(true);
            customFeeExample.setDeleted(false);
            // Example query for the location group's fees that are enabled and not deleted.
            List<CustomFee> customFees = customFeeDao.findByExample(customFeeExample);
            List<CustomFee> activeCustomFees = new ArrayList<>();

            // A fee is active unless a per-menu-location setting exists and is disabled; a fee
            // with no setting counts as active. Example: fees 5 and 7 with settings {7: disabled}
            // give active fees [5].
            if (customFees != null && customFees.size() > 0) {
                CustomFeeSettingsDao customFeeSettingsDao = new CustomFeeSettingsDao(this);
                Map<Long, CustomFeeSettings> customFeeSettingMap = customFeeSettingsDao.getCustomFeeSettingsByMenuLocationAsMap(locationId, menu.getId());
                for (CustomFee customFee : customFees) {
                    CustomFeeSettings setting = customFeeSettingMap.get(customFee.getId());
                    if (setting == null || setting.isEnabled()) {
                        activeCustomFees.add(customFee);
                    }
                }
            }

            // Initialize Menu on Shopping Cart
            ShoppingCart.getInstance().initialize(menu, activeCustomFees);
            // Fixed-tip settings come from the location group and are set after initialize, so
            // they land on the freshly initialized cart.
            ShoppingCart.getInstance().setFixedTipEnabled(locationGroup.isFixedTipEnabled());
            ShoppingCart.getInstance().setFixedTipPercentage(locationGroup.getFixedTipPercentage());

        }

        // The promotion adapter is created only when the feature is enabled and has at least one
        // promotion id. Otherwise the grid is left without an adapter until a later refresh finds
        // promotions.
        if (menu.getTenderTypes() != null
                && menu.getTenderTypes().getMultiProductDiscount() != null
                && menu.getTenderTypes().getMultiProductDiscount().isEnabled()
                && !menu.getTenderTypes().getMultiProductDiscount().getPromotionIds().isEmpty()) {
            multiProductDiscountPromotionAdapter = new MultiProductDiscountPromotionAdapter(this, R.layout.item_display_multi_product_discount_promotion, displayMultiProductDiscountPromotions, this);
        }

        if (multiProductDiscountPromotionAdapter != null) {
            multiProductDiscountPromotionsView.setAdapter(multiProductDiscountPromotionAdapter);
        }

        // Get location name
        LocationDao dao = new LocationDao(this);
        Location location = new Location();
        location.setId(menu.getLocationId());
        // Looks up the location by the id stored on the menu, to show its name as the subtitle.
        location = dao.findOneByExample(location);

        // With no matching location row, the subtitle is left as the layout set it.
        if (location != null) {
            screenSubtitle.setVisibility(View.VISIBLE);
            screenSubtitle.setText(location.getName());
        }

        // Write Menu Data
        updateMenuData();
        // The credit card info service starts each time the screen is built; the cashless service
        // starts only when cashless is enabled and the app is in the foreground.
        startService(new Intent(this, CreditCardInfoService.class));
        if (menu.getTenderTypes().isCashlessEnabled()) {
            startCashlessServiceIfForeground();
        }
        // Set Get Menu From Cart Flag
        getMenuFromCart = true;

        // disable rfid data if current menu configured to do so
        setRfidReaderDisabled(menu.getTenderTypes().getOpenLoop().isRfidReaderDisabled());

        // Posted to the main thread's queue, so the silent sync starts after buildScreen and the
        // rest of creation have returned. By then getMenuFromCart has been set to true, so a later
        // recreation restores from the cart.
        Handler handler = new Handler();
        handler.post(() -> {
            // go to sync menu
            syncMenuSilently();
        });
    }

    /**
     * Scans the running processes for this package at IMPORTANCE_FOREGROUND and starts the
     * cashless tag service only on a match. A null process list counts as not foreground, and the
     * result is written to the Crashlytics log either way.
     */
    private void startCashlessServiceIfForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        boolean isForegroundService = false;
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo p : runningAppProcesses) {
                if (p.processName.equals(getPackageName())
                        && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForegroundService = true;
                    break;
                }
            }
        }
        if (isForegroundService) {
            Intent intent = new Intent(MenuActivity.this, CashlessTagListService.class);
            startService(intent);
        }
        FirebaseCrashlytics.getInstance().log("MenuActivity.startCashlessServiceIfForeground: " + isForegroundService);
    }

    /**
     * Refreshes everything that screens opened from here may have changed: counters, totals,
     * promotions, tab count, order note, sending type and dining preference. Without a menu in the
     * cart the activity finishes instead. Afterwards it may prompt for a menu sync and may trigger
     * a reader reset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ShoppingCart.getInstance().getMenu() != null) {

            // FORCE_MENU_SYNC Receiver
            forceMenuSyncReceiver = getForceMenuSyncReceiver();
            // Paired with the unregister in onPause, so the sync-required icon is only changed
            // while this screen is resumed.
            registerReceiver(forceMenuSyncReceiver, new IntentFilter("com.garbevia.bestring.broadcast.FORCE_MENU_SYNC"));

            // Counters are rebuilt from the cart first; the filter that follows then disables
            // tiles outside the active promotion and zeroes their counters.
            syncDisplayProductCounters();
            updatePayHereButton();

            filterProductsByMultiProductDiscountPromotion();
            productsAdapter.notifyDataSetChanged();

            // Promotion tiles are rebuilt only when an adapter exists, while gift promotions are
            // reloaded every time.
            if (multiProductDiscountPromotionAdapter != null) {
                refreshDisplayMultiProductDiscountPromotions();
            }
            refreshGiftWithPurchasePromotions();

            // Update Tabs data
            if (menu.isTabEnabled()) {
                // Tab label count is the local tab count plus, with cloud tabs on, the cloud count
                // for the location group. The receiver registered below keeps it current while
                // resumed.
                TabDao tabDao = new TabDao(this);
                long tabCounter = tabDao.getTabsCount(menu.getId(), menu.getLocationId());
                if (menu.isCloudTabEnabled()) {
                    CloudTabDao cloudTabDao = new CloudTabDao(this);
                    SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                    long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
                    tabCounter += cloudTabDao.getTabsCount(menu.getId(), locationGroupId);

                    tabCountListener = getTabCountReceiver();
                    registerReceiver(tabCountListener, new IntentFilter("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT"));
                }
                btnTab.setText(getString(R.string.btn_tabs_amount, tabCounter));
            }

            // The note button falls back to its default label when the cart has no note, for
            // example after the cart was cleared elsewhere.
            if (ShoppingCart.getInstance().getOrderNote() != null) {
                btnOrderNote.setText(ShoppingCart.getInstance().getOrderNote());
            } else {
                btnOrderNote.setText(R.string.btn_order_note);
            }

            if (sendingTypeMenuItem != null) {
                // The title follows the locally stored sending type: REAL_TIME and BATCH have
                // their own labels, and any other value shows auto.
                OrderSendingType orderSendingType = menu.getLocalOrderSendingType(MenuActivity.this);
                if (orderSendingType == OrderSendingType.REAL_TIME) {
                    sendingTypeMenuItem.setTitle(R.string.action_real_time);
                } else if (orderSendingType == OrderSendingType.BATCH) {
                    sendingTypeMenuItem.setTitle(R.string.action_batch);
                } else {
                    sendingTypeMenuItem.setTitle(R.string.action_auto);
                }
            }

            // Update dining preference button
            if (menu.isDiningPreferenceSelectionEnabled()) {
                // A missing or NOT_SPECIFIED preference is replaced with DINE_IN before the button
                // is drawn.
                if (ShoppingCart.getInstance().getDiningPreference() == null || ShoppingCart.getInstance().getDiningPreference() == DiningPreference.NOT_SPECIFIED) {
                    ShoppingCart.getInstance().setDiningPreference(DiningPreference.DINE_IN);
                }

                if (getResources().getBoolean(R.bool.portrait_only)) {
                    ibtnDiningPreference.setImageDrawable(getResources().getDrawable(ShoppingCart.getInstance().getDiningPreference().getDrawableResourceId()));
                } else {
                    DiningPreference diningPreference = ShoppingCart.getInstance().getDiningPreference();
                    btnDiningPreference.setText(diningPreference.getStringResourceId());
                    if (diningPreference == DiningPreference.DINE_IN) {
                        btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dine_in));
                    } else if (diningPreference == DiningPreference.TO_GO) {
                        btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_to_go));
                    }
                }
            }

            // Check for a menu update request
            if ((ShoppingCart.getInstance().getMenu().getUpdateCheckpoint() > ShoppingCart.getInstance().getMenu().getTenderTypes().getUpdateCheckpoint()) && !isForceSyncing) {
                // Example: a menu checkpoint of 12 against a tender options checkpoint of 10 shows
                // the prompt, and equal values do not. While the dialog is open, processing blocks
                // product taps and the inactivity actions.
                processing = true;
                DialogHelper.showAlertDialog(this,
                        getString(R.string.dlg_msg_menu_update_available),
                        R.string.dlg_title_menu_update_available,
                        (dialog, id) -> syncMenu(),
                        R.string.btn_sync,
                        (dialog, id) -> {
                            processing = false;
                            // On cancel the timer is re-armed, so the idle check can offer the
                            // sync again after the timeout.
                            resetDisconnectTimer();
                        },
                        R.string.btn_cancel);
            }

            // Cleared after the check, so a forced sync suppresses only this one prompt.
            isForceSyncing = false;

        } else {
            if (!isFinishing()) {
                finish();
            }
        }
        // The reader calls back here only while this screen is resumed; onPause removes the
        // listener again.
        FCSDeviceManager.getEmvSwipeReader().setEmvResetListener(this);
        // Resets the reader once it has counted at least 100 RFID taps, but only in the READY
        // state and only when no reset is cooling down or running.
        if (EmvSwipeReader.getRfidTappedCount().intValue() >= 100
                && !EmvSwipeReader.isResetCooldownActive()
                && !EmvSwipeReader.isResetting()
                && EmvSwipeReader.getState() == EmvReaderStateMachine.State.READY) {
            triggerEmvReset();
            FirebaseLogUtils.getInstance().logEvent("MenuActivity_resetDevice");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags are written after super so they sit next to the framework's own saved state;
        // onCreate reads them back.
        outState.putBoolean(KEY_PROCESSING, processing);
        outState.putBoolean(KEY_RESTORE_MENU, getMenuFromCart);
    }

    @Override
    protected void onPause() {
        System.out.println("=========================MenuActivity.onPause");
        super.onPause();
        // Fields are nulled after unregistering, so a second onPause skips them and
        // reloadMenuInShoppingCart can tell that no tab receiver is registered.
        if (tabCountListener != null) {
            unregisterReceiver(tabCountListener);
            tabCountListener = null;
        }
        if (forceMenuSyncReceiver != null) {
            unregisterReceiver(forceMenuSyncReceiver);
            forceMenuSyncReceiver = null;
        }
        // Stops the idle timer while the screen is not in front; onUserInteraction starts it
        // again.
        stopDisconnectTimer();
        FCSDeviceManager.getEmvSwipeReader().setEmvResetListener(null);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregister receiver
        if (forceMenuSyncImmediatelyReceiver != null) {
            // Unregistered only here, matching the registration in onCreate.
            unregisterReceiver(forceMenuSyncImmediatelyReceiver);
            forceMenuSyncImmediatelyReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_menu;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_menu;
    }

    /**
     * Handles results returned by request code: product details on every version, and the cart and
     * modifiers screens below Android Q.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FirebaseCrashlytics.getInstance().log("MenuActivity.onActivityResult: " + requestCode);
        if (requestCode == REQUEST_CODE_SETTINGS) {
            // Settings report menu changes through ARG_MENU_UPDATED, and the views are rebuilt
            // only then.
            if (data != null && data.getBooleanExtra(ARG_MENU_UPDATED, false)) {
                updateMenuData();
            }
        } else if (requestCode == REQUEST_CODE_SHOPPING_CART || requestCode == REQUEST_CODE_PAST_ORDERS) {
            // Switches the reader lights off after the cart or past orders screen returns.
            FCSDeviceManager.setKeepACSLightsOn(false);
        } else if (requestCode == REQUEST_CODE_PRODUCT_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the details screen is expected to return data; the quantity
                // defaults to 1 when the extra is missing.
                long productId = data.getLongExtra("com.garbevia.bestring.extra.PRODUCT_ID", 0);
                DisplayProduct displayProduct = ShoppingCart.getInstance().getMenu().getProductMap().get(productId);
                int quantity = data.getIntExtra("com.garbevia.bestring.extra.PRODUCT_QUANTITY", 1);
                if (displayProduct != null) {
                    // While a promotion slot is being filled, the product goes into the slot
                    // instead of the cart.
                    if (!checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct(displayProduct)) {
                        ShoppingCart.getInstance().addProductItem(displayProduct, quantity);
                        updatePayHereButton();
                    }
                    // empty all selected modifiers, so they are not carried over
                    for (ComboSelection selection : displayProduct.getProduct().getSelections()) {
                        // Combo choices are stored on the shared product object, so they are
                        // cleared after each use to keep the next order of the combo blank.
                        selection.getSelectedProduct().setSelectedModifiers(null);
                        selection.setSelectedProduct(null);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_MODIFIERS) {
            // Cleared first so the next product tap works even if the product id no longer matches
            // the menu.
            processing = false;
            ArrayList<Modifier> selectedModifiersList = data.getParcelableArrayListExtra("com.garbevia.bestring.extra.SELECTED_MODIFIERS");
            long productId = data.getLongExtra("com.garbevia.bestring.extra.PRODUCT_ID", 0);
            if (ShoppingCart.getInstance().getMenu() != null) {
                DisplayProduct displayProduct = ShoppingCart.getInstance().getMenu().getProductMap().get(productId);
                if (displayProduct != null) {
                    onModifiersAccepted(selectedModifiersList, displayProduct);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item may not exist yet. onCreateOptionsMenu calls this again once it does, so a
     * warning set earlier still shows.
     */
    private void applyWarningVisibility() {
        if (warningMenuItem != null) {
            warningMenuItem.setVisible(warningVisible);
        }
    }

    private void setWarningVisible(boolean visible) {
        warningVisible = visible;
        applyWarningVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Menu items are cached in fields so the sync response handler, the receivers and onResume
        // can change them later.
        warningMenuItem = menu.findItem(R.id.action_warning);
        applyWarningVisibility();

        forceMenuSyncMenuItem = menu.findItem(R.id.action_sync_required);
        if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().getTenderTypes() != null) {
            // The sync-required icon shows when the menu checkpoint is ahead of the tender options
            // checkpoint; for example 5 against 4 shows it.
            boolean isUIupdateRequired = ShoppingCart.getInstance().getMenu().getUpdateCheckpoint() > ShoppingCart.getInstance().getMenu().getTenderTypes().getUpdateCheckpoint();
            forceMenuSyncMenuItem.setVisible(isUIupdateRequired);
        }

        this.rfidLookupMenuItem = menu.findItem(R.id.action_cashless_lookup);
        // Only made visible here, never hidden; the visibility in the menu resource applies
        // otherwise.
        if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().getTenderTypes().isCashlessEnabled()) {
            this.rfidLookupMenuItem.setVisible(true);
        }

        sendingTypeMenuItem = menu.findItem(R.id.action_order_sending_type);
        OrderSendingType orderSendingType = null;
        // With no menu in the cart the sending type stays null and the title falls through to
        // auto.
        if (ShoppingCart.getInstance().getMenu() != null) {
            orderSendingType = ShoppingCart.getInstance().getMenu().getLocalOrderSendingType(this);
        }
        if (orderSendingType == OrderSendingType.REAL_TIME) {
            sendingTypeMenuItem.setTitle(R.string.action_real_time);
        } else if (orderSendingType == OrderSendingType.BATCH) {
            sendingTypeMenuItem.setTitle(R.string.action_batch);
        } else {
            sendingTypeMenuItem.setTitle(R.string.action_auto);
        }

        standaloneMenuItem = menu.findItem(R.id.action_start_standalone);
        if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().isStandaloneEnabled()) {
            standaloneMenuItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {

            //region Change Location
            case R.id.action_change_location: {
                // Navigation is wrapped in a Runnable so it can run at once, or only after the
                // clerk-lock dialog accepts the code.
                Runnable navigate = () -> {
                    unloadMenu();
                    SharedPreferences.Editor editor = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit();
                    // Removing the stored location id makes the location list start without a
                    // preselected location.
                    editor.remove("com.garbevia.bestring.pref.LOCATION_ID");
                    editor.apply();
                    Intent intent = new Intent(this, LocationListActivity.class);
                    intent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
                    // CLEAR_TASK with NEW_TASK starts the location list as the only activity in a
                    // new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent location_result = new Intent();
                    location_result.putExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", true);
                    setResult(Activity.RESULT_OK, location_result);
                    startActivity(intent);
                    finish();
                };
                // Clerk lock needs both the enabled flag and a non-null code; otherwise navigation
                // runs straight away.
                if (menu != null && menu.isClerkLockEnabled() && menu.getClerkLockCode() != null) {
                    ClerkLockCodeDialog.newInstance(menu.getClerkLockCode(), navigate).show(getFragmentManager(), "ClerkLockCodeDialog");
                } else {
                    navigate.run();
                }
                break;
            }
            //endregion

            //region Change Menu
            case R.id.action_change_menu: {
                Runnable navigate = () -> {
                    unloadMenu();
                    // Reopens the menu list only when this instance was started with
                    // PREVIOUS_ACTIVITY_CLOSED, as the immediate-sync receiver does. Otherwise
                    // finishing returns to the activity below.
                    if (getIntent().getBooleanExtra("com.garbevia.bestring.extra.PREVIOUS_ACTIVITY_CLOSED", false)) {
                        Intent intent = new Intent(this, MenuListActivity.class);
                        intent.putExtra("com.garbevia.bestring.extra.STAY_OPEN", true);
                        startActivity(intent);
                    }
                    finish();
                };
                if (menu != null && menu.isClerkLockEnabled() && menu.getClerkLockCode() != null) {
                    ClerkLockCodeDialog.newInstance(menu.getClerkLockCode(), navigate).show(getFragmentManager(), "ClerkLockCodeDialog");
                } else {
                    navigate.run();
                }
                break;
            }
            //endregion Change Menu

            //region Switch Tablet User
            case R.id.action_switch_tablet_user: {
                Runnable navigate = () -> {
                    unloadMenu();
                    Intent intent = new Intent(this, UserLoginActivity.class);
                    intent.putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
                    // Clears the task so the login screen starts fresh; RUN_REFRESH is passed
                    // along to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                };
                if (menu != null && menu.isClerkLockEnabled() && menu.getClerkLockCode() != null) {
                    ClerkLockCodeDialog.newInstance(menu.getClerkLockCode(), navigate).show(getFragmentManager(), "ClerkLockCodeDialog");
                } else {
                    navigate.run();
                }
                break;
            }
            //endregion Switch Tablet User

            //region Printer Setup
            case R.id.action_printer_setup: {
                startActivity(new Intent(this, PrinterSetupActivity.class));
                break;
            }
            //endregion Printer Setup

            //region Settings
            case R.id.action_settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                break;
            //endregion Settings

            //region Past Orders
            case R.id.action_past_orders:
                // Opening past orders is delegated to SecurityUtils, which receives the request
                // code so the result comes back to onActivityResult.
                SecurityUtils.openPastOrdersScreen(this, REQUEST_CODE_PAST_ORDERS);
                break;
            //endregion Past Orders

            //region exo mode setup
            case R.id.action_exo_mode: {
                // The station list opens only after the menu's admin code is entered.
                AdminCodeEntryDialog.newInstance(menu.getAdminCode(), R.string.dlg_title_admin_code, getString(R.string.admin_code), dialog -> {
                    startActivity(new Intent(this, StationListActivity.class));
                }).show(getFragmentManager(), "AdminCodeEntryDialog");
                break;
            }
            //endregion exo mode setup

            //region Cashless lookup
            case R.id.action_cashless_lookup: {
                String adminCode = menu.getCashlessAdminCode();
                // A null or empty cashless code skips the code dialog and opens the lookup screen
                // at once.
                if (adminCode != null && !adminCode.isEmpty()) {
                    AdminCodeEntryDialog.newInstance(adminCode, R.string.dlg_title_cashless_code, getString(R.string.cashless_code), dialog -> {
                        // open the cashless card assignment screen
                        Intent intent = new Intent(this, CashlessTagLookupActivity.class);
                        startActivity(intent);
                    }).show(getFragmentManager(), "AdminCodeEntryDialog");
                } else {
                    Intent intent = new Intent(this, CashlessTagLookupActivity.class);
                    startActivity(intent);
                }
                break;
            }
            //endregion Cashless lookup

            //region Standalone Mode
            case R.id.action_start_standalone: {
                // Standalone mode needs the manager code; the cart is cleared before the welcome
                // screen opens.
                AdminCodeEntryDialog.newInstance(menu.getManagerCode(), R.string.dlg_title_manager_code, getString(R.string.manager_code), dialog -> {
                    ShoppingCart.getInstance().clear();
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                }).show(getFragmentManager(), "AdminCodeEntryDialog");
                break;
            }
            //endregion Standalone Mode

            //region Force Menu Sync
            case R.id.action_sync_menu: {

                // A non-silent sync clears the cart, so the user is warned first when there are
                // items in it.
                if (ShoppingCart.getInstance().getItemsCounter() > 0) {
                    DialogHelper.showOKCancelAlert(this, R.string.dlg_msg_clear_cart_warning, R.string.dlg_title_warning, (dialog, id1) -> {
                        syncMenu();
                    });
                } else {
                    syncMenu();
                }
                break;
            }
            //endregion Force Menu Sync
            // Warning icon — shows last stored warning
            case R.id.action_warning: {
                // Shows the text stored by the last failed sync check.
                TopBarMessageDialog.newInstance(warningMessage).show(getFragmentManager(), "TopBarMessageDialog");
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not call super: after confirmation the menu is unloaded and the activity
        // finishes, and dismissing the dialog keeps the screen open.
        DialogHelper.showOKCancelAlert(this,
                R.string.dialog_menu_message,
                R.string.dialog_menu_title,
                (dialog, id1) -> {
                    unloadMenu();
                    finish();
                });
    }

    @OnClick(R.id.btn_tab)
    protected void onTabsClick() {
        // Tabs are blocked while a promotion group is incomplete, since leaving the screen would
        // strand the half-filled slots.
        if (isAddingMultiProductDiscountPromotionItem()) {
            DialogHelper.showOKAlert(this, R.string.dlg_msg_multi_product_discount_promotion_item_not_complete, R.string.dlg_error_title, (dialog, which) -> {
                // do nothing
            });
        } else {
            startActivity(new Intent(this, TabsHomeActivity.class));
        }
    }

    @OnClick({R.id.btn_clear, R.id.btn_clear_items_deprecated})
    protected void onClearClick() {
        // Clears the cart and resets every view derived from it, including any promotion being
        // built. A non-silent syncMenu also calls this before sending its request.
        FirebaseCrashlytics.getInstance().log("MenuActivity.onClearClick");
        ShoppingCart.getInstance().clear();
        // Views are null-checked because this can run from syncMenu before ButterKnife has bound
        // them.
        if (payHereItems != null) {
            payHereItems.setText(getResources().getQuantityString(R.plurals.btn_pay_here_items, ShoppingCart.getInstance().getItemsCounter(), ShoppingCart.getInstance().getItemsCounter()));
        }
        if (payHereTotal != null) {
            payHereTotal.setText(DisplayPriceFormatter.format(0d, ShoppingCart.getInstance().getShoppingCartCurrency()));
        }
        if (btnPayHere != null) {
            btnPayHere.setEnabled(false);
        }

        if (btnOrderNote != null) {
            btnOrderNote.setText(R.string.btn_order_note);
        }

        // Reset multi product discount promotion related state and views
        multiProductDiscountPromotionsView.setVisibility(View.VISIBLE);
        multiProductDiscountPromotionSelectionView.setVisibility(View.GONE);
        currentdisplayMultiProductDiscountPromotion = null;

        // Refresh product counters and promotions list so counter is reset everywhere
        refreshDisplayMultiProductDiscountPromotions();
        refreshGiftWithPurchasePromotions();
        // A fresh empty list, so no applied promotion survives the clear.
        ShoppingCart.getInstance().setAppliedMultiProductDiscountPromotions(new ArrayList<>());
        refreshDisplayProducts();

        updatePayHereButton();
    }

    @OnClick(R.id.btn_pay_here)
    protected void onPayHereClick() {
        try {
            EmvReaderStateMachine.State readerState = EmvSwipeReader.getState();
            if (readerState == EmvReaderStateMachine.State.ERROR
                    || readerState == EmvReaderStateMachine.State.DISCONNECTED
                    || readerState == EmvReaderStateMachine.State.USB_DETACHING) {
                FirebaseLogUtils.getInstance().logEvent("MenuActivity_reconnect_onPayHereClick");
                FCSDeviceManager.refresh("MenuActivity_payhere_reconnect", true);
                afterPayHereClick();
            } else if (FCSDeviceManager.getEmvSwipeReader() != null
                    && EmvSwipeReader.isConnected()
                    && EmvSwipeReader.getFirstFourKSN() == null) {
                FirebaseLogUtils.getInstance().logEvent("MenuActivity_getDeviceInfo_onPayHereClick");
                if (EmvSwipeReader.getBbDeviceController() != null) {
                    // The state machine is told about the request before it is sent, so the reply
                    // arrives in the expected state.
                    EmvSwipeReader.processStateMachineEvent(EmvReaderStateMachine.Event.REQUEST_GET_DEVICE_INFO);
                    EmvSwipeReader.getBbDeviceController().getDeviceInfo();
                }
                afterPayHereClick();
            } else {
                afterPayHereClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void afterPayHereClick() {
        isPayHereClicked = false;
        // Lights stay on while the cart screen is open; both result paths switch them off again.
        FCSDeviceManager.setKeepACSLightsOn(true);
        // Open Shopping Cart activity
        Intent intent = new Intent(this, ShoppingCartActivity.class);
        // Below Android Q the request-code path is used; newer versions use the launcher
        // registered at construction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startActivityForResult(intent, REQUEST_CODE_SHOPPING_CART);
        } else {
            try {
                shoppingCartActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                e.printStackTrace();
                FCSDeviceManager.setKeepACSLightsOn(false);
                startActivity(intent);
            }
        }
    }

    @OnClick({R.id.btn_order_note, R.id.ibtn_order_note})
    protected void onOrderNoteClick() {
        // The dialog is seeded with the current note; the answer comes back through
        // onOrderNoteEntered.
        OrderNoteDialog dialog = OrderNoteDialog.newInstance(ShoppingCart.getInstance().getOrderNote());
        dialog.show(getFragmentManager(), "OrderNoteDialog");
    }

    @OnClick(R.id.btn_dining_preference)
    protected void onDiningPreferenceClick() {
        // Toggle: DINE_IN becomes TO_GO, and any other value, NOT_SPECIFIED included, becomes
        // DINE_IN.
        if (ShoppingCart.getInstance().getDiningPreference() == DiningPreference.DINE_IN) {
            ShoppingCart.getInstance().setDiningPreference(DiningPreference.TO_GO);
            btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_to_go));
        } else {
            ShoppingCart.getInstance().setDiningPreference(DiningPreference.DINE_IN);
            btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dine_in));
        }
        btnDiningPreference.setText(ShoppingCart.getInstance().getDiningPreference().getStringResourceId());
    }

    @OnClick(R.id.ibtn_dining_preference)
    protected void onIDiningPreferenceClick() {
        // Portrait counterpart of the toggle above. It also restyles the hidden text button, but
        // the image button is what shows the change.
        if (ShoppingCart.getInstance().getDiningPreference() == DiningPreference.DINE_IN) {
            ShoppingCart.getInstance().setDiningPreference(DiningPreference.TO_GO);
            btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_to_go));
        } else {
            ShoppingCart.getInstance().setDiningPreference(DiningPreference.DINE_IN);
            btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dine_in));
        }
        ibtnDiningPreference.setImageDrawable(getResources().getDrawable(ShoppingCart.getInstance().getDiningPreference().getDrawableResourceId()));

    }

    @OnClick(R.id.multi_product_discount_promotion_back_button)
    protected void onMultiProductDiscountPromotionBackClick() {
        // Cancel current multi product discount promotion selection and return to the tiles list
        clearCurrentMultiProductDiscountPromotionSelection();
    }

    @Override
    public void onPageSelected(Category category) {
        // List mode: the adapter redraws to mark the chosen category, and the flattened selection
        // is cleared so refreshDisplayProducts knows which mode is in use.
        categoriesAdapter.notifyDataSetChanged();

        displayProducts.clear();
        // Shows the page at the category's selected page index; the index is kept on the category,
        // so reselecting it returns to the same page.
        displayProducts.addAll(category.getPages().get(category.getSelectedPageIndex()).getDisplayProducts());
        selectedCategory = category;
        selectedFlattenCategory = null;
        // Counters come from the cart, and filtering then disables what the active promotion does
        // not allow.
        syncDisplayProductCounters();

        filterProductsByMultiProductDiscountPromotion();
        productsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(FlattenCategory category) {
        // Portrait mode: each flattened entry holds exactly one page, so its products are shown
        // directly and the list-mode selection is cleared.
        displayProducts.clear();
        displayProducts.addAll(category.getPage().getDisplayProducts());
        selectedFlattenCategory = category;
        selectedCategory = null;
        syncDisplayProductCounters();

        filterProductsByMultiProductDiscountPromotion();
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * Disables (and zeros counters for) products that are not part of the currently selected
     * multi-product-discount promotion. Called whenever the product list changes.
     */
    private void filterProductsByMultiProductDiscountPromotion() {
        // Example: a promotion restricted to catalog ids {10, 20}. A tile with catalog id 30 is
        // disabled and its counter zeroed, and a tile with 10 is enabled and keeps its counter.
        // With no restriction list, or no active promotion, every non-null tile is enabled.
        if (currentdisplayMultiProductDiscountPromotion != null) {
            List<Long> allowed = currentdisplayMultiProductDiscountPromotion
                    .getMultiProductDiscountPromotion().getProductCatalogIds();
            if (allowed != null && !allowed.isEmpty()) {
                // Copied to a set so the membership test costs the same however many ids are
                // restricted.
                Set<Long> allowedAsSet = new HashSet<Long>(allowed);
                for (DisplayProduct dp : displayProducts) {
                    if (dp == null || dp.getProduct() == null) {
                        dp.setDisabled(true);
                        dp.setCounter(0);
                        continue;
                    }
                    Long catId = null;
                    // Any failure reading the catalog id is treated like a missing id, which
                    // disables the tile.
                    try {
                        catId = dp.getProduct().getProductCatalogId();
                    } catch (Throwable ignored) {
                    }
                    if (catId == null || !allowedAsSet.contains(catId)) {
                        dp.setDisabled(true);
                        dp.setCounter(0);
                    } else {
                        dp.setDisabled(false);
                    }
                }
            } else {
                // Promotion has no restriction — leave all products enabled
                for (DisplayProduct dp : displayProducts) {
                    if (dp != null) {
                        dp.setDisabled(false);
                    }
                }
            }
        } else {
            // No promotion selected — enable all
            for (DisplayProduct dp : displayProducts) {
                if (dp != null) {
                    dp.setDisabled(false);
                }
            }
        }
    }

    private void refreshDisplayMultiProductDiscountPromotions() {
        // Rebuilds the tiles in the order of the menu's promotion ids, keeping only ids found
        // locally for the location group. Each tile's counter is the number of matching entries in
        // the cart's applied list.
        displayMultiProductDiscountPromotions.clear();
        boolean visible = false;
        if (menu.getTenderTypes() != null
                && menu.getTenderTypes().getMultiProductDiscount() != null
                && menu.getTenderTypes().getMultiProductDiscount().isEnabled()
                && !menu.getTenderTypes().getMultiProductDiscount().getPromotionIds().isEmpty()) {
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
            MultiProductDiscountPromotionDao dao = new MultiProductDiscountPromotionDao(this);
            Map<Long, MultiProductDiscountPromotion> MultiProductDiscountPromotionMap = dao.getPromotionsByLocationGroupIdAsMap(locationGroupId);
            visible = false;
            for (Long promotionId : menu.getTenderTypes().getMultiProductDiscount().getPromotionIds()) {
                // Ids that the tender options allow but the local database does not have are
                // skipped without a tile.
                if (MultiProductDiscountPromotionMap.containsKey(promotionId)) {
                    DisplayMultiProductDiscountPromotion display = new DisplayMultiProductDiscountPromotion(MultiProductDiscountPromotionMap.get(promotionId));
                    // Count how many times this promotion has been applied to the cart
                    int appliedCount = 0;
                    List<DisplayMultiProductDiscountPromotion> applied = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();
                    if (applied != null) {
                        for (DisplayMultiProductDiscountPromotion dpromo : applied) {
                            // Applied instances are matched by promotion id, so two completed
                            // groups of one promotion count 2.
                            if (dpromo.getMultiProductDiscountPromotion() != null && dpromo.getMultiProductDiscountPromotion().getId() == promotionId.longValue()) {
                                appliedCount++;
                            }
                        }
                    }
                    display.setCounter(appliedCount);

                    // Create a placeholder display product group matching the group size
                    if (appliedCount > 0) {
                        // Example: applied twice with group size 3 gives counter 2 and a group of
                        // three blank DisplayProducts, with no product in any slot.
                        List<DisplayProduct> group = new ArrayList<>();
                        int size = MultiProductDiscountPromotionMap.get(promotionId).getGroupSize();
                        for (int i = 0; i < size; i++) {
                            group.add(new DisplayProduct());
                        }
                        display.setDisplayProductGroup(group);
                    }

                    displayMultiProductDiscountPromotions.add(display);
                    visible = true;
                }
            }
        }
        // The adapter is created here the first time promotions turn out to be visible, for
        // example after a sync enables them.
        if (multiProductDiscountPromotionAdapter != null) {
            multiProductDiscountPromotionAdapter.notifyDataSetChanged();
        } else if (visible) {
            multiProductDiscountPromotionAdapter = new MultiProductDiscountPromotionAdapter(this, R.layout.item_display_multi_product_discount_promotion, displayMultiProductDiscountPromotions, this);
            multiProductDiscountPromotionsView.setAdapter(multiProductDiscountPromotionAdapter);
        }
        // The grid hides while a selection panel is open; the divider shows whenever at least one
        // tile exists.
        multiProductDiscountPromotionsView.setVisibility(visible && currentdisplayMultiProductDiscountPromotion == null ? View.VISIBLE : View.GONE);
        multiProductDiscountPromotionDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshGiftWithPurchasePromotions() {
        // Each early return leaves the list empty, which makes evaluateGiftWithPurchasePromotions
        // skip its work.
        giftWithPurchasePromotions.clear();
        if (menu.getTenderTypes() == null || menu.getTenderTypes().getGiftWithPurchase() == null) {
            Log.d(TAG, "GWP refresh: tenderTypes or giftWithPurchase is null");
            return;
        }
        if (!menu.getTenderTypes().getGiftWithPurchase().isEnabled()) {
            SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
            long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);
            Log.d(TAG, "GWP refresh: giftWithPurchase not enabled for locationId=" + locationId + " menuId=" + menu.getId());
            return;
        }
        if (menu.getTenderTypes().getGiftWithPurchase().getPromotionIds().isEmpty()) {
            Log.d(TAG, "GWP refresh: allowedPromotions is empty");
            return;
        }
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        Log.d(TAG, "GWP refresh: enabled, promotionIds=" + menu.getTenderTypes().getGiftWithPurchase().getPromotionIds() + " locationGroupId=" + locationGroupId);
        GiftWithPurchasePromotionDao dao = new GiftWithPurchasePromotionDao(this);
        // Promotions are looked up by the location group stored in preferences, not by location.
        Map<Long, GiftWithPurchasePromotion> gwpMap = dao.getPromotionsByLocationGroupIdAsMap(locationGroupId);
        Log.d(TAG, "GWP refresh: gwpMap size=" + gwpMap.size() + " keys=" + gwpMap.keySet());
        for (Long promotionId : menu.getTenderTypes().getGiftWithPurchase().getPromotionIds()) {
            if (gwpMap.containsKey(promotionId)) {
                giftWithPurchasePromotions.add(gwpMap.get(promotionId));
                Log.d(TAG, "GWP refresh: loaded promotion id=" + promotionId);
            } else {
                Log.w(TAG, "GWP refresh: promotionId=" + promotionId + " not found in local DB");
            }
        }
        Log.d(TAG, "GWP refresh: total loaded=" + giftWithPurchasePromotions.size());
    }

    private void evaluateGiftWithPurchasePromotions() {
        // Walks the promotions in order. A qualifying promotion that is not yet applied and not
        // declined opens one gift dialog and ends the walk, so a call shows at most one dialog. A
        // promotion that no longer qualifies has its applied gift removed.
        if (evaluatingGwp) {
            Log.d(TAG, "GWP evaluate: skipped (already evaluating)");
            return;
        }
        if (giftWithPurchasePromotions == null || giftWithPurchasePromotions.isEmpty()) {
            Log.d(TAG, "GWP evaluate: skipped (no promotions loaded)");
            return;
        }
        // Set before the loop and reset in finally, so an exception cannot leave the guard stuck
        // on.
        evaluatingGwp = true;
        try {
            ShoppingCart cart = ShoppingCart.getInstance();
            Log.d(TAG, "GWP evaluate: checking " + giftWithPurchasePromotions.size() + " promotion(s)");
            for (GiftWithPurchasePromotion promotion : giftWithPurchasePromotions) {
                List<Long> giftProductIds = promotion.getGiftProductIds();
                if (giftProductIds == null || giftProductIds.isEmpty()) {
                    if (promotion.getGiftProductId() == null) {
                        Log.w(TAG, "GWP evaluate: promotion id=" + promotion.getId() + " has no gift products, skipping");
                        continue;
                    }
                    // With an empty gift list the promotion falls back to its single gift id; with
                    // neither it is skipped.
                    giftProductIds = Collections.singletonList(promotion.getGiftProductId());
                }
                boolean qualifies = cart.qualifiesForGiftWithPurchase(promotion);
                Log.d(TAG, "GWP evaluate: promotion=" + promotion.getName() + " id=" + promotion.getId() + " qualifies=" + qualifies);
                if (qualifies) {
                    // Already applied or declined this session: no dialog, and the walk moves on
                    // to the next promotion.
                    if (cart.hasGiftWithPurchaseApplied(promotion.getId())) {
                        Log.d(TAG, "GWP evaluate: gift already applied for promotion id=" + promotion.getId());
                        continue;
                    }
                    if (cart.hasDeclinedGiftWithPurchase(promotion.getId())) {
                        Log.d(TAG, "GWP evaluate: gift declined this session for promotion id=" + promotion.getId());
                        continue;
                    }
                    int numGifts = giftProductIds.size();
                    long[] giftProductCatalogIds = new long[numGifts];
                    String[] giftProductNames = new String[numGifts];
                    boolean anyFound = false;
                    for (int gi = 0; gi < numGifts; gi++) {
                        // Names are looked up by catalog id across the whole menu; unknown ids
                        // keep an empty name but still go to the dialog. Example: ids [5, 9] with
                        // only 9 on the menu give names ["", name of 9] and anyFound true.
                        long gid = giftProductIds.get(gi);
                        giftProductCatalogIds[gi] = gid;
                        giftProductNames[gi] = "";
                        if (menu.getProductMap() == null) continue;
                        for (DisplayProduct dp : menu.getProductMap().values()) {
                            if (dp.getProduct() != null && dp.getProduct().getProductCatalogId() == gid) {
                                giftProductNames[gi] = dp.getProduct().getDisplayName();
                                anyFound = true;
                                break;
                            }
                        }
                    }
                    Log.d(TAG, "GWP evaluate: showing dialog for promotion=" + promotion.getName() + " gifts=" + numGifts + " anyFound=" + anyFound);
                    if (anyFound) {
                        // Saved before the dialog shows, so whichever callback answers knows which
                        // promotion the gift belongs to.
                        pendingGwpPromotionId = promotion.getId();
                        GiftWithPurchaseDialog.newInstance(promotion.getName(), giftProductCatalogIds, giftProductNames)
                                .show(getFragmentManager(), "gift_with_purchase_" + promotion.getId());
                        // Stops after one dialog; the next cart change re-evaluates the remaining
                        // promotions.
                        break;
                    } else {
                        Log.w(TAG, "GWP: no gift products found in menu for promotion: " + promotion.getName());
                    }
                } else {
                    if (cart.hasGiftWithPurchaseApplied(promotion.getId())) {
                        Log.d(TAG, "GWP evaluate: removing gift (no longer qualifies) for promotion id=" + promotion.getId());
                        // Non-qualifying with a gift applied: the gift line is removed and the
                        // totals are redrawn.
                        cart.removeGiftWithPurchaseItem(promotion.getId());
                        updatePayHereButton();
                    }
                }
            }
        } finally {
            evaluatingGwp = false;
        }
    }

    @Override
    public void onGiftAccepted(long giftProductCatalogId) {
        // Takes the pending id and resets it first, so a second callback for the same dialog is
        // ignored.
        if (pendingGwpPromotionId == -1) return;
        long promotionId = pendingGwpPromotionId;
        pendingGwpPromotionId = -1;
        // A null product map or a catalog id of 0 or less drops the answer; the pending id is
        // already cleared by then.
        if (menu.getProductMap() == null || giftProductCatalogId <= 0) return;
        for (DisplayProduct dp : menu.getProductMap().values()) {
            if (dp.getProduct() != null && dp.getProduct().getProductCatalogId() == giftProductCatalogId) {
                Log.d(TAG, "GWP accepted: adding gift product to cart: " + dp.getProduct().getDisplayName());
                ShoppingCart.getInstance().addGiftWithPurchaseItem(dp.getProduct(), promotionId);
                // Stores the answer with response code 2; refill uses 1 and decline uses 0.
                ShoppingCart.getInstance().setGwpClerkResponse(promotionId, giftProductCatalogId, 2);
                updatePayHereButton();
                return;
            }
        }
        Log.w(TAG, "GWP accepted: gift product id=" + giftProductCatalogId + " not found in menu for promotion id=" + promotionId);
    }

    @Override
    public void onGiftRefilled(long giftProductCatalogId) {
        // Same flow as onGiftAccepted, except that the clerk response is stored as 1.
        if (pendingGwpPromotionId == -1) return;
        long promotionId = pendingGwpPromotionId;
        pendingGwpPromotionId = -1;
        if (menu.getProductMap() == null || giftProductCatalogId <= 0) return;
        for (DisplayProduct dp : menu.getProductMap().values()) {
            if (dp.getProduct() != null && dp.getProduct().getProductCatalogId() == giftProductCatalogId) {
                Log.d(TAG, "GWP refilled: adding gift product to cart: " + dp.getProduct().getDisplayName());
                ShoppingCart.getInstance().addGiftWithPurchaseItem(dp.getProduct(), promotionId);
                ShoppingCart.getInstance().setGwpClerkResponse(promotionId, giftProductCatalogId, 1);
                updatePayHereButton();
                return;
            }
        }
        Log.w(TAG, "GWP refilled: gift product id=" + giftProductCatalogId + " not found in menu for promotion id=" + promotionId);
    }

    @Override
    public void onGiftDeclined() {
        // Recording the decline in the cart keeps evaluateGiftWithPurchasePromotions from offering
        // this promotion again. Unlike the other callbacks, the pending id is reset last here.
        if (pendingGwpPromotionId == -1) return;
        Log.d(TAG, "GWP declined for promotion id=" + pendingGwpPromotionId);
        ShoppingCart.getInstance().declineGiftWithPurchase(pendingGwpPromotionId);
        ShoppingCart.getInstance().setGwpClerkResponse(pendingGwpPromotionId, 0, 0);
        pendingGwpPromotionId = -1;
    }

    @Override
    public void onShoppingCartChange() {
        // Totals are redrawn first, then gift eligibility is checked against the changed cart.
        updatePayHereButton();
        evaluateGiftWithPurchasePromotions();
    }

    @Override
    public boolean checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct(DisplayProduct displayProduct) {
        // Returns true when the product was taken by an open selection, even if no slot was free,
        // and false when no selection is open, so the caller adds it to the cart normally.
        if (multiProductDiscountPromotionSelectionView.getVisibility() == View.VISIBLE && currentdisplayMultiProductDiscountPromotion != null) {
            List<DisplayProduct> group = currentdisplayMultiProductDiscountPromotion.getDisplayProductGroup();
            // First, find the first truly empty slot (product == null).
            // Fill only if found; if all filled, just refresh the display.
            int firstEmpty = -1;
            for (int i = 0; i < group.size(); i++) {
                DisplayProduct existing = group.get(i);
                Product existingProd = (existing == null) ? null : existing.getProduct();
                if (existingProd == null) {
                    firstEmpty = i;
                    break;
                }
            }
            // With every slot filled, the product is ignored but still reported as taken.
            if (firstEmpty >= 0) {
                group.set(firstEmpty, displayProduct);
                // Update group counters after assignment
                updateAllProductCountersFromGroup();
            }
            // Refresh the selection UI to reflect current group state
            refreshMultiProductDiscountPromotionSelection();
            // If group is now full (no null slots, every item has a non-null product), apply promotion
            boolean full = true;
            for (DisplayProduct g : group) {
                if (g == null || g.getProduct() == null) {
                    full = false;
                    break;
                }
            }
            if (full) {
                // Hide selection panel and restore promotions list
                multiProductDiscountPromotionsView.setVisibility(View.VISIBLE);
                multiProductDiscountPromotionSelectionView.setVisibility(View.GONE);

                // Increment applied counter and register the applied promotion
                currentdisplayMultiProductDiscountPromotion.setCounter(currentdisplayMultiProductDiscountPromotion.getCounter() + 1);
                // The clone is recorded as applied, so the cart keeps the exact group that
                // completed the promotion.
                ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions().add(currentdisplayMultiProductDiscountPromotion);

                // Update list to reflect applied counters
                for (int i = 0; i < displayMultiProductDiscountPromotions.size(); i++) {
                    // The tile is replaced with the clone so it shows the new counter and group.
                    if (displayMultiProductDiscountPromotions.get(i).getMultiProductDiscountPromotion().getId() == currentdisplayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getId()) {
                        displayMultiProductDiscountPromotions.set(i, currentdisplayMultiProductDiscountPromotion);
                        if (multiProductDiscountPromotionAdapter != null) {
                            multiProductDiscountPromotionAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }

                // Group display products by product id and add once per distinct product with quantity = number of occurrences
                Map<Long, Integer> productCounts = new HashMap<>();
                // Example: slots [A, B, A] give counts {A: 2, B: 1}. addMultiProductItem then runs
                // once for A with quantity 2 and once for B with quantity 1, and each call
                // receives the full group.
                Map<Long, DisplayProduct> productRepresentative = new HashMap<>();
                for (DisplayProduct dp : group) {
                    if (dp == null || dp.getProduct() == null) {
                        continue;
                    }
                    Product p = dp.getProduct();
                    Long pid = null;
                    try {
                        // A failure reading the id drops that slot from the cart add.
                        pid = p.getId();
                    } catch (Throwable ignored) {
                    }
                    if (pid == null) {
                        continue;
                    }
                    if (!productRepresentative.containsKey(pid)) {
                        productRepresentative.put(pid, dp);
                    }
                    productCounts.put(pid, productCounts.containsKey(pid) ? productCounts.get(pid) + 1 : 1);
                }

                for (Map.Entry<Long, Integer> e : productCounts.entrySet()) {
                    DisplayProduct rep = productRepresentative.get(e.getKey());
                    if (rep == null) {
                        continue;
                    }
                    // The quantity is the number of slots the product fills and never drops below
                    // 1.
                    int qty = Math.max(1, e.getValue());
                    ShoppingCart.getInstance().addMultiProductItem(rep, group, currentdisplayMultiProductDiscountPromotion, qty);
                }
                // Cleared before the refresh, because syncDisplayProductCounters skips its work
                // while a selection is in progress.
                currentdisplayMultiProductDiscountPromotion = null;

                // Refresh product display and UI
                refreshDisplayProducts();
                updatePayHereButton();
                // Evaluate GWP after multi-product group fully resolves
                evaluateGiftWithPurchasePromotions();
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isAddingMultiProductDiscountPromotionItem() {
        // A non-null clone is the single marker of an open selection, checked by counters, tabs
        // and the cart handling.
        return currentdisplayMultiProductDiscountPromotion != null;
    }

    @Override
    public boolean isProductInAppliedMultiProductDiscountPromotion(DisplayProduct displayProduct) {
        // Matches by catalog id against the restriction lists of all applied promotions; a
        // promotion without a restriction list never matches.
        if (displayProduct == null || displayProduct.getProduct() == null) {
            return false;
        }
        Long catId = displayProduct.getProduct().getProductCatalogId();
        if (catId == null) {
            return false;
        }
        // Check all applied/confirmed multi-product promotions
        List<DisplayMultiProductDiscountPromotion> applied = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();
        for (DisplayMultiProductDiscountPromotion dmp : applied) {
            if (dmp.getMultiProductDiscountPromotion() == null) {
                continue;
            }
            List<Long> restrictedIds = dmp.getMultiProductDiscountPromotion().getProductCatalogIds();
            if (restrictedIds != null && restrictedIds.contains(catId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeProductFromCurrentMultiProductGroup(DisplayProduct displayProduct) {
        // Frees the first slot that holds a product with the same id by putting an empty
        // DisplayProduct there, then rebuilds the counters and the panel from the group.
        if (currentdisplayMultiProductDiscountPromotion == null || displayProduct == null || displayProduct.getProduct() == null) {
            return;
        }
        List<DisplayProduct> group = currentdisplayMultiProductDiscountPromotion.getDisplayProductGroup();
        if (group == null || group.isEmpty()) {
            return;
        }
        for (int i = 0; i < group.size(); i++) {
            DisplayProduct g = group.get(i);
            if (g != null && g.getProduct() != null && g.getProduct().getId() == displayProduct.getProduct().getId()) {
                // The slot keeps its position, so a product added next fills this gap first.
                group.set(i, new DisplayProduct());
                // Update all product counters from current group
                updateAllProductCountersFromGroup();
                refreshMultiProductDiscountPromotionSelection();
                productsAdapter.notifyDataSetChanged();
                updatePayHereButton();
                return;
            }
        }
    }

    @Override
    public void decrementProductConsideringGroup(DisplayProduct displayProduct) {
        // Minus action. A plain cart line (REGULAR_PRICE with no group timestamp) is decremented
        // first. Otherwise the first applied promotion whose group contains the product is broken
        // up. Both paths end with reconcileAppliedMultiProductPromotions.
        if (displayProduct == null || displayProduct.getProduct() == null) {
            return;
        }
        // If a regular cart item (not created by a multi-product promotion) exists for this product, decrement it
        ShoppingCartItem foundItem = null;
        for (ShoppingCartItem sci : ShoppingCart.getInstance().getShoppingCartItems()) {
            if (sci.getProduct() == null) {
                continue;
            }
            if (sci.getProduct().getId() != displayProduct.getProduct().getId()) {
                continue;
            }
            // ensure item is not part of a multi-product group or result of promotion
            if (sci.getStatus() == ProductStatus.REGULAR_PRICE && sci.getGroupCreationTimestamp() == null) {
                foundItem = sci;
                break;
            }
        }
        if (foundItem != null) {
            // The counter is floored at 0 before the cart removes the item.
            displayProduct.setCounter(Math.max(0, displayProduct.getCounter() - 1));
            ShoppingCart.getInstance().removeItem(displayProduct);
            onShoppingCartChange();
            // ensure the products adapter re-renders its views
            if (productsAdapter != null) productsAdapter.notifyDataSetChanged();
            refreshDisplayProducts();
            updatePayHereButton();
            // After modifying cart due to the removal, reconcile applied multi-product promotions
            reconcileAppliedMultiProductPromotions();
            return;
        }
        // Otherwise remove one occurrence of the product from an applied promotion group that contains it
        List<DisplayMultiProductDiscountPromotion> applied = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();
        if (applied == null || applied.isEmpty()) {
            return;
        }
        // Only the first applied promotion that contains the product is broken; the return at the
        // end of the loop body stops the scan.
        for (int i = 0; i < applied.size(); i++) {
            DisplayMultiProductDiscountPromotion appliedPromo = applied.get(i);
            List<DisplayProduct> group = appliedPromo.getDisplayProductGroup();
            if (group == null || group.isEmpty()) {
                continue;
            }
            // check if the minus-clicked product is part of this applied group
            boolean foundInGroup = false;
            for (DisplayProduct gd : group) {
                if (gd == null || gd.getProduct() == null) {
                    continue;
                }
                if (gd.getProduct().getId() == displayProduct.getProduct().getId()) {
                    foundInGroup = true;
                    break;
                }
            }
            if (!foundInGroup) {
                continue;
            }
            // find a corresponding shopping cart item that was created by a multi-product promotion
            ShoppingCartItem toRemove = null;
            for (ShoppingCartItem sci : ShoppingCart.getInstance().getShoppingCartItems()) {
                if (sci.getProduct() == null) {
                    continue;
                }
                if (sci.getProduct().getId() != displayProduct.getProduct().getId()) {
                    continue;
                }
                // Promotion lines are those marked DISCOUNTED, or REGULAR_PRICE lines that carry a
                // group timestamp.
                if (sci.getStatus() == ProductStatus.DISCOUNTED || (sci.getStatus() == ProductStatus.REGULAR_PRICE && sci.getGroupCreationTimestamp() != null)) {
                    toRemove = sci;
                    break;
                }
            }
            if (toRemove == null) {
                continue;
            }
            // Decrement quantity or remove fully
            if (toRemove.getQuantity() > 1) {
                // A quantity above 1 drops by one together with its newest adding timestamp,
                // keeping the two in step; a single unit removes the whole line.
                toRemove.setQuantity(toRemove.getQuantity() - 1);
                // remove the last adding timestamp if present
                if (!toRemove.getAddingTimestamps().isEmpty()) {
                    toRemove.getAddingTimestamps().remove(toRemove.getAddingTimestamps().size() - 1);
                }
            } else {
                ShoppingCart.getInstance().getShoppingCartItems().remove(toRemove);
            }
            // Determine promotion id for tagging
            Long promotionId = appliedPromo.getMultiProductDiscountPromotion() != null ? appliedPromo.getMultiProductDiscountPromotion().getId() : null;
            // The remaining group members lose the discount: for each of them, one promotion line
            // tagged with this promotion id is reduced and a plain single item is added in its
            // place.
            if (promotionId != null) {
                // The remaining group members lose the promotion: each of their promotion-tagged
                // cart elements is replaced by a plain single cart item.
                List<ShoppingCartItem> cartItems = ShoppingCart.getInstance().getShoppingCartItems();

                // Build counts of original group elements by product id
                Map<Long, Integer> originalCounts = new HashMap<>();
                // Example: group [A, A, B] with one A removed gives {A: 1, B: 1}. One tagged A
                // line and one tagged B line are each reduced, and a plain A and a plain B are
                // added.
                for (DisplayProduct gd : group) {
                    if (gd == null || gd.getProduct() == null)
                        continue;
                    long pid = gd.getProduct().getId();
                    originalCounts.put(pid, originalCounts.containsKey(pid) ? originalCounts.get(pid) + 1 : 1);
                }

                // Account for the single occurrence of the removed product
                long removedPid = displayProduct.getProduct().getId();
                if (originalCounts.containsKey(removedPid)) {
                    int newVal = originalCounts.get(removedPid) - 1;
                    if (newVal <= 0) {
                        originalCounts.remove(removedPid);
                    } else {
                        originalCounts.put(removedPid, newVal);
                    }
                }

                // For each remaining product id, convert `needed` promotion-tagged cart elements into plain items
                for (Map.Entry<Long, Integer> oe : originalCounts.entrySet()) {
                    long productId = oe.getKey();
                    int needed = oe.getValue();
                    for (int k = 0; k < needed; k++) {
                        // search for a ShoppingCartItem matching productId and tagged to this promotion
                        ShoppingCartItem found = null;
                        for (ShoppingCartItem sci : cartItems) {
                            if (sci.getProduct() == null)
                                continue;
                            if (sci.getProduct().getId() != productId)
                                continue;
                            // only consider items that are discounted or were created as part of multi-product group
                            if (sci.getStatus() != ProductStatus.DISCOUNTED && !(sci.getStatus() == ProductStatus.REGULAR_PRICE && sci.getGroupCreationTimestamp() != null)) {
                                continue;
                            }
                            // The first discount on a line carries the promotion id; lines without
                            // discounts cannot be matched.
                            OrderItemDiscount md = (sci.getDiscounts() != null && sci.getDiscounts().size() > 0) ? sci.getDiscounts().get(0) : null;
                            if (md == null)
                                continue;
                            if (md.getAppliedPromotionId() != promotionId.longValue())
                                continue; // Searching for item with correct promotion id
                            found = sci;
                            break;
                        }
                        if (found != null) {
                            // Decrement its quantity or remove it
                            if (found.getQuantity() > 1) {
                                found.setQuantity(found.getQuantity() - 1);
                                if (found.getAddingTimestamps() != null && found.getAddingTimestamps().size() > 0) {
                                    found.getAddingTimestamps().remove(found.getAddingTimestamps().size() - 1);
                                }
                            } else {
                                cartItems.remove(found);
                            }

                            // Find a DisplayProduct instance for productId in the main menu and add a single cart item for it
                            boolean added = false;
                            // The plain replacement comes from the first DisplayProduct with this
                            // id found across the menu's categories and pages, added with quantity
                            // 1.
                            if (menu != null && menu.getCategories() != null) {
                                for (Category c : menu.getCategories()) {
                                    if (c == null || c.getPages() == null)
                                        continue;
                                    for (Page p : c.getPages()) {
                                        if (p == null || p.getDisplayProducts() == null)
                                            continue;
                                        for (DisplayProduct od : p.getDisplayProducts()) {
                                            if (od == null || od.getProduct() == null)
                                                continue;
                                            if (od.getProduct().getId() == productId) {
                                                ShoppingCart.getInstance().addProductItem(od, 1);
                                                added = true;
                                                break;
                                            }
                                        }
                                        if (added) {
                                            break;
                                        }
                                    }
                                    if (added) {
                                        break;
                                    }
                                }
                            }
                            // if not found in menu, no plain item is added
                        }
                    }
                }
            }

            // finally remove the applied promotion instance
            applied.remove(i);

            // Decrement the applied counter on the corresponding promotion entry (so tile shows -1)
            if (promotionId != null && multiProductDiscountPromotionAdapter != null && displayMultiProductDiscountPromotions != null) {
                // Recompute how many times this promotion is still applied in the cart
                int actualApplied = 0;
                // The count is recomputed from the applied list after the removal instead of being
                // decremented, so several instances of one promotion stay counted correctly.
                List<DisplayMultiProductDiscountPromotion> appliedAfterRemoval = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();
                for (DisplayMultiProductDiscountPromotion apd : appliedAfterRemoval) {
                    if (apd.getMultiProductDiscountPromotion() != null && apd.getMultiProductDiscountPromotion().getId() == promotionId.longValue()) {
                        actualApplied++;
                    }
                }
                for (int j = 0; j < displayMultiProductDiscountPromotions.size(); j++) {
                    DisplayMultiProductDiscountPromotion dmp = displayMultiProductDiscountPromotions.get(j);
                    if (dmp.getMultiProductDiscountPromotion() != null && dmp.getMultiProductDiscountPromotion().getId() == promotionId.longValue()) {
                        dmp.setCounter(actualApplied);
                        displayMultiProductDiscountPromotions.set(j, dmp);
                        break;
                    }
                }
                multiProductDiscountPromotionAdapter.notifyDataSetChanged();
            }

            // Find the corresponding DisplayProduct in displayProducts and decrement
            for (int k = 0; k < displayProducts.size(); k++) {
                // Only the first tile with the product's id is decremented, floored at 0.
                DisplayProduct dp = displayProducts.get(k);
                if (dp == null || dp.getProduct() == null)
                    continue;
                if (dp.getProduct().getId() == displayProduct.getProduct().getId()) {
                    dp.setCounter(Math.max(0, dp.getCounter() - 1));
                    displayProducts.set(k, dp);
                    break;
                }
            }
            // Invalidate multi-product discount cache so synthetic lines are recalculated
            ShoppingCart.getInstance().invalidateMultiProductDiscountCache();
            // refresh products list and shopping cart
            refreshDisplayProducts();
            onShoppingCartChange();
            updatePayHereButton();
            // After modifying cart due to the removal, reconcile applied multi-product promotions
            reconcileAppliedMultiProductPromotions();
            // Returns after breaking one promotion, so one minus tap undoes at most one completed
            // group.
            return;
        }
    }

    /**
     * Checks all currently applied multi-product discount promotions and removes those
     * whose backing items are no longer present in the shopping cart. When a promotion is removed
     * its underlying shopping cart items are converted back into regular (non-discounted)
     * items so the customer may re-select them. The applied promotions adapter is updated to
     * decrement the applied counter for the removed promotion.
     */
    private void reconcileAppliedMultiProductPromotions() {
        // Called after cart removals so promotions whose lines no longer cover their group are
        // dropped.
        List<DisplayMultiProductDiscountPromotion> applied = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();
        if (applied == null || applied.isEmpty())
            return;
        List<ShoppingCartItem> cartItems = ShoppingCart.getInstance().getShoppingCartItems();
        // The index advances only when a promotion is kept, because a removal moves the next
        // element into position i.
        for (int i = 0; i < applied.size(); ) {
            DisplayMultiProductDiscountPromotion appliedPromo = applied.get(i);
            if (appliedPromo == null || appliedPromo.getMultiProductDiscountPromotion() == null) {
                applied.remove(i);
                continue;
            }
            long promotionId = appliedPromo.getMultiProductDiscountPromotion().getId();
            // Build required counts by product catalog id
            Map<Long, Integer> required = new HashMap<>();
            // Required counts are keyed by catalog id, one per filled slot.
            List<DisplayProduct> group = appliedPromo.getDisplayProductGroup();
            if (group != null) {
                for (DisplayProduct gd : appliedPromo.getDisplayProductGroup()) {
                    if (gd == null || gd.getProduct() == null)
                        continue;
                    Long catId = gd.getProduct().getProductCatalogId();
                    if (catId == null)
                        continue;
                    required.put(catId, required.containsKey(catId) ? required.get(catId) + 1 : 1);
                }
            }
            // Build available counts from shopping cart items that belong to this promotion
            Map<Long, Integer> available = new HashMap<>();
            // Available counts add up the quantities of lines whose first discount names this
            // promotion.
            for (ShoppingCartItem sci : cartItems) {
                if ((sci.getStatus() == ProductStatus.DISCOUNTED || (sci.getStatus() == ProductStatus.REGULAR_PRICE && sci.getGroupCreationTimestamp() != null))) {
                    OrderItemDiscount md = (sci.getDiscounts() != null && !sci.getDiscounts().isEmpty()) ? sci.getDiscounts().get(0) : null;
                    if (md != null && md.getAppliedPromotionId() == promotionId) {
                        if (sci.getProduct() == null)
                            continue;
                        Long catId = sci.getProduct().getProductCatalogId();
                        if (catId == null)
                            continue;
                        available.put(catId, available.containsKey(catId) ? available.get(catId) + sci.getQuantity() : sci.getQuantity());
                    }
                }
            }
            // Determine if promotion is still satisfied
            boolean satisfied = true;
            // Example: required {10: 2, 20: 1} against available {10: 1, 20: 1} leaves catalog 10
            // short, so the promotion is unsatisfied. An empty or null group requires nothing and
            // always stays applied.
            for (Map.Entry<Long, Integer> req : required.entrySet()) {
                int have = available.containsKey(req.getKey()) ? available.get(req.getKey()) : 0;
                if (have < req.getValue()) {
                    satisfied = false;
                    break;
                }
            }
            if (!satisfied) {
                // Remove discounts from any shopping cart items that were created by this promotion
                for (ShoppingCartItem sci : cartItems) {
                    // Only DISCOUNTED lines lose their discount here; group-created REGULAR_PRICE
                    // lines are left unchanged.
                    if (sci.getStatus() == ProductStatus.DISCOUNTED && sci.getDiscounts() != null && !sci.getDiscounts().isEmpty()) {
                        OrderItemDiscount md = sci.getDiscounts().get(0);
                        if (md != null && md.getAppliedPromotionId() == promotionId) {
                            // Remove the discount and reset final price so it becomes regular purchase again
                            sci.setDiscounts(null);
                            // The final price goes back to the pre-discount price, and the status
                            // to the one the line had before.
                            sci.setFinalPrice(sci.getFinalPriceBeforeDiscounts());
                            // Restore the original status so the item doesn't remain "DISCOUNTED" in the cart
                            sci.setStatus(sci.getOriginalStatus());
                        }
                    }
                }
                // Remove applied promotion instance
                applied.remove(i);
                // Update applied counter for promotion
                if (multiProductDiscountPromotionAdapter != null && displayMultiProductDiscountPromotions != null) {
                    // The tile counter is recounted from what is left in the applied list, as in
                    // decrementProductConsideringGroup.
                    int actualApplied = 0;
                    List<DisplayMultiProductDiscountPromotion> appliedAfter = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();
                    for (DisplayMultiProductDiscountPromotion apd : appliedAfter) {
                        if (apd.getMultiProductDiscountPromotion() != null && apd.getMultiProductDiscountPromotion().getId() == promotionId) {
                            actualApplied++;
                        }
                    }
                    for (int j = 0; j < displayMultiProductDiscountPromotions.size(); j++) {
                        DisplayMultiProductDiscountPromotion dmp = displayMultiProductDiscountPromotions.get(j);
                        if (dmp.getMultiProductDiscountPromotion() != null && dmp.getMultiProductDiscountPromotion().getId() == promotionId) {
                            dmp.setCounter(actualApplied);
                            displayMultiProductDiscountPromotions.set(j, dmp);
                            break;
                        }
                    }
                    multiProductDiscountPromotionAdapter.notifyDataSetChanged();
                }
                // do not increment i because we removed an element
            } else {
                // still satisfied
                i++;
            }
        }
    }

    @Override
    public void onProductClick(final DisplayProduct displayProduct) {
        // Taps are ignored while processing is set, and each branch must clear the flag when its
        // flow ends. Regular products with modifiers go to the modifiers screen or dialog, combos
        // go to the details screen or combo dialog, and any other product only clears the flag
        // without being added here.
        if (!processing) {
            processing = true;
            if (displayProduct.getProduct().getProductClass() == ProductClass.REGULAR
                    && displayProduct.getProduct().getModifiers() != null
                    && displayProduct.getProduct().getModifiers().size() > 0) {
                // Portrait builds open a full-screen modifiers activity; other builds show a
                // dialog whose listener is defined inline.
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    Intent intent = new Intent(this, ModifiersActivity.class);
                    intent.putExtra("com.garbevia.bestring.extra.PRODUCT_ID", displayProduct.getProduct().getId());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        startActivityForResult(intent, REQUEST_CODE_MODIFIERS);
                    } else {
                        modifiersActivityResultLauncher.launch(intent);
                    }
                } else {
                    ModifiersDialog.ModifiersDialogListener listener = new ModifiersDialog.ModifiersDialogListener() {
                        @Override
                        public void onModifiersCancelled() {
                            // cancelled modifiers configuration: add the product without modifiers
                            displayProduct.setCounter(displayProduct.getCounter() + 1);
                            // Cancelling the modifiers adds the product plain, with a counter
                            // bump, rather than discarding the tap.
                            ShoppingCart.getInstance().addProductItem(displayProduct);
                            updatePayHereButton();
                            processing = false;
                        }

                        @Override
                        public void onModifierAccepted(ArrayList<Modifier> selectedModifiers) {
                            onModifiersAccepted(selectedModifiers, displayProduct);
                        }
                    };
                    // The cast assumes the product's modifier list is an ArrayList, as the dialog
                    // factory needs.
                    ModifiersDialog dialog = ModifiersDialog.newInstance(displayProduct.getProduct().getDisplayName(), (ArrayList<Modifier>) displayProduct.getProduct().getModifiers(), null, listener);
                    dialog.show(getFragmentManager(), "ModifiersDialog");
                }
            } else if (displayProduct.getProduct().getProductClass() == ProductClass.COMBO) {
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    // Open drilldown screen with combo details
                    Intent intent = new Intent(this, SelectProductDetailsActivity.class);
                    intent.putExtra("com.garbevia.bestring.extra.PRODUCT_ID", displayProduct.getProduct().getId());
                    // Cleared right away, since the result arrives later through onActivityResult
                    // and does not need the guard.
                    startActivityForResult(intent, REQUEST_CODE_PRODUCT_DETAILS);
                    processing = false;
                } else {
                    ComboDialog.ComboDialogListener listener = new ComboDialog.ComboDialogListener() {
                        @Override
                        public void onComboSelected(DisplayProduct combo) {
                            // A combo chosen while a slot is open fills the slot instead of being
                            // added to the cart.
                            if (!checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct(combo)) {
                                ShoppingCart.getInstance().addProductItem(combo);
                                updatePayHereButton();
                            }
                            for (ComboSelection selection : combo.getProduct().getSelections()) {
                                selection.getSelectedProduct().setSelectedModifiers(null);
                                selection.setSelectedProduct(null);
                            }
                            processing = false;
                        }

                        @Override
                        public void onComboCancelled() {
                            processing = false;
                        }
                    };
                    ComboDialog dialog = ComboDialog.newInstance(displayProduct, listener);
                    dialog.show(getFragmentManager(), "ComboDialog");
                }
            } else {
                processing = false;
            }
        }
    }

    private void onModifiersAccepted(ArrayList<Modifier> selectedModifiers, DisplayProduct displayProduct) {
        // Modifiers are set on the shared product only around addProductItem and cleared
        // afterwards, so they do not carry over to the next order of the same product.
        displayProduct.getProduct().setSelectedModifiers(selectedModifiers);
        displayProduct.setCounter(displayProduct.getCounter() + 1);
        ShoppingCart.getInstance().addProductItem(displayProduct);
        displayProduct.getProduct().setSelectedModifiers(null);
        updatePayHereButton();
        processing = false;
    }

    @Override
    public void onCustomProductEntered(DialogFragment fragment, DisplayProduct displayProduct) {
        // Custom products also go into an open promotion slot first; the dialog is dismissed in
        // either case.
        if (!checkOrApplyMultiProductDiscountPromotionSelectionBeforeAddProduct(displayProduct)) {
            ShoppingCart.getInstance().addProductItem(displayProduct);
            onShoppingCartChange();
        }
        // dismiss dialog
        try {
            fragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFilteredProductList(DialogFragment fragment, DisplayProduct displayProduct, int quantity) {
        // Filtered-list picks go straight to the cart with the given quantity, without the
        // promotion slot check.
        ShoppingCart.getInstance().addProductItem(displayProduct, quantity);
        onShoppingCartChange();
        // dismiss dialog
        try {
            fragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOrderNoteEntered(String note) {
        // An empty note resets the label and clears the cart's order name; otherwise the note is
        // shown and stored as the name.
        if (note.isEmpty()) {
            btnOrderNote.setText(R.string.btn_order_note);
            ShoppingCart.getInstance().setOrderName(null);
        } else {
            btnOrderNote.setText(note);
            ShoppingCart.getInstance().setOrderName(note);
        }
    }

    @Override
    public void onCustomTabletIdEntered() {
        // clear shopping cart and open the standalone welcome screen
        ShoppingCart.getInstance().clear();
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
    }

    //region Disconnect Timer
    private final Handler inactivityHandler = new Handler(new Handler.Callback() {
        // Swallows plain messages. Runnables posted with postDelayed are run by the handler itself
        // and never reach this callback.
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });

    private final Runnable inactivityCallback = () -> {
        // Runs after DISCONNECT_TIMEOUT, 30000 ms or 30 s, with no user interaction. It acts only
        // with an empty cart, no open flow and no forced sync, checking in order: update-required
        // dialog, reader firmware update, then a menu sync when the checkpoints say one is due.
        // The sync and idle branches re-arm the timer; the update and firmware branches do not.
        if (ShoppingCart.getInstance().getItemsCounter() == 0 && !processing && !isForceSyncing) {
            int minApkVersion = getSharedPreferences(
                    "com.garbevia.bestring.pref.PERMANENT_PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE).getInt("com.garbevia.bestring.pref.MIN_APK_VERSION", 0);
            // A stored minimum version above the fixed threshold 539 shows the update-required
            // dialog.
            if (minApkVersion > 539) {
                UpdateRequiredDialog dialog = UpdateRequiredDialog.newInstance();
                dialog.show(getFragmentManager(), "UpdateRequiredDialog");
            } else if (walkerFirmwareVersionToHave != null && EmvSwipeReader.isConnected()
                    && EmvSwipeReader.getFirmwareVersion() != null
                    && !walkerFirmwareVersionToHave.equals(EmvSwipeReader.getFirmwareVersion())) {
                // Updates the reader's firmware when a target version is set, the reader is
                // connected and it reports a different version.
                FCSDeviceManager.getEmvSwipeReader().updateFirmware(this, this);
            } else if (ShoppingCart.getInstance().getMenu() != null &&
                    ShoppingCart.getInstance().getMenu().getTenderTypes() != null
                    && ShoppingCart.getInstance().getMenu().getUpdateCheckpoint() > ShoppingCart.getInstance().getMenu().getTenderTypes().getUpdateCheckpoint()) {
                syncMenu();
                resetDisconnectTimer();
            } else {
                resetDisconnectTimer();
            }

        } else {
            resetDisconnectTimer();
        }
    };

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch restarts the idle window, so the callback fires only after 30 s without
        // interaction.
        resetDisconnectTimer();
    }

    public void resetDisconnectTimer() {
        // Removing first keeps a single pending callback, so the window always counts from the
        // latest reset.
        inactivityHandler.removeCallbacks(inactivityCallback);
        inactivityHandler.postDelayed(inactivityCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        inactivityHandler.removeCallbacks(inactivityCallback);
    }
    //endregion Disconnect Timer

    //region auxiliary private methods

    private void errorMessageLoadingMenu(final String source) {
        // Logs the failure source with the menu and location ids, then shows an error dialog whose
        // OK button finishes the activity.
        Map<String, Object> map = new HashMap<>();
        map.put("source", source);
        map.put("menu_id", menu == null ? "null" : menu.getId());
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0L);
        map.put("location_id", locationId);
        FirebaseLogUtils.getInstance().logEvent("MenuActivity_errorMessageLoadingMenu", map);
        DialogHelper.showOKAlert(this, R.string.dialog_error_database_menu, R.string.dialog_error_title, (dialog, id) -> {
            finish();
        });
    }

    private void updatePayHereButton() {
        // Example: 2 items give the plural label for two and the formatted grand total with tip.
        // The button is enabled, unless a promotion selection panel is showing.
        payHereItems.setText(getResources().getQuantityString(R.plurals.btn_pay_here_items, ShoppingCart.getInstance().getItemsCounter(), ShoppingCart.getInstance().getItemsCounter()));
        payHereTotal.setText(DisplayPriceFormatter.format(ShoppingCart.getInstance().getGrandTotalWithTip(), ShoppingCart.getInstance().getShoppingCartCurrency()));
        // Ensure pay button is disabled while a multi-product discount promotion selection is active,
        // independent of the shopping cart item counter.
        if (multiProductDiscountPromotionSelectionView.getVisibility() == View.VISIBLE) {
            btnPayHere.setEnabled(false);
        } else {
            // disable if 0 items in cart
            if (ShoppingCart.getInstance().getItemsCounter() > 0) {
                btnPayHere.setEnabled(true);
            } else {
                btnPayHere.setEnabled(false);
            }
        }
    }

    private void updateMenuData() {
        // Rewrites every menu-driven view from the cart's menu: title, tabs, dining preference,
        // order note, categories, product adapter type, first page products, promotions and menu
        // items. The cart must hold the menu before this is called.
        menu = ShoppingCart.getInstance().getMenu();
        refreshClerkLockMarker();

        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        String userName = preferences.getString("com.garbevia.bestring.pref.USER_NAME", "");
        // Title combines the menu name with the stored user name, which is empty when none is
        // saved.
        screenTitle.setText(getString(R.string.text_client_user, menu.getName(), userName));

        if (menu.isTabEnabled()) {
            btnTab.setVisibility(View.VISIBLE);
            TabDao tabDao = new TabDao(this);
            long tabCounter = tabDao.getTabsCount(menu.getId(), menu.getLocationId());
            if (menu.isCloudTabEnabled()) {
                CloudTabDao cloudTabDao = new CloudTabDao(this);
                tabCounter += cloudTabDao.getTabsCount(menu.getId(), preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));

                // The cloud tab service is started on each rebuild while cloud tabs are on.
                startService(new Intent(MenuActivity.this, CloudTabService.class));
            }
            btnTab.setText(getString(R.string.btn_tabs_amount, tabCounter));
        } else {
            btnTab.setVisibility(View.GONE);
        }

        if (menu.isDiningPreferenceSelectionEnabled()) {
            // A missing or NOT_SPECIFIED preference defaults to DINE_IN, as in onResume.
            if (ShoppingCart.getInstance().getDiningPreference() == null || ShoppingCart.getInstance().getDiningPreference() == DiningPreference.NOT_SPECIFIED) {
                ShoppingCart.getInstance().setDiningPreference(DiningPreference.DINE_IN);
            }
            if (getResources().getBoolean(R.bool.portrait_only)) {
                ibtnDiningPreference.setVisibility(View.VISIBLE);
                ibtnDiningPreference.setImageDrawable(getResources().getDrawable(ShoppingCart.getInstance().getDiningPreference().getDrawableResourceId()));
            } else {
                btnDiningPreference.setVisibility(View.VISIBLE);
                btnDiningPreference.setText(ShoppingCart.getInstance().getDiningPreference().getStringResourceId());
                btnDiningPreference.setText(ShoppingCart.getInstance().getDiningPreference().getStringResourceId());
                if (ShoppingCart.getInstance().getDiningPreference() == DiningPreference.DINE_IN) {
                    btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dine_in));
                } else {
                    btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_to_go));
                }
            }
        } else {
            btnDiningPreference.setVisibility(View.GONE);
            ibtnDiningPreference.setVisibility(View.GONE);
        }

        if (menu.isOrderNoteEnabled()) {
            btnOrderNote.setVisibility(View.VISIBLE);
        } else {
            btnOrderNote.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.portrait_only)) {

            // Cleared and refilled in place, so the adapter built in buildScreen keeps its list;
            // the selection goes back to index 0.
            flattenCategories.clear();
            flattenCategories.addAll(flattenCategoryList(menu.getCategories()));
            if (flattenCategoryAdapter != null) {
                flattenCategoryAdapter.setSelectedIndex(0);
                flattenCategoryAdapter.notifyDataSetChanged();
            }
        } else {
            categories.clear();
            categories.addAll(menu.getCategories());
            if (categoriesAdapter != null) {
                categoriesAdapter.setSelectedIndex(0);
                categoriesAdapter.notifyDataSetChanged();
            }
        }

        // The adapter type is swapped only when the image setting no longer matches the current
        // adapter.
        if (menu.isProductImageEnabled()) {
            if (productsAdapter instanceof ProductAdapter) {
                productsAdapter = new ProductImageAdapter(this, displayProducts, this);
                productsView.setAdapter(productsAdapter);
            }
        } else {
            if (productsAdapter instanceof ProductImageAdapter) {
                productsAdapter = new ProductAdapter(this, R.layout.item_display_product, displayProducts, this);
                productsView.setAdapter(productsAdapter);
            }
        }

        displayProducts.clear();
        // Shows the first page of the first category when there is one; the grid stays empty
        // otherwise, and selectedFlattenCategory is left as it was.
        if (menu.getCategories().size() > 0 && menu.getCategories().get(0).getPages().size() > 0) {
            selectedCategory = menu.getCategories().get(0);
            displayProducts.addAll(menu.getCategories().get(0).getPages().get(0).getDisplayProducts());
        }

        filterProductsByMultiProductDiscountPromotion();
        productsAdapter.notifyDataSetChanged();

        refreshDisplayMultiProductDiscountPromotions();
        refreshGiftWithPurchasePromotions();
        // Menu items may not exist yet on the first build; onCreateOptionsMenu then sets them.
        if (rfidLookupMenuItem != null) {
            rfidLookupMenuItem.setVisible(menu.getTenderTypes().isCashlessEnabled());
        }
        if (rfidReaderMenuItem != null) {
            rfidReaderMenuItem.setVisible(! isRfidReaderDisabled());
        }

    }

    private ArrayList<FlattenCategory> flattenCategoryList(List<Category> list) {
        // Example: category A with pages [p1, p2] and B with [q1] give three entries: A/p1 with
        // category and page shown, A/p2 with only the page shown, and B/q1 with only the category
        // shown.
        ArrayList<FlattenCategory> flattenCategories = new ArrayList<>();
        for (Category category : list) {
            if (category.getPages().size() > 1) {
                boolean displayCategory = true;
                for (Page page : category.getPages()) {
                    // Only the first page of a multi-page category shows the category name; later
                    // pages show just their page.
                    FlattenCategory flattenCategory = new FlattenCategory();
                    flattenCategory.setCategory(category);
                    flattenCategory.setDisplayCategory(displayCategory);
                    flattenCategory.setPage(page);
                    flattenCategory.setDisplayPage(true);
                    flattenCategories.add(flattenCategory);
                    displayCategory = false;
                }
            } else {
                // Single-page categories read page 0, so each category here needs at least one
                // page.
                FlattenCategory flattenCategory = new FlattenCategory();
                flattenCategory.setCategory(category);
                flattenCategory.setPage(category.getPages().get(0));
                flattenCategory.setDisplayCategory(true);
                flattenCategory.setDisplayPage(false);
                flattenCategories.add(flattenCategory);
            }

        }
        return flattenCategories;
    }

    public void syncMenuSilently() {
        // No dialogs and no cart clear up front; the cart changes only if the server returns new
        // data.
        syncMenu(null, true);
    }

    // Syncs the menu.
    public void syncMenu() {
        // User-started sync: clears the cart and shows the default progress message.
        syncMenu(getString(R.string.dlg_progress_synchronizing_menu), false);
    }

    public void syncMenu(final String progressMessage) {
        syncMenu(progressMessage, false);
    }

    public void syncMenu(final String progressMessage, final boolean silentSync) {
        // Marks processing and stops the idle timer, then GETs the menu sync endpoint. A
        // non-silent sync clears the cart and shows a progress dialog first. Every outcome except
        // the update-required one dismisses the dialog and clears processing, at once when silent
        // or when the user closes the result alert otherwise.
        processing = true;
        inactivityHandler.removeCallbacks(inactivityCallback);
        if (!silentSync) {
            onClearClick();
        }

        // Display progress dialog
        ProgressDialog shownDialog = null;
        if (progressMessage != null && !silentSync) {
            try {
                shownDialog = DialogHelper.showProgressDialog(MenuActivity.this, progressMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Copied into a final local so the response lambdas can dismiss this dialog, not the reset
        // dialog field.
        final ProgressDialog progressDialog = shownDialog;

        SharedPreferences preferences =
                getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long locationGroupId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);

        // Build URL
        String url = String.format(
                Locale.US,
                "/api/v5/companies/%d/menus/%d?locationGroupId=%d&locationId=%d&userId=%s",
                preferences.getLong("com.garbevia.bestring.pref.COMPANY_ID", 0),
                ShoppingCart.getInstance().getMenu().getId(),
                locationGroupId,
                locationId,
                String.valueOf(preferences.getLong("com.garbevia.bestring.pref.USER_ID", 0)));

        Response.Listener<MenuSyncResponse> listener = new Response.Listener<MenuSyncResponse>() {
            @Override
            public void onResponse(final MenuSyncResponse response) {
                // Stops if the activity is gone, and if the menu was unloaded while the request
                // was running.
                if (isFinishing() || isDestroyed()) return;
                if (ShoppingCart.getInstance().getMenu() == null) {
                    return;
                }

                // Devices where isWisePOSE is false get the update dialog when the server's
                // minimum version is above 539; processing stays set and nothing is saved.
                if (!EmvSwipeReader.isWisePOSE() && response.minApkVersion > 539) {
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    UpdateRequiredDialog dialog = UpdateRequiredDialog.newInstance();
                    dialog.show(getFragmentManager(), "UpdateRequiredDialog");
                    return;
                }

                if (response.code == FCSResponse.Code.OK) {

                    // Save Location Group in DB
                    LocationGroupDao locationGroupDao = new LocationGroupDao(MenuActivity.this);
                    // The location group is saved before the validity checks, so the result is
                    // stored even if the checks fail.
                    locationGroupDao.save(response.content.getLocationGroup());

                    // If location group is not active then show warning
                    if (!response.content.getLocationGroup().isActive()) {
                        warningMessage = getString(R.string.msg_error_inactive_location_group);
                        setWarningVisible(true);

                    } else if (!response.content.isValidUser()) {
                        // If user is not valid (not assigned to this menu) then show warning
                        warningMessage = getString(R.string.msg_error_invalid_user);
                        setWarningVisible(true);

                    } else if (!response.content.isValidLocation()) {
                        // If location is not active then show warning
                        warningMessage = getString(R.string.msg_error_invalid_location);
                        setWarningVisible(true);

                    } else {
                        // Check that the current menu is still assigned to the current location
                        boolean locationValid = false;
                        // The menu is valid only if some options entry pairs this menu with the
                        // stored location.
                        for (MenuLocationOptions menuLocationOptions : response.content.getMenuLocationOptions()) {
                            if (menuLocationOptions.getMenuId() == ShoppingCart.getInstance().getMenu().getId()
                                    && menuLocationOptions.getLocationId() == locationId) {
                                locationValid = true;
                                break;
                            }
                        }
                        if (!locationValid) {
                            warningMessage = getString(R.string.msg_error_invalid_location);
                            setWarningVisible(true);
                        } else if (response.content.getMenu().isArchived()) {
                            warningMessage = getString(R.string.dlg_error_menu_archived);
                            setWarningVisible(true);
                        } else {
                            // Everything is fine here.
                            setWarningVisible(false);
                        }
                    }

                    // Log Shared Preferences
                    int oldEMVSetup = preferences.getInt("com.garbevia.bestring.pref.EMV_SETUP", 0);
                    // The two setup values removed below are logged as changing to 0 before they
                    // are removed.
                    SettingsChangeLogUtils.logEmvSetupChange(MenuActivity.this, oldEMVSetup, 0);
                    int oldOrderSendingSetup = preferences.getInt("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", 0);
                    SettingsChangeLogUtils.logOrderSendingTypeChange(MenuActivity.this, oldOrderSendingSetup, 0);

                    // Load values in shared preferences
                    SharedPreferences.Editor editor = preferences.edit();
                    // The reverse UID flag is copied from the location group into preferences.
                    editor.putBoolean("com.garbevia.bestring.pref.REVERSE_UID_ENABLED", response.content.getLocationGroup().isReverseUIDEnabled());
                    editor.remove("com.garbevia.bestring.pref.EMV_SETUP");
                    editor.remove("com.garbevia.bestring.pref.ORDER_SENDING_SETUP");
                    editor.apply();

                    // Save Updated Menu in DB
                    MenuDao menuDao = new MenuDao(MenuActivity.this);
                    // The menu is saved first, because reloadMenuInShoppingCart reads it back from
                    // the database.
                    menuDao.save(response.content.getMenu());

                    // Save Updated Tender Type Options in DB
                    List<TenderTypeOptions> tenderTypeOptionsList = new ArrayList<>();
                    // Each tender options row is stamped with its menu and location ids before the
                    // list is saved.
                    for (MenuLocationOptions menuLocationOptions : response.content.getMenuLocationOptions()) {
                        menuLocationOptions.getTenderTypes().setMenuId(menuLocationOptions.getMenuId());
                        menuLocationOptions.getTenderTypes().setLocationId(menuLocationOptions.getLocationId());
                        tenderTypeOptionsList.add(menuLocationOptions.getTenderTypes());
                    }
                    TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(MenuActivity.this, FetchType.EAGER);
                    tenderTypeOptionsDao.saveList(tenderTypeOptionsList);

                    // Reload Shopping Cart with new Menu
                    reloadMenuInShoppingCart();

                    // Save new timestamp
                    SharedPreferences.Editor editor2 = preferences.edit();
                    // Stores the server timestamp and resets the order counter to 1 in a single
                    // apply.
                    editor2.putString("com.garbevia.bestring.pref.TIMESTAMP", response.timestamp);

                    // Reset Order Sequence Number
                    editor2.putLong("com.garbevia.bestring.pref.ORDER_COUNTER", 1);
                    editor2.apply();

                    // Dismiss progress dialog
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Non-silent syncs clear processing and hide the sync icon only after the
                    // success alert is closed.
                    if (!silentSync) {
                        // Show Success Message
                        DialogHelper.showOKAlert(
                                MenuActivity.this,
                                R.string.dlg_msg_sync_menu_success,
                                R.string.dlg_title_sync_menu_success,
                                (dialog, id) -> {
                                    processing = false;

                                    // Hide sync required menu item
                                    if (forceMenuSyncMenuItem != null) {
                                        forceMenuSyncMenuItem.setVisible(false);
                                    }
                                });
                    } else {
                        processing = false;
                    }

                } else if (response.code == FCSResponse.Code.UP_TO_DATE) {
                    // Same dismissal as the other paths, but without a null check; the try also
                    // catches a missing dialog.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!silentSync) {
                        // Names the static menu in the message when telling the user nothing
                        // changed.
                        DialogHelper.showOKAlert(MenuActivity.this,
                                getString(R.string.dlg_msg_up_to_date, menu.getName()),
                                R.string.dlg_title_up_to_date,
                                (dialog, id) -> processing = false);
                    } else {
                        processing = false;
                    }

                } else {
                    // Any other response code is a failure: it is logged with the server message
                    // and shown unless silent.
                    Log.e(TAG, "Server message: " + response.message);
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!silentSync) {
                        DialogHelper.showOKAlert(
                                MenuActivity.this,
                                R.string.dlg_msg_sync_menu_failed,
                                R.string.dlg_title_sync_menu_failed,
                                (dialog, id) -> processing = false);
                    } else {
                        processing = false;
                    }
                }
            }
        };

        Response.ErrorListener errorListener = error -> {
            // Network or parse errors from Volley take the same path as a failed response, with
            // the error shown by DialogHelper.
            Log.e(TAG, error.toString());
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!silentSync) {
                DialogHelper.showVolleyError(MenuActivity.this, R.string.dialog_error_title, error, (dialog, id) -> processing = false);
            } else {
                processing = false;
            }
        };

        // Sends the relative URL as a GET request parsed into MenuSyncResponse; both listeners run
        // once the request completes.
        VolleyManager.executeNewGsonRequest(
                Request.Method.GET,
                url,
                MenuSyncResponse.class,
                listener,
                errorListener);
    }

    private void reloadMenuInShoppingCart() {

        // Clear shopping cart
        ShoppingCart.getInstance().clear();

        // Reload menu from db
        MenuDao menuDao = new MenuDao(this, FetchType.EAGER);
        Menu dbMenu = new Menu();
        // The id is read from the cart after clear(), so clear() must leave the cart's menu in
        // place.
        long menuId = ShoppingCart.getInstance().getMenu().getId();
        dbMenu.setId(menuId);
        dbMenu = menuDao.findOneByExample(dbMenu);

        // Load current settings
        SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        long locationId = preferences.getLong("com.garbevia.bestring.pref.LOCATION_ID", 0);

        // Load tender type options
        TenderTypeOptionsDao tenderTypeOptionsDao = new TenderTypeOptionsDao(this, FetchType.EAGER);
        TenderTypeOptions tenderTypeOptions = new TenderTypeOptions();
        tenderTypeOptions.setLocationId(locationId);
        tenderTypeOptions.setMenuId(menuId);
        tenderTypeOptions = tenderTypeOptionsDao.findOneByExample(tenderTypeOptions);

        dbMenu.setLocationId(locationId);
        dbMenu.setTenderTypes(tenderTypeOptions);

        // Load Location Group
        LocationGroupDao locationGroupDao = new LocationGroupDao(this);
        LocationGroup locationGroup = new LocationGroup();
        locationGroup.setId(preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        locationGroup = locationGroupDao.findOneByExample(locationGroup);

        // Load custom fees
        CustomFeeDao customFeeDao = new CustomFeeDao(this);
        CustomFee customFeeExample = new CustomFee();
        customFeeExample.setLocationGroupId(locationGroup.getId());
        customFeeExample.setEnabled(true);
        customFeeExample.setDeleted(false);
        List<CustomFee> customFees = customFeeDao.findByExample(customFeeExample);
        List<CustomFee> activeCustomFees = new ArrayList<>();
        if (customFees != null && customFees.size() > 0) {
            CustomFeeSettingsDao customFeeSettingsDao = new CustomFeeSettingsDao(this);
            // Same rule as in buildScreen: a fee counts as active unless its per-menu-location
            // setting is disabled.
            Map<Long, CustomFeeSettings> customFeeSettingMap = customFeeSettingsDao.getCustomFeeSettingsByMenuLocationAsMap(locationId, dbMenu.getId());
            for (CustomFee customFee : customFees) {
                CustomFeeSettings setting = customFeeSettingMap.get(customFee.getId());
                if (setting == null || setting.isEnabled()) {
                    activeCustomFees.add(customFee);
                }
            }
        }

        // Initialize Menu on Shopping Cart
        ShoppingCart.getInstance().initialize(dbMenu, activeCustomFees);
        ShoppingCart.getInstance().setFixedTipEnabled(locationGroup.isFixedTipEnabled());
        ShoppingCart.getInstance().setFixedTipPercentage(locationGroup.getFixedTipPercentage());

        // The title here uses the menu's own sending type, while onResume uses the locally stored
        // one.
        OrderSendingType orderSendingType = dbMenu.getOrderSendingType();
        if (sendingTypeMenuItem != null) {
            if (orderSendingType == OrderSendingType.REAL_TIME) {
                sendingTypeMenuItem.setTitle(R.string.action_real_time);
            } else if (orderSendingType == OrderSendingType.BATCH) {
                sendingTypeMenuItem.setTitle(R.string.action_batch);
            } else {
                sendingTypeMenuItem.setTitle(R.string.action_auto);
            }
        }

        // Registers the cloud tab receiver only if none is registered, so a sync while resumed
        // does not register a second one.
        if (dbMenu.isTabEnabled() && dbMenu.isCloudTabEnabled() && tabCountListener == null) {
            tabCountListener = getTabCountReceiver();
            registerReceiver(tabCountListener, new IntentFilter("com.garbevia.bestring.broadcast.CLOUD_TABS_COUNT"));
        }

        if (standaloneMenuItem != null) {
            standaloneMenuItem.setVisible(dbMenu.isStandaloneEnabled());
        }

        // disable rfid data if current menu configured to do so
        setRfidReaderDisabled(dbMenu.getTenderTypes().getOpenLoop().isRfidReaderDisabled());

        // Update UI
        updateMenuData();
    }

    private BroadcastReceiver getTabCountReceiver() {
        // Recounts the tabs when a cloud tab count broadcast arrives. The local count is included
        // only when tabs are enabled, and the cloud count is always added.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver can fire before views are bound or after the menu is unloaded; both
                // cases are ignored.
                if (btnTab == null || menu == null) {
                    return;
                }
                long tabCounter = menu.isTabEnabled() ? new TabDao(context).getTabsCount(menu.getId(), menu.getLocationId()) : 0;
                CloudTabDao cloudTabDao = new CloudTabDao(context);
                SharedPreferences preferences = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", MODE_PRIVATE);
                tabCounter += cloudTabDao.getTabsCount(menu.getId(), preferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
                btnTab.setText(getString(R.string.btn_tabs_amount, tabCounter));
            }
        };
    }

    private BroadcastReceiver getForceMenuSyncReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only reveals the sync-required icon; the sync itself waits for the user or the
                // idle timer.
                if (forceMenuSyncMenuItem != null) {
                    forceMenuSyncMenuItem.setVisible(true);
                }
            }
        };
    }

    private BroadcastReceiver getForceMenuSyncImmediatelyReceiver() {
        // Chooses how to run a forced sync from the activity in front. If the cart screen's
        // private processing field, read by reflection, is true, only isForceSyncing is set. If
        // this menu screen is in front, it syncs when the checkpoints show an update is due. Any
        // other case, including a cart screen that is not processing or a failed reflection read,
        // starts a new MenuActivity with CLEAR_TOP and finishes the screen in front.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Activity activity = getCurrentActivity();
                if (activity instanceof ShoppingCartActivity) {
                    try {
                        Field processingField = ShoppingCartActivity.class.getDeclaredField("processing");
                        processingField.setAccessible(true);
                        if ((Boolean) processingField.get(activity)) {
                            isForceSyncing = true;
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (activity instanceof MenuActivity) {
                    // Don't force unnecessary syncs, wait until UI update is actually required
                    if (ShoppingCart.getInstance().getMenu() != null && ShoppingCart.getInstance().getMenu().getUpdateCheckpoint() > ShoppingCart.getInstance().getMenu().getTenderTypes().getUpdateCheckpoint()) {
                        isForceSyncing = true;
                        syncMenu(getString(R.string.dlg_msg_force_sync_menu));
                    }
                } else {
                    isForceSyncing = true;
                    Intent syncIntent = new Intent(context, MenuActivity.class);
                    // CLEAR_TOP brings the menu screen back to the top; PREVIOUS_ACTIVITY_CLOSED
                    // later makes Change Menu reopen the menu list.
                    syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    syncIntent.putExtra("com.garbevia.bestring.extra.MENU_ID", menu != null ? menu.getId() : null);
                    syncIntent.putExtra("com.garbevia.bestring.extra.PREVIOUS_ACTIVITY_CLOSED", true);
                    context.startActivity(syncIntent);
                    // The old foreground screen is finished so it does not stay under the new menu
                    // screen.
                    if (activity != null && !(activity instanceof MenuActivity)) {
                        activity.finish();
                    }
                }
            }
        };
    }

    private Activity getCurrentActivity() {
        // Reads the framework's internal ActivityThread through reflection: it takes the
        // mActivities map and returns the first record whose paused flag is false. Any reflection
        // failure returns null, and with several unpaused records the map's iteration order
        // decides.
        Activity currentActivity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentActivity;
    }

    private void unloadMenu() {
        // Clears the cart and initializes it with no menu, re-enables the RFID reader and resets
        // the application's locked menu id to 0.
        ShoppingCart.getInstance().clear();
        ShoppingCart.getInstance().initialize(null, null);
        setRfidReaderDisabled(false);
        ((BestRingApp) getApplicationContext()).setLockedMenuId(0L);
    }

    /**
     * Refreshes the application-scoped clerk-lock marker from the current menu.
     * 0 when clerk lock is off.
     */
    private void refreshClerkLockMarker() {
        ((BestRingApp) getApplicationContext()).setLockedMenuId(
                (menu != null && menu.isClerkLockEnabled() && menu.getClerkLockCode() != null)
                        ? menu.getId() : 0L);
    }

    //endregion auxiliary private methods

    //region Reset Device support methods
    @Override
    public void onDeviceReset() {
        // The reset has finished: the progress dialog and its 20 s fallback are both cancelled in
        // dismissProgressDialog.
        FirebaseLogUtils.getInstance().logEvent("MenuActivity_onDeviceReset");
        dismissProgressDialog();
        if (isPayHereClicked) {
            afterPayHereClick();
        }
    }

    private void triggerEmvReset() {
        // Shows the dialog, resets the reader and schedules a 20000 ms fallback in case
        // onDeviceReset never arrives. Whichever comes first cancels the other through
        // dismissProgressDialog.
        progressDialog = DialogHelper.showProgressDialog(MenuActivity.this, "resetting reader, stand by");
        progressDialog.show();
        FCSDeviceManager.getEmvSwipeReader().resetDevice();
        dismissProgressDialogHandler = new Handler();
        dismissProgressDialogHandler.postDelayed(() -> {
            dismissProgressDialog();
            if (isPayHereClicked) {
                afterPayHereClick();
            }
        }, 20000L);
    }

    private void dismissProgressDialog() {
        try {
            if (dismissProgressDialogHandler != null) {
                // Removing the pending fallback means a later dismissal cannot also run the
                // pay-here continuation.
                dismissProgressDialogHandler.removeCallbacksAndMessages(null);
                dismissProgressDialogHandler = null;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                // The dialog is dismissed only while the activity is alive; otherwise the
                // reference is kept.
                if (!isDestroyed()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion Reset Device support methods

    @Override
    public void onMultiProductDiscountPromotionClick(DisplayMultiProductDiscountPromotion displayMultiProductDiscountPromotion) {
        // Hide promotions list and show selection area for chosen promotion
        multiProductDiscountPromotionsView.setVisibility(View.GONE);
        // Works on a clone, so the slots being filled do not change the tile's own promotion until
        // the group completes and the clone replaces the tile.
        currentdisplayMultiProductDiscountPromotion = displayMultiProductDiscountPromotion.clone();
        // Render group empty slots and selection UI
        int groupSize = displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getGroupSize();
        // Show the multi-product discount promotion selection UI
        multiProductDiscountPromotionSelectionView.setVisibility(View.VISIBLE);
        // reset counters for available products according to promotion restrictions
        resetProductCountersForPromotion(displayMultiProductDiscountPromotion);
        // All tile counters are zeroed and tiles outside the promotion are disabled, so the
        // counters now show slot picks instead of cart quantities.
        filterProductsByMultiProductDiscountPromotion();
        if (productsAdapter != null) {
            productsAdapter.notifyDataSetChanged();
        }
        // Clear any previously rendered group elements
        GridLayout productsView = findViewById(R.id.multi_product_discount_promotion_products);
        // Clears any leftover cells from an earlier selection before the new empty group is drawn.
        productsView.removeAllViews();
        // Initialize via unified refresh logic to ensure consistent decoration
        List<DisplayProduct> emptyGroup = new ArrayList<>();
        // Example: group size 3 creates three blank DisplayProducts, which the panel shows as
        // three empty cells.
        for (int i = 0; i < groupSize; i++) {
            emptyGroup.add(new DisplayProduct());
        }
        currentdisplayMultiProductDiscountPromotion.setDisplayProductGroup(emptyGroup);
        refreshMultiProductDiscountPromotionSelection();
        // Disable pay until group completes
        updatePayHereButton();
    }

    /**
     * Refreshes the multi-product discount promotion selection view rendering based on the
     * currentdisplayMultiProductDiscountPromotion. Call this after modifying
     * currentdisplayMultiProductDiscountPromotion.getDisplayProductGroup() so the UI visually
     * reflects empty/filled slot changes.
     */
    public void refreshMultiProductDiscountPromotionSelection() {
        // Makes the panel visible in case it is refreshed before being shown.
        View selectionView = findViewById(R.id.multi_product_discount_promotion_selection);
        if (selectionView != null && selectionView.getVisibility() != View.VISIBLE) {
            selectionView.setVisibility(View.VISIBLE);
        }

        GridLayout productsView = findViewById(R.id.multi_product_discount_promotion_products);
        if (productsView == null) {
            return; // nothing to update if the product container isn't present
        }
        productsView.removeAllViews();
        // Rebuilt from scratch on each call as a two-column grid, one cell per slot in group
        // order.
        productsView.setColumnCount(2);

        List<DisplayProduct> group = currentdisplayMultiProductDiscountPromotion.getDisplayProductGroup();
        int promotionGroupSize = currentdisplayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getGroupSize();
        int totalSlots = promotionGroupSize;
        int populated = 0;
        // Example: a group of 3 with two filled slots gives the title "Select product 2 of 3".
        for (DisplayProduct g : group) if (g != null && g.getProduct() != null) populated++;
        multiProductDiscountPromotionSelectionTitle.setText(String.format("Select product %d of %s", populated, totalSlots));
        float textSize = getResources().getDimension(R.dimen.multi_product_selection_title_text_size);
        multiProductDiscountPromotionSelectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int cellWidth = (int) getResources().getDimension(R.dimen.multi_product_selection_item_width);
        int cellHeight = (int) getResources().getDimension(R.dimen.multi_product_selection_item_height);
        int buttonMargin = (int) getResources().getDimension(R.dimen.multi_product_selection_item_margin);
        for (int i = 0; i < group.size(); i++) {
            DisplayProduct dp = group.get(i);
            View item = LayoutInflater.from(this).inflate(R.layout.item_multi_product_selection, productsView, false);
            LinearLayout itemBg = (LinearLayout)item.findViewById(R.id.multi_product_selection_layout);
            LinearLayout btnBg = (LinearLayout)item.findViewById(R.id.btn_multi_product_selection);
            TextView tv = (TextView) item.findViewById(R.id.multi_product_selection_name);
            TextView tvp = (TextView) item.findViewById(R.id.multi_product_selection_price);
            // The same dark color fills the cell and its inner button. For a StateListDrawable,
            // only the drawable of its current state is recolored.
            final int color = ContextCompat.getColor(this, R.color.shopping_cart_item_background_dark);
            Drawable d1 = itemBg != null ? itemBg.getBackground() : null;
            if (d1 instanceof StateListDrawable) {
                Drawable current = ((StateListDrawable) d1).getCurrent();
                if (current instanceof GradientDrawable) {
                    ((GradientDrawable) current).setColor(color);
                }
            } else if (d1 instanceof GradientDrawable) {
                ((GradientDrawable) d1).setColor(color);
            }
            // set matching fill color of centered button
            Drawable d2 = btnBg != null ? btnBg.getBackground() : null;
            if (d2 instanceof StateListDrawable) {
                Drawable current2 = ((StateListDrawable) d2).getCurrent();
                if (current2 instanceof GradientDrawable) {
                    ((GradientDrawable) current2).setColor(color);
                }
            } else if (d2 instanceof GradientDrawable) {
                ((GradientDrawable) d2).setColor(color);
            }

            // Apply style similar to Product name text views to be consistent
            tv.setSingleLine(false);
            tv.setMaxLines(3);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.multi_product_selection_item_text_size));

            // price view settings
            tvp.setSingleLine(true);
            tvp.setGravity(Gravity.CENTER);
            tvp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.items_subtext_size));

            // Slots hold DisplayProduct objects, with empty ones having no product, so dp itself
            // must not be null.
            Product p = dp.getProduct();
            if (p != null) {
                String name = p.getDisplayName() == null ? "" : p.getDisplayName();
                String price = "";
                if (p.getDisplayPrice() != null) {
                    price = DisplayPriceFormatter.format(p.getDisplayPrice(), ShoppingCart.getInstance().getShoppingCartCurrency());
                }
                tv.setText(name);
                tvp.setText(price);
            } else {
                // Empty slots get placeholder text and no price.
                tv.setText("\u200B");
                tvp.setText("");
            }

            // Fixed cell size and margins from dimension resources, so filled and empty cells line
            // up.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cellWidth;
            params.height = cellHeight;
            params.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
            item.setLayoutParams(params);

            // Pad the inner button horizontally
            if (btnBg != null) {
                int horizontalPadding = (int) getResources().getDimension(R.dimen.multi_product_selection_item_padding);
                btnBg.setPadding(horizontalPadding, btnBg.getPaddingTop(), horizontalPadding, btnBg.getPaddingBottom());
            }
            productsView.addView(item);
        }
    }

    private void clearCurrentMultiProductDiscountPromotionSelection() {
        // Cancels the selection without touching the cart: each filled slot lowers the first
        // matching tile counter by one, the slot is emptied, and then the panel hides.
        if (currentdisplayMultiProductDiscountPromotion == null) {
            return;
        }
        // Clear internal group
        List<DisplayProduct> group = currentdisplayMultiProductDiscountPromotion.getDisplayProductGroup();
        for (int i = 0; i < group.size(); i++) {
            DisplayProduct g = group.get(i);
            if (g == null || g.getProduct() == null) {
                continue;
            }
            // Decrement product counter in displayProducts
            for (int j = 0; j < displayProducts.size(); j++) {
                DisplayProduct dp = displayProducts.get(j);
                if (dp.getProduct() != null && g.getProduct() != null && dp.getProduct().getId() == g.getProduct().getId()) {
                    // The counter is lowered without a floor, unlike the minus path.
                    dp.setCounter(dp.getCounter() - 1);
                    displayProducts.set(j, dp);
                    break;
                }
            }
            group.set(i, new DisplayProduct());
        }
        // Hide selection view and show promotions
        multiProductDiscountPromotionsView.setVisibility(View.VISIBLE);
        multiProductDiscountPromotionSelectionView.setVisibility(View.GONE);
        // Cleared before the refresh, so counters sync from the cart again.
        currentdisplayMultiProductDiscountPromotion = null;

        // Refresh product list and cart UI
        refreshDisplayProducts();
        updatePayHereButton();
    }

    // Refreshes displayProducts based on the current selected pagination (category or category page)
    // and then resets product counters from the shopping cart items so counters reflect
    // quantities independent of how the pagination was selected.
    private void refreshDisplayProducts() {
        // Portrait mode reselects the stored flattened page, or the first flattened page of the
        // stored category; other builds reselect the category, deriving it from the flattened
        // entry if needed.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            if (selectedFlattenCategory != null) {
                onPageSelected(selectedFlattenCategory);
            } else if (selectedCategory != null) {
                // Fallback: if only the category is known, find its first flattened page
                for (FlattenCategory fc : flattenCategories) {
                    // Categories are matched by id, and the first flattened entry of that category
                    // is its first page.
                    if (fc.getCategory().getId() == selectedCategory.getId()) {
                        selectedFlattenCategory = fc;
                        onPageSelected(fc);
                        break;
                    }
                }
            }
        } else {
            if (selectedCategory != null) {
                onPageSelected(selectedCategory);
            } else if (selectedFlattenCategory != null) {
                // Fallback: if only the flattened page is known, derive the Category and update selectedCategory
                selectedCategory = selectedFlattenCategory.getCategory();
                onPageSelected(selectedCategory);
            }
        }

        // Finally sync all counters from shopping cart items
        syncDisplayProductCounters();
    }

    // Rebuilds counters on all displayed products from ShoppingCart items so the UI
    // counters are consistent with the shopping cart (independent of pagination selection).
    private void syncDisplayProductCounters() {
        // Returns without changes when the list or the cart is missing.
        if (displayProducts == null || ShoppingCart.getInstance() == null) {
            return;
        }
        // If a selection is in progress, do not reset/overwrite counters here.
        // The selection code manages group/UI and counters.
        if (isAddingMultiProductDiscountPromotionItem()) {
            // An open selection owns the counters, which show slot picks, so cart counts must not
            // overwrite them.
            return;
        }

        // Build counts by product id from the current shopping cart items
        List<ShoppingCartItem> cartItems = ShoppingCart.getInstance().getShoppingCartItems();
        if (cartItems == null) {
            return;
        }
        // Example: cart lines for product 4 with quantities 2 and 1 give counter 3; products not
        // in the cart get 0.
        Map<Long, Integer> counts = new HashMap<>();
        for (ShoppingCartItem sci : cartItems) {
            if (sci.getProduct() == null) {
                continue;
            }
            Long pid = sci.getProduct().getId();
            int current = counts.containsKey(pid) ? counts.get(pid) + sci.getQuantity() : sci.getQuantity();
            counts.put(pid, current);
        }
        for (DisplayProduct dp : displayProducts) {
            if (dp == null || dp.getProduct() == null) {
                continue;
            }
            Integer c = counts.get(dp.getProduct().getId());
            if (c != null) {
                dp.setCounter(c);
            } else {
                dp.setCounter(0);
            }
        }
    }

    /**
     * Resets counters for any DisplayProduct that is restricted to the provided promotion.
     * This ensures that when a promotion is active, all its restricted product tiles show 0.
     */
    private void resetProductCountersForPromotion(DisplayMultiProductDiscountPromotion promotion) {
        // The restriction list only decides whether to act. When it is non-empty, every displayed
        // tile's counter becomes 0; when it is null or empty, nothing changes.
        if (promotion == null || promotion.getMultiProductDiscountPromotion() == null || displayProducts == null) {
            return;
        }
        List<Long> restricted = promotion.getMultiProductDiscountPromotion().getProductCatalogIds();
        if (restricted == null || restricted.isEmpty()) {
            return;
        }
        for (DisplayProduct dp : displayProducts) {
            if (dp == null || dp.getProduct() == null) {
                if (dp != null) {
                    dp.setCounter(0);
                }
                continue;
            } else if (dp.getProduct() != null) {
                dp.setCounter(0);
            }
        }
    }

    // Update display product counter in the main DisplayProduct list so the UI reflects quantity
    private void updateProductCounterInDisplayProducts(DisplayProduct displayProduct, int delta) {
        // Adds delta to the first displayed tile with the same product id; tiles are matched by
        // product id, not by object.
        if (displayProduct == null || displayProduct.getProduct() == null) {
            return;
        }
        if (displayProducts == null) {
            return;
        }
        for (DisplayProduct dp : displayProducts) {
            if (dp == null || dp.getProduct() == null) {
                continue;
            }
            if (dp.getProduct().getId() == displayProduct.getProduct().getId()) {
                dp.setCounter(dp.getCounter() + delta);
                return;
            }
        }
    }

    // Recompute counters from the current group (used after removal to keep displayProducts consistent)
    private void updateAllProductCountersFromGroup() {
        // Counters mirror the slot group, not the cart. Example: slots [A, empty, A] make A show 2
        // and every other tile 0.
        if (currentdisplayMultiProductDiscountPromotion == null || displayProducts == null) {
            return;
        }
        List<DisplayProduct> group = currentdisplayMultiProductDiscountPromotion.getDisplayProductGroup();
        if (group == null) {
            return;
        }
        Map<Long, Integer> counts = new HashMap<>();
        for (DisplayProduct gd : group) {
            if (gd == null || gd.getProduct() == null) {
                continue;
            }
            Long pid = gd.getProduct().getId();
            if (pid == null) {
                continue;
            }
            Integer c = counts.get(pid);
            counts.put(pid, c == null ? 1 : c + 1);
        }
        // Update displayProducts counters to match counts (absent -> 0)
        for (DisplayProduct dp : displayProducts) {
            if (dp == null || dp.getProduct() == null) {
                continue;
            }
            Long pid = dp.getProduct().getId();
            if (pid == null) {
                continue;
            }
            Integer c = counts.get(pid);
            if (c != null) {
                dp.setCounter(c);
            } else {
                dp.setCounter(0);
            }
        }
    }
}
