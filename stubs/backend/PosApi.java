// Stands in for the app's back end (see BackendServer): the JSON endpoints of the POS services,
// the order handler and the cashless server, as the current screens call them through
// webservices/VolleyManager. Every reply is an FCSResponse envelope (code OK / ERROR /
// UP_TO_DATE, message, content, timestamp, apkVersion, minApkVersion) whose content has the
// field names of the app's response classes and models; /management/health answers
// {"status":"UP"}. A refusal the app shows to the user comes as HTTP 200 with code ERROR; a body
// that can't be read gets HTTP 400.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.keyczar.exceptions.KeyczarException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import backend.BackendServer.BadRequest;
import backend.BackendServer.Realm;
import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.CloudTab;

final class PosApi {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * Tab statuses that close a tab; REGULAR_PRICE and DISCOUNTED tabs stay open.
     */
    private static final Set<String> CLOSING_STATUSES = new HashSet<>(
            Arrays.asList("COMPLEMENTARY", "SPILLED", "WALKED", "VOIDED", "DELETED", "PAID"));
    private static final String[] TAB_CONTENT_FIELDS = {"id", "orderId", "orderTabletGeneratedId", "name", "status",
            "menuId", "locationId", "openTimestamp", "updatedAt", "tip", "serviceFeeRate", "serviceFeeTaxRate",
            "diningPreference", "orderNote", "creditCardInfo", "emvPayment", "displayMultiProductDiscountPromotions"};
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * How far the tablet's clock may be from the server's when a reset token is checked.
     */
    private static final long CLOCK_SKEW_MS = 10 * 60 * 1000L;

    private final BackendServer server;

    PosApi(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/management/health", Realm.NONE, (r, s) -> Reply.ok(Json.of("status", "UP")));

        server.route("GET", "/api/v1/tablets", Realm.POS, this::findTablet);
        server.route("GET", "/api/v1/tablets/assetIdResetToken", Realm.POS, this::checkAssetIdResetToken);
        server.route("PATCH", "/api/v2/tablets/(\\d+)", Realm.POS, this::updateTablet);
        server.route("POST", "/api/v2/tablets/(\\d+)/statusReport", Realm.POS, this::statusReport);
        server.route("GET", "/api/v1/network/ssids", Realm.POS, this::savedNetworks);
        server.route("GET", "/api/v1/checkStatus", Realm.POS, this::checkStatus);
        server.route("POST", "/api/v2/logs", Realm.POS, this::logs);
        server.route("POST", "/api/v5/endUserHelp", Realm.POS, this::endUserHelp);
        // The help chat's incoming webhook (help_slack_webhook_url): the message is kept with the help requests.
        server.route("POST", "/api/v1/helpWebhook", Realm.NONE, this::endUserHelp);

        server.route("GET", "/api/v3/companies", Realm.POS, this::companyLogin);
        server.route("GET", "/api/v2/companies/(\\d+)", Realm.POS, this::company);
        server.route("GET", "/api/v2/companies/(\\d+)/users", Realm.POS, this::users);
        server.route("GET", "/api/v2/companies/(\\d+)/users/login", Realm.POS, this::userLogin);
        server.route("GET", "/api/v2/companies/(\\d+)/locations", Realm.POS, this::locations);
        server.route("GET", "/api/v5/companies/(\\d+)/menus", Realm.POS, this::menus);
        server.route("GET", "/api/v5/companies/(\\d+)/menus/(\\d+)", Realm.POS, this::menuSync);
        server.route("GET", "/api/v2/companies/(\\d+)/creditCards", Realm.POS, this::creditCards);
        server.route("PUT", "/api/v5/companies/(\\d+)/stations", Realm.POS, this::associateStation);
        server.route("GET", "/api/v5/exo/stations", Realm.POS, this::stations);
        server.route("POST", "/api/v2/exo/reset", Realm.ORDER, this::exoReset);
        server.route("GET", "/api/v1/locationGroups/(\\d+)/cashlessTags", Realm.CASHLESS, this::cashlessTags);
        server.route("GET", "/api/v1/users/login", Realm.CASHLESS, this::cashlessUserLogin);

        server.route("POST", "/api/v2/orders", Realm.ORDER, this::order);
        server.route("PUT", "/api/v1/orders/void", Realm.ORDER, this::voidOrder);
        server.route("PUT", "/api/v1/orders/([^/]+)/sendEmail", Realm.ORDER, this::sendEmail);
        server.route("GET", "/api/v1/orders/(\\d+)/semiFungibleTokenTransactionStatus", Realm.ORDER, this::tokenStatus);

        server.route("GET", "/api/v2/tabs", Realm.POS, this::listTabs);
        server.route("PUT", "/api/v2/tabs", Realm.POS, this::unlockTabs);
        server.route("PUT", "/api/v2/tabs/(\\d+)", Realm.POS, this::unlockTab);
        server.route("GET", "/api/v3/tabs/(\\d+)", Realm.POS, this::getTab);
        server.route("POST", "/api/v1/tabs", Realm.ORDER, this::createTab);
        server.route("DELETE", "/api/v1/tabs", Realm.ORDER, this::deleteTabs);
        server.route("PUT", "/api/v1/tabs/(\\d+)", Realm.ORDER, this::updateTab);
        server.route("DELETE", "/api/v1/tabs/(\\d+)", Realm.ORDER, this::deleteTab);
        server.route("PUT", "/api/v1/tabs/(\\d+)/rename", Realm.ORDER, this::renameTab);
        server.route("POST", "/api/v1/tabs/(\\d+)/payments", Realm.ORDER, this::payTab);
        server.route("PUT", "/api/v1/tabs/(\\d+)/payments", Realm.ORDER, this::payTab);
        server.route("DELETE", "/api/v1/tabs/(\\d+)/payments/(\\d+)", Realm.ORDER, this::deleteTabPayment);
    }

    // ---------------------------------------------------------------- tablets

    private static JsonObject tabletView(JsonObject tablet) {
        return Json.pick(tablet, "id", "assetId");
    }

    private static JsonObject findBy(List<JsonObject> records, String field, String value) {
        for (JsonObject record : records) {
            if (value.equalsIgnoreCase(Json.str(record, field))) {
                return record;
            }
        }
        return null;
    }

    /**
     * By asset id when one is given, else by MAC address, else by Android id. The identifiers the
     * tablet presents are kept, so it is found by them next time.
     */
    private Reply findTablet(Request r, BackendState s) {
        String mac = r.q("macAddress");
        String assetId = r.q("assetId");
        String androidId = r.q("androidId");
        JsonObject tablet;
        String by;
        if (assetId != null) {
            tablet = findBy(s.tablets, "assetId", assetId);
            by = "asset id " + assetId;
        } else if (mac != null) {
            tablet = findBy(s.tablets, "macAddress", mac);
            by = "MAC address " + mac;
        } else if (androidId != null) {
            tablet = findBy(s.tablets, "androidId", androidId);
            by = "Android id " + androidId;
        } else {
            return Reply.ok(s.error("A MAC address, an asset id or an Android id is needed"));
        }
        if (tablet == null) {
            return Reply.ok(s.error("No tablet is registered with " + by));
        }
        if (mac != null && Json.str(tablet, "macAddress") == null) {
            tablet.addProperty("macAddress", mac);
        }
        if (androidId != null) {
            for (JsonObject other : s.tablets) {
                if (other != tablet && androidId.equalsIgnoreCase(Json.str(other, "androidId"))) {
                    other.remove("androidId");
                }
            }
            tablet.addProperty("androidId", androidId);
        }
        return Reply.ok(s.ok(tabletView(tablet)));
    }

