/*
 * Lets the user assign network printers to the receipt, kitchen and bar roles, and test or clear
 * each one. An address comes either from a background search, whose callback fills the
 * found-printers list, or from the typed address with the mode chosen in the spinner. Both paths
 * strip any TCP: prefix and go through chooseRole. chooseRole saves to the preferences file and
 * redraws the three role lines from it.
 */
package com.garbevia.bestring.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PrinterListItemAdapter;
import com.garbevia.bestring.asynctask.SearchStarPrintersTask;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.SearchStarPrintersTaskListener;
import com.garbevia.bestring.printutils.PrintingJobResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.printutils.ReceiptPrinterManager.PrinterRole;
import com.garbevia.bestring.utils.DialogHelper;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Sets up the tablet's receipt, kitchen and bar printers. Star printers on the network are found
 * with a StarIO search, or a printer is added by its address; the chosen printer's address,
 * command mode and name are stored in the preferences ReceiptPrinterManager prints with. Each
 * printer can be tested with a test page and removed.
 */
public class PrinterSetupActivity extends BaseActivity implements SearchStarPrintersTaskListener {

    private static final String PREFERENCE_FILE_KEY = "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY";
    /**
     * Port prefix passed to the search and removed from addresses before they are stored.
     */
    private static final String TCP_PORT_PREFIX = "TCP:";

    @BindView(R.id.receipt_printer_value)
    TextView receiptPrinterValue;
    @BindView(R.id.kitchen_printer_value)
    TextView kitchenPrinterValue;
    @BindView(R.id.bar_printer_value)
    TextView barPrinterValue;
    @BindView(R.id.printer_address_input)
    EditText addressInput;
    @BindView(R.id.printer_mode)
    Spinner modeSpinner;
    @BindView(R.id.found_printers_list)
    ListView foundPrintersList;
    @BindView(R.id.found_printers_empty)
    TextView foundPrintersEmpty;

    /**
     * Backs the found-printers list and is refilled in place on each search result, so the adapter
     * keeps seeing the same list.
     */
    private final ArrayList<ReceiptPrinter> foundPrinters = new ArrayList<>();
    private PrinterListItemAdapter foundPrintersAdapter;
    /**
     * Kept so the search callback and onDestroy can close the dialog; null while no search is
     * running.
     */
    private ProgressDialog searchProgressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_printer_setup;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        ButterKnife.bind(this);
        screenTitle.setText(R.string.printer_setup_screen_title);

