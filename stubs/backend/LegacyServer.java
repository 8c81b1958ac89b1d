// Stands in for the app's back end (see BackendServer): the older XML transaction server the
// older screens reach through the URLs of res/raw/appconfig (/BestRingCloud/...). Requests are
// form posts whose fields the app writes without encoding them; transaction data is the
// BestRingTransaction XML enciphered with the app's own utilities.EncryptionUtilities (key 2;
// card fields inside with key 1), which the stand-in calls to read it and to encipher the
// declined card list (key 3) and the wristband list (key 1) the app reads. Answers are the lines
// and XML the app parses (AuthTransactionAsyncTask, VoidAuthAsyncTask, TransactionHandlerService,
// CloudTabActionResponse, DownloadDeclinedCardList, RFIDTagListService). Cards are approved or
// declined by the rule in Cards, wristbands by the table's wristband list. With each transaction
// the server records its own load (this process's CPU load) in the CloudWatch stand-in under the
// instanceId of res/raw/appconfig, the load TransactionHandlerService paces its uploads by.
package backend;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import backend.BackendServer.Realm;
import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.LegacyItem;
import backend.BackendState.LegacyTab;

final class LegacyServer {
    private static final String BASE = "/BestRingCloud";

    private final BackendServer server;

    LegacyServer(BackendServer server) {
        this.server = server;
    }

    void register() {
        // GET also answers HEAD, the app's check that the transaction server is reachable.
        server.route("GET", BASE + "/TransactionHandler", Realm.NONE, (r, s) -> Reply.text("TRANSACTION HANDLER READY"));
        server.route("POST", BASE + "/TransactionHandler", Realm.NONE, this::transaction);
        server.route("POST", BASE + "/RFIDTagList", Realm.NONE, this::wristbands);
        server.route("GET", BASE + "/DeclinedCardList", Realm.NONE, this::declinedCards);
        server.route("POST", BASE + "/ExceptionReportHandler", Realm.NONE, this::exceptionReport);
        server.route("POST", BASE + "/CloudTabsAction", Realm.NONE, this::cloudTabAction);
        server.route("GET", BASE + "/images/receipt_header.png", Realm.NONE, this::receiptHeader);
    }

    // ---------------------------------------------------------------- XML and form helpers

    /**
     * The text between the first <tag> and the </tag> after it, or null.
     */
    static String tag(String name, String xml) {
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf("<" + name + ">");
        if (start < 0) {
            return null;
        }
        start += name.length() + 2;
        int end = xml.indexOf("</" + name + ">", start);
        return end < 0 ? null : xml.substring(start, end);
    }

    static List<String> tags(String name, String xml) {
        List<String> values = new ArrayList<>();
        if (xml == null) {
            return values;
        }
        Matcher matcher = Pattern.compile("<" + Pattern.quote(name) + ">(.*?)</" + Pattern.quote(name) + ">", Pattern.DOTALL)
                .matcher(xml);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static String withoutSection(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">", Math.max(start, 0));
        if (start < 0 || end < 0) {
            return xml;
        }
        return xml.substring(0, start) + xml.substring(end + name.length() + 3);
    }

    private static String trimmed(String value) {
        return value == null ? null : value.trim();
    }

    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The value of a form field that holds XML and is the whole body (name=value), taken as it
     * is written, or decoded when the writer encoded it.
     */
    private static String xmlField(String body, String name) {
        String prefix = name + "=";
        if (!body.startsWith(prefix)) {
            return null;
        }
        String value = body.substring(prefix.length());
        return value.startsWith("%3C") || value.startsWith("%3c") ? BackendServer.urlDecode(value) : value;
    }

    // ---------------------------------------------------------------- the app's cipher

    static String decrypt(String hex, int key) {
        return hex == null || hex.trim().isEmpty() || hex.trim().equals("null") ? null : new EncryptionUtilities().decrypt(hex.trim(), key);
    }

    static String encrypt(String text, int key) {
        return new EncryptionUtilities().encrypt(text, key);
    }

    // ---------------------------------------------------------------- cards

    private static String tableName(String transactionXml) {
        String event = trimmed(tag("Event", transactionXml));
        if (event == null || event.equals("null")) {
            event = trimmed(tag("ClientName", transactionXml));
        }
        return event == null ? "" : event.replaceAll(" ", "_");
    }

