/*
 * Drives the tab workflow end to end under Robolectric. Each test starts from the logged-in state
 * that logIn writes to shared preferences and downloads from a BackendServer. It then builds
 * MenuActivity and TabsHomeActivity, clicks their views, and checks both the rows of the tab list
 * and the cloud tab the server records. Volley replies and card reader polling arrive on the main
 * looper, so helpers keep idling that looper while they poll. One server serves the whole class
 * and is reset before each test; the swipe test stops it and starts a new one into the same static
 * field.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.DisplayTab;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.VolleyManager;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.FullCloudTabResponse;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;

/**
 * The tabs job through the program's own screens against the back-end stand-in: products tapped
 * on the menu, the tabs screen opened from its tabs button, a cloud tab opened by name with the
 * cart, another cart added to it, and a tab another tablet holds locked.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsJobTest {
    /**
     * The prefix is used for both the preference file name and every key written in logIn.
     */
    private static final String PREF = "com.garbevia.bestring.pref.";
    private static BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the same Application the activities run in, so the values written here are the
     * ones those screens read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    /**
     * Set only by the swipe test; it stays null otherwise, so unplugCardReader does nothing.
     */
    private UsbDevice cardReader;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, not per test; logIn resets its data before each test
        // instead.
        server = BackendServer.start(8181);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The state the login flow leaves: tablet 42, alice at Main Bar of Main Venue with Bar Menu
     * (500, cloud tabs on), and the company, users, menus and locations downloaded as it does.
     */
    @Before
    public void logIn() throws Exception {
        // Reset before the preferences are written, so each test sees the server's starting data
        // rather than tabs created by an earlier test.
        server.reset();
        // apply() updates the in-memory preferences at once, so the downloads below already see
        // these ids, even though the disk write happens later.
        prefs.edit().putLong(PREF + "TABLET_ID", 42).putLong(PREF + "COMPANY_ID", 1).putBoolean(PREF + "LOGGED_IN", true)
                .putLong(PREF + "LOCATION_GROUP_ID", 10).putBoolean(PREF + "LOCATION_GROUP_CHOSEN", true)
                .putString(PREF + "TIMESTAMP", "1767600000000").putLong(PREF + "ORDER_COUNTER", 1)
                .putLong(PREF + "USER_ID", 1000).putString(PREF + "USER_NAME", "alice")
                .putLong(PREF + "LOCATION_ID", 100).putLong(PREF + "MENU_ID", 500).apply();
        // Each download is waited out before the next starts. The 1 and 10 passed to these calls
        // match COMPANY_ID and LOCATION_GROUP_ID above.
        awaitDownload(listener -> DownloadUtils.syncLocationGroups(app, 1, listener));
        awaitDownload(listener -> DownloadUtils.syncUsers(app, 1, 10, false, listener));
        awaitDownload(listener -> DownloadUtils.syncMenus(app, 1, 10, listener));
        awaitDownload(listener -> DownloadUtils.syncLocations(app, 1, 10, listener));
    }

    @After
    public void unplugCardReader() {
        if (cardReader != null) {
            // Removes the device from the USB manager shadow and also sends the detach broadcast,
            // so receivers react as they would on a real unplug. The idle lets them run before the
            // next test begins.
            shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(cardReader);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cardReader));
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Checks the condition first, so one that already holds returns without idling. Otherwise it
     * checks the 10-second deadline, idles the main looper so posted callbacks run, sleeps 10 ms,
     * and checks again. Past the deadline it fails with "not reached within 10 s".
     */
    private static void awaitThat(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("not reached within 10 s", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private void awaitDownload(Consumer<DownloadUtils.DownloadListener> download) throws InterruptedException {
        // Holds whatever the listener reports first: the response code on success, the VolleyError
        // or the server's message on failure.
        List<Object> results = new ArrayList<>();
        download.accept(new DownloadUtils.DownloadListener() {
            @Override public void onDownloadSuccessful(FCSResponse response) { results.add(response.code); }
            @Override public void onDownloadError(VolleyError e) { results.add(e); }
            @Override public void onDownloadError(FCSResponse response) { results.add(response.message); }
        });
        awaitThat(() -> !results.isEmpty());
        // Because failures store the error or the message, a failed download shows up as the
        // actual value in this assertion instead of a bare false.
        assertEquals(FCSResponse.Code.OK, results.get(0));
    }

    /** Taps the product tile with that name on the menu's product grid. */
    private static void tapProduct(MenuActivity menu, String name) {
        GridView grid = menu.findViewById(R.id.product_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a fresh tile for each position, so products that
            // were never laid out on screen can still be found and clicked.
            View tile = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) tile.findViewById(R.id.product_name)).getText().toString())) {
                tile.findViewById(R.id.btn_product).performClick();
                // Idles so the work posted by the click, such as adding to the cart, has run
                // before the next tap.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no tile's product_name equals the name.
        throw new AssertionError("no product " + name);
    }

    private static List<String> rows(TabsHomeActivity tabs) {
        ListView list = tabs.findViewById(R.id.tab_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Joins each row as "name | description", for example "BAR 7 | 1 items · $6.50", which
            // is the form the tests compare against.
            rows.add(((TextView) row.findViewById(R.id.tab_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tab_description)).getText());
        }
        return rows;
    }

    /** Opens the menu, taps the products and opens the tabs screen from the menu's tabs button. */
    private TabsHomeActivity tabsScreenWithCart(String... products) {
        // Menu 500 is the same menu stored as MENU_ID in logIn.
        Intent start = new Intent(app, MenuActivity.class).putExtra("com.garbevia.bestring.extra.MENU_ID", 500L);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, start).setup().get();
        for (String product : products) {
            tapProduct(menu, product);
        }
        menu.findViewById(R.id.btn_tab).performClick();
        // Robolectric does not launch the started activity itself. The test takes the recorded
        // intent, checks that it targets TabsHomeActivity, and builds that screen from the same
        // intent, so whatever the menu put into it reaches the tabs screen.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(TabsHomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TabsHomeActivity.class, next).setup().get();
    }

    /** Creates a tab of that name with the cart, through the create button and its dialog. */
    private void createTab(String name, String... products) throws InterruptedException {
        TabsHomeActivity tabs = tabsScreenWithCart(products);
        tabs.findViewById(R.id.btn_create_tab).performClick();
        // The create dialog is a DialogFragment whose transaction commits on the looper, so it can
        // only be found by its tag after this idle.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) tabs.getFragmentManager().findFragmentByTag(TabsHomeActivity.TAG_CREATE_TAB_DIALOG)).getDialog();
        ((TextView) dialog.findViewById(R.id.tab_name_input)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        // The screen finishing is the signal that the create request came back and the tab was
        // opened.
        awaitThat(tabs::isFinishing);
    }

    /** Checks the first tab in the list and taps "add cart to tab". */
    private static void addCartToFirstTab(TabsHomeActivity tabs) {
        // The list is laid out only after the looper runs; without this idle, getChildAt(0) would
        // have no row to click.
        ShadowLooper.idleMainLooper();
        ListView list = tabs.findViewById(R.id.tab_list);
        // Position 0 checks the first tab before the add-cart button is tapped.
        list.performItemClick(list.getChildAt(0), 0, 0);
        tabs.findViewById(R.id.btn_add_cart_tab).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, its clock too (the card reader polls on it), until the condition holds. */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds. Each round advances the looper clock by 100 ms, so it covers
        // about 50 s of simulated time, and the reader's timed polls become due. The final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++, Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Presents a swiped card with that cardholder name to the BBPOS reader. */
    private static void swipe(String cardholderName) {
        // Describes the card as semicolon-separated fields in a system property, with the
        // cardholder name last.
        System.setProperty("bestring.bbpos.card", "entry=swipe;maskedPAN=411111XXXXXX1111;expiryDate=3012;serviceCode=201;cardholderName=" + cardholderName);
    }

    /** The one cloud tab the stand-in keeps: name, items, subtotal, grand total and lock. */
    private static String serverTab() {
        // Asserts there is exactly one cloud tab. Locale.US keeps a dot as the decimal mark,
        // giving strings such as "BAR 7: 1 items, 6.00 + tax = 6.50, locked by 0".
        List<JsonObject> cloudTabs = server.state().getCloudTabs();
        assertEquals(1, cloudTabs.size());
        JsonObject tab = cloudTabs.get(0);
        return String.format(Locale.US, "%s: %d items, %.2f + tax = %.2f, locked by %d", tab.get("name").getAsString(),
                tab.get("totalItemsCount").getAsInt(), tab.get("subtotal").getAsDouble(),
                tab.get("grandTotal").getAsDouble(), tab.get("lockedBy").getAsLong());
    }

    @Test
    public void aTabOpenedWithACartTakesAnotherCartAndIsListed() throws Exception {
        createTab("bar 7", "Lager");
        // The name typed as "bar 7" is stored in capitals. The Lager alone gives a subtotal of
        // 6.00 and a grand total of 6.50 after tax, and a lock of 0 means no tablet holds the tab.
        assertEquals("BAR 7: 1 items, 6.00 + tax = 6.50, locked by 0", serverTab());

        // The tab's Lager comes back from the server when the tab is downloaded to take the IPA.
        TabsHomeActivity tabs = tabsScreenWithCart("IPA");
        assertEquals("[BAR 7 | 1 items · $6.50]", rows(tabs).toString());
        addCartToFirstTab(tabs);
        awaitThat(tabs::isFinishing);
        // The IPA brings the subtotal from 6.00 to 13.00, which means it is priced at 7.00; with
        // tax the grand total is 14.07.
        assertEquals("BAR 7: 2 items, 13.00 + tax = 14.07, locked by 0", serverTab());

        // Built without an intent, so no cart comes with it. It only lists the tabs, showing that
        // the list picks up the server's new totals.
        TabsHomeActivity again = Robolectric.buildActivity(TabsHomeActivity.class).setup().get();
        assertEquals("[BAR 7 | 2 items · $14.07]", rows(again).toString());
    }

    @Test
    public void aTabLockedByAnotherTabletTakesNothingUntilTheManagerUnlocksIt() throws Exception {
        createTab("bar 7", "Lager");
        // Tablet 43 downloads the tab for editing, which locks it there.
        long id = server.state().getCloudTabs().get(0).get("id").getAsLong();
        List<Object> locked = new ArrayList<>();
        // readOnly=false makes this download take the tab for editing as tablet 43. Success and
        // failure are both added to the same list, so the wait below ends on either reply.
        VolleyManager.executeNewGsonRequest(Request.Method.GET, "/api/v3/tabs/" + id
                + "?tabletId=43&userId=1001&timestamp=0&readOnly=false", FullCloudTabResponse.class, locked::add, locked::add);
        awaitThat(() -> !locked.isEmpty());

        TabsHomeActivity tabs = tabsScreenWithCart("IPA");
        addCartToFirstTab(tabs);
        // ProgressDialog is a subclass of AlertDialog, so the progress dialog shown during the
        // request has to be skipped to reach the real error alert.
        awaitThat(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        assertTrue(message, message.contains("currently locked by tablet 43"));
        // This DisplayTab instance is kept, and it is polled later to see the lock cleared.
        DisplayTab tab = (DisplayTab) ((ListView) tabs.findViewById(R.id.tab_list)).getAdapter().getItem(0);
        assertTrue(tab.isLocked());
        assertEquals("BAR 7: 1 items, 6.00 + tax = 6.50, locked by 43", serverTab());

        // Unlock, with the menu's manager code (voidAdminCode), releases it; the cart then goes in.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog code = ((DialogFragment) tabs.getFragmentManager().findFragmentByTag("AdminCodeEntryDialog")).getDialog();
        ((TextView) code.findViewById(R.id.admin_code_entry)).setText("9999");
        code.findViewById(R.id.btn_ok).performClick();
        // Waits until the same row object reports unlocked; the server then shows a lock of 0 and
        // the tab still holds only the Lager.
        awaitThat(() -> !tab.isLocked());
        assertEquals("BAR 7: 1 items, 6.00 + tax = 6.50, locked by 0", serverTab());
        // The cart is still in place after the unlock, so tapping the button again adds it to the
        // tab.
        tabs.findViewById(R.id.btn_add_cart_tab).performClick();
        awaitThat(tabs::isFinishing);
        assertEquals("BAR 7: 2 items, 13.00 + tax = 14.07, locked by 0", serverTab());
    }

    @Test
    public void aTabDiscountTypedFromItsDecimalPointCanBeConfirmed() throws Exception {
        // Sets a new admin code on the server's copy of the menu. The sync that follows brings
        // that code onto the tablet before the dialog checks it.
        server.state().updateMenu(500, menu -> menu.addProperty("adminCode", "12345"));
        awaitDownload(listener -> DownloadUtils.syncMenus(app, 1, 10, listener));
        createTab("bar 7", "Lager");
        // No products are tapped; the menu is only the way to reach the tabs screen.
        TabsHomeActivity tabs = tabsScreenWithCart();
        ShadowLooper.idleMainLooper();
        ListView list = tabs.findViewById(R.id.tab_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        tabs.findViewById(R.id.btn_tab_discount).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) tabs.getFragmentManager().findFragmentByTag("TabDiscountDialog")).getDialog();
        ((TextView) dialog.findViewById(R.id.admin_code_entry)).setText("12345");
        TextView percentage = dialog.findViewById(R.id.discount_percentage);
        // A lone decimal point leaves OK disabled, while ".5" enables it, so a value typed
        // starting from the point is accepted once it has a digit.
        percentage.setText(".");
        assertFalse(dialog.findViewById(R.id.btn_ok).isEnabled());
        percentage.setText(".5");
        assertTrue(dialog.findViewById(R.id.btn_ok).isEnabled());
    }

    @Test
    public void aCloudTabMergedIntoALocalTabLeavesEveryProductInTheLocalTab() throws Exception {
        // The menu keeps tabs on this tablet while "bar 7" is opened, and in the cloud from then on.
        server.state().updateMenu(500, menu -> menu.addProperty("cloudTabEnabled", false));
        awaitDownload(listener -> DownloadUtils.syncMenus(app, 1, 10, listener));
        createTab("bar 7", "Lager");
        server.state().updateMenu(500, menu -> menu.addProperty("cloudTabEnabled", true));
        awaitDownload(listener -> DownloadUtils.syncMenus(app, 1, 10, listener));
        createTab("bar 8", "IPA");

        // Both tabs checked, merged into the local BAR 7.
        TabsHomeActivity tabs = tabsScreenWithCart();
        ShadowLooper.idleMainLooper();
        // BAR 8 holds the IPA: 7.00 before tax, 7.58 after.
        assertEquals("[BAR 7 | 1 items · $6.50, BAR 8 | 1 items · $7.58]", rows(tabs).toString());
        ListView list = tabs.findViewById(R.id.tab_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        // Runs after an idle so the first check is recorded before the second row is checked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        tabs.findViewById(R.id.btn_merge_tabs).performClick();
        ShadowLooper.idleMainLooper();
        Dialog merge = ((DialogFragment) tabs.getFragmentManager().findFragmentByTag("MergeTabsDialog")).getDialog();
        ListView destinations = merge.findViewById(R.id.tab_list);
        // The merge dialog's order of destinations is not assumed, so the index is chosen by
        // comparing the first item with "BAR 7".
        int local = "BAR 7".equals(destinations.getAdapter().getItem(0)) ? 0 : 1;
        shadowOf(destinations).performItemClick(local);
        merge.findViewById(R.id.btn_ok).performClick();
        awaitThat(tabs::isFinishing);

        // After the merge the server still returns the cloud tab, but marks it deleted.
        assertTrue(server.state().getCloudTabs().get(0).get("deleted").getAsBoolean());
        Tab merged = new Tab();
        // Reads the local tab back by the id of the first row, loaded eagerly so its products come
        // with it. Both products should be there, the Lager first and then the IPA.
        merged.setId(((DisplayTab) list.getAdapter().getItem(0)).getId());
        List<String> products = new ArrayList<>();
        for (TabProduct product : new TabDao(app, FetchType.EAGER).findOneByExample(merged).getTabProducts()) {
            products.add(product.getProduct().getDisplayName());
        }
        assertEquals("[Lager, IPA]", products.toString());
    }

    @Test
    public void aSwipeWhoseTabCouldNotBeOpenedLeavesTheNextSwipeTaken() throws Exception {
        // Builds a USB device and registers it with the USB manager shadow. The attach broadcast
        // then lets the app's receivers find the reader as they would on a real plug-in.
        cardReader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22352, 0, 0, 0, "BBPOS", "WisePad",
                "1.0", new UsbConfiguration[0], "CHC2X0000000001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cardReader, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cardReader));
        // The reader connects through timed polls, so this uses advanceUntil, which moves the
        // looper clock, rather than awaitThat.
        advanceUntil(EmvSwipeReader::isFullyConnected);
        TabsHomeActivity tabs = tabsScreenWithCart("Lager");

        // Jane's card is swiped while the back end is down: no tab is opened.
        server.stop();
        swipe("DOE/JANE");
        advanceUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Starts a new server on the same port and stores it in the static field, so stopServer
        // stops this one at the end.
        server = BackendServer.start(8181);

        // Swiped again, it opens her tab with the cart.
        swipe("DOE/JANE");
        advanceUntil(tabs::isFinishing);
        // The swiped name, written surname first, becomes the tab name as given name and surname
        // followed by the last four digits of the masked card number, 1111.
        assertEquals("JANE DOE - 1111: 1 items, 6.00 + tax = 6.50, locked by 0", serverTab());
    }

    @Test
    public void aPrintChoiceOpenWhenTheScreenIsRecreatedClosesItself() throws Exception {
        createTab("bar 7", "Lager");
        // The controller is kept because recreate() is called on it further down.
        ActivityController<TabsHomeActivity> screen = Robolectric.buildActivity(TabsHomeActivity.class).setup();
        TabsHomeActivity tabs = screen.get();
        ShadowLooper.idleMainLooper();
        ListView list = tabs.findViewById(R.id.tab_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        tabs.findViewById(R.id.btn_print_tab).performClick();
        // The print choice dialog is shown asynchronously, so the test polls for its tag.
        awaitThat(() -> tabs.getFragmentManager().findFragmentByTag("SelectPrintItemsDialog") != null);

        // The screen is rotated with the choice open.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        // The new activity's fragment manager must not hold the print choice dialog any more.
        assertNull(screen.get().getFragmentManager().findFragmentByTag("SelectPrintItemsDialog"));
    }
}