        // Positions follow the modes: 0 line mode, 1 raster mode.
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.printer_setup_mode_line), getString(R.string.printer_setup_mode_raster)});
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);

        foundPrintersAdapter = new PrinterListItemAdapter(this, R.layout.available_printers_listitem, foundPrinters);
        foundPrintersList.setAdapter(foundPrintersAdapter);
        foundPrintersList.setOnItemClickListener((parent, view, position, id) -> {
            // The model name drives both the shown name and the mode; a blank model falls back to
            // the manual-entry name and to line mode.
            ReceiptPrinter printer = foundPrinters.get(position);
            String modelName = printer.getPrinterModel();
            chooseRole(stripPortPrefix(printer.getIpAddress()),
                    modelName != null && !modelName.isEmpty() ? modelName : getString(R.string.printer_setup_manual_name),
                    printer.getPrinterMacAddress(), modeForModel(modelName));
        });

        showConfiguredPrinters();
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps it from outliving the activity if the search is still
        // running.
        dismissSearchProgress();
        super.onDestroy();
    }

    @OnClick(R.id.btn_search_printers)
    void onSearchClick() {
        searchProgressDialog = DialogHelper.showProgressDialog(this, getString(R.string.printer_setup_searching));
        // The search runs as a task and answers through searchPrintersComplete on this activity.
        SearchStarPrintersTask task = new SearchStarPrintersTask(this);
        task.setListener(this);
        task.execute(TCP_PORT_PREFIX);
    }

    @Override
    public void searchPrintersComplete(ArrayList<ReceiptPrinter> printers) {
        dismissSearchProgress();
        foundPrinters.clear();
        if (printers != null) {
            // The search also lists ports that answered without a MAC address; they are left out.
            for (ReceiptPrinter printer : printers) {
                // Only entries with a non-empty IP address are kept, and null entries are skipped.
                if (printer != null && printer.getIpAddress() != null && !printer.getIpAddress().isEmpty()) {
                    foundPrinters.add(printer);
                }
            }
        }
        foundPrintersAdapter.notifyDataSetChanged();
        // The list and its empty message swap visibility, so exactly one of them shows.
        foundPrintersList.setVisibility(foundPrinters.isEmpty() ? View.GONE : View.VISIBLE);
        foundPrintersEmpty.setVisibility(foundPrinters.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.btn_add_printer)
    void onAddClick() {
        String address = stripPortPrefix(addressInput.getText().toString().trim());
        // An empty entry, or one that contains a space, is refused; after stripping, a bare TCP:
        // also counts as empty.
        if (address.isEmpty() || address.contains(" ")) {
            DialogHelper.showOKAlert(this, R.string.printer_setup_invalid_address, R.string.printer_setup_screen_title);
            return;
        }
        // Position 1 of the mode spinner means raster; any other position, including no selection,
        // means line mode.
        String mode = modeSpinner.getSelectedItemPosition() == 1
                ? ReceiptPrinterManager.MODEL_STAR_RASTER : ReceiptPrinterManager.MODEL_STAR_LINE;
        chooseRole(address, getString(R.string.printer_setup_manual_name), null, mode);
    }

    @OnClick({R.id.btn_test_receipt_printer, R.id.btn_test_kitchen_printer, R.id.btn_test_bar_printer})
    void onTestClick(View view) {
        PrinterRole role = roleOf(view.getId());
        // Nothing is printed for a role with no stored address, and the alert names the role.
        if (ReceiptPrinterManager.getAddress(this, role) == null) {
            DialogHelper.showOKAlert(this,
                    getString(R.string.printer_error_not_configured, getString(role.getLabelResourceId())),
                    R.string.printer_setup_screen_title);
            return;
        }
        printTestPage(role);
    }

    @OnClick({R.id.btn_clear_receipt_printer, R.id.btn_clear_kitchen_printer, R.id.btn_clear_bar_printer})
    void onClearClick(View view) {
        PrinterRole role = roleOf(view.getId());
        // Removes the role's three keys; the receipt role also has its StarIO port keys removed,
        // matching what savePrinter writes for it.
        SharedPreferences.Editor editor = getPreferences().edit()
                .remove(role.getAddressKey())
                .remove(role.getModelKey())
                .remove(role.getNameKey());
        if (role == PrinterRole.RECEIPT) {
            editor.remove(ReceiptPrinterManager.PREF_PRINTER_MAC_ADDRESS)
                    .remove(ReceiptPrinterManager.PREF_PRINTER_PORT_MODEL);
        }
        editor.apply();
        showConfiguredPrinters();
    }

    private void printTestPage(PrinterRole role) {
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.dlg_msg_printing_test_page));
        // The result is observed on the main thread because the dialog and the toast touch views;
        // both failure paths offer the same retry, which starts a fresh print and a new dialog.
        ReceiptPrinterManager.printTestPage(this, role)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    dismiss(progressDialog);
                    if (result.getType() == PrintingJobResult.SUCCESS) {
                        Toast.makeText(this, R.string.printer_setup_test_printed, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelper.showPrinterErrorDialog(this, result, (dialog, which) -> printTestPage(role), null);
                    }
                }, throwable -> {
                    dismiss(progressDialog);
                    DialogHelper.showPrinterErrorDialog(this,
                            new ProcessPrintingJobResult(PrintingJobResult.UNKNOWN, throwable.getMessage()),
                            (dialog, which) -> printTestPage(role), null);
                });
    }

    /**
     * Asks whether the chosen printer becomes the receipt, kitchen or bar printer, and stores it
     * for that role.
     */
    private void chooseRole(String address, String name, String macAddress, String mode) {
        // Labels are built in PrinterRole order, so the tapped index picks the matching role.
        PrinterRole[] roles = PrinterRole.values();
        String[] labels = new String[roles.length];
        for (int i = 0; i < roles.length; i++) {
            labels[i] = getString(roles[i].getLabelResourceId());
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dlg_title_use_printer_as, name + " (" + address + ")"))
                .setItems(labels, (dialog, which) -> {
                    savePrinter(roles[which], address, name, macAddress, mode);
                    showConfiguredPrinters();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private void savePrinter(PrinterRole role, String address, String name, String macAddress, String mode) {
        // A later save for the same role overwrites its keys, so each role holds one printer.
        SharedPreferences.Editor editor = getPreferences().edit()
                .putString(role.getAddressKey(), address)
                .putString(role.getModelKey(), mode)
                .putString(role.getNameKey(), name);
        // Only the receipt role also writes the MAC and port-model keys, and a null MAC address is
        // stored as an empty string.
        if (role == PrinterRole.RECEIPT) {
            // Network printers take no StarIO port settings.
            editor.putString(ReceiptPrinterManager.PREF_PRINTER_MAC_ADDRESS, macAddress == null ? "" : macAddress)
                    .putString(ReceiptPrinterManager.PREF_PRINTER_PORT_MODEL, "");
        }
        editor.apply();
    }

    private void showConfiguredPrinters() {
        showConfiguredPrinter(PrinterRole.RECEIPT, receiptPrinterValue);
        showConfiguredPrinter(PrinterRole.KITCHEN, kitchenPrinterValue);
        showConfiguredPrinter(PrinterRole.BAR, barPrinterValue);
    }

    private void showConfiguredPrinter(PrinterRole role, TextView valueView) {
        // A null address is the only not-configured case; the name is shown beside the address and
        // is read with an empty default.
        String address = ReceiptPrinterManager.getAddress(this, role);
        if (address == null) {
            valueView.setText(R.string.printer_setup_not_set);
        } else {
            String name = getPreferences().getString(role.getNameKey(), "");
            valueView.setText(getString(R.string.printer_setup_printer_value, name, address));
        }
    }

    /**
     * The TSP100 family prints graphics only; the other Star printers take line mode text.
     */
    private static String modeForModel(String modelName) {
        // Example: a model of tsp143 is upper-cased to TSP143 and gets raster mode; a null model
        // or any other model gets line mode.
        return modelName != null && modelName.toUpperCase().startsWith("TSP1")
                ? ReceiptPrinterManager.MODEL_STAR_RASTER : ReceiptPrinterManager.MODEL_STAR_LINE;
    }

    private static PrinterRole roleOf(int viewId) {
        if (viewId == R.id.btn_test_kitchen_printer || viewId == R.id.btn_clear_kitchen_printer) {
            return PrinterRole.KITCHEN;
        }
        if (viewId == R.id.btn_test_bar_printer || viewId == R.id.btn_clear_bar_printer) {
            return PrinterRole.BAR;
        }
        // Any other id, including the receipt buttons, maps to the receipt role.
        return PrinterRole.RECEIPT;
    }

    private static String stripPortPrefix(String address) {
        if (address == null) {
            return "";
        }
        // Example: TCP: followed by an address yields the address alone; text without the prefix
        // is returned unchanged, and null becomes an empty string.
        return address.startsWith(TCP_PORT_PREFIX) ? address.substring(TCP_PORT_PREFIX.length()) : address;
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
    }

    private void dismissSearchProgress() {
        dismiss(searchProgressDialog);
        searchProgressDialog = null;
    }

    private static void dismiss(ProgressDialog progressDialog) {
        // Any exception from dismissing is printed and swallowed, so closing a dialog never stops
        // the caller.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