    /**
     * A reset token lets a tablet change an asset id already set. It must be one issued for the
     * asset id, not yet used nor expired, and the tablet's clock (timestamp) must be within
     * CLOCK_SKEW_MS of the server's. A token that passes is used up.
     */
    private Reply checkAssetIdResetToken(Request r, BackendState s) throws BadRequest {
        String assetId = r.q("assetId");
        String token = r.q("token");
        long tabletTime = r.qLongRequired("timestamp");
        long now = System.currentTimeMillis();
        if (assetId == null || findBy(s.tablets, "assetId", assetId) == null) {
            return Reply.ok(s.error("No tablet is registered with asset id " + assetId));
        }
        if (Math.abs(now - tabletTime) > CLOCK_SKEW_MS) {
            return Reply.ok(s.error("The tablet's clock is off by " + Math.abs(now - tabletTime) / 1000 + " s"));
        }
        for (JsonObject issued : s.assetIdResetTokens) {
            if (assetId.equalsIgnoreCase(Json.str(issued, "assetId")) && token != null && token.equals(Json.str(issued, "token"))) {
                if (Json.bool(issued, "used")) {
                    return Reply.ok(s.error("The reset token has already been used"));
                }
                if (Json.lng(issued, "expiresAt", 0) < now) {
                    return Reply.ok(s.error("The reset token has expired"));
                }
                issued.addProperty("used", true);
                return Reply.ok(s.ok("The reset token is valid", null));
            }
        }
        return Reply.ok(s.error("The reset token is not valid for asset id " + assetId));
    }

    private Reply updateTablet(Request r, BackendState s) throws BadRequest {
        JsonObject tablet = s.tablet(r.groupLong(0));
        JsonObject body = r.jsonObject();
        if (tablet == null) {
            return Reply.ok(s.error("Unknown tablet " + r.group(0)));
        }
        if (body.has("firebaseToken")) {
            tablet.add("firebaseToken", body.get("firebaseToken").deepCopy());
        }
        return Reply.ok(s.ok(tabletView(tablet)));
    }

    /**
     * Keeps the report and answers with the card reader versions the tablet should run and the
     * update checkpoint of the menu at the location the report names.
     */
    private Reply statusReport(Request r, BackendState s) throws BadRequest {
        long tabletId = r.groupLong(0);
        JsonObject report = r.jsonObject();
        JsonObject tablet = s.tablet(tabletId);
        if (tablet == null) {
            return Reply.ok(s.error("Unknown tablet " + tabletId));
        }
        JsonObject stored = report.deepCopy();
        stored.addProperty("receivedAt", BackendState.nowStamp());
        s.statusReports.add(stored);

        JsonObject content = Json.pick(s.readerSettings, "wisePOSESettings", "walkerC2XSettings", "walkerC2XConfigVersion");
        long menuId = Json.lng(report, "menuId", 0);
        long locationId = Json.lng(report, "locationId", 0);
        JsonObject menuLocation = s.menuLocation(menuId, locationId);
        if (menuLocation != null) {
            content.add("menuLocationSync", Json.of("menuId", menuId, "locationId", locationId,
                    "updateCheckpoint", BackendState.checkpoint(menuLocation),
                    "forceUpdateCheckpoint", Json.bool(menuLocation, "forceUpdateCheckpoint")));
        }
        return Reply.ok(s.ok(content));
    }

    private Reply savedNetworks(Request r, BackendState s) throws BadRequest {
        long tabletId = r.qLong("tabletId", 0);
        if (s.tablet(tabletId) == null) {
            return Reply.ok(s.error("Unknown tablet " + tabletId));
        }
        JsonArray networks = new JsonArray();
        for (JsonObject network : s.savedNetworks) {
            networks.add(Json.pick(network, "ssid", "password", "deleted"));
        }
        return Reply.ok(s.ok(networks));
    }

    /**
     * The newest build the server offers and the lowest it accepts (apkVersion, minApkVersion of
     * the envelope), with the file name of the newest build.
     */
    private Reply checkStatus(Request r, BackendState s) {
        JsonObject reply = s.ok(null);
        if (Json.str(s.app, "apkFileName") != null) {
            reply.addProperty("apkFileName", Json.str(s.app, "apkFileName"));
        }
        return Reply.ok(reply);
    }

    /**
     * A batch of TabletStatusReports the tablet could not send in time.
     */
    private Reply logs(Request r, BackendState s) throws BadRequest {
        JsonElement body = r.json();
        if (!body.isJsonArray()) {
            throw new BadRequest("The logs are not a JSON array");
        }
        String receivedAt = BackendState.nowStamp();
        for (JsonElement log : body.getAsJsonArray()) {
            if (!log.isJsonObject()) {
                throw new BadRequest("A log is not a JSON object");
            }
        }
        for (JsonElement log : body.getAsJsonArray()) {
            JsonObject stored = log.getAsJsonObject().deepCopy();
            stored.addProperty("receivedAt", receivedAt);
            s.logs.add(stored);
        }
        return Reply.ok(s.ok("Stored " + body.getAsJsonArray().size() + " log(s)", null));
    }

    private Reply endUserHelp(Request r, BackendState s) throws BadRequest {
        JsonObject stored = r.jsonObject().deepCopy();
        long id = s.newId();
        stored.addProperty("id", id);
        stored.addProperty("receivedAt", BackendState.nowStamp());
        s.helpRequests.add(stored);
        return Reply.ok(s.ok(Json.of("id", id)));
    }

    // ---------------------------------------------------------------- companies

    private static JsonObject companyView(JsonObject company) {
        return Json.pick(company, "id", "name", "locationGroups");
    }

    /**
     * The company whose credentials the X-Auth-Username and X-Auth-Password headers carry,
     * encrypted with the app's Keyczar key set. The tablet is noted as the company's.
     */
    private Reply companyLogin(Request r, BackendState s) throws BadRequest {
        String encryptedUsername = r.header("X-Auth-Username");
        String encryptedPassword = r.header("X-Auth-Password");
        if (encryptedUsername == null || encryptedPassword == null) {
            return Reply.ok(s.error("The username and the password are needed"));
        }
        String username;
        String password;
        try {
            username = server.crypter().decrypt(encryptedUsername);
            password = server.crypter().decrypt(encryptedPassword);
        } catch (KeyczarException e) {
            return Reply.ok(s.error("The credentials could not be read"));
        }
        JsonObject company = null;
        for (JsonObject candidate : s.companies) {
            if (username.equals(Json.str(candidate, "username")) && password.equals(Json.str(candidate, "password"))) {
                company = candidate;
                break;
            }
        }
        if (company == null) {
            return Reply.ok(s.error("Invalid username or password"));
        }
        JsonObject tablet = s.tablet(r.qLong("tabletId", 0));
        if (tablet != null) {
            tablet.addProperty("companyId", Json.lng(company, "id", 0));
        }
        return Reply.ok(s.ok(companyView(company)));
    }

