/*
 * Drives the EXO station, help and pushed-order screens under Robolectric against a BackendServer
 * on port 8181, reading the server's state to check what the tablet sent. Before each test the
 * server is reset and the app's preferences file is filled with the ids a finished login leaves,
 * so every screen starts as tablet 42 signed in. Tests act through the views, or call
 * NotificationService, NetworkUtils and DownloadUtils directly. await pumps the main looper until
 * server answers or started activities appear.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.models.EXOStation;
import com.garbevia.bestring.services.NotificationService;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The EXO station and help jobs, through their screens, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationAndHelpJobTest {
    /**
     * Set once per class; the null check in startServer ends the retry loop.
     */
    private static BackendServer server;

    /** The app's URLs name port 8181; another run may hold it for a while. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Retries every 200 ms. Only a BindException is retried; after attempt 601 (i == 600,
        // about 120 s of sleeps) it is rethrown. Any other failure stops the class at once.
        for (int i = 0; server == null; i++) {
            try {
                server = BackendServer.start(8181);
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // Runs after every test in the class, freeing the port for the next class.
        server.stop();
    }

    /** Tablet 42 signed in as the login flow leaves it: company 1, group 10, alice, Main Bar, menu 500. */
    @Before
    public void signIn() throws Exception {
        // The reset comes first so that each test sees the seed stations, menus and help requests
        // again.
        server.reset();
        // These are the same file and key names the app uses, written out in full.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit();
        editor.putLong("com.garbevia.bestring.pref.TABLET_ID", 42);
        editor.putString("com.garbevia.bestring.pref.ASSET_ID", "TAB-0042");
        editor.putLong("com.garbevia.bestring.pref.COMPANY_ID", 1);
        editor.putString("com.garbevia.bestring.pref.COMPANY_NAME", "Larkspur Hospitality");
        editor.putBoolean("com.garbevia.bestring.pref.LOGGED_IN", true);
        editor.putLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 10);
        editor.putString("com.garbevia.bestring.pref.LOCATION_GROUP_NAME", "Main Venue");
        editor.putBoolean("com.garbevia.bestring.pref.LOCATION_GROUP_CHOSEN", true);
        editor.putLong("com.garbevia.bestring.pref.USER_ID", 1000);
        editor.putString("com.garbevia.bestring.pref.USER_NAME", "alice");
        editor.putLong("com.garbevia.bestring.pref.LOCATION_ID", 100);
        editor.putString("com.garbevia.bestring.pref.LOCATION_NAME", "Main Bar");
        editor.putLong("com.garbevia.bestring.pref.MENU_ID", 500);
        // commit writes synchronously, so the values are on disk before the test builds an
        // activity.
        editor.commit();
    }

    /** Runs the main looper while the stand-in answers, until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 passes of idle plus a 20 ms sleep is about 10 s. The condition is tested after
        // idling, so the looper always runs at least once.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static JsonObject station(long id) {
        // A linear search of the server's live station list, so reading it after an await shows
        // the latest association.
        for (JsonObject station : server.state().getExoStations()) {
            if (station.get("id").getAsLong() == id) {
                return station;
            }
        }
        throw new AssertionError("no station " + id);
    }

    private static StationListActivity openStationList() throws InterruptedException {
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Two entries are expected: the free stations of the seed.
        await(() -> list.getAdapter().getCount() == 2);
        return activity;
    }

    private static void awaitReadyScreen(StationListActivity activity) throws InterruptedException {
        // The one-element array lets the lambda keep the intent it polls, because
        // getNextStartedActivity removes it from the queue.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(StationReadyActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void choosingFreeStationAssociatesItAndOpensReadyScreen() throws Exception {
        StationListActivity activity = openStationList();
        ListView list = activity.findViewById(R.id.list_view);
        // Kiosk 2 is held by tablet 43, so only the free stations are offered, sorted by name.
        assertEquals("Kiosk 1(EXO-300)", list.getAdapter().getItem(0).toString());
        assertEquals("Kiosk 3(EXO-302)", list.getAdapter().getItem(1).toString());

        // Position 0 is Kiosk 1, the first name in the sorted list.
        shadowOf(list).performItemClick(0);
        awaitReadyScreen(activity);

        JsonObject kiosk1 = station(300);
        // The association written to the server carries the tablet, menu, location and user from
        // the seeded preferences.
        assertEquals(42, kiosk1.get("tabletId").getAsLong());
        assertEquals(500, kiosk1.get("menuId").getAsLong());
        assertEquals(100, kiosk1.get("locationId").getAsLong());
        assertEquals(1000, kiosk1.get("userId").getAsLong());
        assertEquals("Kiosk 1", activity.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY",
                Context.MODE_PRIVATE).getString("com.garbevia.bestring.pref.STATION_NAME", null));
    }

    @Test
    public void stationTakenMeanwhileIsRefusedUntilForced() throws Exception {
        StationListActivity activity = openStationList();
        // Tablet 43 takes Kiosk 3 after this tablet's list was downloaded.
        EXOStation taken = new EXOStation();
        // Built by hand and sent through the app's own association call, so the server records
        // tablet 43 while this activity keeps its earlier list.
        taken.setId(302);
        taken.setName("Kiosk 3");
        taken.setPermanentId("EXO-302");
        taken.setCompanyId(1);
        taken.setTabletId(43);
        // false is passed and the callback does nothing; the await below watches the server
        // instead.
        NetworkUtils.associateStationAndTablet(activity, taken, false, () -> { });
        await(() -> station(302).get("tabletId").getAsLong() == 43);

        // Position 1 is still Kiosk 3 in the list downloaded before the takeover.
        shadowOf((ListView) activity.findViewById(R.id.list_view)).performItemClick(1);
        // The refusal asks whether to take the station over.
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .contains("already bound to another tablet"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the question is open nothing is started and the server still holds tablet 43.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(43, station(302).get("tabletId").getAsLong());

        // Confirming sends the association again, and the station moves to tablet 42.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitReadyScreen(activity);
        assertEquals(42, station(302).get("tabletId").getAsLong());
    }

    @Test
    public void helpRequestIsStoredAndConfirmed() throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_message)).setText("Printer out of paper");
        activity.findViewById(R.id.btn_submit).performClick();
        // The screen finishes once the server has accepted the request.
        await(activity::isFinishing);

        JsonObject request = null;
        // Keeps the last stored entry that has a content field; if there is none, request stays
        // null and the next line throws.
        for (JsonObject stored : server.state().getHelpRequests()) {
            if (stored.has("content")) {
                request = stored;
            }
        }
        assertEquals("Printer out of paper", request.get("content").getAsString());
        // Asset, company, user and menu all come from the preferences seeded in signIn.
        assertEquals("TAB-0042", request.get("assetId").getAsString());
        assertEquals(1, request.get("companyId").getAsLong());
        assertEquals(1000, request.get("userId").getAsLong());
        assertEquals(500, request.get("menuId").getAsLong());
        assertEquals(activity.getString(R.string.help_submit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationWithoutOrderDataAfterAPushedOrderIsTakenWithoutCrashing() {
        // The service is created directly, so messages are delivered by calling onMessageReceived.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // A pushed order first, then a message whose data map is null; the test passes if neither
        // call throws.
        service.onMessageReceived(new RemoteMessage("exo",
                Collections.singletonMap("data", "{permanentId: EXO-300, localOrderId: K1-8, items: []}"), "New order"));

        // a plain notification carries no order data
        service.onMessageReceived(new RemoteMessage("exo", null, "Station notice"));
    }

    @Test
    public void stationCartBeforeTheFirstMenuSyncShowsTheMenuError() {
        // Menu 500 is chosen but not yet downloaded to this tablet.
        StationCartActivity cart = Robolectric.buildActivity(StationCartActivity.class).setup().get();
        // Taken with no idling, so the error alert must be shown during setup itself.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cart.getString(R.string.dialog_error_database_menu), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void pushedOrderWithProductNewOnTheServerShowsItInTheStationCart() throws Exception {
        // The menu as this tablet downloaded it; then Cider (2099) is added to it on the server.
        Context app = RuntimeEnvironment.getApplication();
        // Outcomes are collected in arrival order, so the awaited size marks each step as done.
        List<Object> results = new ArrayList<>();
        DownloadUtils.DownloadListener listener = new DownloadUtils.DownloadListener() {
            @Override public void onDownloadSuccessful(FCSResponse response) { results.add(response.code); }
            @Override public void onDownloadError(VolleyError e) { results.add(e); }
            @Override public void onDownloadError(FCSResponse response) { results.add(response.message); }
        };
        // Groups are synced before menus, each awaited, and "[OK, OK]" confirms that both
        // succeeded.
        DownloadUtils.syncLocationGroups(app, 1, listener);
        await(() -> results.size() == 1);
        DownloadUtils.syncMenus(app, 1, 10, listener);
        await(() -> results.size() == 2);
        assertEquals("[OK, OK]", results.toString());
        // The server's menu 500 gains product 2099 on the first page of its first category only
        // after the download, so the tablet's copy lacks it.
        server.state().updateMenu(500, menu -> menu.getAsJsonArray("categories").get(0).getAsJsonObject()
                .getAsJsonArray("pages").get(0).getAsJsonObject().getAsJsonArray("displayProducts").add(JsonParser.parseString(
                        "{pageProductType: PRODUCT, product: {id: 2099, productCatalogId: 12099, displayName: Cider,"
                                + " price: 6.5, displayPrice: 6.5, taxRate: 8.25, productClass: REGULAR, modifiers: []}}")));

        StationListActivity stations = openStationList();
        // Kiosk 1 is EXO-300, the permanent id the pushed order names.
        shadowOf((ListView) stations.findViewById(R.id.list_view)).performItemClick(0);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(stations).getNextStartedActivity()) != null);
        // The ready screen is built from the captured intent so it is the screen the push reaches.
        StationReadyActivity ready = Robolectric.buildActivity(StationReadyActivity.class, next[0]).setup().get();

        // Kiosk 1's order of a Lager and two Ciders is pushed to this tablet.
        Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(new RemoteMessage("exo",
                Collections.singletonMap("data", "{permanentId: EXO-300, localOrderId: K1-7, items: ["
                        + "{productId: 2001, quantity: 1}, {productId: 2099, quantity: 2}]}"), "New order"));
        // Runs the work that the push posted to the main thread, which starts the cart.
        ShadowLooper.idleMainLooper();
        Intent cartIntent = shadowOf(ready).getNextStartedActivity();
        assertEquals(StationCartActivity.class.getName(), cartIntent.getComponent().getClassName());
        StationCartActivity cart = Robolectric.buildActivity(StationCartActivity.class, cartIntent).setup().get();

        ListView items = cart.findViewById(R.id.items_list);
        // Both lines must appear, Cider included, although it is missing from the tablet's copy of
        // the menu.
        await(() -> items.getAdapter().getCount() == 2);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            TextView name = items.getAdapter().getView(i, null, items).findViewById(R.id.item_name);
            lines.add(name.getText().toString());
        }
        // Each line shows the quantity and product name: one Lager (2001) and two Ciders (2099).
        assertEquals("[1 x Lager, 2 x Cider]", lines.toString());
    }
}
