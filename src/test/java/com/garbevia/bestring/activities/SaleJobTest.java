/*
 * Drives the newer screens from a tablet that is already logged in. setUp writes the login
 * preferences and runs the location group, user, menu and location syncs against the
 * BackendServer; each test then opens MenuActivity, fills ShoppingCart and pays in
 * ShoppingCartActivity. A paid order is stored by HistoricalOrderDao as BATCHED and becomes SENT
 * once upload() has run BatchedOrderUploadService until it stops itself, after which tests read
 * the order the server received. waitFor spends real time while network and background work
 * finish, and advanceUntil moves the main looper's clock for the card reader's timed steps.
 * tearDown unplugs any card reader and resets EmvSwipeReader's static controllers.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.printutils.ReceiptPrinterManager.PrinterRole;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.services.CashlessTagListService;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvReaderStateMachine;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import printer.StarPrinter;

/**
 * Sales as a clerk makes them once login has chosen company 1, group 10, alice, Main Bar and the
 * Bar Menu: tap a product (or fill a combo), open the cart, pay cash, by a wristband's QR code or
 * by a card swiped at the cart, and the order is kept and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobTest {

    /**
     * Used as the prefix of both the preferences file name and every key written to it, so keys
     * written here must keep the same prefix as the keys the app reads.
     */
    private static final String PREF = "com.garbevia.bestring.pref.";

    private BackendServer server;
    /**
     * Taken when the test instance is constructed, and JUnit constructs a new instance for each
     * test, so each test gets its own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by plugInCardReader; tearDown treats a non-null value as a reader that has to be
     * unplugged.
     */
    private UsbDevice cardReader;

    @Before
    public void setUp() throws Exception {
        // Every test uses the same port, so the server must be stopped in tearDown before the next
        // test starts it again.
        server = BackendServer.start(8181);
        // What company login, LocationGroupListActivity, UserLoginActivity, LocationListActivity
        // and MenuListActivity leave behind.
        app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
                .putLong(PREF + "TABLET_ID", 42).putLong(PREF + "COMPANY_ID", 1)
                .putString(PREF + "COMPANY_NAME", "Larkspur Hospitality").putBoolean(PREF + "LOGGED_IN", true)
                .putLong(PREF + "LOCATION_GROUP_ID", 10).putString(PREF + "LOCATION_GROUP_NAME", "Main Venue")
                .putBoolean(PREF + "LOCATION_GROUP_CHOSEN", true).putLong(PREF + "ORDER_COUNTER", 1)
                .putLong(PREF + "USER_ID", 1000).putString(PREF + "USER_NAME", "alice")
                .putLong(PREF + "LOCATION_ID", 100).putString(PREF + "LOCATION_NAME", "Main Bar")
                .putLong(PREF + "MENU_ID", 500).commit();
        // Each sync is run to completion before the next one starts; the company id 1 and location
        // group id 10 passed here match the stored preferences.
        download(l -> DownloadUtils.syncLocationGroups(app, 1, l));
        download(l -> DownloadUtils.syncUsers(app, 1, 10, false, l));
        download(l -> DownloadUtils.syncMenus(app, 1, 10, l));
        download(l -> DownloadUtils.syncLocations(app, 1, 10, l));
    }

    @After
    public void tearDown() {
        if (cardReader != null) {
            // Unplugged, so the reader's state does not carry over to the next test.
            shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(cardReader);
            // Both the removal from UsbManager and the detach broadcast are needed: the first
            // changes the device list, the second tells the app.
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cardReader));
            ShadowLooper.idleMainLooper();
            // The reader's SDK controllers are kept in statics of EmvSwipeReader and call back the
            // EmvSwipeReader that first opened them: this test's, which the next test's application
            // replaces. Forgotten, so the next test's reader binds them to itself, as in a new process.
            ReflectionHelpers.setStaticField(EmvSwipeReader.class, "bbDeviceController", null);
            ReflectionHelpers.setStaticField(EmvSwipeReader.class, "otaController", null);
        }
        server.stop();
    }

    @Test
    public void cashSaleIsStoredUploadedAndEmptiesTheCart() {
        // Pays for one Lager with a $10 bill and no receipt.
        ShoppingCartActivity cart = payCashForLager(R.id.option_no_receipt);
        // The finished sale is stored once, as BATCHED, with a total of 6.50.
        HistoricalOrder stored = storedOrder(OrderStatus.BATCHED);

        // The upload service OrderManager started sends the batched order to the order handler.
        assertTrue(startedServices().contains(BatchedOrderUploadService.class.getName()));
        // Without this run of the upload service, the order would stay batched and the server
        // would have none.
        upload();
        assertEquals(0, new BatchedOrderDao(app).getBatchedOrdersCount());
        List<JsonObject> orders = server.state().getOrders();
        assertEquals(1, orders.size());
        JsonObject sent = orders.get(0).getAsJsonObject("order");
        // The uploaded order keeps the id under which it was stored.
        assertEquals(stored.getOrderId(), sent.get("orderId").getAsString());
        assertEquals(2001, sent.getAsJsonArray("items").get(0).getAsJsonObject().get("productId").getAsLong());
        JsonObject payment = sent.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("CASH", payment.get("type").getAsString());
        // A $10 bill against 6.50 leaves 3.50 of change; compareTo ignores scale, so 3.5 and 3.50
        // both pass.
        assertEquals(0, new BigDecimal("3.50").compareTo(payment.get("changeDue").getAsBigDecimal()));
        // A successful upload moves the stored order from BATCHED to SENT.
        assertEquals(OrderStatus.SENT, new HistoricalOrderDao(app).findAll().get(0).getStatus());

        DialogFragment complete = (DialogFragment) cart.getFragmentManager().findFragmentByTag("PaymentCompleteDialog");
        // Dismissing the payment-complete dialog finishes the cart screen, which leaves the shared
        // cart empty.
        tap(complete.getDialog().findViewById(R.id.btn_dismiss));
        assertTrue(cart.isFinishing());
        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
    }

    @Test
    public void cashSaleWhileTheBackEndIsDownIsKeptUntilItCanBeSent() throws Exception {
        // The sale itself needs no back end; its upload waits until the order handler answers.
        server.stop();
        payCashForLager(R.id.option_no_receipt);
        storedOrder(OrderStatus.BATCHED);
        upload();
        // After the failed upload, the order is still counted as batched.
        assertEquals("kept for a later upload", 1, new BatchedOrderDao(app).getBatchedOrdersCount());

        // Restarted on the same port, so the next upload reaches it with no change to the app.
        server = BackendServer.start(8181);
        upload();
        assertEquals(0, new BatchedOrderDao(app).getBatchedOrdersCount());
        assertEquals(1, server.state().getOrders().size());
        // After the second upload, the one stored order is SENT.
        storedOrder(OrderStatus.SENT);
    }

    /**
     * The phone path (bool/portrait_only true on a phone-sized screen): the screens lock to
     * portrait, the menu shows the flattened category strip, modifiers and combos are chosen on
     * their own screens, the payment-complete view has its dismiss button, and the app icon opens
     * the login information.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void phoneSaleThroughTheStripModifierAndComboScreens() {
        // The back office adds a Grill category: a burger with modifiers and a combo of it and a side.
        server.state().updateMenu(500, menu -> menu.getAsJsonArray("categories").add(JsonParser.parseString(
                "{id: 602, name: 'Grill', pages: [{id: 613, name: 'Grill', displayProducts: ["
                + "{pageProductType: 'PRODUCT', product: {id: 2007, productCatalogId: 12007, displayName: 'Burger',"
                + " price: 10.0, displayPrice: 10.0, taxRate: 8.25, productClass: 'REGULAR', modifiers: ["
                + "{id: 3001, name: 'Cheese', price: 1.0}, {id: 3002, name: 'Bacon', price: 1.5}]}},"
                + "{pageProductType: 'PRODUCT', product: {id: 2008, productCatalogId: 12008, displayName: 'Burger Meal',"
                + " price: 13.0, displayPrice: 13.0, taxRate: 8.25, productClass: 'COMBO', modifiers: [], selections: ["
                + "{id: 4001, displayText: 'Main', products: [2007]}, {id: 4002, displayText: 'Side', products: [2005, 2006]}]}}"
                + "]}]}")));
        // Re-synced so the tablet's copy of menu 500 includes the Grill category added on the
        // server above.
        download(l -> DownloadUtils.syncMenus(app, 1, 10, l));

        // The launcher and the login chain lock to portrait.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // portrait() fails the test if any screen in the chain has not requested portrait
        // orientation.
        portrait(Robolectric.buildActivity(AppInitializationActivity.class).setup().get());
        portrait(Robolectric.buildActivity(CompanyLoginActivity.class).setup().get());
        portrait(Robolectric.buildActivity(LocationGroupListActivity.class).setup().get());
        portrait(Robolectric.buildActivity(UserLoginActivity.class).setup().get());
        LocationListActivity locations = portrait(Robolectric.buildActivity(LocationListActivity.class).setup().get());
        ListView list = locations.findViewById(R.id.list_view);
        // Clicks every row whose label is Main Bar; the click starts MenuListActivity, whose
        // intent is read next.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Main Bar".equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent menuList = shadowOf(locations).getNextStartedActivity();
        MenuListActivity menus = portrait(Robolectric.buildActivity(MenuListActivity.class, menuList).setup().get());
        MenuActivity menu = portrait(Robolectric.buildActivity(MenuActivity.class,
                shadowOf(menus).getNextStartedActivity()).setup().get());

        // The flattened strip: Drinks' Beer and Wine pages, Food, Grill.
        RecyclerView strip = menu.findViewById(R.id.category_page_list);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.category_list).getVisibility());
        // Four entries: Drinks' Beer and Wine pages, then Food and Grill, in that order, so Grill
        // is at position 3.
        assertEquals(4, strip.getAdapter().getItemCount());
        tapProduct(menu, "Lager");

        // The strip is scrolled to position 3 and laid out first, because
        // findViewHolderForAdapterPosition returns only holders that are on screen.
        strip.scrollToPosition(3);
        ShadowLooper.idleMainLooper();
        tap(strip.findViewHolderForAdapterPosition(3).itemView);
        tapProduct(menu, "Burger");
        // On the phone, a product with modifiers opens ModifiersActivity for a result instead of
        // adding straight to the cart.
        ShadowActivity.IntentForResult modifiers = shadowOf(menu).getNextStartedActivityForResult();
        Activity modifiersScreen = portrait(Robolectric.buildActivity(ModifiersActivity.class, modifiers.intent).setup().get());
        ListView modifierList = modifiersScreen.findViewById(R.id.list_view);
        // Row 0 is Cheese, the first modifier of Burger.
        modifierList.performItemClick(modifierList.getChildAt(0), 0, 0);
        tap(modifiersScreen.findViewById(R.id.btn_ok));
        // The screen's result is delivered back to the menu, which then adds Burger with Cheese to
        // the cart.
        returnResult(menu, modifiers, modifiersScreen);

        tapProduct(menu, "Burger Meal");
        ShadowActivity.IntentForResult details = shadowOf(menu).getNextStartedActivityForResult();
        Activity detailsScreen = portrait(Robolectric.buildActivity(SelectProductDetailsActivity.class, details.intent).setup().get());
        RecyclerView selections = detailsScreen.findViewById(R.id.combo_selections);
        ViewGroup main = selections.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selection_items);
        // The first item of the Main selection is Burger; its modifiers then appear in the same
        // row, and child 1 there is Bacon.
        tap(main.getChildAt(0));
        ViewGroup burgerModifiers = selections.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.modifiers);
        tap(burgerModifiers.getChildAt(1));
        ViewGroup side = selections.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selection_items);
        // The first item of the Side selection is the one the cart later shows as Fries.
        tap(side.getChildAt(0));
        tap(detailsScreen.findViewById(R.id.btn_ok));
        returnResult(menu, details, detailsScreen);

        // The cart holds each line with its choices.
        Intent cartIntent = payHere(menu);
        StringBuilder lines = new StringBuilder();
        for (ShoppingCartItem item : ShoppingCart.getInstance().getShoppingCartItems()) {
            lines.append(item.getProduct().getDisplayName()).append(": ").append(item.getDetailsAsString()).append("; ");
        }
        // Each line is written as its name, a colon and its details; the combo's details put its
        // choices on separate lines, and Lager has none.
        assertEquals("Lager: ; Burger: Cheese (+$1.00); Burger Meal: Burger (Bacon (+$1.50))\nFries; ", lines.toString());

        // A cash sale ends on the phone's payment-complete view, closed by its own button.
        ShoppingCartActivity cart = portrait(Robolectric.buildActivity(ShoppingCartActivity.class, cartIntent).setup().get());
        // The first denomination button is the $100 bill.
        payCash(cart, 0, R.id.option_no_receipt); // $100
        DialogFragment complete = (DialogFragment) cart.getFragmentManager().findFragmentByTag("PaymentCompleteDialog");
        View dismiss = complete.getDialog().findViewById(R.id.btn_dismiss);
        // On the phone, the payment-complete view shows its own dismiss button.
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        tap(dismiss);
        assertTrue(cart.isFinishing());
        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());

        // The app icon opens the login information.
        tap(menu.findViewById(R.id.toolbar_app_icon));
        // The login information opens as a fragment tagged LoginInformationDialog.
        assertNotNull(menu.getFragmentManager().findFragmentByTag("LoginInformationDialog"));
    }

    private static <A extends Activity> A portrait(A screen) {
        // The simple class name is the assertion's message, so a failure names the screen that did
        // not lock.
        assertEquals(screen.getClass().getSimpleName(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        return screen;
    }

    /** Hands what the started screen finished with back to the menu. */
    private static void returnResult(MenuActivity menu, ShadowActivity.IntentForResult started, Activity screen) {
        // The screen must have finished before its result code and intent mean anything.
        assertTrue(screen.isFinishing());
        // Delivers the finished screen's result code and intent to the menu as the answer to the
        // request that started it.
        shadowOf(menu).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cashSaleReceiptAndDrawerKickArriveAtTheStarPrinter() throws Exception {
        // The printer is stopped in finally so a failed assertion does not leave it running for
        // later tests.
        StarPrinter printer = StarPrinter.start("127.0.0.1", null);
        try {
            // What PrinterSetupActivity stores when the printer found at 127.0.0.1 becomes the receipt printer.
            app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
                    .putString(PrinterRole.RECEIPT.getAddressKey(), "127.0.0.1")
                    .putString(PrinterRole.RECEIPT.getModelKey(), ReceiptPrinterManager.MODEL_STAR_LINE)
                    .putString(PrinterRole.RECEIPT.getNameKey(), StarPrinter.MODEL)
                    .putString(ReceiptPrinterManager.PREF_PRINTER_MAC_ADDRESS, "02:00:00:00:91:00")
                    .putString(ReceiptPrinterManager.PREF_PRINTER_PORT_MODEL, "").commit();
            // The print option makes the sale send a receipt to the printer as well as the drawer
            // kick.
            payCashForLager(R.id.option_print);
            // Exactly two jobs are expected, so a third job would keep the wait running until its
            // timeout.
            waitFor("receipt and drawer kick", () -> printer.jobs().size() == 2);

            String receipt = null;
            int drawerKicks = 0;
            // Adds up drawer kicks across jobs and keeps the job whose text contains Lager as the
            // receipt.
            for (StarPrinter.Job job : printer.jobs()) {
                drawerKicks += job.drawerKicks;
                receipt = job.text.contains("Lager") ? job.text : receipt;
            }
            assertEquals(1, drawerKicks);
            assertNotNull("receipt printed", receipt);
            // 6.00 plus 8.25 % tax is 0.495, printed as $0.50, for a total of $6.50; a $10 bill
            // leaves $3.50 of change. Both the customer and the merchant copy are in the receipt
            // text.
            for (String line : new String[]{"*** CUSTOMER COPY ***", "*** MERCHANT COPY ***", "1 x Lager", "Subtotal",
                    "$6.00", "Tax", "$0.50", "Total", "$6.50", "Change due", "$3.50", "See you soon"}) {
                assertTrue(line + " in\n" + receipt, receipt.contains(line));
            }
        } finally {
            printer.stop();
        }
    }

    @Test
    public void cashSaleWhenTheLocationGroupIsNoLongerStored() {
        MenuActivity menu = startMenu();
        tapProduct(menu, "Lager");
        // The tablet's location groups are gone by the time the cart opens.
        new LocationGroupDao(app).clearTable();
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, payHere(menu)).setup().get();
        // Index 3 is the $10 bill, enough for Lager's 6.50.
        payCash(cart, 3, R.id.option_no_receipt);
        // The order is still stored as BATCHED with its 6.50 total.
        storedOrder(OrderStatus.BATCHED);
    }

    @Test
    public void wristbandScannedByQrCodePaysFromItsFunds() {
        // The tablet's list of wristbands, as CashlessTagListService keeps it.
        ServiceController<CashlessTagListService> tags = Robolectric.buildService(CashlessTagListService.class).create().startCommand(0, 1);
        waitFor("wristbands", () -> app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .contains(PREF + "CASHLESS_TAGS_LAST_UPDATE"));
        tags.destroy();
        ShoppingCartActivity cart = cartWith("Lager");

        View scan = cart.findViewById(R.id.btn_scan_qr_code);
        // The scan button is visible for this cart.
        assertEquals(View.VISIBLE, scan.getVisibility());
        tap(scan);
        Intent scanner = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner's answer is handed back as if QRCodeScannerActivity had finished with this
        // raw barcode value.
        shadowOf(cart).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("com.garbevia.bestring.extra.BARCODE_RAW_VALUE", "04A1B2C3D4E580"));
        ShadowLooper.idleMainLooper();
        // A tip dialog comes first; no tip and no receipt are chosen there.
        noTipNoReceipt(cart);
        DialogFragment pin = (DialogFragment) cart.getFragmentManager().findFragmentByTag("PinVerificationDialog");
        assertNotNull("PIN asked", pin);
        ((TextView) pin.getDialog().findViewById(R.id.pin_input)).setText("1234");
        // With the PIN entered, OK completes the payment from the wristband's funds.
        tap(pin.getDialog().findViewById(R.id.btn_ok));

        JsonObject payment = paidOrder(cart).getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("PATRON_LOADED_FUNDS", payment.get("type").getAsString());
        assertEquals("04A1B2C3D4E580", payment.getAsJsonObject("patronLoadedFundsInformation").get("uid").getAsString());
    }

    @Test
    public void wristbandWithItemTokensScannedWhenTheLocationGroupIsNoLongerStoredPaysFromItsFunds() throws Exception {
        // The back office lets the Bar Menu at Main Bar redeem the wristband's item token promotion 700.
        server.reset(seed -> {
            // Edits the seed before the server restarts: the first menu location's closed-loop
            // item tokens are enabled, with promotion 700 allowed.
            JsonObject itemTokens = seed.getAsJsonArray("menuLocations").get(0).getAsJsonObject().getAsJsonObject("tenderTypes")
                    .getAsJsonObject("closedLoop").getAsJsonObject("allItemTokens");
            itemTokens.addProperty("enabled", true);
            itemTokens.addProperty("allowedPromotions", "700");
        });
        // Re-synced so the tablet's menu copy carries the new tender settings.
        download(l -> DownloadUtils.syncMenus(app, 1, 10, l));
        MenuActivity menu = startMenu();
        tapProduct(menu, "Lager");
        // The location groups are cleared after the product is in the cart and before the
        // wristband list and cart load.
        new LocationGroupDao(app).clearTable();
        ServiceController<CashlessTagListService> tags = Robolectric.buildService(CashlessTagListService.class).create().startCommand(0, 1);
        waitFor("wristbands", () -> app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
                .contains(PREF + "CASHLESS_TAGS_LAST_UPDATE"));
        tags.destroy();
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, payHere(menu)).setup().get();

        tap(cart.findViewById(R.id.btn_scan_qr_code));
        Intent scanner = shadowOf(cart).getNextStartedActivityForResult().intent;
        shadowOf(cart).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("com.garbevia.bestring.extra.BARCODE_RAW_VALUE", "04A1B2C3D4E580"));
        ShadowLooper.idleMainLooper();
        // No tip is asked without the location group's tip setting.
        DialogFragment pin = (DialogFragment) cart.getFragmentManager().findFragmentByTag("PinVerificationDialog");
        ((TextView) pin.getDialog().findViewById(R.id.pin_input)).setText("1234");
        tap(pin.getDialog().findViewById(R.id.btn_ok));

        // Even with item tokens allowed, this payment is recorded as loaded funds.
        JsonObject payment = paidOrder(cart).getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("PATRON_LOADED_FUNDS", payment.get("type").getAsString());
    }

    @Test
    public void cardSwipedAtTheCartPaysIt() {
        plugInCardReader();
        MenuActivity menu = startMenu();
        // The clerk's setting for a swipe-only reader (EMV set-up 2: chip off).
        app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit().putInt(PREF + "EMV_SETUP", 2).commit();
        tapProduct(menu, "Lager");
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, payHere(menu)).setup().get();

        // The card is described in the bestring.bbpos.card system property before the looper is
        // advanced; the tip dialog showing up is taken as the sign that the swipe has been read.
        System.setProperty("bestring.bbpos.card", "entry=swipe;maskedPAN=411111XXXXXX1111;expiryDate=3012;serviceCode=201;cardholderName=DOE/JANE");
        advanceUntil("card read", () -> cart.getFragmentManager().findFragmentByTag("TipDialog") != null);
        noTipNoReceipt(cart);

        JsonObject payment = paidOrder(cart).getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("CREDIT_SWIPE", payment.get("type").getAsString());
        // Only the masked card number is carried in the swipe data of the order.
        assertEquals("411111XXXXXX1111", payment.getAsJsonObject("emvSwipeData").get("maskedPAN").getAsString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void tipTypedOnATabletSetToGermanIsPaidWithTheCard() {
        plugInCardReader();
        MenuActivity menu = startMenu();
        app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit().putInt(PREF + "EMV_SETUP", 2).commit();
        tapProduct(menu, "Lager");
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, payHere(menu)).setup().get();

        System.setProperty("bestring.bbpos.card", "entry=swipe;maskedPAN=411111XXXXXX1111;expiryDate=3012;serviceCode=201;cardholderName=DOE/JANE");
        advanceUntil("card read", () -> cart.getFragmentManager().findFragmentByTag("TipDialog") != null);
        DialogFragment tip = (DialogFragment) cart.getFragmentManager().findFragmentByTag("TipDialog");
        // The custom button opens the amount field for typing.
        tap(tip.getDialog().findViewById(R.id.btn_custom));
        EditText amount = tip.getDialog().findViewById(R.id.tip_amount);
        // The digits are appended one at a time; the assertion below expects them to come out as a
        // tip of 1.50 under the German locale.
        amount.append("1");
        amount.append("5");
        amount.append("0");
        // The receipt option is clicked without idling; the tap on OK that follows idles the
        // looper.
        tip.getDialog().findViewById(R.id.option_no_receipt).performClick();
        tap(tip.getDialog().findViewById(R.id.btn_ok));

        JsonObject payment = paidOrder(cart).getAsJsonArray("payments").get(0).getAsJsonObject();
        // compareTo is used so that a tip of 1.5 or 1.50 both pass.
        assertEquals(0, new BigDecimal("1.50").compareTo(payment.get("tip").getAsBigDecimal()));
    }

    @Test
    public void onlineAnswerAfterTheReadersTimeoutLeavesTheReaderReady() {
        plugInCardReader();
        // Plays the payment dialog: sets the amount, and holds the online request while its
        // server is slow.
        AtomicReference<String> onlineRequest = new AtomicReference<>();
        // This listener takes the place of the payment dialog; only the amount request and the
        // online request do any work.
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(new EmvSwipeReader.BestRingEMVListener() {
            @Override public void onUsbDisconnected() { }
            @Override public void onWaitingForCard(BBDeviceController.CheckCardMode mode) { }
            @Override public void onReturnCheckCardResult(BBDeviceController.CheckCardResult result, Hashtable<String, String> data) { }
            // Answers the reader's amount request at once, so the transaction can reach its online
            // step.
            @Override public void onRequestSetAmount() {
                Hashtable<String, Object> amount = new Hashtable<>();
                amount.put("amount", "5.00");
                amount.put("currencyCode", "840");
                EmvSwipeReader.setAmount(amount);
            }
            // Captures the data of the online request, which lets the test see that the reader is
            // waiting for the server's answer.
            @Override public void onRequestOnlineProcess(String tlv) { onlineRequest.set(tlv); }
            @Override public void onRequestDisplayText(BBDeviceController.DisplayText text, String s) { }
            @Override public void onRequestClearDisplay() { }
            @Override public void onRequestFinalConfirm() { }
            @Override public void onError(BBDeviceController.Error error, String message) { }
        });
        // Starts the dip and tap reader; the tap described in the property below is then read as
        // the clock advances.
        FCSDeviceManager.startEmvDipTapReader("test");
        System.setProperty("bestring.bbpos.card", "entry=tap;5A=4111111111111111;5F24=301231");
        advanceUntil("online request", () -> onlineRequest.get() != null);

        // The reader gives up waiting (TIMEOUT) before the server's answer comes.
        ShadowLooper.idleMainLooper(1000, TimeUnit.SECONDS);
        // The answer arrives after the timeout; the reader must stay READY and not be left
        // waiting.
        EmvSwipeReader.sendOnlineProcessResult("8A023030");
        ShadowLooper.idleMainLooper();
        assertEquals(EmvReaderStateMachine.State.READY, EmvSwipeReader.getState());
        // The dialog lets the reader go as it closes.
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
    }

    @Test
    public void comboChoicesReachTheOrder() {
        // The back office adds a combo of a beer and a snack to the Beer page.
        server.state().updateMenu(500, m -> {
            // A combo at 9.00 with two selections, Beer from 2001 or 2002 and Snack from 2005 or
            // 2006, added both to the product list and as a cell on the first category's first
            // page.
            JsonObject combo = JsonParser.parseString("{\"id\": 2007, \"productCatalogId\": 12007, \"displayName\": \"Beer & Snack\","
                    + " \"price\": 9.0, \"displayPrice\": 9.0, \"taxRate\": 8.25, \"productClass\": \"COMBO\", \"modifiers\": [],"
                    + " \"selections\": [{\"displayText\": \"Beer\", \"products\": [2001, 2002]},"
                    + " {\"displayText\": \"Snack\", \"products\": [2005, 2006]}]}").getAsJsonObject();
            m.getAsJsonArray("products").add(combo);
            JsonObject cell = new JsonObject();
            cell.addProperty("pageProductType", "PRODUCT");
            cell.add("product", combo);
            m.getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("pages").get(0).getAsJsonObject()
                    .getAsJsonArray("displayProducts").add(cell);
        });
        // Re-synced so the tablet's copy of menu 500 includes the combo.
        download(l -> DownloadUtils.syncMenus(app, 1, 10, l));
        MenuActivity menu = startMenu();

        tapProduct(menu, "Beer & Snack");
        // Without the phone qualifiers, the combo is filled in a dialog on the menu screen and not
        // on a screen of its own.
        DialogFragment dialog = (DialogFragment) menu.getFragmentManager().findFragmentByTag("ComboDialog");
        RecyclerView selections = dialog.getDialog().findViewById(R.id.combo_selections);
        for (int i = 0; i < 2; i++) { // IPA and Pretzel, the second of each
            // Child i of the RecyclerView is selection i; child 1 of its radio group is that
            // selection's second product.
            RadioGroup choices = selections.getChildAt(i).findViewById(R.id.selection_items);
            tap(choices.getChildAt(1));
        }
        tap(dialog.getDialog().findViewById(R.id.btn_ok));
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, payHere(menu)).setup().get();
        ShadowLooper.idleMainLooper();
        // 9.00 plus 8.25 % tax is 9.7425, so a $10 bill covers it.
        payCash(cart, 3, R.id.option_no_receipt); // $10 for 9.00 + 8.25 % tax

        JsonArray subItems = paidOrder(cart).getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("subItems");
        assertEquals(2, subItems.size());
        // The sub-items keep the order of the selections, so each second choice is found by index:
        // 2002 for the beer and 2006 for the snack.
        assertEquals(2002, subItems.get(0).getAsJsonObject().getAsJsonObject("product").get("id").getAsLong());
        assertEquals(2006, subItems.get(1).getAsJsonObject().getAsJsonObject("product").get("id").getAsLong());
    }

    /** From the menu, Lager into the cart and paid with a $10 bill, with the given receipt option. */
    private ShoppingCartActivity payCashForLager(int receiptOption) {
        ShoppingCartActivity cart = cartWith("Lager");
        // 6.00 plus 8.25 % tax gives 6.495, stored as 6.50, which storedOrder checks.
        payCash(cart, 3, receiptOption); // $10 for 6.00 + 8.25 % tax
        return cart;
    }

    /** Pays the cart in cash with one bill (the calculator's denomination button) and a receipt option. */
    private static void payCash(ShoppingCartActivity cart, int denomination, int receiptOption) {
        // Lets anything the cart posted while opening run before the cash button is tapped.
        ShadowLooper.idleMainLooper();
        tap(cart.findViewById(R.id.btn_cash));
        DialogFragment calculator = (DialogFragment) cart.getFragmentManager().findFragmentByTag("CashCalculatorInputDialog");
        assertNotNull("cash calculator shown", calculator);
        ViewGroup denominations = calculator.getDialog().findViewById(R.id.denominations);
        // Denominations are chosen by child index, so the order of the calculator's buttons
        // decides the bill: index 0 is $100 and index 3 is $10.
        tap(denominations.getChildAt(denomination));
        // Clicked without idling; the tap on OK idles the looper for both clicks.
        calculator.getDialog().findViewById(receiptOption).performClick();
        tap(calculator.getDialog().findViewById(R.id.btn_ok));
        // Payment completes asynchronously, so the test waits in real time until the completion
        // dialog is attached.
        waitFor("payment complete", () -> cart.getFragmentManager().findFragmentByTag("PaymentCompleteDialog") != null);
    }

    /** Declines a tip and a receipt in the tip dialog the payment shows. */
    private static void noTipNoReceipt(ShoppingCartActivity cart) {
        DialogFragment tip = (DialogFragment) cart.getFragmentManager().findFragmentByTag("TipDialog");
        // Fails here if the payment asked for no tip.
        assertNotNull("tip asked", tip);
        tip.getDialog().findViewById(R.id.option_no_receipt).performClick();
        tap(tip.getDialog().findViewById(R.id.btn_ok));
    }

    /** Waits for the payment to complete, uploads the order and returns it as the back end has it. */
    private JsonObject paidOrder(ShoppingCartActivity cart) {
        waitFor("payment complete", () -> cart.getFragmentManager().findFragmentByTag("PaymentCompleteDialog") != null);
        // The order is read from the server only after the upload service has stopped, and exactly
        // one order is expected.
        upload();
        List<JsonObject> orders = server.state().getOrders();
        assertEquals(1, orders.size());
        return orders.get(0).getAsJsonObject("order");
    }

    private HistoricalOrder storedOrder(OrderStatus status) {
        List<HistoricalOrder> history = new HistoricalOrderDao(app).findAll();
        // Exactly one stored order is expected, and its total must be 6.50, so this check fits
        // only the one-Lager sales.
        assertEquals(1, history.size());
        assertEquals(status, history.get(0).getStatus());
        assertEquals(0, new BigDecimal("6.50").compareTo(history.get(0).getTotal()));
        return history.get(0);
    }

    /** Runs the batched order upload service until it stops itself. */
    private void upload() {
        Intent intent = new Intent(app, BatchedOrderUploadService.class);
        // startCommand begins the upload; the service is expected to stop itself once it has
        // finished, whether or not the upload went through.
        BatchedOrderUploadService service = Robolectric.buildService(BatchedOrderUploadService.class, intent)
                .create().startCommand(0, 1).get();
        // isStoppedBySelf turns true only when the service calls stopSelf, so a service that never
        // stops fails after 20 s.
        waitFor("upload", () -> shadowOf(service).isStoppedBySelf());
    }

    /** A card reader plugged in; the platform tells the app. */
    private void plugInCardReader() {
        cardReader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22352, 0, 0, 0, "BBPOS", "WisePad",
                "1.0", new UsbConfiguration[0], "CHC2X0000000001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true grants USB permission for the device along with adding it.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cardReader, true);
        // The attach broadcast tells the app; advanceUntil then moves the clock until
        // EmvSwipeReader reports a full connection.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cardReader));
        advanceUntil("reader connected", EmvSwipeReader::isFullyConnected);
    }

    private MenuActivity startMenu() {
        // Menu id 500 matches the MENU_ID preference and the menu the server holds.
        return Robolectric.buildActivity(MenuActivity.class,
                new Intent(app, MenuActivity.class).putExtra("com.garbevia.bestring.extra.MENU_ID", 500L)).setup().get();
    }

    /** From the menu, the named product into the cart, and the cart opened. */
    private ShoppingCartActivity cartWith(String productName) {
        MenuActivity menu = startMenu();
        tapProduct(menu, productName);
        // The tap must have added exactly one line to the shared cart before it is opened.
        assertEquals(1, ShoppingCart.getInstance().getShoppingCartItems().size());
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, payHere(menu)).setup().get();
        ShadowLooper.idleMainLooper();
        return cart;
    }

    /** Taps the pay button; returns the cart intent. */
    private static Intent payHere(MenuActivity menu) {
        tap(menu.findViewById(R.id.btn_pay_here));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // The pay button must open ShoppingCartActivity; the intent is returned so the test can
        // build the cart screen from it.
        assertEquals(ShoppingCartActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the named product in MenuActivity's grid. */
    private static void tapProduct(MenuActivity menu, String productName) {
        GridView products = menu.findViewById(R.id.product_list);
        // Only the grid's laid-out children are searched, and the name must match exactly; the
        // product's button, not its label, is tapped.
        for (int i = 0; i < products.getChildCount(); i++) {
            TextView name = products.getChildAt(i).findViewById(R.id.product_name);
            if (productName.contentEquals(name.getText())) {
                tap(products.getChildAt(i).findViewById(R.id.btn_product));
                return;
            }
        }
        throw new AssertionError(productName + " in the grid");
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Pops started service intents until none are left, so a second call returns only services
        // started since the first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static void tap(View view) {
        // Unlike a bare performClick, this tap fails the test when the view is disabled, because a
        // disabled view would ignore the click.
        assertTrue(view + " enabled", view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs one DownloadUtils step against the stand-in and waits for its answer. */
    private static void download(Consumer<DownloadUtils.DownloadListener> step) {
        // Holds "ok" on success, the VolleyError or the response message on failure; null means no
        // answer yet.
        AtomicReference<Object> outcome = new AtomicReference<>();
        step.accept(new DownloadUtils.DownloadListener() {
            @Override public void onDownloadSuccessful(FCSResponse response) { outcome.set("ok"); }
            @Override public void onDownloadError(VolleyError e) { outcome.set(e); }
            @Override public void onDownloadError(FCSResponse response) { outcome.set(response.message); }
        });
        waitFor("download", () -> outcome.get() != null);
        // Comparing against "ok" makes a failed download fail the test with the error as the
        // actual value.
        assertEquals("ok", outcome.get());
    }

    /** Moves the main looper's clock on in 100 ms steps, as the card reader works, 5 s at most. */
    private static void advanceUntil(String what, BooleanSupplier condition) {
        // At most 50 steps of 100 ms, so the clock moves on no more than 5 s; the condition is
        // checked again afterwards, so a last step that makes it true still passes.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Runs the main looper while Volley requests and background work finish, 20 s at most. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Measured in real time and not looper time, because Volley and background threads run
        // outside the looper's clock.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep lets other threads work between idles of the main looper, which
                // delivers their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
