// Stands in for the app's back end (see BackendServer): everything the stand-in server holds, in
// memory. It starts from a fresh copy of the seed data file (stubs/backend/seed.json) and keeps
// what the app sends. Records are kept as Gson trees in the field names of the app's models, so
// what is stored is what goes back. The public accessors give tests copies to read.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

public class BackendState {
    // Seed data
    final JsonObject app;
    final JsonObject readerSettings;
    final List<JsonObject> companies;
    final List<JsonObject> locations;
    final List<JsonObject> users;
    /**
     * Entries {"locationGroupId": n, "menu": {Menu}}.
     */
    final List<JsonObject> menus;
    /**
     * Entries {"menuId", "locationId", "tenderTypes": {TenderTypeOptions, with updateCheckpoint}}
     * plus the server's own "forceUpdateCheckpoint".
     */
    final List<JsonObject> menuLocations;
    final List<JsonObject> tablets;
    final List<JsonObject> exoStations;
    final List<JsonObject> savedNetworks;
    final List<JsonObject> cashlessTags;
    final List<JsonObject> creditCards;
    /**
     * Asset id reset tokens issued: {"assetId", "token", "expiresAt" (ms), "used"}.
     */
    final List<JsonObject> assetIdResetTokens;

    // What the app sent
    final List<JsonObject> orders = new ArrayList<>();
    final List<JsonObject> voids = new ArrayList<>();
    final List<JsonObject> emails = new ArrayList<>();
    final List<JsonObject> statusReports = new ArrayList<>();
    final List<JsonObject> logs = new ArrayList<>();
    final List<JsonObject> helpRequests = new ArrayList<>();
    final List<JsonObject> exoResets = new ArrayList<>();
    /**
     * Menu checkpoint last delivered by a menu sync, by "menuId/locationId/userId".
     */
    final Map<String, Integer> deliveredCheckpoints = new HashMap<>();
    final Map<Long, CloudTab> tabs = new LinkedHashMap<>();
    final Legacy legacy = new Legacy();

    private static final SecureRandom RANDOM = new SecureRandom();

    private long nextId = 100000;
    private long nextServerOrderId = 700000;
    private long lastUpdatedAt;

