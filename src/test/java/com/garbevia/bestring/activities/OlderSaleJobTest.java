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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.TransactionHandlerService;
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
 * The older generation's sale: clerk login, client list, product menu, cash payment, and the
 * queued transaction uploaded by TransactionHandlerService to the XML transaction server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderSaleJobTest {

    private static final String PRODUCTS = "<ClientProductList>\n<Client>Main Bar</Client>\n<Event>Summer Fest</Event>\n"
            + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage>\n<AllowTabs>No</AllowTabs>\n"
            + "<DefaultReceipt>No Receipt</DefaultReceipt>\n<ItemList>\n<Item><Description>House Lager</Description>"
            + "<SKU>99920101</SKU><RegularPrice>5.00</RegularPrice><TaxRate>8.25</TaxRate></Item>\n</ItemList>\n"
            + "<Category>\n<CategoryName>Beer</CategoryName>\n<Page><PageName>Draft</PageName><Item>House Lager</Item></Page>\n"
            + "</Category>\n</ClientProductList>\n";

    private BackendServer server;
    private ServiceController<TransactionHandlerService> service;
    private ServiceController<DeclinedCardListService> declinedCards;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(8181);
        // LoginActivity syncs with the file store on the internet at once: that task waits here.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // a fresh start: no menu left loaded in the process by another test
        ClientProducts.getInstance().wipeout();
        ShoppingCart.getInstance().emptyCart();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
            declinedCards.destroy();
        }
        server.stop();
    }

    @Test
    public void clerkSellsForCashAndTheSaleReachesTheTransactionServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the sync puts in the files directory: the client list of client code C001 and
        // the product file of its client "Main Bar"
        Files.write(app.getFileStreamPath("menulist_C001.xml").toPath(), "<ClientList>\n<Client>Main Bar</Client>\n</ClientList>\n".getBytes());
        Files.write(app.getFileStreamPath("main_bar.xml").toPath(), PRODUCTS.getBytes());
        // the services the product menu and the payment screen bind
        service = bound(app, TransactionHandlerService.class);
        declinedCards = bound(app, DeclinedCardListService.class);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync.isShowing());
        tap(sync.findViewById(R.id.progressIndicatorCancelButton));
        assertFalse(sync.isShowing());
        ((EditText) login.findViewById(R.id.loginClientCode)).setText("C001");
        ((EditText) login.findViewById(R.id.loginClerkID)).setText("A0512");
        Button loginButton = login.findViewById(R.id.loginButton);
        assertTrue(loginButton.isEnabled());
        tap(loginButton);

        ClientMenuActivity clients = Robolectric.buildActivity(ClientMenuActivity.class, next(login, ClientMenuActivity.class)).setup().get();
        assertEquals("C001 - A0512", ((TextView) clients.findViewById(R.id.menuHeader)).getText().toString());
        tap(button(clients.findViewById(R.id.menulistGL), "Main Bar"));

        ProductMenuActivity menu = Robolectric.buildActivity(ProductMenuActivity.class, next(clients, ProductMenuActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Main Bar - A0512", ((TextView) menu.findViewById(R.id.clientText)).getText().toString());
        Button pay = menu.findViewById(R.id.payButton);
        assertFalse(pay.isEnabled());
        tap(button(menu.findViewById(R.id.menuGL), "House Lager"));
        assertTrue(pay.isEnabled());
        tap(pay);

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next(menu, PaymentActivity.class)).setup().get();
        tap(payment.findViewById(R.id.tabPaymentCashButton));
        Dialog cash = ShadowDialog.getLatestDialog();
        assertEquals("$5.41", ((TextView) cash.findViewById(R.id.grandTotalValue)).getText().toString());
        tap(cash.findViewById(R.id.incButton$20));
        assertEquals("$14.59", ((TextView) cash.findViewById(R.id.changeDueValue)).getText().toString());
        tap(cash.findViewById(R.id.saleCompletionButton));
        assertTrue(payment.isFinishing());
        next(payment, ProductMenuActivity.class);
        assertTrue(ShoppingCart.getInstance().isEmpty());

        // the service uploads the queue soon after it starts (and once a minute): start it again
        service.destroy();
        service = Robolectric.buildService(TransactionHandlerService.class).create();
        File queue = app.getFileStreamPath("transactions");
        long end = System.currentTimeMillis() + 20000;
        while ((server.state().getLegacyTransactions().isEmpty() || queue.list().length > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        Map<String, JsonObject> received = server.state().getLegacyTransactions();
        assertEquals(1, received.size());
        assertEquals(0, queue.list().length);
        JsonObject sale = received.values().iterator().next();
        assertEquals("CASH C001 A0512 Summer_Fest 5.41", str(sale, "result") + " " + str(sale, "clientCode") + " "
                + str(sale, "clerkId") + " " + str(sale, "table") + " " + str(sale, "total"));
        assertTrue(str(sale, "xml").contains("<Description>House Lager</Description>"));
        assertTrue(str(sale, "xml").contains("<d$20Count>1</d$20Count>"));
    }

    /** A screen binding this service gets the instance started here. */
    private static <T extends Service> ServiceController<T> bound(Application app, Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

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