    private Reply company(Request r, BackendState s) throws BadRequest {
        JsonObject company = s.company(r.groupLong(0));
        if (company == null) {
            return Reply.ok(s.error("Unknown company " + r.group(0)));
        }
        return Reply.ok(s.ok(companyView(company)));
    }

    private static boolean inGroup(JsonObject record, long locationGroupId) {
        for (JsonElement id : Json.arr(record, "locationGroupIds")) {
            if (id.getAsLong() == locationGroupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Users of the location group changed after lastUpdate (all of them without it), the ids of
     * those deleted after it, and the stamp to send next time.
     */
    private Reply users(Request r, BackendState s) throws BadRequest {
        long companyId = r.groupLong(0);
        JsonObject company = s.company(companyId);
        long locationGroupId = r.qLongRequired("locationGroupId");
        if (company == null) {
            return Reply.ok(s.error("Unknown company " + companyId));
        }
        if (s.locationGroup(company, locationGroupId) == null) {
            return Reply.ok(s.error("Unknown location group " + locationGroupId));
        }
        String since = r.q("lastUpdate");
        String newest = BackendState.nowStamp();
        JsonArray users = new JsonArray();
        JsonArray deletedUsers = new JsonArray();
        for (JsonObject user : s.users) {
            if (Json.lng(user, "companyId", -1) != companyId || !inGroup(user, locationGroupId)) {
                continue;
            }
            String stamp = Json.str(user, "lastUpdate");
            if (stamp != null && stamp.compareTo(newest) > 0) {
                newest = stamp;
            }
            boolean changed = since == null || (stamp != null && stamp.compareTo(since) > 0);
            if (!changed) {
                continue;
            }
            if (Json.bool(user, "deleted")) {
                if (since != null) {
                    deletedUsers.add(Json.lng(user, "id", 0));
                }
            } else {
                JsonObject picked = Json.pick(user, "id", "username", "companyId", "lastUpdate");
                picked.add("locations", userLocations(s, user, companyId, locationGroupId));
                users.add(picked);
            }
        }
        JsonObject content = new JsonObject();
        content.add("users", users);
        content.add("deletedUsers", deletedUsers);
        content.addProperty("lastUpdate", newest);
        return Reply.ok(s.ok(content));
    }

    /**
     * The active locations of the group a clerk may sell at: those the seed lists under
     * locationIds, or all of the group's.
     */
    private static JsonArray userLocations(BackendState s, JsonObject user, long companyId, long locationGroupId) {
        JsonArray allowed = user.has("locationIds") ? user.getAsJsonArray("locationIds") : null;
        JsonArray result = new JsonArray();
        for (JsonObject location : s.locations) {
            long id = Json.lng(location, "id", 0);
            if (Json.lng(location, "companyId", -1) == companyId
                    && Json.lng(location, "locationGroupId", -1) == locationGroupId
                    && !"false".equals(Json.str(location, "active"))
                    && (allowed == null || allowed.contains(new JsonPrimitive(id)))) {
                result.add(Json.pick(location, "id", "name", "companyId", "locationGroupId"));
            }
        }
        return result;
    }

    /**
     * The clerk whose credentials the X-Auth-Username and X-Auth-Password headers carry (Keyczar,
     * as for the company login), if the clerk belongs to the company and the location group.
     */
    private Reply userLogin(Request r, BackendState s) throws BadRequest {
        long companyId = r.groupLong(0);
        long locationGroupId = r.qLongRequired("locationGroupId");
        JsonObject company = s.company(companyId);
        if (company == null || s.locationGroup(company, locationGroupId) == null) {
            return Reply.ok(s.error("Unknown location group " + locationGroupId));
        }
        return clerkLogin(r, s, companyId, locationGroupId);
    }

    /**
     * The cashless app's login: any clerk of any company, by the same encrypted headers.
     */
    private Reply cashlessUserLogin(Request r, BackendState s) {
        return clerkLogin(r, s, -1, -1);
    }

    /** companyId and locationGroupId of -1 accept a clerk of any company and group. */
    private Reply clerkLogin(Request r, BackendState s, long companyId, long locationGroupId) {
        String encryptedUsername = r.header("X-Auth-Username");
        String encryptedPassword = r.header("X-Auth-Password");
        if (encryptedUsername == null || encryptedPassword == null) {
            return Reply.ok(s.error("The username and the password are needed"));
        }
        String username;
        String password;
        try {
            username = server.crypter().decrypt(encryptedUsername);
            password = server.crypter().decrypt(encryptedPassword);
        } catch (KeyczarException e) {
            return Reply.ok(s.error("The credentials could not be read"));
        }
        for (JsonObject user : s.users) {
            if ((companyId < 0 || Json.lng(user, "companyId", -1) == companyId)
                    && (locationGroupId < 0 || inGroup(user, locationGroupId)) && !Json.bool(user, "deleted")
                    && username.equalsIgnoreCase(Json.str(user, "username")) && password.equals(Json.str(user, "password"))) {
                return Reply.ok(s.ok(Json.pick(user, "id", "username", "companyId", "lastUpdate")));
            }
        }
        return Reply.ok(s.error("Invalid username or password"));
    }

    private Reply locations(Request r, BackendState s) throws BadRequest {
        long companyId = r.groupLong(0);
        JsonObject company = s.company(companyId);
        long locationGroupId = r.qLongRequired("locationGroupId");
        if (company == null) {
            return Reply.ok(s.error("Unknown company " + companyId));
        }
        if (s.locationGroup(company, locationGroupId) == null) {
            return Reply.ok(s.error("Unknown location group " + locationGroupId));
        }
        JsonArray locations = new JsonArray();
        for (JsonObject location : s.locations) {
            if (Json.lng(location, "companyId", -1) == companyId
                    && Json.lng(location, "locationGroupId", -1) == locationGroupId
                    && !"false".equals(Json.str(location, "active"))) {
                locations.add(Json.pick(location, "id", "name", "companyId", "locationGroupId"));
            }
        }
        return Reply.ok(s.ok(locations));
    }

    private static JsonObject menuLocationView(JsonObject menuLocation) {
        return Json.pick(menuLocation, "menuId", "locationId", "tenderTypes");
    }

    /**
     * The menus of a location group with the tender options of each at each location, and the
     * ids of its archived menus.
     */
    private Reply menus(Request r, BackendState s) throws BadRequest {
        long companyId = r.groupLong(0);
        JsonObject company = s.company(companyId);
        long locationGroupId = r.qLongRequired("locationGroupId");
        if (company == null) {
            return Reply.ok(s.error("Unknown company " + companyId));
        }
        if (s.locationGroup(company, locationGroupId) == null) {
            return Reply.ok(s.error("Unknown location group " + locationGroupId));
        }
        JsonArray menus = new JsonArray();
        JsonArray options = new JsonArray();
        JsonArray archived = new JsonArray();
        for (JsonObject entry : s.menus) {
            if (Json.lng(entry, "locationGroupId", -1) != locationGroupId) {
                continue;
            }
            JsonObject menu = entry.getAsJsonObject("menu");
            long menuId = Json.lng(menu, "id", 0);
            if (Json.bool(menu, "archived")) {
                archived.add(menuId);
                continue;
            }
            menus.add(menu.deepCopy());
            for (JsonObject menuLocation : s.menuLocations) {
                if (Json.lng(menuLocation, "menuId", -1) == menuId) {
                    options.add(menuLocationView(menuLocation));
                }
            }
        }
        JsonObject content = new JsonObject();
        content.add("menus", menus);
        content.add("menuLocationOptions", options);
        content.add("archivedMenus", archived);
        return Reply.ok(s.ok(content));
    }

    /**
     * One menu brought up to date for a user at a location. The request carries no checkpoint,
     * so the server remembers the update checkpoint it last delivered for the menu, location and
     * user: while the menu's checkpoint at that location is still that one, the answer is
     * UP_TO_DATE without content.
     */
    private Reply menuSync(Request r, BackendState s) throws BadRequest {
        long companyId = r.groupLong(0);
        long menuId = r.groupLong(1);
        JsonObject company = s.company(companyId);
        JsonObject entry = s.menuEntry(menuId);
        JsonObject locationGroup = entry == null ? null : s.locationGroup(company, Json.lng(entry, "locationGroupId", -1));
        if (company == null || locationGroup == null) {
            return Reply.ok(s.error("Unknown menu " + menuId));
        }
        long menuGroupId = Json.lng(locationGroup, "id", 0);
        long locationId = r.qLong("locationId", 0);
        long userId = r.qLong("userId", 0);
        JsonObject menuLocation = s.menuLocation(menuId, locationId);
        int checkpoint = BackendState.checkpoint(menuLocation);
        String key = menuId + "/" + locationId + "/" + userId;
        Integer delivered = s.deliveredCheckpoints.get(key);
        if (delivered != null && delivered == checkpoint) {
            return Reply.ok(s.upToDate("The menu has not changed since update checkpoint " + checkpoint));
        }

        JsonObject user = BackendState.findById(s.users, userId);
        boolean validUser = user != null && !Json.bool(user, "deleted")
                && Json.lng(user, "companyId", -1) == companyId && inGroup(user, menuGroupId);
        if (validUser && user.has("menuIds")) {
            validUser = false;
            for (JsonElement id : Json.arr(user, "menuIds")) {
                validUser |= id.getAsLong() == menuId;
            }
        }
        JsonObject location = BackendState.findById(s.locations, locationId);
        boolean validLocation = location != null && menuLocation != null
                && Json.lng(location, "locationGroupId", -1) == menuGroupId
                && !"false".equals(Json.str(location, "active"));

        JsonArray options = new JsonArray();
        for (JsonObject candidate : s.menuLocations) {
            if (Json.lng(candidate, "menuId", -1) == menuId) {
                options.add(menuLocationView(candidate));
            }
        }
        JsonObject content = new JsonObject();
        content.add("menu", entry.getAsJsonObject("menu").deepCopy());
        content.add("locationGroup", locationGroup.deepCopy());
        content.add("menuLocationOptions", options);
        content.addProperty("validUser", validUser);
        content.addProperty("validLocation", validLocation);
        s.deliveredCheckpoints.put(key, checkpoint);
        return Reply.ok(s.ok(content));
    }

    /**
     * Cards of a location group the server knows, by status (DECLINED: the cards refused so far).
     */
    private Reply creditCards(Request r, BackendState s) throws BadRequest {
        long companyId = r.groupLong(0);
        JsonObject company = s.company(companyId);
        long locationGroupId = r.qLongRequired("locationGroupId");
        if (company == null || s.locationGroup(company, locationGroupId) == null) {
            return Reply.ok(s.error("Unknown location group " + locationGroupId));
        }
        String status = r.q("status");
        JsonArray cards = new JsonArray();
        for (JsonObject card : s.creditCards) {
            if (Json.lng(card, "locationGroupId", -1) == locationGroupId
                    && (status == null || status.equals(Json.str(card, "status")))) {
                cards.add(card.deepCopy());
            }
        }
        return Reply.ok(s.ok(cards));
    }

    private void recordDeclinedCard(BackendState s, JsonObject payment, long locationGroupId) {
        JsonObject card = Cards.declinedCard(payment, locationGroupId, server.crypter());
        if (card == null) {
            return;
        }
        for (JsonObject known : s.creditCards) {
            if (Json.lng(known, "locationGroupId", -1) == locationGroupId
                    && String.valueOf(Json.str(card, "firstSix")).equals(String.valueOf(Json.str(known, "firstSix")))
                    && String.valueOf(Json.str(card, "lastFour")).equals(String.valueOf(Json.str(known, "lastFour")))
                    && String.valueOf(Json.str(card, "expiryMonth")).equals(String.valueOf(Json.str(known, "expiryMonth")))
                    && String.valueOf(Json.str(card, "expiryYear")).equals(String.valueOf(Json.str(known, "expiryYear")))) {
                known.addProperty("status", "DECLINED");
                return;
            }
        }
        card.addProperty("id", s.newId());
        s.creditCards.add(card);
    }

    // ---------------------------------------------------------------- EXO stations

    private static final String STATION_TAKEN = "The given station has already been associated with one station";

    /**
     * Binds the station to the tablet in the body (and to its menu, location and user). A station
     * bound to another tablet is refused unless force is true; a tablet holds one station, so
     * its earlier one is released.
     */
    private Reply associateStation(Request r, BackendState s) throws BadRequest {
        long companyId = r.groupLong(0);
        boolean force = r.qBool("force");
        JsonObject body = r.jsonObject();
        JsonObject station = BackendState.findById(s.exoStations, Json.lng(body, "id", -1));
        if (station == null && Json.str(body, "permanentId") != null) {
            station = findBy(s.exoStations, "permanentId", Json.str(body, "permanentId"));
        }
        if (station == null || Json.lng(station, "companyId", -1) != companyId) {
            return Reply.ok(s.error("Unknown station " + Json.str(body, "id")));
        }
        long tabletId = Json.lng(body, "tabletId", 0);
        if (tabletId == 0) {
            return Reply.ok(s.error("The station can only be associated with a tablet"));
        }
        long current = Json.lng(station, "tabletId", 0);
        if (current != 0 && current != tabletId && !force) {
            return Reply.ok(s.error(STATION_TAKEN + " (tablet " + current + ")"));
        }
        for (JsonObject other : s.exoStations) {
            if (other != station && Json.lng(other, "tabletId", 0) == tabletId) {
                other.addProperty("tabletId", 0);
            }
        }
        station.addProperty("tabletId", tabletId);
        Json.copy(body, station, "locationId", "locationGroupId", "menuId", "userId");
        return Reply.ok(s.ok(station.deepCopy()));
    }

    /**
     * The company's stations; with unassociated=true only those free and the tablet's own.
     */
    private Reply stations(Request r, BackendState s) throws BadRequest {
        long companyId = r.qLongRequired("companyId");
        long tabletId = r.qLong("tabletId", 0);
        boolean unassociated = r.qBool("unassociated");
        if (s.company(companyId) == null) {
            return Reply.ok(s.error("Unknown company " + companyId));
        }
        JsonArray stations = new JsonArray();
        for (JsonObject station : s.exoStations) {
            long holder = Json.lng(station, "tabletId", 0);
            if (Json.lng(station, "companyId", -1) == companyId
                    && (!unassociated || holder == 0 || (tabletId != 0 && holder == tabletId))) {
                stations.add(station.deepCopy());
            }
        }
        return Reply.ok(s.ok(stations));
    }

    /**
     * Clears the cart waiting at a station (exoStationId) or one self-service order (exoOrderId);
     * an order already paid can't be reset.
     */
    private Reply exoReset(Request r, BackendState s) throws BadRequest {
        JsonObject body = r.jsonObject();
        JsonObject reset = Json.of("resetAt", BackendState.nowStamp());
        if (Json.str(body, "exoStationId") != null) {
            long stationId = Json.lng(body, "exoStationId", -1);
            JsonObject station = BackendState.findById(s.exoStations, stationId);
            if (station == null) {
                return Reply.ok(s.error("Unknown station " + Json.str(body, "exoStationId")));
            }
            reset.addProperty("exoStationId", stationId);
            reset.addProperty("stationName", Json.str(station, "name"));
        } else if (Json.str(body, "exoOrderId") != null) {
            String exoOrderId = Json.str(body, "exoOrderId");
            for (JsonObject order : s.orders) {
                if (exoOrderId.equals(Json.str(order, "exoOrderId")) && "APPROVED".equals(Json.str(order, "paymentResult"))) {
                    return Reply.ok(s.error("The order " + exoOrderId + " has already been paid"));
                }
            }
            reset.addProperty("exoOrderId", exoOrderId);
        } else {
            return Reply.ok(s.error("Nothing to reset: neither a station nor an order was named"));
        }
        s.exoResets.add(reset);
        return Reply.ok(s.ok(reset.deepCopy()));
    }

    // ---------------------------------------------------------------- cashless

    /**
     * The cashless tags (wristbands) of a location group changed after lastUpdate, the ids of
     * those deleted after it and the stamp to send next time.
     */
    private Reply cashlessTags(Request r, BackendState s) throws BadRequest {
        long locationGroupId = r.groupLong(0);
        String since = r.q("lastUpdate");
        String newest = BackendState.nowStamp();
        JsonArray tags = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (JsonObject tag : s.cashlessTags) {
            if (Json.lng(tag, "locationGroupId", -1) != locationGroupId) {
                continue;
            }
            String stamp = Json.str(tag, "lastUpdate");
            if (stamp != null && stamp.compareTo(newest) > 0) {
                newest = stamp;
            }
            if (since != null && (stamp == null || stamp.compareTo(since) <= 0)) {
                continue;
            }
            if (Json.bool(tag, "deleted")) {
                if (since != null) {
                    deleted.add(Json.lng(tag, "id", 0));
                }
            } else {
                tags.add(Json.without(tag, "lastUpdate", "deleted"));
            }
        }
        JsonObject content = new JsonObject();
        content.add("tags", tags);
        content.add("deletedTags", deleted);
        content.addProperty("lastUpdate", newest);
        return Reply.ok(s.ok(content));
    }

    // ---------------------------------------------------------------- orders

    private static JsonObject orderResult(JsonObject record) {
        JsonObject result = Json.pick(record, "paymentResult", "resultMessage", "emvData", "reference");
        result.addProperty("orderId", Json.lng(record, "serverOrderId", 0));
        return result;
    }

    private static String reference() {
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 44; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /**
     * Takes an order (real time or batched) and charges its payments and item tokens by the rule
     * in Cards. An order sent again after it was approved gets the same answer and is not charged
     * twice; one declined before is tried again.
     */
    private Reply order(Request r, BackendState s) throws BadRequest {
        JsonObject order = r.jsonObject();
        String orderId = Json.str(order, "orderId");
        if (orderId == null) {
            throw new BadRequest("The order has no orderId");
        }
        JsonObject record = s.tabletOrder(orderId);
        if (record != null && !"DECLINED".equals(Json.str(record, "paymentResult"))) {
            return Reply.ok(s.ok("The order was already taken", orderResult(record)));
        }
        if (record == null) {
            record = Json.of("serverOrderId", s.newServerOrderId(), "orderId", orderId);
            s.orders.add(record);
        }
        record.addProperty("receivedAt", BackendState.nowStamp());
        record.add("order", order.deepCopy());
        if (Json.str(order, "exoOrderId") != null) {
            record.addProperty("exoOrderId", Json.str(order, "exoOrderId"));
        }
        String declined = Cards.tokens(order, s, false);
        JsonObject declinedPayment = null;
        boolean emv = false;
        boolean token = false;
        for (JsonElement element : Json.arr(order, "payments")) {
            JsonObject payment = element.getAsJsonObject();
            String why = Cards.decide(payment, s, server.crypter());
            if (why != null && declined == null) {
                declined = why;
                declinedPayment = payment;
            }
            emv |= Cards.isEmv(payment);
            token |= "SOLANA_PAY_TOKEN".equals(Json.str(payment, "type"));
        }
        record.remove("emvData");
        record.remove("reference");
        record.remove("sftStatus");
        if (declined != null) {
            record.addProperty("paymentResult", "DECLINED");
            record.addProperty("resultMessage", declined);
            recordDeclinedCard(s, declinedPayment, Json.lng(order, "locationGroupId", 0));
        } else {
            record.addProperty("paymentResult", "APPROVED");
            record.addProperty("resultMessage", "Approved");
            Cards.tokens(order, s, true);
            for (JsonElement element : Json.arr(order, "payments")) {
                Cards.charge(element.getAsJsonObject(), s);
            }
            if (emv) {
                record.addProperty("emvData", Cards.EMV_APPROVED_RESPONSE);
            }
            if (token) {
                // The tokens move when the customer's wallet pays the QR code; until then PENDING.
                record.addProperty("reference", reference());
                record.addProperty("sftStatus", "PENDING");
            }
        }
        return Reply.ok(s.ok(orderResult(record)));
    }

    /**
     * Voids an order by the id the tablet gave it; the answer is a payment result, APPROVED when
     * the order is voided. An order the server never took (a real-time send that failed) is noted
     * as voided before it was processed.
     */
    private Reply voidOrder(Request r, BackendState s) throws BadRequest {
        JsonObject body = r.jsonObject();
        String orderId = Json.str(body, "orderId");
        if (orderId == null) {
            throw new BadRequest("The void has no orderId");
        }
        JsonObject voidRecord = Json.of("orderId", orderId, "batch", Json.bool(body, "batch"),
                "reason", Json.integer(body, "reason", -1), "receivedAt", BackendState.nowStamp());
        if (body.has("order") && !body.get("order").isJsonNull()) {
            voidRecord.add("order", body.get("order").deepCopy());
        }
        JsonObject record = s.tabletOrder(orderId);
        String message;
        if (record == null) {
            record = Json.of("serverOrderId", s.newServerOrderId(), "orderId", orderId,
                    "receivedAt", BackendState.nowStamp(), "resultMessage", "Voided before it was processed");
            if (voidRecord.has("order")) {
                record.add("order", voidRecord.get("order").deepCopy());
            }
            s.orders.add(record);
            message = "The order had not been processed; it is recorded as voided";
        } else if (Json.bool(record, "voided")) {
            message = "The order was already voided";
        } else {
            message = "The order is voided";
        }
        record.addProperty("voided", true);
        record.addProperty("voidReason", Json.integer(body, "reason", -1));
        voidRecord.addProperty("approved", true);
        s.voids.add(voidRecord);
        JsonObject content = Json.of("paymentResult", "APPROVED", "resultMessage", message,
                "orderId", Json.lng(record, "serverOrderId", 0));
        return Reply.ok(s.ok(content));
    }

    private Reply sendEmail(Request r, BackendState s) throws BadRequest {
        String orderId = BackendServer.urlDecode(r.group(0));
        JsonObject body = r.jsonObject();
        JsonObject record = s.tabletOrder(orderId);
        if (record == null) {
            return Reply.ok(s.error("Unknown order " + orderId));
        }
        String email = Json.str(body, "email");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return Reply.ok(s.error("Invalid email address: " + email));
        }
        s.emails.add(Json.of("orderId", orderId, "serverOrderId", Json.lng(record, "serverOrderId", 0),
                "email", email.trim(), "sentAt", BackendState.nowStamp()));
        return Reply.ok(s.ok("The receipt was sent to " + email.trim(), null));
    }

    private Reply tokenStatus(Request r, BackendState s) throws BadRequest {
        JsonObject record = s.serverOrder(r.groupLong(0));
        if (record == null) {
            return Reply.ok(s.error("Unknown order " + r.group(0)));
        }
        if (!record.has("sftStatus")) {
            return Reply.ok(s.error("The order " + r.group(0) + " has no token transaction"));
        }
        return Reply.ok(s.ok(Json.of("status", Json.str(record, "sftStatus"))));
    }

    // ---------------------------------------------------------------- cloud tabs

    private static JsonObject fullTab(CloudTab tab) {
        JsonObject content = Json.pick(tab.data, TAB_CONTENT_FIELDS);
        JsonArray items = new JsonArray();
        for (JsonObject item : tab.items) {
            items.add(item.deepCopy());
        }
        content.add("items", items);
        JsonArray payments = new JsonArray();
        for (JsonObject payment : tab.payments) {
            payments.add(Json.pick(payment, "id", "orderPaymentTabletGeneratedId", "status"));
        }
        content.add("payments", payments);
        return content;
    }

    private static JsonObject summarizedTab(CloudTab tab) {
        JsonObject summary = Json.pick(tab.data, "id", "orderId", "name", "icon", "grandTotal", "locationGroupId",
                "menuId", "status", "totalItemsCount");
        summary.addProperty("locked", tab.lockedBy != 0);
        return summary;
    }

    private static String lockedMessage(CloudTab tab) {
        return "The tab " + Json.str(tab.data, "name") + " is currently locked by tablet " + tab.lockedBy;
    }

    private static boolean lockedByOther(CloudTab tab, long tabletId) {
        return tab.lockedBy != 0 && tab.lockedBy != tabletId;
    }

    private static CloudTab liveTab(BackendState s, long id) {
        CloudTab tab = s.tabs.get(id);
        return tab == null || tab.deleted ? null : tab;
    }

    private static List<Long> ids(String text) throws BadRequest {
        List<Long> ids = new ArrayList<>();
        if (text == null) {
            throw new BadRequest("Query parameter tabIds is missing");
        }
        for (String part : text.split(",")) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                throw new BadRequest("Not a tab id: " + part);
            }
        }
        return ids;
    }

    /**
     * With tabIds: those tabs in full, locked for the tablet (the sources of a merge). Otherwise
     * the summaries of the open tabs of a menu in a location group.
     */
    private Reply listTabs(Request r, BackendState s) throws BadRequest {
        if (r.q("tabIds") != null) {
            long tabletId = r.qLong("tabletId", 0);
            List<CloudTab> tabs = new ArrayList<>();
            for (long id : ids(r.q("tabIds"))) {
                CloudTab tab = liveTab(s, id);
                if (tab == null || tab.closed) {
                    return Reply.ok(s.error("The tab " + id + " was not found"));
                }
                if (lockedByOther(tab, tabletId)) {
                    return Reply.ok(s.error(lockedMessage(tab)));
                }
                tabs.add(tab);
            }
            JsonArray content = new JsonArray();
            for (CloudTab tab : tabs) {
                if (tabletId != 0) {
                    tab.lockedBy = tabletId;
                }
                content.add(fullTab(tab));
            }
            return Reply.ok(s.ok(content));
        }
        long locationGroupId = r.qLongRequired("locationGroupId");
        long menuId = r.qLongRequired("menuId");
        JsonArray summaries = new JsonArray();
        for (CloudTab tab : s.tabs.values()) {
            if (!tab.closed && Json.lng(tab.data, "locationGroupId", -1) == locationGroupId
                    && Json.lng(tab.data, "menuId", -1) == menuId) {
                summaries.add(summarizedTab(tab));
            }
        }
        return Reply.ok(s.ok(summaries));
    }

    /**
     * Releases a tab's lock, whoever holds it (the app asks for the manager code first).
     */
    private Reply unlockTab(Request r, BackendState s) throws BadRequest {
        CloudTab tab = liveTab(s, r.groupLong(0));
        if (tab == null) {
            return Reply.ok(s.error("The tab " + r.group(0) + " was not found"));
        }
        tab.lockedBy = 0;
        return Reply.ok(s.ok(null));
    }

    private Reply unlockTabs(Request r, BackendState s) throws BadRequest {
        List<CloudTab> tabs = new ArrayList<>();
        for (long id : ids(r.q("tabIds"))) {
            CloudTab tab = liveTab(s, id);
            if (tab == null) {
                return Reply.ok(s.error("The tab " + id + " was not found"));
            }
            tabs.add(tab);
        }
        for (CloudTab tab : tabs) {
            tab.lockedBy = 0;
        }
        return Reply.ok(s.ok(null));
    }

    /**
     * A tab in full. Unless readOnly, an open tab is locked for the tablet; one locked by another
     * tablet is refused as "currently locked". A closed tab (paid) is still shown.
     */
    private Reply getTab(Request r, BackendState s) throws BadRequest {
        CloudTab tab = liveTab(s, r.groupLong(0));
        if (tab == null) {
            return Reply.ok(s.error("The tab " + r.group(0) + " was not found"));
        }
        long tabletId = r.qLong("tabletId", 0);
        if (!r.qBool("readOnly") && !tab.closed) {
            if (lockedByOther(tab, tabletId)) {
                return Reply.ok(s.error(lockedMessage(tab)));
            }
            if (tabletId != 0) {
                tab.lockedBy = tabletId;
            }
        }
        return Reply.ok(s.ok(fullTab(tab)));
    }

    private static boolean nameTaken(BackendState s, CloudTab except, String name, long menuId, long locationGroupId) {
        for (CloudTab tab : s.tabs.values()) {
            if (tab != except && !tab.closed && name.equalsIgnoreCase(Json.str(tab.data, "name"))
                    && Json.lng(tab.data, "menuId", -1) == menuId
                    && Json.lng(tab.data, "locationGroupId", -1) == locationGroupId) {
                return true;
            }
        }
        return false;
    }

    private static void addItems(BackendState s, CloudTab tab, JsonArray items) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("id", s.newId());
            tab.items.add(item);
        }
    }

    /**
     * Opens a tab (CloudTabToCreate). A card it is opened with is checked by the rule in Cards
     * and kept with the tab as its stored payment.
     */
    private Reply createTab(Request r, BackendState s) throws BadRequest {
        JsonObject body = r.jsonObject();
        String name = Json.str(body, "name");
        if (name == null || name.trim().isEmpty()) {
            return Reply.ok(s.error("The tab needs a name"));
        }
        long menuId = Json.lng(body, "menuId", 0);
        long locationGroupId = Json.lng(body, "locationGroupId", 0);
        if (nameTaken(s, null, name.trim(), menuId, locationGroupId)) {
            return Reply.ok(s.error("A tab named " + name.trim() + " is already open"));
        }
        JsonArray payments = Json.arr(body, "payments");
        for (JsonElement element : payments) {
            String why = Cards.decide(element.getAsJsonObject(), s, server.crypter());
            if (why != null) {
                recordDeclinedCard(s, element.getAsJsonObject(), locationGroupId);
                return Reply.ok(s.error(why + "; the tab was not opened"));
            }
        }

        JsonObject data = new JsonObject();
        long id = s.newId();
        data.addProperty("id", id);
        data.addProperty("orderId", s.newServerOrderId());
        data.addProperty("orderTabletGeneratedId", Json.str(body, "tabletGeneratedId"));
        data.addProperty("name", name.trim());
        data.addProperty("status", Json.str(body, "tabStatus") != null ? Json.str(body, "tabStatus") : "REGULAR_PRICE");
        Json.copy(body, data, "menuId", "locationId", "locationGroupId", "openTimestamp", "diningPreference", "orderNote",
                "icon", "subtotal", "taxesTotal", "serviceFee", "serviceFeeRate", "serviceFeeTax", "serviceFeeTaxRate",
                "roundUpDonationTotal", "grandTotal", "totalItemsCount", "tabletId", "userId");
        data.addProperty("tip", 0);
        data.addProperty("updatedAt", s.newUpdatedAt());
        CloudTab tab = new CloudTab(id, data);
        addItems(s, tab, Json.arr(body, "items"));
        for (JsonElement element : payments) {
            JsonObject payment = element.getAsJsonObject();
            if (Json.obj(payment, "creditCardInfo") != null) {
                data.add("creditCardInfo", payment.get("creditCardInfo").deepCopy());
            }
            if (Json.obj(payment, "emvSwipeData") != null) {
                data.add("emvPayment", payment.get("emvSwipeData").deepCopy());
            }
            tab.payments.add(Json.of("id", s.newId(), "orderPaymentTabletGeneratedId",
                    Json.str(payment, "orderPaymentTabletGeneratedId"), "status", "APPROVED", "payment", payment.deepCopy()));
        }
        s.tabs.put(id, tab);
        return Reply.ok(s.ok(Json.of("tabId", id, "orderId", Json.lng(data, "orderId", 0))));
    }

    /**
     * The checks every change of a tab goes through; null when the change may go on.
     */
    private static String refuseChange(CloudTab tab, long tabletId, String id) {
        if (tab == null) {
            return "The tab " + id + " was not found";
        }
        if (tab.closed) {
            return "The tab " + Json.str(tab.data, "name") + " is closed (" + Json.str(tab.data, "status") + ")";
        }
        if (lockedByOther(tab, tabletId)) {
            return lockedMessage(tab);
        }
        return null;
    }

    private static String staleMessage(CloudTab tab) {
        return "The tab " + Json.str(tab.data, "name")
                + " has been changed on another tablet since it was downloaded; download it again";
    }

    private Reply renameTab(Request r, BackendState s) throws BadRequest {
        CloudTab tab = liveTab(s, r.groupLong(0));
        JsonObject body = r.jsonObject();
        String refusal = refuseChange(tab, Json.lng(body, "tabletId", 0), r.group(0));
        if (refusal != null) {
            return Reply.ok(s.error(refusal));
        }
        String name = Json.str(body, "name");
        if (name == null || name.trim().isEmpty()) {
            return Reply.ok(s.error("The tab needs a name"));
        }
        if (nameTaken(s, tab, name.trim(), Json.lng(tab.data, "menuId", -1), Json.lng(tab.data, "locationGroupId", -1))) {
            return Reply.ok(s.error("A tab named " + name.trim() + " is already open"));
        }
        tab.data.addProperty("name", name.trim());
        tab.data.addProperty("updatedAt", s.newUpdatedAt());
        return Reply.ok(s.ok(new JsonPrimitive(tab.updatedAt())));
    }

    private static void delete(BackendState s, CloudTab tab) {
        tab.deleted = true;
        tab.closed = true;
        tab.lockedBy = 0;
        tab.data.addProperty("status", "DELETED");
        tab.data.addProperty("updatedAt", s.newUpdatedAt());
    }

    private Reply deleteTab(Request r, BackendState s) throws BadRequest {
        CloudTab tab = liveTab(s, r.groupLong(0));
        String refusal = refuseChange(tab, r.qLong("tabletId", 0), r.group(0));
        if (refusal != null) {
            return Reply.ok(s.error(refusal));
        }
        delete(s, tab);
        return Reply.ok(s.ok(null));
    }

    /**
     * Deletes the source tabs of a merge, all or none.
     */
    private Reply deleteTabs(Request r, BackendState s) throws BadRequest {
        long tabletId = r.qLong("tabletId", 0);
        List<CloudTab> tabs = new ArrayList<>();
        for (long id : ids(r.q("tabIds"))) {
            CloudTab tab = liveTab(s, id);
            String refusal = refuseChange(tab, tabletId, String.valueOf(id));
            if (refusal != null) {
                return Reply.ok(s.error(refusal));
            }
            tabs.add(tab);
        }
        for (CloudTab tab : tabs) {
            delete(s, tab);
        }
        return Reply.ok(s.ok(null));
    }

    private static JsonObject line(CloudTab tab, long id) {
        for (JsonObject item : tab.items) {
            if (Json.lng(item, "id", -1) == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Records the order of a tab that closed, under the ids the tab was given, so past orders
     * reach it (receipt e-mail, void).
     */
    private static void recordTabOrder(BackendState s, CloudTab tab, String message) {
        String orderId = Json.str(tab.data, "orderTabletGeneratedId");
        JsonObject record = orderId == null ? null : s.tabletOrder(orderId);
        if (record == null) {
            record = Json.of("serverOrderId", Json.lng(tab.data, "orderId", 0), "orderId", orderId);
            s.orders.add(record);
        }
        record.addProperty("receivedAt", BackendState.nowStamp());
        record.addProperty("tabId", tab.id);
        record.addProperty("paymentResult", "APPROVED");
        record.addProperty("resultMessage", message);
        JsonObject order = fullTab(tab);
        Json.copy(tab.data, order, "grandTotal", "subtotal", "taxesTotal", "locationGroupId", "surchargeTotal",
                "customFeeTotal", "customFees", "roundUpDonationTotal", "totalItemsCount");
        record.add("order", order);
    }

    /**
     * A change of a tab (CloudTabToUpdate) made on the version updatedAt: its totals and state,
     * and its lines to create, update and delete. A status that closes the tab (comp, spill,
     * walk, void) closes it. The answer is the tab's new updatedAt; unlock=false keeps the tab
     * locked for the tablet.
     */
    private Reply updateTab(Request r, BackendState s) throws BadRequest {
        CloudTab tab = liveTab(s, r.groupLong(0));
        JsonObject body = r.jsonObject();
        long tabletId = Json.lng(body, "tabletId", 0);
        String refusal = refuseChange(tab, tabletId, r.group(0));
        if (refusal != null) {
            return Reply.ok(s.error(refusal));
        }
        if (Json.lng(body, "updatedAt", -1) != tab.updatedAt()) {
            return Reply.ok(s.error(staleMessage(tab)));
        }
        for (String list : new String[]{"itemsToUpdate", "itemsToDelete"}) {
            for (JsonElement element : Json.arr(body, list)) {
                long id = Json.lng(element.getAsJsonObject(), "id", 0);
                if (id > 0 && line(tab, id) == null) {
                    return Reply.ok(s.error("The line " + id + " is not on the tab " + Json.str(tab.data, "name")));
                }
            }
        }

        Json.copy(body, tab.data, "status", "diningPreference", "orderNote", "taxesTotal", "tip", "serviceFee",
                "serviceFeeRate", "serviceFeeTax", "serviceFeeTaxRate", "customFeeTotal", "customFees",
                "roundUpDonationTotal", "grandTotal", "totalItemsCount", "transactionStartTime");
        if (body.has("subTotal")) {
            tab.data.add("subtotal", body.get("subTotal").deepCopy());
        }
        if (body.has("displayMultiProductDiscountPromotions") && !body.get("displayMultiProductDiscountPromotions").isJsonNull()) {
            tab.data.add("displayMultiProductDiscountPromotions", body.get("displayMultiProductDiscountPromotions").deepCopy());
        }
        for (JsonElement element : Json.arr(body, "itemsToDelete")) {
            JsonObject item = line(tab, Json.lng(element.getAsJsonObject(), "id", 0));
            if (item != null) {
                tab.items.remove(item);
            }
        }
        for (JsonElement element : Json.arr(body, "itemsToUpdate")) {
            JsonObject update = element.getAsJsonObject();
            JsonObject item = line(tab, Json.lng(update, "id", 0));
            if (item != null) {
                tab.items.set(tab.items.indexOf(item), update.deepCopy());
            }
        }
        addItems(s, tab, Json.arr(body, "itemsToCreate"));
        tab.data.addProperty("updatedAt", s.newUpdatedAt());

        String status = Json.str(tab.data, "status");
        if (status != null && CLOSING_STATUSES.contains(status)) {
            tab.closed = true;
            tab.lockedBy = 0;
            recordTabOrder(s, tab, "Tab closed as " + status);
        } else {
            tab.lockedBy = r.qBool("unlock") ? 0 : tabletId;
        }
        return Reply.ok(s.ok(new JsonPrimitive(tab.updatedAt())));
    }

    /**
     * Pays a tab (CloudTabToPay) made on the version updatedAt: POST adds the payments, PUT
     * charges the stored payment named by the first payment's id. All payments approved by the
     * rule in Cards make the tab PAID; a decline leaves it open, its payments stored as DECLINED.
     */
    private Reply payTab(Request r, BackendState s) throws BadRequest {
        CloudTab tab = liveTab(s, r.groupLong(0));
        JsonObject body = r.jsonObject();
        String refusal = refuseChange(tab, Json.lng(body, "tabletId", 0), r.group(0));
        if (refusal != null) {
            return Reply.ok(s.error(refusal));
        }
        if (Json.lng(body, "updatedAt", -1) != tab.updatedAt()) {
            return Reply.ok(s.error(staleMessage(tab)));
        }
        JsonArray payments = Json.arr(body, "payments");
        if (payments.size() == 0) {
            return Reply.ok(s.error("No payment was sent"));
        }
        JsonObject stored = null;
        if ("PUT".equals(r.method)) {
            long paymentId = Json.lng(payments.get(0).getAsJsonObject(), "id", 0);
            for (JsonObject payment : tab.payments) {
                if (Json.lng(payment, "id", -1) == paymentId) {
                    stored = payment;
                }
            }
            if (stored == null) {
                return Reply.ok(s.error("The payment " + paymentId + " is not stored on the tab"));
            }
        }

        String declined = null;
        JsonObject declinedPayment = null;
        boolean emv = false;
        for (JsonElement element : payments) {
            JsonObject payment = element.getAsJsonObject();
            String why = Cards.decide(payment, s, server.crypter());
            if (why != null && declined == null) {
                declined = why;
                declinedPayment = payment;
            }
            emv |= Cards.isEmv(payment);
        }
        String status = declined == null ? "APPROVED" : "DECLINED";
        long firstPaymentId = 0;
        for (int i = 0; i < payments.size(); i++) {
            JsonObject payment = payments.get(i).getAsJsonObject();
            JsonObject record = i == 0 && stored != null ? stored : new JsonObject();
            if (record != stored) {
                record.addProperty("id", s.newId());
                tab.payments.add(record);
            }
            record.addProperty("orderPaymentTabletGeneratedId", Json.str(payment, "orderPaymentTabletGeneratedId"));
            record.addProperty("status", status);
            record.add("payment", payment.deepCopy());
            if (i == 0) {
                firstPaymentId = Json.lng(record, "id", 0);
            }
        }
        tab.data.addProperty("updatedAt", s.newUpdatedAt());

        JsonObject content = Json.of("orderId", Json.lng(tab.data, "orderId", 0), "paymentId", firstPaymentId);
        if (declined != null) {
            recordDeclinedCard(s, declinedPayment, Json.lng(tab.data, "locationGroupId", 0));
            content.addProperty("paymentResult", "DECLINED");
            content.addProperty("resultMessage", declined);
        } else {
            Json.copy(body, tab.data, "tip", "surchargeTotal", "customFeeTotal", "customFees",
                    "grandTotalBeforeVariableCharges", "grandTotal", "roundUpDonationTotal");
            tab.data.addProperty("status", "PAID");
            tab.closed = true;
            tab.lockedBy = 0;
            recordTabOrder(s, tab, "Tab paid");
            for (JsonElement element : payments) {
                Cards.charge(element.getAsJsonObject(), s);
            }
            content.addProperty("paymentResult", "APPROVED");
            content.addProperty("resultMessage", "Approved");
            if (emv) {
                content.addProperty("emvData", Cards.EMV_APPROVED_RESPONSE);
            }
        }
        content.addProperty("updatedAt", tab.updatedAt());
        return Reply.ok(s.ok(content));
    }

    /**
     * Removes a stored payment (a kept card or a declined attempt) from a tab at version
     * updatedAt; the answer is the tab's new updatedAt.
     */
    private Reply deleteTabPayment(Request r, BackendState s) throws BadRequest {
        CloudTab tab = liveTab(s, r.groupLong(0));
        String refusal = refuseChange(tab, r.qLong("tabletId", 0), r.group(0));
        if (refusal != null) {
            return Reply.ok(s.error(refusal));
        }
        if (r.qLong("updatedAt", -1) != tab.updatedAt()) {
            return Reply.ok(s.error(staleMessage(tab)));
        }
        long paymentId = r.groupLong(1);
        JsonObject stored = null;
        for (JsonObject payment : tab.payments) {
            if (Json.lng(payment, "id", -1) == paymentId) {
                stored = payment;
            }
        }
        if (stored == null) {
            return Reply.ok(s.error("The payment " + paymentId + " is not stored on the tab"));
        }
        tab.payments.remove(stored);
        tab.data.addProperty("updatedAt", s.newUpdatedAt());
        return Reply.ok(s.ok(new JsonPrimitive(tab.updatedAt())));
    }
}