    /**
     * Null when the card in the payment data is taken, else why not: the rule in Cards, or the
     * card is on the table's declined card list.
     */
    private static String decline(String paymentDataXml, String table, BackendState s) {
        if (paymentDataXml == null) {
            return "NO PAYMENT DATA";
        }
        String number = decrypt(tag("CardNumber", paymentDataXml), 1);
        if (number == null) {
            return "UNREADABLE CARD DATA";
        }
        if (Cards.declinedNumber(number)) {
            return "CARD DECLINED BY THE ISSUER";
        }
        String lastName = decrypt(tag("LastName", paymentDataXml), 1);
        String firstName = decrypt(tag("FirstName", paymentDataXml), 1);
        for (JsonObject card : s.legacy.declinedCards.getOrDefault(table, new ArrayList<>())) {
            if (String.valueOf(Cards.lastFour(number)).equals(Json.str(card, "lastFour"))
                    && String.valueOf(lastName).equalsIgnoreCase(Json.str(card, "lastName"))
                    && String.valueOf(firstName).equalsIgnoreCase(Json.str(card, "firstName"))) {
                return "CARD IS ON THE DECLINED CARD LIST";
            }
        }
        return null;
    }

    /**
     * Null when the wristband is on the table's wristband list (named as the app names it,
     * "rfid_" and the table in lower case) and not marked declined, else why not.
     */
    private static String wristbandDecline(String tag, String table, BackendState s) {
        for (JsonObject wristband : s.legacy.wristbands.getOrDefault("rfid_" + table.toLowerCase(), new ArrayList<>())) {
            if (tag.equalsIgnoreCase(Json.str(wristband, "tag"))) {
                return Json.integer(wristband, "declined", 0) != 0 ? "WRISTBAND DECLINED" : null;
            }
        }
        return "UNKNOWN WRISTBAND";
    }

    /**
     * A card refused once goes on its table's declined card list.
     */
    private static void listDeclined(String paymentDataXml, String table, BackendState s) {
        if (paymentDataXml == null) {
            return;
        }
        String number = decrypt(tag("CardNumber", paymentDataXml), 1);
        String lastFour = Cards.lastFour(number);
        if (lastFour == null) {
            return;
        }
        String lastName = decrypt(tag("LastName", paymentDataXml), 1);
        String firstName = decrypt(tag("FirstName", paymentDataXml), 1);
        List<JsonObject> list = s.legacy.declinedCards.computeIfAbsent(table, key -> new ArrayList<>());
        for (JsonObject card : list) {
            if (lastFour.equals(Json.str(card, "lastFour")) && String.valueOf(lastName).equalsIgnoreCase(Json.str(card, "lastName"))
                    && String.valueOf(firstName).equalsIgnoreCase(Json.str(card, "firstName"))) {
                return;
            }
        }
        list.add(Json.of("lastName", lastName, "firstName", firstName, "lastFour", lastFour));
    }

    // ---------------------------------------------------------------- transactions

    /**
     * transactionData (the enciphered transaction) and, for authorizations and voids,
     * transactionType. AUTH_ONLY answers "<id>:APPROVED|DECLINED, Transaction Id: <n>"; VOID
     * answers "<id>:Approved|Decline, Transaction Id: <n>"; any other transaction is logged (once,
     * a repeat is answered the same) with "<id>: TRANSACTION LOGGED, RESULT ...".
     */
    private Reply transaction(Request r, BackendState s) throws IOException {
        recordLoad();
        Map<String, String> form = BackendServer.parseForm(r.body, false);
        String xml = decrypt(form.get("transactionData"), 2);
        String id = trimmed(tag("TransactionID", xml));
        if (xml == null || id == null || id.equals("null")) {
            return Reply.text("ERROR: Transaction Not Logged: the transaction data can't be read");
        }
        String type = form.get("transactionType");
        if (type == null) {
            type = trimmed(tag("TransactionType", xml));
        }
        Map<String, JsonObject> transactions = s.legacy.transactions;

        if ("VOID".equals(type)) {
            JsonObject original = transactions.get(id);
            if (original == null || "DECLINED".equals(Json.str(original, "result"))) {
                return Reply.text(id + ":Decline, Transaction Id: 0");
            }
            original.addProperty("voided", true);
            original.addProperty("voidedAt", BackendState.nowStamp());
            return Reply.text(id + ":Approved, Transaction Id: " + Json.lng(original, "processorId", 0));
        }

        JsonObject existing = transactions.get(id);
        boolean auth = "AUTH_ONLY".equals(type);
        if (existing != null && !auth) {
            return Reply.text(id + ": TRANSACTION LOGGED, RESULT " + Json.str(existing, "result"));
        }
        JsonObject record = takeTransaction(xml, type, s);
        transactions.put(id, record);
        String result = Json.str(record, "result");
        if (auth) {
            return Reply.text(id + ":" + result + ", Transaction Id: " + Json.lng(record, "processorId", 0));
        }
        return Reply.text(id + ": TRANSACTION LOGGED, RESULT " + result);
    }

