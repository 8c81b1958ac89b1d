/*
 * Drives the older screens end to end under Robolectric, from login to a finished payment. Each
 * test writes the client list and product file that the sync would leave, binds the transaction
 * and declined-card services, logs in through LoginActivity and ClientMenuActivity, and then pays
 * from ProductMenuActivity. Background AsyncTasks are held in a PausedExecutorService, so run()
 * must follow every step that waits on the cloud tab server, and tap() idles the main looper after
 * each click. Cash and wristband sales are checked after uploaded() restarts
 * TransactionHandlerService and the transactions directory drains; cloud tab tests read the
 * server's legacy transactions and tabs directly.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.services.TransactionHandlerService;
import com.garbevia.bestring.userinterface.containers.ButtonRepository;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;

/**
 * The older generation's sales: clerk login, client list, product menu, a cash or wristband
 * payment, and the queued transaction uploaded by TransactionHandlerService to the XML
 * transaction server; and a cloud tab paid through the cloud tab server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderSaleJobTest {

    /**
     * One client, "Main Bar", with tabs off, one item (House Lager at 5.00 with 8.25 % tax) and
     * one category, Beer, holding the single page Draft. The cash totals asserted below are
     * derived from this price and tax rate.
     */
    private static final String PRODUCTS = "<ClientProductList>\n<Client>Main Bar</Client>\n<Event>Summer Fest</Event>\n"
            + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage>\n<AllowTabs>No</AllowTabs>\n"
            + "<DefaultReceipt>No Receipt</DefaultReceipt>\n<ItemList>\n<Item><Description>House Lager</Description>"
            + "<SKU>99920101</SKU><RegularPrice>5.00</RegularPrice><TaxRate>8.25</TaxRate></Item>\n</ItemList>\n"
            + "<Category>\n<CategoryName>Beer</CategoryName>\n<Page><PageName>Draft</PageName><Item>House Lager</Item></Page>\n"
            + "</Category>\n</ClientProductList>\n";

    /**
     * The same client with tabs and cloud tabs on and two items at 10 % tax: Pale Ale at 5.50 and
     * Soda at 3.50, both on the Bar page of Drinks. Tests edit this text with String.replace to
     * add a modify code.
     */
    private static final String VENUE = "<ClientProductList>\n<Client>Main Bar</Client>\n<Event>Main Venue</Event>\n"
            + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage>\n<AllowTabs>Yes</AllowTabs>\n<CloudTabs>Yes</CloudTabs>\n"
            + "<DefaultReceipt>No Receipt</DefaultReceipt>\n<ItemList>\n<Item><Description>Pale Ale</Description>"
            + "<SKU>99920102</SKU><RegularPrice>5.50</RegularPrice><TaxRate>10</TaxRate></Item>\n<Item><Description>Soda</Description>"
            + "<SKU>99920301</SKU><RegularPrice>3.50</RegularPrice><TaxRate>10</TaxRate></Item>\n</ItemList>\n"
            + "<Category>\n<CategoryName>Drinks</CategoryName>\n<Page><PageName>Bar</PageName><Item>Pale Ale</Item><Item>Soda</Item></Page>\n"
            + "</Category>\n</ClientProductList>\n";

    /**
     * Started fresh for each test and stopped in tearDown; tests read what it received through
     * state().
     */
    private BackendServer server;
    /**
     * Holds every AsyncTask the screens submit until runAll() is called, so results arrive only at
     * points the test chooses.
     */
    private PausedExecutorService tasks;
    /**
     * Set by menu() and replaced by uploaded(); tearDown destroys whichever instance is current.
     */
    private ServiceController<TransactionHandlerService> service;
    /**
     * Set by menu() together with service, so tearDown destroys both when service is non-null.
     */
    private ServiceController<DeclinedCardListService> declinedCards;

    @Before
    public void setUp() throws Exception {
        // The same port is used by every test, which is why tearDown must stop the server before
        // the next test starts it again.
        server = BackendServer.start(8181);
        // LoginActivity starts its sync with the file store at once: that task waits here.
        tasks = new PausedExecutorService();
        // After this call, no AsyncTask runs on its own; a test that forgets run() after a cloud
        // tab step sees no answer from the server.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // a fresh start: no menu left loaded in the process by another test
        ClientProducts.getInstance().wipeout();
        // ClientProducts, ShoppingCart and ButtonRepository are process-wide singletons, so
        // without these resets a previous test's menu, cart lines or button counts would leak into
        // this one.
        ShoppingCart.getInstance().emptyCart();
        ButtonRepository.getInstance().wipeout();
    }

    @After
    public void tearDown() {
        // service and declinedCards are only set once menu() has run, so a test that fails before
        // that leaves nothing to destroy.
        if (service != null) {
            service.destroy();
            declinedCards.destroy();
        }
        server.stop();
        // The wristband test sets this property; it is cleared so no later test sees a tag at the
        // reader.
        System.clearProperty("bestring.acs.tag");
    }

    @Test
    public void clerkSellsForCashAndTheSaleReachesTheTransactionServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductMenuActivity menu = menu(app, PRODUCTS);
        Button pay = menu.findViewById(R.id.payButton);
        // Pay stays disabled while the cart is empty and enables with the first item.
        assertFalse(pay.isEnabled());
        tap(button(menu.findViewById(R.id.menuGL), "House Lager"));
        assertTrue(pay.isEnabled());
        tap(pay);

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next(menu, PaymentActivity.class)).setup().get();
        tap(payment.findViewById(R.id.tabPaymentCashButton));
        Dialog cash = ShadowDialog.getLatestDialog();
        // House Lager at 5.00 plus 8.25 % tax is 5.4125, shown rounded as $5.41.
        assertEquals("$5.41", ((TextView) cash.findViewById(R.id.grandTotalValue)).getText().toString());
        tap(cash.findViewById(R.id.incButton$20));
        // One $20 against $5.41 leaves 20.00 − 5.41 = 14.59 as change.
        assertEquals("$14.59", ((TextView) cash.findViewById(R.id.changeDueValue)).getText().toString());
        tap(cash.findViewById(R.id.saleCompletionButton));
        assertTrue(payment.isFinishing());
        next(payment, ProductMenuActivity.class);
        // Completing the sale finishes the payment screen, returns to the product menu and empties
        // the shared cart.
        assertTrue(ShoppingCart.getInstance().isEmpty());

        JsonObject sale = uploaded(app);
        // The five fields are joined with spaces so one assertion checks them all; the table field
        // holds the event name with its space replaced by an underscore.
        assertEquals("CASH C001 A0512 Summer_Fest 5.41", str(sale, "result") + " " + str(sale, "clientCode") + " "
                + str(sale, "clerkId") + " " + str(sale, "table") + " " + str(sale, "total"));
        assertTrue(str(sale, "xml").contains("<Description>House Lager</Description>"));
        // The uploaded XML records the tender by denomination, here one $20 bill.
        assertTrue(str(sale, "xml").contains("<d$20Count>1</d$20Count>"));
    }

    @Test
    public void aSaleClearsTheCountsOfCategoriesAfterOneWithNoPages() throws Exception {
        // Adds Soda and two categories after Beer: Specials, which has no Page element, and then
        // Soft with one page holding Soda.
        ProductMenuActivity menu = menu(RuntimeEnvironment.getApplication(), PRODUCTS
                .replace("</ItemList>", "<Item><Description>Soda</Description><SKU>99920301</SKU><RegularPrice>3.50</RegularPrice>"
                        + "<TaxRate>10</TaxRate></Item>\n</ItemList>")
                .replace("</ClientProductList>", "<Category>\n<CategoryName>Specials</CategoryName>\n</Category>\n"
                        + "<Category>\n<CategoryName>Soft</CategoryName>\n<Page><PageName>Cans</PageName><Item>Soda</Item></Page>\n"
                        + "</Category>\n</ClientProductList>"));
        // Selects Soft in the category grid so its page, and Soda, appear in the menu grid.
        tap(button(menu.findViewById(R.id.scrollViewGridLayout), "Soft"));
        tap(button(menu.findViewById(R.id.menuGL), "Soda"));
        tap(menu.findViewById(R.id.payButton));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next(menu, PaymentActivity.class)).setup().get();
        tap(payment.findViewById(R.id.tabPaymentCashButton));
        Dialog cash = ShadowDialog.getLatestDialog();
        // A $5 bill covers Soda's 3.50 + 0.35 tax = 3.85.
        tap(cash.findViewById(R.id.incButton$5));
        tap(cash.findViewById(R.id.saleCompletionButton));
        assertTrue(payment.isFinishing());
        // An empty decrement label means Soda's count was cleared after the sale, even though the
        // category before Soft has no pages.
        assertEquals("", ButtonRepository.getInstance().getButton(99920301L).getDecrementButton().getText().toString());
    }

    @Test
    public void patronPaysWithAWristbandAndItsPin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the USB NFC reader is plugged in, with permission
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x072F, 0x2200, 0, 0, 0, "ACS", "ACR122U", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true registers the device with permission already granted.
        shadowOf((UsbManager) app.getSystemService(Application.USB_SERVICE)).addOrUpdateUsbDevice(reader, true);
        ProductMenuActivity menu = menu(app, VENUE);
        // the platform creates the wristband list service with the intent the menu binds it by
        Intent rfidIntent = null;
        // Keeps the last started service intent that carries a tableName extra; the menu is the
        // screen that starts the wristband list service with it.
        for (Intent sent : shadowOf(app).getAllStartedServices()) {
            rfidIntent = sent.hasExtra("tableName") ? sent : rfidIntent;
        }
        // Registered under the menu's own intent, so the menu's bind reaches this instance.
        ServiceController<RFIDTagListService> rfid = bound(app, RFIDTagListService.class, rfidIntent);
        // its first sync runs 3 s after it starts
        File synced = app.getFileStreamPath(rfidIntent.getStringExtra("tableName") + ".properties");
        // Polls in real time for the synced properties file, up to 20 s; on timeout the loop
        // simply ends and the test goes on.
        for (long end = System.currentTimeMillis() + 20000; !synced.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        tap(button(menu.findViewById(R.id.menuGL), "Soda"));
        tap(menu.findViewById(R.id.payButton));

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next(menu, PaymentActivity.class)).setup().get();
        Button payWithWristband = payment.findViewById(R.id.tabPaymentPayWithRFIDButton);
        // the patron holds a known wristband to the reader
        System.setProperty("bestring.acs.tag", "04A1B2C3D4E580");
        // Each pass idles the main looper and runs queued tasks, so the reader's result can reach
        // the screen; after 5 s the loop ends and the tap below fails if the button is still
        // hidden.
        for (long end = System.currentTimeMillis() + 5000; payWithWristband.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            tasks.runAll();
        }
        tap(payWithWristband);
        Dialog pinPad = ShadowDialog.getLatestDialog();
        Button ok = pinPad.findViewById(R.id.pinOKBtn);
        // OK stays disabled until a PIN is typed.
        assertFalse(ok.isEnabled());
        ((EditText) pinPad.findViewById(R.id.rfidPin)).setText("1234");
        assertTrue(ok.isEnabled());
        tap(ok);
        // Accepts the tip dialog that follows the PIN as it stands.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tipOKBtn));
        // The wristband service is destroyed before the upload so it does not keep running under
        // uploaded().
        rfid.destroy();

        JsonObject sale = uploaded(app);
        // Soda at 3.50 plus 10 % tax gives 3.85.
        assertEquals("APPROVED RFID Main_Venue 3.85", str(sale, "result") + " " + str(sale, "payment") + " "
                + str(sale, "table") + " " + str(sale, "total"));
        assertTrue(str(sale, "xml").contains("<RFIDTAG>04A1B2C3D4E580</RFIDTAG>"));
    }

    @Test
    public void clerkPaysACloudTabByTheCardItWasOpenedWith() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductMenuActivity menu = menu(app, VENUE);
        TabHomeActivity tabs = openCloudTabBySwipe(menu);
        // Opening a new cloud tab by swipe closes the tab screen and returns to the menu.
        assertTrue(tabs.isFinishing());
        tap(button(menu.findViewById(R.id.menuGL), "Pale Ale"));
        tap(button(menu.findViewById(R.id.menuGL), "Pale Ale"));
        tap(button(menu.findViewById(R.id.menuGL), "Soda"));
        // The Add button on the selected tab moves the menu's cart onto that tab; run() then
        // delivers the cloud tab server's answer.
        tap(tabSelected(menu).findViewById(R.id.BestRingTabAddButton));
        run();

        tabs = tabSelected(menu);
        ListView list = tabs.findViewById(R.id.BestRingTabList);
        // Two Pale Ales and a Soda: 2 × 5.50 + 3.50 = 14.50, plus 10 % tax of 1.45 gives $15.95.
        assertEquals("3 Item(s), $15.95", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.BestRingTabStatus)).getText().toString());
        Button pay = tabs.findViewById(R.id.BestRingTabPaymentButton);
        assertTrue(pay.isEnabled());
        tap(pay);
        run();
        // the tab's content comes from the cloud, then the tab is locked for this clerk
        TabPaymentActivity payment = Robolectric.buildActivity(TabPaymentActivity.class, next(tabs, TabPaymentActivity.class)).setup().get();
        run();
        run();
        tap(payment.findViewById(R.id.tabPaymentCreditButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.creditCompletionButton));
        // the transaction goes to the cloud tab server, then the paid tab is closed
        run();
        run();

        Map<String, JsonObject> received = server.state().getLegacyTransactions();
        // Exactly one transaction is expected, so a duplicate upload would fail here.
        assertEquals(1, received.size());
        JsonObject sale = received.values().iterator().next();
        assertEquals("APPROVED CREDIT 15.95", str(sale, "result") + " " + str(sale, "payment") + " " + str(sale, "total"));
        // The tax line matches 10 % of the 14.50 subtotal.
        assertTrue(str(sale, "xml").contains("<Tax>1.45</Tax>"));
        // The paid tab is no longer on the server's list for the client.
        assertTrue(server.state().getLegacyTabs("Main Bar").isEmpty());
    }

    @Test
    public void clerkTakesTheExactCashTotal() throws Exception {
        ProductMenuActivity menu = menu(RuntimeEnvironment.getApplication(), PRODUCTS);
        tap(button(menu.findViewById(R.id.menuGL), "House Lager"));
        tap(menu.findViewById(R.id.payButton));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next(menu, PaymentActivity.class)).setup().get();
        tap(payment.findViewById(R.id.tabPaymentCashButton));
        Dialog cash = ShadowDialog.getLatestDialog();
        // $5.41 in a five, a quarter, a dime, a nickel and a penny
        for (int id : new int[] {R.id.incButton$5, R.id.incButtonQuarter, R.id.incButtonDime, R.id.incButtonNickel, R.id.incButtonPenny}) {
            tap(cash.findViewById(id));
        }
        // 5 + 0.25 + 0.10 + 0.05 + 0.01 = 5.41 exactly matches the total, so no change is due.
        assertEquals("$0.00", ((TextView) cash.findViewById(R.id.changeDueValue)).getText().toString());
        // Completion is allowed when the tendered amount equals the total.
        assertTrue(cash.findViewById(R.id.saleCompletionButton).isEnabled());
        tap(cash.findViewById(R.id.saleCompletionButton));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void clerkCashesOutACloudTabWithTheAdminCode() throws Exception {
        ProductMenuActivity menu = menu(RuntimeEnvironment.getApplication(),
                VENUE.replace("<CloudTabs>Yes</CloudTabs>", "<CloudTabs>Yes</CloudTabs>\n<ModifyCode>4321</ModifyCode>"));
        openCloudTabBySwipe(menu);
        tap(button(menu.findViewById(R.id.menuGL), "Pale Ale"));
        tap(tabSelected(menu).findViewById(R.id.BestRingTabAddButton));
        run();
        TabHomeActivity tabs = tabSelected(menu);
        tap(tabs.findViewById(R.id.BestRingTabPaymentButton));
        run();
        TabPaymentActivity payment = Robolectric.buildActivity(TabPaymentActivity.class, next(tabs, TabPaymentActivity.class)).setup().get();
        run();
        run();

        // Cash on a cloud tab first opens a single-field dialog; the matching code lets the cash
        // calculator open.
        tap(payment.findViewById(R.id.tabPaymentCashButton));
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.singleFieldEntry)).setText("4321");
        tap(code.findViewById(R.id.singleFieldOKButton));
        Dialog cash = ShadowDialog.getLatestDialog();
        // A $10 bill for one Pale Ale: 5.50 + 0.55 tax = 6.05.
        tap(cash.findViewById(R.id.incButton$10));
        tap(cash.findViewById(R.id.saleCompletionButton));
        // the cash sale goes to the cloud tab server, then the paid tab is closed
        run();
        run();

        Map<String, JsonObject> received = server.state().getLegacyTransactions();
        assertEquals(1, received.size());
        JsonObject sale = received.values().iterator().next();
        // Both the result and the payment type read CASH for this tender.
        assertEquals("CASH CASH 6.05", str(sale, "result") + " " + str(sale, "payment") + " " + str(sale, "total"));
        assertTrue(server.state().getLegacyTabs("Main Bar").isEmpty());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void aCloudTabTheServerRefusesIsNotKeptInTheTabList() throws Exception {
        ProductMenuActivity menu = menu(RuntimeEnvironment.getApplication(), VENUE);
        openCloudTabBySwipe(menu);
        // the same card again: the server already has its tab and answers DUPLICATE
        TabHomeActivity tabs = openCloudTabBySwipe(menu);
        // Unlike the first swipe, a refused tab keeps the tab screen open.
        assertFalse(tabs.isFinishing());
        // One tab is on the server and one is kept locally, so the refused duplicate was not added
        // to either list.
        assertEquals(1, server.state().getLegacyTabs("Main Bar").size());
        assertEquals(1, OpenBestRingTabs.getInstance().getOpenTabCount());
    }

    /** A card swiped on the tab screen opens a cloud tab. */
    private TabHomeActivity openCloudTabBySwipe(ProductMenuActivity menu) {
        // Opens the tab screen from the menu and runs its pending tasks before the swipe.
        tap(menu.findViewById(R.id.tabHomeButton));
        TabHomeActivity tabs = Robolectric.buildActivity(TabHomeActivity.class, next(menu, TabHomeActivity.class)).setup().get();
        run();
        View entry = tabs.findViewById(R.id.BestRingTabNameEntry);
        // The swipe text is turned into key events with the virtual keyboard's character map and
        // typed into the name entry one event at a time.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents("%B4242424242424242^DOE/JOHN^3012101000000?;4242424242424242=3012101000000?\n".toCharArray())) {
            // Each event is rebuilt with the original action, key code and meta state but with
            // device id 1 and no repeat count.
            entry.dispatchKeyEvent(new KeyEvent(0, 0, key.getAction(), key.getKeyCode(), 0, key.getMetaState(), 1, 0));
        }
        // Delivers the cloud tab server's answer to the new tab.
        run();
        return tabs;
    }

    /** The tab screen opened from the menu, with its one tab selected. */
    private TabHomeActivity tabSelected(ProductMenuActivity menu) {
        tap(menu.findViewById(R.id.tabHomeButton));
        TabHomeActivity tabs = Robolectric.buildActivity(TabHomeActivity.class, next(menu, TabHomeActivity.class)).setup().get();
        run();
        ListView list = tabs.findViewById(R.id.BestRingTabList);
        // Exactly one open tab is expected; performItemClick then selects row 0 using a view built
        // from the adapter.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    /** Logs clerk A0512 of client C001 in and opens the product menu of its client "Main Bar". */
    private ProductMenuActivity menu(Application app, String products) throws Exception {
        // what the sync puts in the files directory: the client list of client code C001 and
        // the product file of its client "Main Bar"
        Files.write(app.getFileStreamPath("menulist_C001.xml").toPath(), "<ClientList>\n<Client>Main Bar</Client>\n</ClientList>\n".getBytes());
        // The product file's name is the client name in lower case with its space replaced by an
        // underscore.
        Files.write(app.getFileStreamPath("main_bar.xml").toPath(), products.getBytes());
        // the services the product menu and the payment screen bind
        service = bound(app, TransactionHandlerService.class, new Intent(app, TransactionHandlerService.class));
        declinedCards = bound(app, DeclinedCardListService.class, new Intent(app, DeclinedCardListService.class));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity opens the sync progress dialog while it is being set up; cancelling it
        // keeps the test from depending on the file store.
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync.isShowing());
        tap(sync.findViewById(R.id.progressIndicatorCancelButton));
        assertFalse(sync.isShowing());
        // the cancelled sync no longer runs; a plugged-in reader is opened
        tasks.runAll();
        ((EditText) login.findViewById(R.id.loginClientCode)).setText("C001");
        ((EditText) login.findViewById(R.id.loginClerkID)).setText("A0512");
        Button loginButton = login.findViewById(R.id.loginButton);
        // Login is enabled once both the client code and the clerk id are filled in.
        assertTrue(loginButton.isEnabled());
        tap(loginButton);

        ClientMenuActivity clients = Robolectric.buildActivity(ClientMenuActivity.class, next(login, ClientMenuActivity.class)).setup().get();
        // The client menu header joins the client code and the clerk id.
        assertEquals("C001 - A0512", ((TextView) clients.findViewById(R.id.menuHeader)).getText().toString());
        tap(button(clients.findViewById(R.id.menulistGL), "Main Bar"));

        ProductMenuActivity menu = Robolectric.buildActivity(ProductMenuActivity.class, next(clients, ProductMenuActivity.class)).setup().get();
        // Runs the product menu's queued tasks, and the results that post back to the main looper,
        // before the menu is checked.
        run();
        assertEquals("Main Bar - A0512", ((TextView) menu.findViewById(R.id.clientText)).getText().toString());
        return menu;
    }

    /** The one transaction the queue held, once TransactionHandlerService has uploaded it. */
    private JsonObject uploaded(Application app) throws Exception {
        // the service uploads the queue soon after it starts (and once a minute): start it again
        service.destroy();
        // Destroying and rebuilding the service makes it start its upload again instead of waiting
        // for its next minute.
        service = Robolectric.buildService(TransactionHandlerService.class).create();
        File queue = app.getFileStreamPath("transactions");
        long end = System.currentTimeMillis() + 20000;
        // Polls in real time, up to 20 s, until the server holds a transaction and the queue
        // directory is empty; the asserts after the loop report whichever did not happen.
        while ((server.state().getLegacyTransactions().isEmpty() || queue.list().length > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        Map<String, JsonObject> received = server.state().getLegacyTransactions();
        assertEquals(1, received.size());
        assertEquals(0, queue.list().length);
        return received.values().iterator().next();
    }

    /** Runs the screens' waiting tasks (the cloud tab server's answers) and delivers their results. */
    private void run() {
        // Tasks run first so the results they post to the main looper are there to be delivered by
        // the idle that follows.
        tasks.runAll();
        ShadowLooper.idleMainLooper();
    }

    /** A screen binding this service by this intent gets the instance started here. */
    private static <T extends Service> ServiceController<T> bound(Application app, Class<T> type, Intent intent) {
        // The service is created with the same intent the screen will bind with.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // Registers the binder this instance returns for that intent, so a bindService call with
        // it connects to this controller's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static void tap(View view) {
        // Idling after the click runs whatever the click posted to the main looper before the test
        // checks the result.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(Activity from, Class<?> screen) {
        // Takes the next activity the screen started and fails unless it targets the expected
        // class; the intent is returned for building that screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Matches by prefix, so a button whose label adds a price or count after the name is still
     * found. Only direct children are searched, and an AssertionError is thrown when none match.
     */
    private static Button button(ViewGroup grid, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().startsWith(text)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
