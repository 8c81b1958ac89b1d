/*
 * Drives the start and login screens under Robolectric against a BackendServer on port 8181, then
 * checks the activities started, the preferences written and the rows the DAOs return. The server
 * starts once per class and is reset before each test. Each test seeds the shared preferences file
 * with what the earlier steps would leave, builds one activity and acts through its views.
 * awaitThat pumps the main looper until network answers arrive. All helpers share the
 * application's started-activity queue, so each expected intent is taken off it in order.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.CompanyDao;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.models.Company;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;

/**
 * The start and login jobs through the program's own screens, against the back-end stand-in:
 * tablet registration, company login, location group, clerk login, location and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    /**
     * The app uses this prefix on both the preferences file name and every key, so a key is
     * written here as PREF plus its bare name, e.g. PREF + "TABLET_ID".
     */
    private static final String PREF = "com.garbevia.bestring.pref.";
    /**
     * Static so that one server serves the whole class; the company login test replaces it with a
     * new instance in its finally block, so stopServer stops whichever instance is current.
     */
    private static BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same file the activities write, so the assertions read exactly what the screens
     * stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PREF + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

    @BeforeClass
    public static void startServer() throws Exception {
        // A bind failure here fails the whole class at once; there is no retry as in the station
        // test.
        server = BackendServer.start(8181);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        // Called before every test so that server-side changes, such as the company given to
        // tablet 42 during company login, do not carry over into the next test.
        server.reset();
    }

    /** Runs the main looper (where Volley delivers) until the condition holds. */
    private static void awaitThat(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pass, so one that already holds returns without
        // idling; otherwise each pass idles the looper and sleeps 10 ms, giving Volley's worker
        // threads time to finish the HTTP call.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            // The deadline is checked before each idle, so the failure comes on the first pass
            // after 10 s of waiting.
            assertTrue("not reached within 10 s", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main thread, which is where the response callbacks and
            // their UI updates happen.
            ShadowLooper.idleMainLooper();
        }
    }

    private Intent awaitNextStartedActivity() throws InterruptedException {
        // peek leaves the intent queued and get then removes it, so the next call waits for the
        // intent after this one.
        awaitThat(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The latest alert that is not a progress dialog, once one shows. */
    private static AlertDialog awaitAlert() throws InterruptedException {
        // A ProgressDialog is an AlertDialog subclass and may be the latest dialog while a request
        // runs, so it is skipped until the result alert replaces it.
        awaitThat(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void typeAndLogin(BaseActivity screen, String username, String password) {
        ((TextView) screen.findViewById(R.id.username)).setText(username);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        // The idle runs the work the click posted; the caller must still await any server answer.
        screen.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickItem(ListView list, String label) {
        // Builds each row fresh from the adapter instead of using the ListView's children, so it
        // works without a layout pass; every row must be a TextView or the cast fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) item).getText().toString())) {
                // Position and id are both passed as i.
                list.performItemClick(item, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row carries the label, instead of clicking nothing.
        throw new AssertionError("no item " + label);
    }

    private void awaitDownload(Consumer<DownloadUtils.DownloadListener> download) throws InterruptedException {
        // Collects whichever callback fires: the response code on success, or the VolleyError or
        // server message on failure, so a failed assertion shows what went wrong.
        List<Object> results = new ArrayList<>();
        download.accept(new DownloadUtils.DownloadListener() {
            @Override public void onDownloadSuccessful(FCSResponse response) { results.add(response.code); }
            @Override public void onDownloadError(VolleyError e) { results.add(e); }
            @Override public void onDownloadError(FCSResponse response) { results.add(response.message); }
        });
        awaitThat(() -> !results.isEmpty());
        // Only the first outcome is checked; the wait ends as soon as one arrives.
        assertEquals(FCSResponse.Code.OK, results.get(0));
    }

    @Test
    public void startRegistersTheTabletByAndroidIdAndOpensCompanyLogin() throws Exception {
        // Granting these up front keeps startup from stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The server does not know this id, so the first lookup fails.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AppInitializationActivity screen = Robolectric.buildActivity(AppInitializationActivity.class).setup().get();

        // An unknown tablet: the server's refusal is shown and the buttons come back.
        TextView progress = screen.findViewById(R.id.progress_text);
        awaitThat(() -> progress.getText().toString().startsWith("Unable to get asset id"));
        // The refusal message names the Android id that was looked up.
        assertTrue(progress.getText().toString(), progress.getText().toString().contains("0123456789abcdef"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttons_holder).getVisibility());
        // The default 0 proves that no tablet id was stored after the refusal.
        assertEquals(0, prefs.getLong(PREF + "TABLET_ID", 0));

        // The seed's tablet 42 is known by its Android id: retry registers it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Retry reads the Android id again, so the changed id is the one that gets registered.
        screen.findViewById(R.id.btn_retry).performClick();
        Intent next = awaitNextStartedActivity();
        assertEquals(CompanyLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(42, prefs.getLong(PREF + "TABLET_ID", 0));
        assertEquals("TAB-0042", prefs.getString(PREF + "ASSET_ID", null));
        assertEquals("a1b2c3d4e5f60718", prefs.getString(PREF + "ANDROID_ID", null));
        // The startup screen finishes itself once it hands off to company login.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void retryWhileStillOfflineWaitsAgainAndRegistersTheTablet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // A null active network makes the app see itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AppInitializationActivity screen = Robolectric.buildActivity(AppInitializationActivity.class).setup().get();

        // No connection within the 30 s wait: the lookup runs anyway and the refusal shows.
        TextView progress = screen.findViewById(R.id.progress_text);
        // Advances the looper's clock past the 30 s wait and runs the delayed tasks, so the test
        // takes no real 30 s.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        awaitThat(() -> progress.getText().toString().startsWith("Unable to get asset id"));

        // Retry while still offline waits again, then registers the known tablet.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        screen.findViewById(R.id.btn_retry).performClick();
        // The same 31 s jump covers the second wait that the retry starts while still offline.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(CompanyLoginActivity.class.getName(), awaitNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void attachingAReaderBringsBackTheLastScreenAndStartsNothingElse() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Opening company login first makes it the last screen, which the attach intent is
        // expected to bring back.
        Robolectric.buildActivity(CompanyLoginActivity.class).setup();

        Intent attached = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        // Starts the app the way a USB attach does, rather than through the launcher.
        AppInitializationActivity screen = Robolectric.buildActivity(AppInitializationActivity.class, attached).setup().get();

        assertEquals(CompanyLoginActivity.class.getName(), awaitNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Keeps idling for 3 s of real time so that any delayed startup work gets the chance to
        // start a second screen.
        for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        // Null proves that only the one screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void companyLoginStoresTheCompanyAndOpensLocationGroups() throws Exception {
        // Tablet 42 is stored so that the login can assign the company to it on the server, as
        // checked below.
        prefs.edit().putLong(PREF + "TABLET_ID", 42).apply();
        CompanyLoginActivity screen = Robolectric.buildActivity(CompanyLoginActivity.class).setup().get();

        // A wrong password shows the error alert, starts nothing and leaves LOGGED_IN unset.
        typeAndLogin(screen, "demo", "wrong");
        assertEquals(screen.getString(R.string.dialog_message_login_error), shadowOf(awaitAlert()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean(PREF + "LOGGED_IN", false));

        typeAndLogin(screen, "demo", "demo-pass-1");
        Intent next = awaitNextStartedActivity();
        assertEquals(LocationGroupListActivity.class.getName(), next.getComponent().getClassName());
        List<Company> companies = new CompanyDao(app).findAll();
        assertEquals(1, companies.size());
        assertEquals("Larkspur Hospitality", companies.get(0).getName());
        assertEquals(1, prefs.getLong(PREF + "COMPANY_ID", 0));
        // Reads the server's own record: the seed's first tablet now belongs to company 1.
        assertEquals(1, server.state().getTablets().get(0).get("companyId").getAsLong());
        assertTrue(prefs.getBoolean(PREF + "LOGGED_IN", false));

        // Offline, the same credentials log in again against the stored (encrypted) copies.
        prefs.edit().remove(PREF + "LOGGED_IN").apply();
        // With the server down every request fails, so success can only come from the stored
        // copies.
        server.stop();
        try {
            CompanyLoginActivity offline = Robolectric.buildActivity(CompanyLoginActivity.class).setup().get();
            typeAndLogin(offline, "demo", "demo-pass-1");
            assertEquals(LocationGroupListActivity.class.getName(), awaitNextStartedActivity().getComponent().getClassName());
            assertTrue(prefs.getBoolean(PREF + "LOGGED_IN", false));
        } finally {
            // Restarts in finally so that later tests and stopServer have a running server even if
            // the offline part fails.
            server = BackendServer.start(8181);
        }
    }

    @Test
    public void choosingALocationGroupDownloadsItAndOpensUserLogin() throws Exception {
        prefs.edit().putLong(PREF + "COMPANY_ID", 1).putBoolean(PREF + "LOGGED_IN", true).apply();
        // The test expects the list to fill from the server once RUN_REFRESH is set.
        Intent start = new Intent(app, LocationGroupListActivity.class).putExtra("com.garbevia.bestring.extra.RUN_REFRESH", true);
        LocationGroupListActivity screen = Robolectric.buildActivity(LocationGroupListActivity.class, start).setup().get();

        ListView list = screen.findViewById(R.id.list_view);
        // Waits for the two location groups of company 1.
        awaitThat(() -> list.getAdapter().getCount() == 2);
        clickItem(list, "Main Venue");

        Intent next = awaitNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // Main Venue is group 10.
        assertEquals(10, prefs.getLong(PREF + "LOCATION_GROUP_ID", 0));
        assertTrue(prefs.getBoolean(PREF + "LOCATION_GROUP_CHOSEN", false));
        List<String> names = new ArrayList<>();
        for (User user : new UserDao(app).findAll()) {
            names.add(user.getUsername());
        }
        for (Location location : new LocationDao(app).findByCompanyByLocationGroup(1, 10)) {
            names.add(location.getName());
        }
        names.add(new MenuDao(app).findAll().get(0).getName());
        // Joining users, the group's locations and the first menu into one string checks both
        // content and order in a single assertion.
        assertEquals("[alice, bob, Main Bar, Patio Bar, Bar Menu]", names.toString());
    }

    @Test
    public void clerkLoginKeepsTheUserAndOpensLocations() throws Exception {
        // Company, group and tablet are seeded as the group choice would leave them.
        prefs.edit().putLong(PREF + "COMPANY_ID", 1).putLong(PREF + "LOCATION_GROUP_ID", 10)
                .putLong(PREF + "TABLET_ID", 42).apply();
        UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();

        // A wrong PIN shows the user login error and starts nothing.
        typeAndLogin(screen, "alice", "9999");
        assertEquals(screen.getString(R.string.dialog_message_user_login_error), shadowOf(awaitAlert()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        typeAndLogin(screen, "alice", "1111");
        Intent next = awaitNextStartedActivity();
        assertEquals(LocationListActivity.class.getName(), next.getComponent().getClassName());
        // alice's id is 1000 and her name is kept for the later screens.
        assertEquals(1000, prefs.getLong(PREF + "USER_ID", 0));
        assertEquals("alice", prefs.getString(PREF + "USER_NAME", null));
    }

    @Test
    public void choosingALocationOpensItsMenu() throws Exception {
        prefs.edit().putLong(PREF + "COMPANY_ID", 1).putLong(PREF + "LOCATION_GROUP_ID", 10)
                .putLong(PREF + "USER_ID", 1000).putString(PREF + "USER_NAME", "alice").apply();
        // Users, menus and locations for company 1, group 10 are downloaded one after another,
        // each required to report OK, so the location screen can read them locally.
        awaitDownload(listener -> DownloadUtils.syncUsers(app, 1, 10, false, listener));
        awaitDownload(listener -> DownloadUtils.syncMenus(app, 1, 10, listener));
        awaitDownload(listener -> DownloadUtils.syncLocations(app, 1, 10, listener));

        LocationListActivity locations = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        ListView list = locations.findViewById(R.id.list_view);
        // No wait is needed because the list comes from the local store.
        assertEquals(2, list.getAdapter().getCount());
        clickItem(list, "Main Bar");
        // Taken without waiting, since the click starts the menu list on the spot.
        Intent menuList = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuListActivity.class.getName(), menuList.getComponent().getClassName());
        assertEquals(100, prefs.getLong(PREF + "LOCATION_ID", 0));

        // The location's one menu opens at once.
        Robolectric.buildActivity(MenuListActivity.class, menuList).setup();
        // The intent is taken straight after setup with no idling, so the one-menu jump happens
        // while the screen is being created.
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // The menu id travels both as an intent extra and in the preferences.
        assertEquals(500, menu.getLongExtra("com.garbevia.bestring.extra.MENU_ID", 0));
        assertEquals(500, prefs.getLong(PREF + "MENU_ID", 0));
    }
}