    /**
     * This process's CPU load in percent, recorded as the CPUUtilization of the appconfig's
     * instanceId.
     */
    private void recordLoad() throws IOException {
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(server.projectDir().resolve("src/main/res/raw/appconfig"))) {
            config.load(in);
        }
        Dimension instance = new Dimension();
        instance.setName("InstanceId");
        instance.setValue(config.getProperty("instanceId"));
        double load = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
        if (load >= 0) {
            AmazonCloudWatchClient.record("AWS/EC2", "CPUUtilization", Collections.singletonList(instance), load * 100, "Percent", null);
        }
    }

    /**
     * Keeps a transaction and charges it: CASH is taken, a wristband (RFIDTAG) by the table's
     * wristband list, a card by the rule in Cards. result is CASH, APPROVED or DECLINED.
     */
    private static JsonObject takeTransaction(String xml, String type, BackendState s) {
        String table = tableName(xml);
        boolean cash = "CASH".equalsIgnoreCase(trimmed(tag("Type", xml)));
        String wristband = trimmed(tag("RFIDTAG", xml));
        String paymentData = tag("EncryptedPaymentData", xml);
        String why = cash ? null : wristband != null ? wristbandDecline(wristband, table, s) : decline(paymentData, table, s);
        String result = cash ? "CASH" : why == null ? "APPROVED" : "DECLINED";
        if (why != null) {
            listDeclined(paymentData, table, s);
        }
        return Json.of("transactionId", trimmed(tag("TransactionID", xml)),
                "type", type, "payment", cash ? "CASH" : wristband != null ? "RFID" : "CREDIT", "result", result, "reason", why,
                "table", table, "clientCode", trimmed(tag("ClientCode", xml)), "clerkId", trimmed(tag("ClerkID", xml)),
                "orderId", trimmed(tag("OrderID", xml)), "total", number(tag("Total", withoutSection(xml, "TransactionItems"))),
                "tab", trimmed(tag("TabName", xml)), "processorId", ++s.legacy.nextProcessorId,
                "receivedAt", BackendState.nowStamp(), "xml", xml);
    }

    // ---------------------------------------------------------------- lists

    /**
     * command=UpdateWristbandData, tableName, timestamp (last download, ms), page and offset (page
     * size). The wristbands changed after timestamp, one page of lines
     * "tag,email,pin,status,emailFrequency,declined", enciphered (key 1) as hex, or "NO UPDATES";
     * gzipped.
     */
    private Reply wristbands(Request r, BackendState s) throws IOException {
        Map<String, String> form = BackendServer.parseForm(r.body, true);
        long since = (long) number(form.get("timestamp"));
        int page = (int) number(form.get("page"));
        int offset = (int) number(form.get("offset"));
        if (offset <= 0) {
            offset = 25000;
        }
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject wristband : s.legacy.wristbands.getOrDefault(String.valueOf(form.get("tableName")), new ArrayList<>())) {
            if (Json.lng(wristband, "lastUpdate", 0) > since) {
                changed.add(wristband);
            }
        }
        changed.sort(Comparator.comparingLong((JsonObject w) -> Json.lng(w, "lastUpdate", 0))
                .thenComparing(w -> String.valueOf(Json.str(w, "tag"))));
        StringBuilder lines = new StringBuilder();
        for (int i = page * offset; i < Math.min(changed.size(), (page + 1) * offset); i++) {
            JsonObject w = changed.get(i);
            if (lines.length() > 0) {
                lines.append("\n");
            }
            lines.append(Json.str(w, "tag")).append(',').append(Json.str(w, "email")).append(',')
                    .append(Json.str(w, "pin")).append(',').append(Json.integer(w, "status", 0)).append(',')
                    .append(Json.integer(w, "emailFrequency", 0)).append(',').append(Json.integer(w, "declined", 0));
        }
        String text = lines.length() == 0 ? "NO UPDATES" : encrypt(lines.toString(), 1);
        if (text == null) {
            return new Reply(500, "text/plain", "ERROR: the list can't be enciphered".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Reply.bytes("application/octet-stream", bytes.toByteArray());
    }

    /**
     * ?tableName= : the table's declined cards as CardIdentifier elements (LastName, FirstName,
     * LastFour), enciphered (key 3) as hex; an empty body when there are none.
     */
    private Reply declinedCards(Request r, BackendState s) {
        String table = r.query.get("tableName");
        StringBuilder xml = new StringBuilder();
        for (JsonObject card : s.legacy.declinedCards.getOrDefault(table == null ? "" : table, new ArrayList<>())) {
            xml.append("<CardIdentifier>\n")
                    .append("<LastName>").append(Json.str(card, "lastName")).append("</LastName>\n")
                    .append("<FirstName>").append(Json.str(card, "firstName")).append("</FirstName>\n")
                    .append("<LastFour>").append(Json.str(card, "lastFour")).append("</LastFour>\n")
                    .append("</CardIdentifier>\n");
        }
        if (xml.length() == 0) {
            return Reply.text("");
        }
        String hex = encrypt(xml.toString(), 3);
        return hex == null ? new Reply(500, "text/plain", new byte[0]) : Reply.text(hex);
    }

    private Reply exceptionReport(Request r, BackendState s) {
        String report = xmlField(r.body, "exceptionReportData");
        s.legacy.exceptionReports.add(report != null ? report : r.body);
        return Reply.text("EXCEPTION REPORT LOGGED");
    }

    private Reply receiptHeader(Request r, BackendState s) throws IOException {
        Path image = server.projectDir().resolve("stubs/backend/receipt_header.png");
        return Reply.bytes("image/png", Files.readAllBytes(image));
    }

    // ---------------------------------------------------------------- cloud tabs of the older screens

    private static String response(String tabId, String command, boolean ok, String statusString, String body) {
        StringBuilder sb = new StringBuilder("<CloudTabActionResponse>\n");
        if (tabId != null) {
            sb.append("<TabID>").append(tabId).append("</TabID>\n");
        }
        sb.append("<Command>").append(command).append("</Command>\n");
        sb.append("<Status>").append(ok ? "OK" : "ERROR").append("</Status>\n");
        sb.append("<StatusString>").append(statusString).append("</StatusString>\n");
        if (body != null) {
            sb.append("<Response>").append(body).append("</Response>\n");
        }
        sb.append("</CloudTabActionResponse>\n");
        return sb.toString();
    }

    private static LegacyItem parseItem(String xml) {
        LegacyItem item = new LegacyItem();
        item.count = (int) number(tag("ItemCount", xml));
        item.subTotal = number(tag("SubTotal", xml));
        item.total = number(tag("Total", xml));
        item.tax = number(tag("Tax", xml));
        String product = tag("ProductItem", xml);
        item.description = tag("Description", product);
        item.sku = tag("SKU", product);
        item.type = tag("ItemType", product);
        String state = trimmed(tag("State", product));
        item.state = state != null ? state : "REGULAR";
        item.regularPrice = number(tag("RegularPrice", product));
        item.salePrice = number(tag("SalePrice", product));
        item.taxRate = number(tag("TaxRate", product));
        item.employeeDiscountPercent = number(tag("EmployeeDiscountPercent", product));
        item.tabDiscountPercent = number(tag("TabDiscountPercent", product));
        return item;
    }

    /**
     * Reads BestRingTab XML into tab (its lock is kept).
     */
    private static void readTab(String xml, LegacyTab tab) {
        String data = tag("BestRingTab", xml);
        if (data == null) {
            data = xml;
        }
        String items = tag("TabItems", data);
        tab.paymentDataXml = tag("EncryptedPaymentData", data);
        String header = withoutSection(withoutSection(data, "TabItems"), "EncryptedPaymentData");
        tab.clerkCode = tag("ClerkCode", header);
        tab.clientCode = tag("ClientCode", header);
        tab.clientName = tag("ClientName", header);
        tab.tabName = tag("TabName", header);
        String manual = trimmed(tag("ManuallyCreated", header));
        tab.manuallyCreated = "yes".equalsIgnoreCase(manual) || "true".equalsIgnoreCase(manual);
        tab.tabStartTime = tag("TabStartTime", header);
        tab.tips = number(tag("Tips", header));
        tab.authAmount = number(tag("AuthorizedAmount", header));
        tab.authorizationCode = tag("AuthorizationCode", header);
        tab.authorizationCardType = tag("AuthorizationCardType", header);
        String status = trimmed(tag("Status", header));
        tab.status = status != null ? status : "REGULAR";
        tab.items.clear();
        for (String item : tags("ProductItemSummary", items)) {
            tab.items.add(parseItem(item));
        }
    }

    private static String money(double amount) {
        return String.format(java.util.Locale.US, "$%.2f", amount);
    }

    private static String tabList(Map<String, LegacyTab> tabs, String clientTable) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, LegacyTab> entry : tabs.entrySet()) {
            LegacyTab tab = entry.getValue();
            sb.append("<CloudTabInfo>\n");
            sb.append("\t<TabName>").append(entry.getKey()).append("</TabName>\n");
            sb.append("\t<Status>").append(tab.status).append("</Status>\n");
            sb.append("\t<StatusString>").append(tab.itemCount()).append(" Item(s), ").append(money(tab.total()))
                    .append("</StatusString>\n");
            sb.append("\t<AuthorizedAmount>").append(tab.authAmount).append("</AuthorizedAmount>\n");
            if (tab.authorizationCode != null && !tab.authorizationCode.equals("null")) {
                sb.append("\t<AuthorizationCode>").append(tab.authorizationCode).append("</AuthorizationCode>\n");
            }
            if (tab.clientCode != null) {
                sb.append("\t<ClientCode>").append(tab.clientCode).append("</ClientCode>\n");
            }
            sb.append("\t<ClientTable>").append(clientTable).append("</ClientTable>\n");
            if (tab.authorizationCardType != null && !tab.authorizationCardType.equals("null")) {
                sb.append("\t<AuthorizationCardType>").append(tab.authorizationCardType).append("</AuthorizationCardType>\n");
            }
            sb.append("\t<TabTotal>").append(tab.total()).append("</TabTotal>\n");
            sb.append("\t<Locked>").append(tab.lockingClerkCode != null ? "YES" : "NO").append("</Locked>\n");
            if (tab.lockingClerkCode != null) {
                sb.append("\t<LockingClerkCode>").append(tab.lockingClerkCode).append("</LockingClerkCode>\n");
            }
            sb.append("</CloudTabInfo>\n");
        }
        return sb.toString();
    }

    private static void addItem(LegacyTab tab, LegacyItem item) {
        for (LegacyItem line : tab.items) {
            if (String.valueOf(line.sku).equals(String.valueOf(item.sku)) && String.valueOf(line.description).equals(String.valueOf(item.description))
                    && line.state.equals(item.state) && line.salePrice == item.salePrice) {
                line.count += item.count;
                line.subTotal = BackendState.round(line.subTotal + item.subTotal);
                line.tax = BackendState.round(line.tax + item.tax);
                line.total = BackendState.round(line.total + item.total);
                return;
            }
        }
        tab.items.add(item);
    }

    /**
     * Sets every line to the state (COMP, SPILL or TABDISCOUNT) at the sale price given by
     * priceFactor of the regular price.
     */
    private static void reprice(LegacyTab tab, String state, double priceFactor, double discountPercent) {
        for (LegacyItem item : tab.items) {
            if (state.equals("TABDISCOUNT") && (!"REGULAR".equals(item.state) || "Tax".equals(item.type))) {
                continue;
            }
            item.state = state;
            item.salePrice = BackendState.round(item.regularPrice * priceFactor);
            if (state.equals("TABDISCOUNT")) {
                item.tabDiscountPercent = discountPercent;
            }
            item.recalculate();
        }
    }

    /**
     * CommandAndData=<CloudTabCommandAndData> (TabID, Command, ClientTable, ClientCode,
     * ClerkCode, CommandData); the answer is a CloudTabActionResponse. Tabs are kept per client
     * table by tab ID.
     */
    private Reply cloudTabAction(Request r, BackendState s) {
        String xml = xmlField(r.body, "CommandAndData");
        String message = xml == null ? null : tag("CloudTabCommandAndData", xml);
        if (message == null) {
            return Reply.xml(response(null, "unknown", false, "NO CLOUD TAB COMMAND IN THE REQUEST", null));
        }
        String commandData = tag("CommandData", message);
        String header = withoutSection(message, "CommandData");
        String tabId = tag("TabID", header);
        String command = trimmed(tag("Command", header));
        String clientTable = tag("ClientTable", header);
        String clerkCode = tag("ClerkCode", header);
        String table = clientTable == null ? "" : clientTable;
        Map<String, LegacyTab> tabs = s.legacy.cloudTabs.computeIfAbsent(table, key -> new LinkedHashMap<>());
        LegacyTab tab = tabId == null ? null : tabs.get(tabId);
        if (command == null) {
            return Reply.xml(response(tabId, "unknown", false, "NO COMMAND", null));
        }
        String notFound = "TAB " + tabId + " NOT FOUND";

        switch (command) {
            case "getcount":
                return Reply.xml(response(tabId, command, true, "TAB COUNT", String.valueOf(tabs.size())));
            case "gettabs":
                return Reply.xml(response(tabId, command, true, tabs.size() + " OPEN TAB(S)", tabList(tabs, table)));
            case "create": {
                if (tabId == null || commandData == null) {
                    return Reply.xml(response(tabId, command, false, "NO TAB TO CREATE", null));
                }
                if (tab != null) {
                    return Reply.xml(response(tabId, command, true, "DUPLICATE TAB NAME " + tabId, null));
                }
                LegacyTab created = new LegacyTab();
                created.tabId = tabId;
                readTab(commandData, created);
                tabs.put(tabId, created);
                return Reply.xml(response(tabId, command, true, "TAB CREATED", tabList(tabs, table)));
            }
            case "add": {
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                for (String item : tags("ProductItemSummary", commandData)) {
                    addItem(tab, parseItem(item));
                }
                return Reply.xml(response(tabId, command, true, "ITEMS ADDED", null));
            }
            case "islocked":
            case "locktab": {
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                String clerk = command.equals("islocked") ? trimmed(commandData) : trimmed(clerkCode);
                if (tab.lockingClerkCode != null && !tab.lockingClerkCode.equals(clerk)) {
                    return Reply.xml(response(tabId, command, false, "TAB IS LOCKED BY CLERK " + tab.lockingClerkCode, null));
                }
                if (command.equals("locktab")) {
                    tab.lockingClerkCode = clerk;
                    return Reply.xml(response(tabId, command, true, "TAB LOCKED", null));
                }
                return Reply.xml(response(tabId, command, true, "TAB IS NOT LOCKED", null));
            }
            case "unlocktab": {
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                tab.lockingClerkCode = null;
                return Reply.xml(response(tabId, command, true, "TAB UNLOCKED", null));
            }
            case "getcontent":
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                return Reply.xml(response(tabId, command, true, "TAB CONTENT", tab.toXml()));
            case "updatecontent": {
                if (tab == null || commandData == null) {
                    return Reply.xml(response(tabId, command, false, tab == null ? notFound : "NO TAB CONTENT", null));
                }
                readTab(commandData, tab);
                return Reply.xml(response(tabId, command, true, "TAB UPDATED", null));
            }
            case "updatepaymentdata": {
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                String paymentData = tag("EncryptedPaymentData", commandData);
                tab.paymentDataXml = paymentData != null ? paymentData : commandData;
                return Reply.xml(response(tabId, command, true, "TAB PAYMENT DATA UPDATED", null));
            }
            case "delete":
            case "close": {
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                tabs.remove(tabId);
                return Reply.xml(response(tabId, command, true, command.equals("close") ? "TAB CLOSED" : "TAB DELETED",
                        tabList(tabs, table)));
            }
            case "tabdiscount": {
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                double percent = number(commandData);
                if (percent <= 0 || percent > 100) {
                    return Reply.xml(response(tabId, command, false, "INVALID DISCOUNT " + commandData, null));
                }
                reprice(tab, "TABDISCOUNT", 1 - percent / 100.0, percent);
                tab.status = "DISCOUNTED";
                return Reply.xml(response(tabId, command, true, "TAB DISCOUNTED", tabList(tabs, table)));
            }
            case "tabcomp":
            case "tabspill": {
                if (tab == null) {
                    return Reply.xml(response(tabId, command, false, notFound, null));
                }
                boolean comp = command.equals("tabcomp");
                reprice(tab, comp ? "COMP" : "SPILL", 0, 0);
                tab.status = comp ? "COMPED" : "SPILLED";
                return Reply.xml(response(tabId, command, true, comp ? "TAB COMPED" : "TAB SPILLED", tab.toXml()));
            }
            case "merge": {
                String destination = trimmed(tag("TabName", tag("Destination", commandData)));
                LegacyTab target = destination == null ? null : tabs.get(destination);
                if (target == null) {
                    return Reply.xml(response(tabId, command, false, "DESTINATION TAB " + destination + " NOT FOUND", null));
                }
                List<String> sources = new ArrayList<>();
                for (String info : tags("CloudTabInfo", tag("Sources", commandData))) {
                    String name = trimmed(tag("TabName", info));
                    if (name != null && !name.equals(destination)) {
                        if (!tabs.containsKey(name)) {
                            return Reply.xml(response(tabId, command, false, "TAB " + name + " NOT FOUND", null));
                        }
                        sources.add(name);
                    }
                }
                for (String name : sources) {
                    for (LegacyItem item : tabs.get(name).items) {
                        addItem(target, item);
                    }
                    target.tips += tabs.get(name).tips;
                    tabs.remove(name);
                }
                return Reply.xml(response(destination, command, true, "TABS MERGED", tabList(tabs, table)));
            }
            case "process": {
                String transaction = decrypt(commandData, 2);
                String id = trimmed(tag("TransactionID", transaction));
                if (transaction == null || id == null) {
                    return Reply.xml(response(tabId, command, false, "UNREADABLE TRANSACTION", null));
                }
                JsonObject record = s.legacy.transactions.get(id);
                if (record == null || "DECLINED".equals(Json.str(record, "result"))) {
                    record = takeTransaction(transaction, "TAB", s);
                    s.legacy.transactions.put(id, record);
                }
                String result = Json.str(record, "result");
                String text = result.equals("CASH") ? "CASH TRANSACTION PROCESSED"
                        : result.equals("APPROVED") ? "APPROVED, Transaction Id: " + Json.lng(record, "processorId", 0)
                        : "DECLINED: " + Json.str(record, "reason");
                return Reply.xml(response(tabId, command, true, "TRANSACTION PROCESSED", text));
            }
            case "auth": {
                String paymentData = tag("EncryptedPaymentData", commandData);
                double amount = number(tag("Amount", commandData));
                String why = decline(paymentData, table, s);
                long processorId = ++s.legacy.nextProcessorId;
                String id = "AUTH-" + processorId;
                s.legacy.transactions.put(id, Json.of("transactionId", id, "type", "AUTH_ONLY", "payment", "CREDIT",
                        "result", why == null ? "APPROVED" : "DECLINED", "reason", why, "table", table, "tab", tabId,
                        "total", amount, "processorId", processorId, "receivedAt", BackendState.nowStamp()));
                if (why != null) {
                    listDeclined(paymentData, table, s);
                    return Reply.xml(response(tabId, command, true, "AUTHORIZATION DECLINED", "AUTHORIZATION DECLINED: " + why));
                }
                String code = "A" + processorId;
                if (tab != null) {
                    tab.authAmount = amount;
                    tab.authorizationCode = code;
                    tab.authorizationCardType = trimmed(tag("CardType", paymentData));
                }
                return Reply.xml(response(tabId, command, true, "AUTHORIZATION APPROVED",
                        "AUTHORIZATION APPROVED, Code: " + code + ", Amount: " + money(amount)));
            }
            default:
                return Reply.xml(response(tabId, command, false, "UNKNOWN COMMAND " + command, null));
        }
    }
}
