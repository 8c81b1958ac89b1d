package com.garbevia.bestring.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.User;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.NetworkUtils;
import com.garbevia.bestring.webservices.responses.CompanyResponse;
import com.garbevia.bestring.webservices.responses.FCSResponse;
import com.garbevia.bestring.webservices.responses.LocationsResponse;
import com.garbevia.bestring.webservices.responses.MenusResponse;
import com.garbevia.bestring.webservices.responses.TabletResponse;
import com.garbevia.bestring.webservices.responses.UsersResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.keyczar.Crypter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * The requests of the start and login jobs, sent through VolleyManager with the app's paths to
 * the back-end stand-in, reach their response classes with what the jobs read.
 */
@RunWith(RobolectricTestRunner.class)
public class VolleyManagerTest {
    private static BackendServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    interface Call<T> {
        void send(Response.Listener<T> listener, Response.ErrorListener errorListener);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(8181);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        server.reset();
    }

    /** Sends a request and runs the main looper (where Volley delivers) until a listener is called. */
    static <T> T reply(Class<T> type, Call<T> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.send(result::set, result::set);
        for (long end = System.currentTimeMillis() + 10_000; result.get() == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(result.get()), type.isInstance(result.get()));
        return type.cast(result.get());
    }

    private TabletResponse tablet(String macAddress, String assetId) throws InterruptedException {
        return reply(TabletResponse.class, (ok, error) -> VolleyManager.executeNewGsonRequest(Request.Method.GET,
                NetworkUtils.getGetTabletApiPath(context, macAddress, assetId), TabletResponse.class, ok, error));
    }

    private CompanyResponse companyLogin(String username, String password) throws Exception {
        Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Username", crypter.encrypt(username));
        headers.put("X-Auth-Password", crypter.encrypt(password));
        return reply(CompanyResponse.class, (ok, error) -> VolleyManager.executeCompanyLoginRequest(Request.Method.GET,
                "/api/v3/companies?tabletId=42", CompanyResponse.class, headers, ok, error));
    }

    @Test
    public void tabletIsFoundByMacAddressAndAnUnknownAssetIdIsAnError() throws Exception {
        TabletResponse found = tablet("02:1A:2B:3C:4D:5E", "");
        assertEquals(FCSResponse.Code.OK, found.code);
        assertEquals(42, found.content.getId());
        assertEquals("TAB-0042", found.content.getAssetId());

        TabletResponse unknown = tablet("", "TAB-9999");
        assertEquals(FCSResponse.Code.ERROR, unknown.code);
        assertNull(unknown.content);
        assertTrue(unknown.message, unknown.message.contains("TAB-9999"));
    }

    @Test
    public void companyLoginCarriesEncryptedCredentialsAndNotesTheTablet() throws Exception {
        CompanyResponse response = companyLogin("demo", "demo-pass-1");
        assertEquals(FCSResponse.Code.OK, response.code);
        assertEquals(1, response.content.getId());
        List<String> groups = new ArrayList<>();
        for (LocationGroup group : response.content.getLocationGroups()) {
            groups.add(group.getId() + " " + group.getName() + " " + group.isActive());
        }
        assertEquals("[10 Main Venue true, 11 Summer Fair true]", groups.toString());
        assertEquals(1, server.state().getTablets().get(0).get("companyId").getAsLong());
    }

    @Test
    public void usersLocationsAndMenusOfALocationGroupArrive() throws Exception {
        UsersResponse users = reply(UsersResponse.class, (ok, error) -> VolleyManager.executeNewGsonRequest(Request.Method.GET,
                "/api/v2/companies/1/users?locationGroupId=10", UsersResponse.class, ok, error));
        List<String> names = new ArrayList<>();
        for (User user : users.content.getUsers()) {
            names.add(user.getId() + " " + user.getUsername());
        }
        assertEquals("[1000 alice, 1001 bob]", names.toString());
        assertNotNull(users.content.getLastUpdate());

        LocationsResponse locations = reply(LocationsResponse.class, (ok, error) -> VolleyManager.executeNewGsonRequest(Request.Method.GET,
                "/api/v2/companies/1/locations?locationGroupId=10", LocationsResponse.class, ok, error));
        names.clear();
        for (Location location : locations.content) {
            names.add(location.getId() + " " + location.getName());
        }
        assertEquals("[100 Main Bar, 101 Patio Bar]", names.toString());

        MenusResponse menus = reply(MenusResponse.class, (ok, error) -> VolleyManager.executeNewGsonRequest(Request.Method.GET,
                "/api/v5/companies/1/menus?locationGroupId=10", MenusResponse.class, ok, error));
        assertEquals(1, menus.content.getMenus().size());
        assertEquals("Bar Menu", menus.content.getMenus().get(0).getName());
        assertEquals(2, menus.content.getMenuLocationOptions().size());
        assertEquals(500, menus.content.getMenuLocationOptions().get(0).getMenuId());
        assertEquals("[501]", menus.content.getArchivedMenus().toString());
    }
}
