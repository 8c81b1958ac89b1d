/*
 * Turns an Order into printer byte jobs and delivers them. Each entry point wraps its work in
 * Observable.fromCallable and assembles a ReceiptDocument from the shared add* section builders in
 * a fixed order: header, order information, items, totals, payments, footer. The document is then
 * rendered to raster or line-mode bytes according to the command mode stored for the target role,
 * and the bytes go to send. All configuration is re-read from one SharedPreferences file on every
 * call, so a change on the setup screen applies to the next job. The only shared mutable state is
 * the static map of per-port lock objects.
 */
package com.garbevia.bestring.printutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.Location;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItem;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentCreditCard;
import com.garbevia.bestring.models.OrderPaymentEMV;
import com.garbevia.bestring.models.OrderPaymentOpenLoop;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Prints orders on the Star printers chosen on the printer setup screen: customer and merchant
 * receipts, tab summaries and tab items on the receipt printer, item tickets on the kitchen and
 * bar printers, and opens the cash drawer wired to the receipt printer. A printer is reached
 * through StarIO at the port "TCP:" + its address; what it was set up with (address, command mode,
 * name) is kept in the app preferences under the keys of its PrinterRole.
 * <p>
 * The print methods return an Observable that emits one ProcessPrintingJobResult and completes.
 * Printing runs on Schedulers.io(), except printKitchenAndBarItems whose callers pick the thread.
 * Jobs for the same printer run one at a time.
 */
public class ReceiptPrinterManager {

    private static final String TAG = ReceiptPrinterManager.class.getName();

    /**
     * Every role key, the port settings key and the location group id are read from this single
     * private preferences file.
     */
    private static final String PREFERENCE_FILE_KEY = "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY";
    public static final String PREF_PRINTER_MAC_ADDRESS = "com.garbevia.bestring.pref.PRINTER_MAC_ADDRESS";
    /**
     * StarIO port settings of the receipt printer; empty for a network printer.
     */
    public static final String PREF_PRINTER_PORT_MODEL = "com.garbevia.bestring.pref.PRINTER_PORT_MODEL";

    /**
     * Command modes a printer is set up with: Star line mode text, or raster graphics for the
     * printers that print graphics only.
     */
    public static final String MODEL_STAR_LINE = "STAR_LINE";
    /**
     * render compares the stored mode with this value only; any other stored value, or none at
     * all, falls back to line mode.
     */
    public static final String MODEL_STAR_RASTER = "STAR_RASTER";

    private static final String TCP_PORT_PREFIX = "TCP:";
    /**
     * Connection timeout handed to StarIOPort.getPort, 10 seconds.
     */
    private static final int PORT_TIMEOUT_MS = 10000;
    /**
     * Set on each port just before endCheckedBlock, 30 seconds.
     */
    private static final int END_CHECKED_BLOCK_TIMEOUT_MS = 30000;

    /**
     * Tenders whose merchant copy gets either a signature line or a note that the signature was
     * captured; addPayments tests each payment type against this set.
     */
    private static final EnumSet<TenderType> SIGNED_TENDERS = EnumSet.of(TenderType.CREDIT_SWIPE,
            TenderType.CREDIT_MANUAL, TenderType.CREDIT_DIP, TenderType.CREDIT_TAP,
            TenderType.STORED_CREDIT_SWIPE, TenderType.OPEN_LOOP);

    /**
     * Holds one lock object per full port name, which is "TCP:" plus the address. Two roles set to
     * the same address therefore share one lock, and their jobs never interleave. Entries are only
     * ever added, so the map keeps one entry for each distinct address used while the process
     * lives.
     */
    private static final ConcurrentMap<String, Object> PORT_LOCKS = new ConcurrentHashMap<>();