    private BackendState(JsonObject seed) {
        app = seed.has("app") ? seed.getAsJsonObject("app") : new JsonObject();
        readerSettings = seed.has("readerSettings") ? seed.getAsJsonObject("readerSettings") : new JsonObject();
        companies = list(seed, "companies");
        locations = list(seed, "locations");
        users = list(seed, "users");
        menus = list(seed, "menus");
        menuLocations = list(seed, "menuLocations");
        tablets = list(seed, "tablets");
        exoStations = list(seed, "exoStations");
        savedNetworks = list(seed, "savedNetworks");
        cashlessTags = list(seed, "cashlessTags");
        creditCards = list(seed, "creditCards");
        assetIdResetTokens = list(seed, "assetIdResetTokens");
        if (seed.has("legacy")) {
            JsonObject tables = seed.getAsJsonObject("legacy").getAsJsonObject("tables");
            if (tables != null) {
                for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
                    JsonObject data = table.getValue().getAsJsonObject();
                    legacy.declinedCards.put(table.getKey(), list(data, "declinedCards"));
                    legacy.wristbands.put(table.getKey(), list(data, "wristbands"));
                }
            }
        }
    }

    /**
     * A fresh state from the seed file; nothing is shared with an earlier load.
     */
    static BackendState load(Path seedFile) throws IOException {
        return load(seedFile, seed -> { });
    }

    /**
     * A fresh state from the seed file, as the given step changes it.
     */
    static BackendState load(Path seedFile, Consumer<JsonObject> change) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        change.accept(seed);
        return new BackendState(seed);
    }

    private static List<JsonObject> list(JsonObject parent, String name) {
        List<JsonObject> result = new ArrayList<>();
        if (parent.has(name)) {
            for (JsonElement element : parent.getAsJsonArray(name)) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    // ---- envelopes (FCSResponse: code, message, content, timestamp, apkVersion, minApkVersion)

    JsonObject envelope(String code, String message, JsonElement content) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (message != null) {
            reply.addProperty("message", message);
        }
        if (content != null) {
            reply.add("content", content);
        }
        // The data version the app keeps as TIMESTAMP and puts in the order ids it makes.
        reply.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        reply.addProperty("apkVersion", Json.integer(app, "apkVersion", 0));
        reply.addProperty("minApkVersion", Json.integer(app, "minApkVersion", 0));
        return reply;
    }

    JsonObject ok(JsonElement content) {
        return envelope("OK", null, content);
    }

    JsonObject ok(String message, JsonElement content) {
        return envelope("OK", message, content);
    }

    JsonObject error(String message) {
        return envelope("ERROR", message, null);
    }

    JsonObject upToDate(String message) {
        return envelope("UP_TO_DATE", message, null);
    }

    // ---- ids and stamps

    long newId() {
        return ++nextId;
    }

    long newServerOrderId() {
        return ++nextServerOrderId;
    }

    /**
     * A tab version: the time in milliseconds, always above the last one given.
     */
    long newUpdatedAt() {
        lastUpdatedAt = Math.max(System.currentTimeMillis(), lastUpdatedAt + 1);
        return lastUpdatedAt;
    }

    /**
     * The change stamp of users and tags, e.g. 2026-01-31T10:15:30.250Z. Stamps of this one form
     * sort as text in time order.
     */
    static String stamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String nowStamp() {
        return stamp(new Date());
    }

    // ---- finders

    static JsonObject findById(List<JsonObject> records, long id) {
        for (JsonObject record : records) {
            if (Json.lng(record, "id", -1) == id) {
                return record;
            }
        }
        return null;
    }

    JsonObject company(long id) {
        return findById(companies, id);
    }

    JsonObject tablet(long id) {
        return findById(tablets, id);
    }

    /**
     * The location group of a company, or null.
     */
    JsonObject locationGroup(JsonObject company, long locationGroupId) {
        if (company == null || !company.has("locationGroups")) {
            return null;
        }
        for (JsonElement group : company.getAsJsonArray("locationGroups")) {
            if (Json.lng(group.getAsJsonObject(), "id", -1) == locationGroupId) {
                return group.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The seed entry {"locationGroupId", "menu"} of a menu, or null.
     */
    JsonObject menuEntry(long menuId) {
        for (JsonObject entry : menus) {
            if (Json.lng(entry.getAsJsonObject("menu"), "id", -1) == menuId) {
                return entry;
            }
        }
        return null;
    }

    JsonObject menuLocation(long menuId, long locationId) {
        for (JsonObject entry : menuLocations) {
            if (Json.lng(entry, "menuId", -1) == menuId && Json.lng(entry, "locationId", -1) == locationId) {
                return entry;
            }
        }
        return null;
    }

    static int checkpoint(JsonObject menuLocation) {
        return menuLocation == null ? -1 : Json.integer(menuLocation.getAsJsonObject("tenderTypes"), "updateCheckpoint", 0);
    }

    JsonObject serverOrder(long serverOrderId) {
        for (JsonObject order : orders) {
            if (Json.lng(order, "serverOrderId", -1) == serverOrderId) {
                return order;
            }
        }
        return null;
    }

    /**
     * An order by the id the tablet gave it.
     */
    JsonObject tabletOrder(String orderId) {
        for (JsonObject order : orders) {
            if (orderId != null && orderId.equals(Json.str(order, "orderId"))) {
                return order;
            }
        }
        return null;
    }

    JsonObject cashlessTagByUid(String uid) {
        for (JsonObject tag : cashlessTags) {
            if (uid != null && uid.equalsIgnoreCase(Json.str(tag, "uid"))) {
                return tag;
            }
        }
        return null;
    }

    // ---- for tests: copies of what the server holds

    private static List<JsonObject> copies(List<JsonObject> records) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject record : records) {
            result.add(record.deepCopy());
        }
        return result;
    }

    /**
     * Orders taken: {"serverOrderId", "orderId", "receivedAt", "order": {Order as sent},
     * "paymentResult", "resultMessage", "reference", "sftStatus", "voided", "exoOrderId"}.
     */
    public synchronized List<JsonObject> getOrders() {
        return copies(orders);
    }

    public synchronized List<JsonObject> getHelpRequests() {
        return copies(helpRequests);
    }

    public synchronized List<JsonObject> getTablets() {
        return copies(tablets);
    }

    public synchronized List<JsonObject> getExoStations() {
        return copies(exoStations);
    }

    /**
     * Cloud tabs, open and closed, as the server keeps them (the tab as FullCloudTabContent plus
     * "locked", "lockedBy", "closed", "deleted" and the totals last sent).
     */
    public synchronized List<JsonObject> getCloudTabs() {
        List<JsonObject> result = new ArrayList<>();
        for (CloudTab tab : tabs.values()) {
            JsonObject copy = tab.data.deepCopy();
            copy.addProperty("lockedBy", tab.lockedBy);
            copy.addProperty("locked", tab.lockedBy != 0);
            copy.addProperty("closed", tab.closed);
            copy.addProperty("deleted", tab.deleted);
            result.add(copy);
        }
        return result;
    }

    /**
     * Transactions the older screens sent, by transaction ID: {"transactionId", "type", "xml",
     * "result", "voided", ...}.
     */
    public synchronized Map<String, JsonObject> getLegacyTransactions() {
        Map<String, JsonObject> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : legacy.transactions.entrySet()) {
            result.put(entry.getKey(), entry.getValue().deepCopy());
        }
        return result;
    }

    /**
     * Open cloud tabs of the older screens of a client table, as the tab XML the server would
     * send back.
     */
    public synchronized List<String> getLegacyTabs(String clientTable) {
        List<String> result = new ArrayList<>();
        Map<String, LegacyTab> table = legacy.cloudTabs.get(clientTable);
        if (table != null) {
            for (LegacyTab tab : table.values()) {
                result.add(tab.toXml());
            }
        }
        return result;
    }

    /**
     * Issues a reset token for an asset id, valid for an hour, as the back office does for a
     * tablet whose asset id is to be changed.
     */
    public synchronized String issueAssetIdResetToken(String assetId) {
        String token = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        assetIdResetTokens.add(Json.of("assetId", assetId, "token", token,
                "expiresAt", System.currentTimeMillis() + 3600 * 1000L, "used", false));
        return token;
    }

    /**
     * Changes a menu as its owner would on the back office: the change is applied to the menu
     * and the update checkpoint of each of its locations goes up, so the tablets see the menu as
     * changed (status report) and a sync brings it.
     */
    public synchronized void updateMenu(long menuId, Consumer<JsonObject> change) {
        JsonObject entry = menuEntry(menuId);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown menu " + menuId);
        }
        change.accept(entry.getAsJsonObject("menu"));
        for (JsonObject menuLocation : menuLocations) {
            if (Json.lng(menuLocation, "menuId", -1) == menuId) {
                JsonObject tenderTypes = menuLocation.getAsJsonObject("tenderTypes");
                tenderTypes.addProperty("updateCheckpoint", checkpoint(menuLocation) + 1);
            }
        }
    }

    /**
     * A cloud tab of the current screens. data holds the tab in the field names of
     * FullCloudTabContent plus the totals and ids the tablet sent (locationGroupId, icon,
     * grandTotal, totalItemsCount, ...); payments are the StoredCloudTabPayments with the payment
     * as it was sent under "payment".
     */
    static final class CloudTab {
        final long id;
        final JsonObject data;
        final List<JsonObject> items = new ArrayList<>();
        final List<JsonObject> payments = new ArrayList<>();
        long lockedBy;
        boolean closed;
        boolean deleted;

        CloudTab(long id, JsonObject data) {
            this.id = id;
            this.data = data;
        }

        long updatedAt() {
            return Json.lng(data, "updatedAt", 0);
        }
    }

    /**
     * The older XML server's data: per table name the declined card list (table: the event name
     * with "_" for spaces) and the wristband list (table: "rfid_" and that name in lower case, as
     * the app names it); transactions by ID; exception reports; cloud tabs per client table, by
     * tab ID.
     */
    static final class Legacy {
        final Map<String, List<JsonObject>> declinedCards = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> wristbands = new LinkedHashMap<>();
        final Map<String, JsonObject> transactions = new LinkedHashMap<>();
        final List<String> exceptionReports = new ArrayList<>();
        final Map<String, Map<String, LegacyTab>> cloudTabs = new LinkedHashMap<>();
        long nextProcessorId = 40000000;
    }

    /**
     * A cloud tab of the older screens, kept as the parts of its BestRingTab XML.
     */
    static final class LegacyTab {
        String tabId;
        String clerkCode;
        String clientCode;
        String clientName;
        String tabName;
        boolean manuallyCreated;
        String tabStartTime;
        double tips;
        double authAmount;
        String authorizationCode;
        String authorizationCardType;
        String status = "REGULAR";
        String paymentDataXml;
        final List<LegacyItem> items = new ArrayList<>();
        String lockingClerkCode;

        /**
         * The items' subtotals; the app's tax line (type Tax) only repeats the items' taxes.
         */
        double subTotal() {
            double total = 0;
            for (LegacyItem item : items) {
                if (!"Tax".equals(item.type)) {
                    total += item.subTotal;
                }
            }
            return total;
        }

        double taxes() {
            double total = 0;
            for (LegacyItem item : items) {
                total += item.tax;
            }
            return total;
        }

        double total() {
            return round(subTotal() + taxes());
        }

        int itemCount() {
            int count = 0;
            for (LegacyItem item : items) {
                if (!"Tax".equals(item.type)) {
                    count += item.count;
                }
            }
            return count;
        }

        /**
         * In the layout and order of BestRingTab.toXMLString, which the app reads back.
         */
        String toXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<BestRingTab>\n");
            sb.append("<ClerkCode>").append(clerkCode).append("</ClerkCode>\n");
            sb.append("<ClientCode>").append(clientCode).append("</ClientCode>\n");
            sb.append("<ClientName>").append(clientName).append("</ClientName>\n");
            if (tabName != null) {
                sb.append("<TabName>").append(tabName).append("</TabName>\n");
            }
            sb.append("<ManuallyCreated>").append(manuallyCreated ? "YES" : "NO").append("</ManuallyCreated>\n");
            sb.append("<Local>NO</Local>\n");
            if (tabStartTime != null) {
                sb.append("<TabStartTime>").append(tabStartTime).append("</TabStartTime>\n");
            }
            sb.append("<Total>").append(total()).append("</Total>\n");
            sb.append("<Taxes>").append(round(taxes())).append("</Taxes>\n");
            sb.append("<Tips>").append(tips).append("</Tips>\n");
            sb.append("<AuthorizedAmount>").append(authAmount).append("</AuthorizedAmount>\n");
            sb.append("<AuthorizationCode>").append(authorizationCode).append("</AuthorizationCode>\n");
            sb.append("<AuthorizationCardType>").append(authorizationCardType).append("</AuthorizationCardType>\n");
            sb.append("<Status>").append(status).append("</Status>\n");
            if (paymentDataXml != null) {
                sb.append("<EncryptedPaymentData>").append(paymentDataXml).append("</EncryptedPaymentData>\n");
            }
            sb.append("<TabItems>\n");
            for (LegacyItem item : items) {
                sb.append(item.toXml()).append("\n");
            }
            sb.append("</TabItems>\n");
            sb.append("</BestRingTab>\n");
            return sb.toString();
        }
    }

    /**
     * One ProductItemSummary line of a tab of the older screens.
     */
    static final class LegacyItem {
        int count;
        double subTotal;
        double total;
        double tax;
        String description;
        String sku;
        String type;
        String state = "REGULAR";
        double regularPrice;
        double salePrice;
        double taxRate;
        double employeeDiscountPercent;
        double tabDiscountPercent;

        /**
         * Totals from the count and the sale price: subtotal count x price, tax at the item's
         * rate (percent).
         */
        void recalculate() {
            subTotal = round(count * salePrice);
            tax = round(subTotal * taxRate / 100.0);
            total = round(subTotal + tax);
        }

        /**
         * In the layout of ProductItemSummary.toXMLString.
         */
        String toXml() {
            return "<ProductItemSummary>\n"
                    + "<ItemCount>" + count + "</ItemCount>\n"
                    + "<SubTotal>" + subTotal + "</SubTotal>\n"
                    + "<Total>" + total + "</Total>\n"
                    + "<Tax>" + tax + "</Tax>\n"
                    + "<ProductItem>\n"
                    + "<Description>" + description + "</Description>\n"
                    + "<SKU>" + sku + "</SKU>\n"
                    + "<ItemType>" + type + "</ItemType>\n"
                    + "<State>" + state + "</State>\n"
                    + "<RegularPrice>" + regularPrice + "</RegularPrice>\n"
                    + "<SalePrice>" + salePrice + "</SalePrice>\n"
                    + "<TaxRate>" + taxRate + "</TaxRate>\n"
                    + "<EmployeeDiscountPercent>" + employeeDiscountPercent + "</EmployeeDiscountPercent>\n"
                    + "<TabDiscountPercent>" + tabDiscountPercent + "</TabDiscountPercent>\n"
                    + "</ProductItem>"
                    + "\n</ProductItemSummary>\n";
        }
    }

    static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
