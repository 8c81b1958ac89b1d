package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.printutils.ReceiptPrinterManager.PrinterRole;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import printer.StarPrinter;

/**
 * A cash sale as a clerk makes it once login has chosen company 1, group 10, alice, Main Bar and
 * the Bar Menu: tap a product, open the cart, pay cash, and the order is kept and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobTest {

    private static final String PREF = "com.garbevia.bestring.pref.";

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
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
        download(l -> DownloadUtils.syncLocationGroups(app, 1, l));
        download(l -> DownloadUtils.syncUsers(app, 1, 10, false, l));
        download(l -> DownloadUtils.syncMenus(app, 1, 10, l));
        download(l -> DownloadUtils.syncLocations(app, 1, 10, l));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cashSaleIsStoredUploadedAndEmptiesTheCart() {
        ShoppingCartActivity cart = payCashForLager(R.id.option_no_receipt);
        HistoricalOrder stored = storedOrder(OrderStatus.BATCHED);

        // The upload service OrderManager started sends the batched order to the order handler.
        assertTrue(startedServices().contains(BatchedOrderUploadService.class.getName()));
        upload();
        assertEquals(0, new BatchedOrderDao(app).getBatchedOrdersCount());
        List<JsonObject> orders = server.state().getOrders();
        assertEquals(1, orders.size());
        JsonObject sent = orders.get(0).getAsJsonObject("order");
        assertEquals(stored.getOrderId(), sent.get("orderId").getAsString());
        assertEquals(2001, sent.getAsJsonArray("items").get(0).getAsJsonObject().get("productId").getAsLong());
        JsonObject payment = sent.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("CASH", payment.get("type").getAsString());
        assertEquals(0, new BigDecimal("3.50").compareTo(payment.get("changeDue").getAsBigDecimal()));
        assertEquals(OrderStatus.SENT, new HistoricalOrderDao(app).findAll().get(0).getStatus());

        DialogFragment complete = (DialogFragment) cart.getFragmentManager().findFragmentByTag("PaymentCompleteDialog");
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
        assertEquals("kept for a later upload", 1, new BatchedOrderDao(app).getBatchedOrdersCount());

        server = BackendServer.start(8181);
        upload();
        assertEquals(0, new BatchedOrderDao(app).getBatchedOrdersCount());
        assertEquals(1, server.state().getOrders().size());
        storedOrder(OrderStatus.SENT);
    }

    @Test
    public void cashSaleReceiptAndDrawerKickArriveAtTheStarPrinter() throws Exception {
        StarPrinter printer = StarPrinter.start("127.0.0.1", null);
        try {
            // What PrinterSetupActivity stores when the printer found at 127.0.0.1 becomes the receipt printer.
            app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
                    .putString(PrinterRole.RECEIPT.getAddressKey(), "127.0.0.1")
                    .putString(PrinterRole.RECEIPT.getModelKey(), ReceiptPrinterManager.MODEL_STAR_LINE)
                    .putString(PrinterRole.RECEIPT.getNameKey(), StarPrinter.MODEL)
                    .putString(ReceiptPrinterManager.PREF_PRINTER_MAC_ADDRESS, "02:00:00:00:91:00")
                    .putString(ReceiptPrinterManager.PREF_PRINTER_PORT_MODEL, "").commit();
            payCashForLager(R.id.option_print);
            waitFor("receipt and drawer kick", () -> printer.jobs().size() == 2);

            String receipt = null;
            int drawerKicks = 0;
            for (StarPrinter.Job job : printer.jobs()) {
                drawerKicks += job.drawerKicks;
                receipt = job.text.contains("Lager") ? job.text : receipt;
            }
            assertEquals(1, drawerKicks);
            assertNotNull("receipt printed", receipt);
            for (String line : new String[]{"*** CUSTOMER COPY ***", "*** MERCHANT COPY ***", "1 x Lager", "Subtotal",
                    "$6.00", "Tax", "$0.50", "Total", "$6.50", "Change due", "$3.50", "See you soon"}) {
                assertTrue(line + " in\n" + receipt, receipt.contains(line));
            }
        } finally {
            printer.stop();
        }
    }

    /** From the menu, Lager into the cart and paid with a $10 bill, with the given receipt option. */
    private ShoppingCartActivity payCashForLager(int receiptOption) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app, MenuActivity.class).putExtra("com.garbevia.bestring.extra.MENU_ID", 500L)).setup().get();
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class,
                openCart(menu, "Lager")).setup().get();
        ShadowLooper.idleMainLooper();

        tap(cart.findViewById(R.id.btn_cash));
        DialogFragment calculator = (DialogFragment) cart.getFragmentManager().findFragmentByTag("CashCalculatorInputDialog");
        assertNotNull("cash calculator shown", calculator);
        ViewGroup denominations = calculator.getDialog().findViewById(R.id.denominations);
        tap(denominations.getChildAt(3)); // $10 for 6.00 + 8.25 % tax
        calculator.getDialog().findViewById(receiptOption).performClick();
        tap(calculator.getDialog().findViewById(R.id.btn_ok));
        waitFor("payment complete", () -> cart.getFragmentManager().findFragmentByTag("PaymentCompleteDialog") != null);
        return cart;
    }

    private HistoricalOrder storedOrder(OrderStatus status) {
        List<HistoricalOrder> history = new HistoricalOrderDao(app).findAll();
        assertEquals(1, history.size());
        assertEquals(status, history.get(0).getStatus());
        assertEquals(0, new BigDecimal("6.50").compareTo(history.get(0).getTotal()));
        return history.get(0);
    }

    /** Runs the batched order upload service until it stops itself. */
    private void upload() {
        Intent intent = new Intent(app, BatchedOrderUploadService.class);
        BatchedOrderUploadService service = Robolectric.buildService(BatchedOrderUploadService.class, intent)
                .create().startCommand(0, 1).get();
        waitFor("upload", () -> shadowOf(service).isStoppedBySelf());
    }

    /** Taps the named product in MenuActivity's grid, then the pay button; returns the cart intent. */
    private static Intent openCart(MenuActivity menu, String productName) {
        GridView products = menu.findViewById(R.id.product_list);
        View tile = null;
        for (int i = 0; i < products.getChildCount() && tile == null; i++) {
            TextView name = products.getChildAt(i).findViewById(R.id.product_name);
            if (productName.contentEquals(name.getText())) {
                tile = products.getChildAt(i).findViewById(R.id.btn_product);
            }
        }
        assertNotNull(productName + " in the grid", tile);
        tap(tile);
        assertEquals(1, ShoppingCart.getInstance().getShoppingCartItems().size());
        tap(menu.findViewById(R.id.btn_pay_here));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShoppingCartActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static void tap(View view) {
        assertTrue(view + " enabled", view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs one DownloadUtils step against the stand-in and waits for its answer. */
    private static void download(Consumer<DownloadUtils.DownloadListener> step) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        step.accept(new DownloadUtils.DownloadListener() {
            @Override public void onDownloadSuccessful(FCSResponse response) { outcome.set("ok"); }
            @Override public void onDownloadError(VolleyError e) { outcome.set(e); }
            @Override public void onDownloadError(FCSResponse response) { outcome.set(response.message); }
        });
        waitFor("download", () -> outcome.get() != null);
        assertEquals("ok", outcome.get());
    }

    /** Runs the main looper while Volley requests and background work finish, 20 s at most. */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