    /**
     * The printers a tablet can have, each with the preference keys of its address, command mode
     * and display name.
     */
    public enum PrinterRole {
        /**
         * Only the receipt role also reads PREF_PRINTER_PORT_MODEL as its StarIO port settings;
         * kitchen and bar always connect with empty settings.
         */
        RECEIPT(R.string.printer_role_receipt, "com.garbevia.bestring.pref.PRINTER_IP_ADDRESS",
                "com.garbevia.bestring.pref.PRINTER_MODEL", "com.garbevia.bestring.pref.PRINTER_MODEL_NAME"),
        KITCHEN(R.string.printer_role_kitchen, "com.garbevia.bestring.pref.KITCHEN_PRINTER_IP_ADDRESS",
                "com.garbevia.bestring.pref.KITCHEN_PRINTER_MODEL", "com.garbevia.bestring.pref.KITCHEN_PRINTER_NAME"),
        BAR(R.string.printer_role_bar, "com.garbevia.bestring.pref.BAR_PRINTER_IP_ADDRESS",
                "com.garbevia.bestring.pref.BAR_PRINTER_MODEL", "com.garbevia.bestring.pref.BAR_PRINTER_NAME");

        /**
         * String resource naming the role; it is shown on the test page and put into every error
         * message that send builds.
         */
        private final int labelResourceId;
        private final String addressKey;
        private final String modelKey;
        private final String nameKey;

        PrinterRole(int labelResourceId, String addressKey, String modelKey, String nameKey) {
            this.labelResourceId = labelResourceId;
            this.addressKey = addressKey;
            this.modelKey = modelKey;
            this.nameKey = nameKey;
        }

        public int getLabelResourceId() {
            return labelResourceId;
        }

        public String getAddressKey() {
            return addressKey;
        }

        public String getModelKey() {
            return modelKey;
        }

        public String getNameKey() {
            return nameKey;
        }
    }

    /**
     * A stored address that is blank or only whitespace counts as not set up, because getAddress
     * returns null for it.
     */
    public static boolean isPrinterConfigured(Context context) {
        return getAddress(context, PrinterRole.RECEIPT) != null;
    }

    public static boolean isKitchenPrinterConfigured(Context context) {
        return getAddress(context, PrinterRole.KITCHEN) != null;
    }

    public static boolean isBarPrinterConfigured(Context context) {
        return getAddress(context, PrinterRole.BAR) != null;
    }

    /**
     * The printer's address without the "TCP:" prefix, or null when none is set up.
     */
    public static String getAddress(Context context, PrinterRole role) {
        String address = getPreferences(context).getString(role.getAddressKey(), null);
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        // Trimming happens before the prefix test. A stored " TCP:printer1 " becomes "printer1", a
        // stored "printer1" comes back unchanged, and "   " gives null. send can therefore always
        // prepend the prefix exactly once.
        address = address.trim();
        return address.startsWith(TCP_PORT_PREFIX) ? address.substring(TCP_PORT_PREFIX.length()) : address;
    }

    /**
     * Receipts of an order: the customer and merchant copies on the receipt printer, and the bar
     * and kitchen copies as item tickets on those printers, as many of each as the options say. A
     * bar or kitchen printer that is not set up is skipped.
     */
    public static Observable<ProcessPrintingJobResult> printReceipt(Context context, final Order order,
                                                                   final ReceiptOptions receiptOptions) {
        // The application context is captured so that the deferred callable does not keep the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(() -> {
            ProcessPrintingJobResult result = success();
            // Negative counts are clamped to zero, so a count of -1 prints nothing instead of
            // reaching the loop.
            int customerCopies = Math.max(0, receiptOptions.getCustomerCopies());
            int merchantCopies = Math.max(0, receiptOptions.getMerchantCopies());
            // All customer copies, then all merchant copies, are concatenated into one byte job
            // and sent in a single checked block. One connection serves every copy, and a printer
            // error fails them together. With both counts at 0 the receipt printer is never
            // contacted, and only printTickets adds to the result.
            if (customerCopies + merchantCopies > 0) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                for (int i = 0; i < customerCopies; i++) {
                    // Each copy is built and rendered afresh. With two customer copies and one
                    // merchant copy, the job holds three receipts, and only the last carries the
                    // payment signature lines.
                    append(appContext, job, PrinterRole.RECEIPT, buildReceipt(appContext, order, receiptOptions, false));
                }
                for (int i = 0; i < merchantCopies; i++) {
                    append(appContext, job, PrinterRole.RECEIPT, buildReceipt(appContext, order, receiptOptions, true));
                }
                result.add(send(appContext, PrinterRole.RECEIPT, job.toByteArray()));
            }
            // Tickets go to their own printers after the receipt job, even when that job failed;
            // their outcomes are added to the same result.
            printTickets(appContext, order, Math.max(0, receiptOptions.getKitchenPrinterCopies()),
                    Math.max(0, receiptOptions.getBarPrinterCopies()), result);
            return result;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * One copy of the open tab's items and totals with blank tip and total lines, for the guest to
     * check and sign before paying.
     */
    public static Observable<ProcessPrintingJobResult> printTabSummary(Context context, final Order order,
                                                                      final ReceiptOptions receiptOptions) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(() -> {
            ReceiptDocument document = new ReceiptDocument();
            addHeader(appContext, document, order, receiptOptions);
            // No payment section is added here; blank tip and total lines and a signature line
            // follow the totals instead.
            document.title(appContext.getString(R.string.receipt_tab_summary)).blank();
            addOrderInformation(appContext, document, order);
            addItems(appContext, document, order);
            addTotals(appContext, document, order);
            document.blank()
                    .columns(appContext.getString(R.string.receipt_tip), "____________")
                    .blank()
                    .columns(appContext.getString(R.string.receipt_total), "____________")
                    .blank().blank()
                    .text("X______________________________________________")
                    .centered(appContext.getString(R.string.receipt_signature));
            addFooter(document, receiptOptions);
            // Rendered for the receipt role's command mode and sent as a single-copy job.
            return send(appContext, PrinterRole.RECEIPT, render(appContext, PrinterRole.RECEIPT, document));
        }).subscribeOn(Schedulers.io());
    }

    /**
     * One copy of the given tab items with their prices, tax and total on the receipt printer.
     */
    public static Observable<ProcessPrintingJobResult> printItems(Context context, final Order order,
                                                                 final ReceiptOptions receiptOptions) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(() -> {
            ReceiptDocument document = new ReceiptDocument();
            addHeader(appContext, document, order, receiptOptions);
            // Uses the same sections as the tab summary but ends after the totals and footer, with
            // no blank lines to fill in.
            document.title(appContext.getString(R.string.receipt_tab_items)).blank();
            addOrderInformation(appContext, document, order);
            addItems(appContext, document, order);
            addTotals(appContext, document, order);
            addFooter(document, receiptOptions);
            return send(appContext, PrinterRole.RECEIPT, render(appContext, PrinterRole.RECEIPT, document));
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Item tickets: kitchenCopies on the kitchen printer and barCopies on the bar printer. A count
     * of 0, or a printer that is not set up, skips that printer. The result flags the printers
     * that failed. Runs on the thread the caller subscribes on.
     */
    public static Observable<ProcessPrintingJobResult> printKitchenAndBarItems(Context context, final Order order,
                                                                              final int kitchenCopies,
                                                                              final int barCopies) {
        final Context appContext = context.getApplicationContext();
        // There is no subscribeOn here, unlike the other entry points, so the blocking StarIO
        // calls run on whatever thread the subscriber uses. The result starts as success, and only
        // printTickets adds to it.
        return Observable.fromCallable(() -> {
            ProcessPrintingJobResult result = success();
            printTickets(appContext, order, Math.max(0, kitchenCopies), Math.max(0, barCopies), result);
            return result;
        });
    }

    /**
     * Kicks the cash drawer connected to the receipt printer (BEL, drawer 1).
     */
    public static Observable<ProcessPrintingJobResult> openCashDrawer(Context context) {
        final Context appContext = context.getApplicationContext();
        // The single byte bypasses ReceiptDocument and render, so it is the same for raster and
        // line-mode printers. It still goes through send's port lock and status checks, so a
        // printer with its cover open or offline reports a failure.
        return Observable.fromCallable(() -> send(appContext, PrinterRole.RECEIPT, new byte[]{0x07}))
                .subscribeOn(Schedulers.io());
    }

    /**
     * A short page naming the printer, its address and command mode, to check a printer just set
     * up.
     */
    public static Observable<ProcessPrintingJobResult> printTestPage(Context context, final PrinterRole role) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(() -> {
            SharedPreferences preferences = getPreferences(appContext);
            // Settings are read straight from preferences, so the page shows what the next real
            // job would use; the name defaults to an empty string and the mode to line mode.
            ReceiptDocument document = new ReceiptDocument()
                    .title(appContext.getString(R.string.receipt_test_title))
                    .blank()
                    .columns(appContext.getString(R.string.receipt_test_printer), appContext.getString(role.getLabelResourceId()))
                    .columns(appContext.getString(R.string.receipt_test_name), preferences.getString(role.getNameKey(), ""))
                    .columns(appContext.getString(R.string.receipt_test_address), String.valueOf(getAddress(appContext, role)))
                    .columns(appContext.getString(R.string.receipt_test_mode), getModel(appContext, role))
                    .columns(appContext.getString(R.string.receipt_date), formatDate(System.currentTimeMillis()))
                    .blank();
            // Sent to the role under test using that role's mode. When no address is set, send
            // returns NOT_CONFIGURED before any connection is made, so the "null" address line
            // never reaches paper.
            return send(appContext, role, render(appContext, role, document));
        }).subscribeOn(Schedulers.io());
    }

    private static void printTickets(Context context, Order order, int kitchenCopies, int barCopies,
                                     ProcessPrintingJobResult result) {
        // This address check skips an unset printer silently and leaves its flag false, so send's
        // NOT_CONFIGURED result never arises for tickets.
        if (kitchenCopies > 0 && getAddress(context, PrinterRole.KITCHEN) != null) {
            ProcessPrintingJobResult kitchenResult = printTicket(context, PrinterRole.KITCHEN, order, kitchenCopies);
            // Any outcome other than SUCCESS, such as COVER_OPEN or CONNECTION_FAILED, sets the
            // kitchen flag; the bar printer below is handled the same way.
            result.setPrintKitchenFailed(kitchenResult.getType() != PrintingJobResult.SUCCESS);
            result.add(kitchenResult);
        }
        if (barCopies > 0 && getAddress(context, PrinterRole.BAR) != null) {
            ProcessPrintingJobResult barResult = printTicket(context, PrinterRole.BAR, order, barCopies);
            result.setPrintBarFailed(barResult.getType() != PrintingJobResult.SUCCESS);
            result.add(barResult);
        }
    }

    private static ProcessPrintingJobResult printTicket(Context context, PrinterRole role, Order order, int copies) {
        ReceiptDocument ticket = new ReceiptDocument();
        // A ticket carries only a title, the order information, and each item's quantity and
        // description, with no prices, discounts or totals.
        ticket.title(context.getString(role == PrinterRole.KITCHEN ? R.string.receipt_kitchen_ticket : R.string.receipt_bar_ticket))
                .blank();
        addOrderInformation(context, ticket, order);
        if (order.getItems() != null) {
            for (OrderItem item : order.getItems()) {
                ticket.bold(item.getQuantity() + " x " + nonNull(item.getCustomDescription()));
            }
        }
        ticket.separator();
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        // The document is built once and rendered once per copy. Three copies give three renders
        // appended into one job, which is sent over a single connection.
        for (int i = 0; i < copies; i++) {
            append(context, job, role, ticket);
        }
        return send(context, role, job.toByteArray());
    }

    private static ReceiptDocument buildReceipt(Context context, Order order, ReceiptOptions receiptOptions,
                                                boolean merchantCopy) {
        ReceiptDocument document = new ReceiptDocument();
        // Sections print in call order: payments sit between the totals and the footer, and the
        // copy label comes last.
        addHeader(context, document, order, receiptOptions);
        addOrderInformation(context, document, order);
        addItems(context, document, order);
        addTotals(context, document, order);
        addPayments(context, document, order, merchantCopy);
        addFooter(document, receiptOptions);
        // Apart from this label, customer and merchant copies differ only in the signature lines
        // that addPayments adds when merchantCopy is true.
        document.blank().centered(context.getString(merchantCopy ? R.string.receipt_merchant_copy : R.string.receipt_customer_copy));
        return document;
    }

    /**
     * The receipt header text, or the location name when the menu has none, then the address.
     */
    private static void addHeader(Context context, ReceiptDocument document, Order order, ReceiptOptions receiptOptions) {
        // receiptOptions may be null here. In that case no header text or address lines print, and
        // the location name, if there is one, becomes the title.
        String header = receiptOptions == null ? null : receiptOptions.getHeader();
        if (header != null && !header.trim().isEmpty()) {
            document.title(header.trim());
        } else {
            // Falls back to the location name from the database. When the order has no location id
            // or the name is blank, no title line prints at all.
            String locationName = getLocationName(context, order);
            if (locationName != null) {
                document.title(locationName);
            }
        }
        if (receiptOptions != null) {
            if (!isBlank(receiptOptions.getAddress1())) {
                document.centered(receiptOptions.getAddress1().trim());
            }
            if (!isBlank(receiptOptions.getAddress2())) {
                document.centered(receiptOptions.getAddress2().trim());
            }
        }
        document.blank();
    }

    private static void addOrderInformation(Context context, ReceiptDocument document, Order order) {
        // Each line is skipped when its value is null or whitespace. The exceptions are the date,
        // which always prints, and the separator that ends the block.
        if (!isBlank(order.getOrderId())) {
            document.columns(context.getString(R.string.receipt_order), order.getOrderId());
        }
        if (!isBlank(order.getUniqueServingNumber())) {
            // Serving number and tab name use the three-argument columns form, unlike the other
            // lines of this block.
            document.columns(context.getString(R.string.receipt_serving_number), order.getUniqueServingNumber(), true);
        }
        if (order.getTab() != null && !isBlank(order.getTab().getName())) {
            document.columns(context.getString(R.string.receipt_tab), order.getTab().getName(), true);
        }
        document.columns(context.getString(R.string.receipt_date), formatDate(order.getTimestamp()));
        // This repeats the location lookup that addHeader already did, and both run for every copy
        // that is built.
        String locationName = getLocationName(context, order);
        if (locationName != null) {
            document.columns(context.getString(R.string.receipt_location), locationName);
        }
        if (!isBlank(order.getUsername())) {
            document.columns(context.getString(R.string.receipt_clerk), order.getUsername());
        }
        // NOT_SPECIFIED is treated like null, so no dining line prints; any other preference
        // prints its string resource through large.
        if (order.getDiningPreference() != null && order.getDiningPreference() != DiningPreference.NOT_SPECIFIED) {
            document.large(context.getString(order.getDiningPreference().getStringResourceId()));
        }
        if (!isBlank(order.getOrderNote())) {
            // The note is trimmed and inserted into the receipt_note format string.
            document.text(context.getString(R.string.receipt_note, order.getOrderNote().trim()));
        }
        document.separator();
    }

    private static void addItems(Context context, ReceiptDocument document, Order order) {
        // A null item list prints nothing and also leaves out the closing separator; an empty list
        // still prints the separator.
        if (order.getItems() == null) {
            return;
        }
        // Looked up once per document rather than per item, then passed into each item's discount
        // text.
        String cashDiscountName = getCashDiscountName(context, order);
        for (OrderItem item : order.getItems()) {
            // The line amount comes from getTotalPrice rather than from quantity times a unit
            // price; a null price prints as zero through format.
            document.columns(item.getQuantity() + " x " + nonNull(item.getCustomDescription()),
                    format(item.getTotalPrice(), order.getCurrency()));
            if (item.getDiscounts() != null && !item.getDiscounts().isEmpty()) {
                String discounts = item.getDiscountsAsString(context, cashDiscountName);
                if (!isBlank(discounts)) {
                    // Three spaces indent the discount text under its item, the same indent used
                    // for payment details.
                    document.text("   " + discounts);
                }
            }
        }
        document.separator();
    }

    private static void addTotals(Context context, ReceiptDocument document, Order order) {
        MenuCurrency currency = order.getCurrency();
        // Subtotal, tax and total always print, even at zero. Service fee, service fee tax,
        // surcharge, tip and donation print only when above zero.
        document.columns(context.getString(R.string.receipt_subtotal), format(order.getSubtotal(), currency));
        if (isPositive(order.getServiceFee())) {
            document.columns(context.getString(R.string.receipt_service_fee), format(order.getServiceFee(), currency));
        }
        if (isPositive(order.getServiceFeeTax())) {
            document.columns(context.getString(R.string.receipt_service_fee_tax), format(order.getServiceFeeTax(), currency));
        }
        if (order.getCustomFees() != null) {
            for (AppliedCustomFee fee : order.getCustomFees()) {
                // Custom fees are the exception: any nonzero amount prints. A fee of -2.00 shows
                // as a negative line, while 0.00 is skipped.
                if (fee != null && fee.getFeeAmount() != null && fee.getFeeAmount().signum() != 0) {
                    document.columns(nonNull(fee.getName()), format(fee.getFeeAmount(), currency));
                }
            }
        }
        if (isPositive(order.getSurchargeTotal())) {
            document.columns(context.getString(R.string.receipt_surcharge), format(order.getSurchargeTotal(), currency));
        }
        document.columns(context.getString(R.string.receipt_tax), format(order.getTaxesTotal(), currency));
        if (isPositive(order.getTip())) {
            document.columns(context.getString(R.string.receipt_tip), format(order.getTip(), currency));
        }
        if (isPositive(order.getRoundUpDonationTotal())) {
            document.columns(context.getString(R.string.receipt_donation), format(order.getRoundUpDonationTotal(), currency));
        }
        // The grand total wins when it is set; otherwise the order total prints, and when both are
        // null format prints zero.
        BigDecimal total = order.getGrandTotal() != null ? order.getGrandTotal() : order.getOrderTotal();
        document.columns(context.getString(R.string.receipt_total), format(total, currency), true);
    }

    /**
     * Each payment with its amount and what identifies it (masked card, tag uid, sponsor), the
     * change given for cash, and on the merchant copy a signature line for card and open loop
     * payments not signed on the tablet.
     */
    private static void addPayments(Context context, ReceiptDocument document, Order order, boolean merchantCopy) {
        // Null or empty payments add nothing, not even the separator.
        if (order.getPayments() == null || order.getPayments().isEmpty()) {
            return;
        }
        MenuCurrency currency = order.getCurrency();
        document.separator();
        for (OrderPayment payment : order.getPayments()) {
            // Null payments, payments without a type, and NO_PAYMENT_NEEDED tenders get no line
            // and no signature line.
            if (payment == null || payment.getType() == null || payment.getType() == TenderType.NO_PAYMENT_NEEDED) {
                continue;
            }
            document.columns(payment.getType().getDisplayName(), format(payment.getAmount(), currency));
            // Only the credit card branch sets cardholderName; for every other tender the
            // signature line falls back to the generic signature label.
            String cardholderName = null;
            // At most one detail branch runs, chosen by the payment's runtime class. A class not
            // listed here, or one whose detail object is null, prints only the amount line.
            if (payment instanceof OrderPaymentCreditCard && ((OrderPaymentCreditCard) payment).getCreditCardInfo() != null) {
                CreditCardInfo creditCardInfo = ((OrderPaymentCreditCard) payment).getCreditCardInfo();
                document.text("   " + creditCardInfo.getMaskedNumber(context));
                cardholderName = creditCardInfo.getNameForDisplay(context);
                if (!isBlank(cardholderName)) {
                    document.text("   " + cardholderName);
                }
            } else if (payment instanceof OrderPaymentEMV && ((OrderPaymentEMV) payment).getEmvData() != null
                    && !isBlank(((OrderPaymentEMV) payment).getEmvData().getMaskedPAN())) {
                document.text("   " + ((OrderPaymentEMV) payment).getEmvData().getMaskedPAN());
            } else if (payment instanceof OrderPaymentOpenLoop && ((OrderPaymentOpenLoop) payment).getOpenLoopInformation() != null) {
                // The uid passes through nonNull, so a missing uid prints the receipt_uid format
                // with an empty value.
                document.text("   " + context.getString(R.string.receipt_uid, nonNull(((OrderPaymentOpenLoop) payment).getOpenLoopInformation().getUid())));
            } else if (payment instanceof OrderPaymentPatronLoadedFunds && ((OrderPaymentPatronLoadedFunds) payment).getPatronLoadedFundsInformation() != null) {
                document.text("   " + context.getString(R.string.receipt_uid, nonNull(((OrderPaymentPatronLoadedFunds) payment).getPatronLoadedFundsInformation().getUid())));
            } else if (payment instanceof OrderPaymentSponsorLoadedFunds && ((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation() != null) {
                if (!isBlank(((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getSponsorName())) {
                    document.text("   " + ((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getSponsorName());
                }
                document.text("   " + context.getString(R.string.receipt_uid, nonNull(((OrderPaymentSponsorLoadedFunds) payment).getSponsorLoadedFundsInformation().getUid())));
            }
            if (isPositive(payment.getTip())) {
                document.columns("   " + context.getString(R.string.receipt_tip), format(payment.getTip(), currency));
            }
            if (isPositive(payment.getChangeDue())) {
                document.columns("   " + context.getString(R.string.receipt_change_due), format(payment.getChangeDue(), currency));
            }
            // Customer copies never get signature lines. On the merchant copy, a tender in
            // SIGNED_TENDERS with no stored signature gets blank lines, an X line, and the
            // cardholder name or generic label underneath. A tender with a stored signature gets a
            // single captured note instead.
            if (merchantCopy && SIGNED_TENDERS.contains(payment.getType())) {
                if (isBlank(payment.getSignature())) {
                    document.blank().blank()
                            .text("X______________________________________________")
                            .centered(isBlank(cardholderName) ? context.getString(R.string.receipt_signature) : cardholderName);
                } else {
                    document.text("   " + context.getString(R.string.receipt_signature_captured));
                }
            }
        }
    }

    private static void addFooter(ReceiptDocument document, ReceiptOptions receiptOptions) {
        // A null or whitespace footer adds nothing, not even the blank line before it.
        if (receiptOptions != null && !isBlank(receiptOptions.getFooter())) {
            document.blank().centered(receiptOptions.getFooter().trim());
        }
    }

    private static void append(Context context, ByteArrayOutputStream job, PrinterRole role, ReceiptDocument document) {
        // Renders with the role's current mode and writes the whole array into the in-memory job;
        // nothing reaches the printer until send.
        byte[] bytes = render(context, role, document);
        job.write(bytes, 0, bytes.length);
    }

    private static byte[] render(Context context, PrinterRole role, ReceiptDocument document) {
        // The mode is read from preferences on every render, so each copy in a multi-copy job is
        // rendered with whatever mode is stored at that moment.
        return MODEL_STAR_RASTER.equals(getModel(context, role)) ? document.toRasterBytes() : document.toLineModeBytes();
    }

    /**
     * Writes the job to the printer inside a StarIO checked block, so the result says whether the
     * printer actually printed it.
     */
    private static ProcessPrintingJobResult send(Context context, PrinterRole role, byte[] data) {
        String label = context.getString(role.getLabelResourceId());
        String address = getAddress(context, role);
        // Checked before any port is opened, so an unset printer yields NOT_CONFIGURED without a
        // connection attempt.
        if (address == null) {
            return new ProcessPrintingJobResult(PrintingJobResult.NOT_CONFIGURED,
                    context.getString(R.string.printer_error_not_configured, label));
        }
        String portName = TCP_PORT_PREFIX + address;
        // A null stored setting is replaced by an empty string just before getPort.
        String portSettings = role == PrinterRole.RECEIPT ? getPreferences(context).getString(PREF_PRINTER_PORT_MODEL, "") : "";
        // putIfAbsent followed by get hands every thread the same object for a given port name,
        // whichever thread inserted it first.
        PORT_LOCKS.putIfAbsent(portName, new Object());
        Object lock = PORT_LOCKS.get(portName);
        // The lock is held for the whole connect, write, check and release cycle, so a second job
        // for the same port waits until the first has released it.
        synchronized (lock) {
            StarIOPort port = null;
            try {
                port = StarIOPort.getPort(portName, portSettings == null ? "" : portSettings, PORT_TIMEOUT_MS, context);
                // The status at the start of the block is checked before anything is written. An
                // offline printer therefore receives no bytes, and failure maps the status to a
                // result.
                StarPrinterStatus status = port.beginCheckedBlock();
                if (status.offline) {
                    return failure(context, status, label, address);
                }
                port.writePort(data, 0, data.length);
                // The end-of-block timeout is set right before endCheckedBlock, which waits for
                // the printer to finish the written data and then returns its status.
                port.setEndCheckedBlockTimeoutMillis(END_CHECKED_BLOCK_TIMEOUT_MS);
                status = port.endCheckedBlock();
                // After writing, an open cover or empty paper also fails the job, and failure
                // applies its own priority order to these flags.
                if (status.coverOpen || status.receiptPaperEmpty || status.offline) {
                    return failure(context, status, label, address);
                }
                return success();
            } catch (StarIOPortException e) {
                Log.e(TAG, "Printing on " + portName + " failed", e);
                return new ProcessPrintingJobResult(PrintingJobResult.CONNECTION_FAILED,
                        context.getString(R.string.printer_error_connection, label, address));
            } finally {
                // Runs on every path, including the early failure returns, so the port is released
                // before the lock is given up. A failed release is only logged and does not change
                // the result.
                if (port != null) {
                    try {
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException e) {
                        Log.w(TAG, "Unable to release " + portName, e);
                    }
                }
            }
        }
    }

    private static ProcessPrintingJobResult failure(Context context, StarPrinterStatus status, String label, String address) {
        // Flags are checked in priority order. A status that is both cover open and offline
        // reports COVER_OPEN, one with empty paper and offline reports PAPER_EMPTY, and only a
        // status with neither flag reports PRINTER_OFFLINE.
        if (status.coverOpen) {
            return new ProcessPrintingJobResult(PrintingJobResult.COVER_OPEN,
                    context.getString(R.string.printer_error_cover_open, label, address));
        }
        if (status.receiptPaperEmpty) {
            return new ProcessPrintingJobResult(PrintingJobResult.PAPER_EMPTY,
                    context.getString(R.string.printer_error_paper_empty, label, address));
        }
        return new ProcessPrintingJobResult(PrintingJobResult.PRINTER_OFFLINE,
                context.getString(R.string.printer_error_offline, label, address));
    }

    /**
     * A success result carries a null message.
     */
    private static ProcessPrintingJobResult success() {
        return new ProcessPrintingJobResult(PrintingJobResult.SUCCESS, null);
    }

    private static String getModel(Context context, PrinterRole role) {
        // A missing mode means line mode.
        return getPreferences(context).getString(role.getModelKey(), MODEL_STAR_LINE);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
    }

    private static String getLocationName(Context context, Order order) {
        // An id of zero or below means no location, so the database is skipped. Otherwise a
        // Location with only its id set is passed to findOneByExample.
        if (order.getLocationId() <= 0) {
            return null;
        }
        Location template = new Location();
        template.setId(order.getLocationId());
        Location location = new LocationDao(context).findOneByExample(template);
        return location == null || isBlank(location.getName()) ? null : location.getName();
    }

    /**
     * The location group's own name for the cash discount when it has one switched on.
     */
    private static String getCashDiscountName(Context context, Order order) {
        // The order's own group id is preferred. When it is zero or below, the id stored in
        // preferences is used, and 0 there means no group.
        long locationGroupId = order.getLocationGroupId() > 0 ? order.getLocationGroupId()
                : getPreferences(context).getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
        LocationGroup template = new LocationGroup();
        template.setId(locationGroupId);
        // With no group id, the database is not queried.
        LocationGroup locationGroup = locationGroupId > 0 ? new LocationGroupDao(context).findOneByExample(template) : null;
        if (locationGroup != null && locationGroup.isCashDiscountDisplayNameEnabled()) {
            return locationGroup.getCashDiscountDisplayName();
        }
        // Without a group, or when the group's display name is switched off, the generic cash
        // discount label is returned.
        return context.getString(R.string.discount_type_cash_discount);
    }

    private static String formatDate(long timestamp) {
        // A new SimpleDateFormat is created per call because that class is not thread-safe and
        // documents may be built on several io threads at once. It uses the device locale and
        // default time zone with a 24-hour clock.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(timestamp));
    }

    private static String format(BigDecimal amount, MenuCurrency currency) {
        // Null amounts print as zero, so optional totals can be passed straight through.
        return DisplayPriceFormatter.format(amount == null ? BigDecimal.ZERO : amount, currency);
    }

    private static boolean isPositive(BigDecimal amount) {
        // Null, zero and negative amounts all count as not positive.
        return amount != null && amount.signum() > 0;
    }

    private static boolean isBlank(String text) {
        // Null, empty and whitespace-only strings all count as blank.
        return text == null || text.trim().isEmpty();
    }

    private static String nonNull(String text) {
        // Lets item descriptions, fee names and uids be concatenated without printing the text
        // "null".
        return text == null ? "" : text;
    }
}
