/*
 * Stores one receipt-options record per menu id in a SQLite table and reads it back. Writes go
 * through INSERT OR REPLACE or an UPDATE matched on menu_id, getObject rebuilds the record by
 * column name, and getQueryRestrictions turns a positive menu id into a WHERE filter. The enabled
 * flag is stored as 1 or 0, the default receipt type as an enum ordinal and the printable tender
 * list as Gson JSON.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.ReceiptType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.ReceiptOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ReceiptOptionsDao extends BaseDao<ReceiptOptions>
{
    /**
     * Column names shared by every SQL string and by getObject, so a rename here applies
     * throughout this class.
     */
    private static final String MENU_ID_COLUMN = "menu_id";
    private static final String ENABLED_COLUMN = "enabled";
    private static final String ADDRESS_1_COLUMN = "address1";
    private static final String ADDRESS_2_COLUMN = "address2";
    private static final String HEADER_COLUMN = "header";
    private static final String FOOTER_COLUMN = "footer";
    private static final String LOGO_COLUMN = "logo";
    private static final String DEFAULT_RECEIPT_TYPE_COLUMN = "default_receipt_type";
    private static final String PRINTABLE_PAYMENT_TYPE_COLUMN = "printable_payment_type";
    private static final String CUSTOMER_COPIES_COLUMN = "customer_copies";
    private static final String MERCHANT_COPIES_COLUMN = "merchant_copies";
    private static final String KITCHEN_PRINTER_COPIES = "kitchen_printer_copies";
    private static final String BAR_PRINTER_COPIES = "bar_printer_copies";

    public ReceiptOptionsDao(Context context)
    {
        super(context);
    }

    /**
     * Empty because the printable tenders are kept as JSON within the row itself.
     */
    @Override
    protected void loadChildren(ReceiptOptions object)
    {
        // No children to load
    }

    @Override
    protected void saveChildren(ReceiptOptions object, SQLiteDatabase db) throws SQLiteException
    {
        // No children to insert
    }

    @Override
    protected String getTableName()
    {
        return "MENU_RECEIPT_OPTIONS";
    }

    @Override
    protected String getInsertStatementString()
    {
        // Copy columns are listed merchant, customer, bar, kitchen at positions 10 to 13, and
        // fillInInsertStatement binds in that same order; getObject reads them in another order,
        // which works because it looks each up by name.
        return "INSERT OR REPLACE INTO " + this.getTableName()
                + " (" + MENU_ID_COLUMN + "," + ENABLED_COLUMN + "," + ADDRESS_1_COLUMN + "," + ADDRESS_2_COLUMN + ","
                + HEADER_COLUMN + "," + FOOTER_COLUMN + "," + LOGO_COLUMN + "," + DEFAULT_RECEIPT_TYPE_COLUMN
                + "," + PRINTABLE_PAYMENT_TYPE_COLUMN + "," + MERCHANT_COPIES_COLUMN + "," + CUSTOMER_COPIES_COLUMN
                + "," + BAR_PRINTER_COPIES + "," + KITCHEN_PRINTER_COPIES
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(ReceiptOptions object, SQLiteStatement stmt)
    {
        stmt.bindLong(1, object.getMenuId());
        stmt.bindLong(2, object.isEnabled() ? 1 : 0);
        stmt.bindString(3, object.getAddress1());
        stmt.bindString(4, object.getAddress2());
        stmt.bindString(5, object.getHeader());
        stmt.bindString(6, object.getFooter());
        // A null logo is written as an empty string, so it reads back as empty, not null.
        stmt.bindString(7, object.getLogo() == null ? "" : object.getLogo());
        // The ordinal ties stored rows to ReceiptType's constant order; inserting or reordering
        // constants changes what existing rows decode to.
        stmt.bindLong(8, object.getDefaultReceiptType().ordinal());
        Gson gson = new Gson();
        // Gson writes enums by name, so this JSON survives reordering TenderType but not renaming
        // its constants; a null list is written as the text null.
        stmt.bindString(9, gson.toJson(object.getPrintableTenders()));
        stmt.bindLong(10, object.getMerchantCopies());
        stmt.bindLong(11, object.getCustomerCopies());
        stmt.bindLong(12, object.getBarPrinterCopies());
        stmt.bindLong(13, object.getKitchenPrinterCopies());
    }

    @Override
    protected String getUpdateStatementString()
    {
        // SET columns take positions 1 to 12 and menu_id the final position 13, matching
        // fillInUpdateStatement.
        return "UPDATE " + this.getTableName() + " SET " +
                ENABLED_COLUMN + " = ?, " +
                ADDRESS_1_COLUMN + " = ?, " +
                ADDRESS_2_COLUMN + " = ?, " +
                HEADER_COLUMN + " = ?, " +
                FOOTER_COLUMN + " = ?, " +
                LOGO_COLUMN + " = ?, " +
                DEFAULT_RECEIPT_TYPE_COLUMN + " = ?, " +
                PRINTABLE_PAYMENT_TYPE_COLUMN + " = ?, " +
                MERCHANT_COPIES_COLUMN + " = ?, " +
                CUSTOMER_COPIES_COLUMN + " = ?, " +
                BAR_PRINTER_COPIES + " = ?, " +
                KITCHEN_PRINTER_COPIES + " = ? " +
                " WHERE " + MENU_ID_COLUMN + " = ?";
    }

    @Override
    protected void fillInUpdateStatement(ReceiptOptions object, SQLiteStatement stmt)
    {
        stmt.bindLong(1, object.isEnabled() ? 1 : 0);
        stmt.bindString(2, object.getAddress1());
        stmt.bindString(3, object.getAddress2());
        stmt.bindString(4, object.getHeader());
        stmt.bindString(5, object.getFooter());
        stmt.bindString(6, object.getLogo() == null ? "" : object.getLogo());
        stmt.bindLong(7, object.getDefaultReceiptType().ordinal());
        Gson gson = new Gson();
        stmt.bindString(8, gson.toJson(object.getPrintableTenders()));
        stmt.bindLong(9, object.getMerchantCopies());
        stmt.bindLong(10, object.getCustomerCopies());
        stmt.bindLong(11, object.getBarPrinterCopies());
        stmt.bindLong(12, object.getKitchenPrinterCopies());

        // Binds the menu id into the WHERE placeholder, so an update touches only that menu's row
        // and changes nothing if it is absent.
        stmt.bindLong(13, object.getMenuId());
    }

    @Override
    protected ReceiptOptions getObject(Cursor cursor)
    {
        ReceiptOptions object = new ReceiptOptions();
        object.setMenuId(cursor.getLong(cursor.getColumnIndexOrThrow(MENU_ID_COLUMN)));
        // Any nonzero stored value reads as enabled, matching the 1 or 0 written on save.
        object.setEnabled(cursor.getLong(cursor.getColumnIndexOrThrow(ENABLED_COLUMN)) != 0);
        object.setAddress1(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS_1_COLUMN)));
        object.setAddress2(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS_2_COLUMN)));
        object.setHeader(cursor.getString(cursor.getColumnIndexOrThrow(HEADER_COLUMN)));
        object.setFooter(cursor.getString(cursor.getColumnIndexOrThrow(FOOTER_COLUMN)));
        object.setLogo(cursor.getString(cursor.getColumnIndexOrThrow(LOGO_COLUMN)));
        object.setDefaultReceiptType(ReceiptType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(DEFAULT_RECEIPT_TYPE_COLUMN))]);
        Gson gson = new Gson();
        String tenders = cursor.getString(cursor.getColumnIndexOrThrow(PRINTABLE_PAYMENT_TYPE_COLUMN));
        // TypeToken keeps the element type so Gson yields TenderType constants; stored text null
        // gives back a null list.
        object.setPrintableTenders(gson.fromJson(tenders, new TypeToken<ArrayList<TenderType>>()
                {
                }.getType()
        ));
        object.setMerchantCopies(cursor.getInt(cursor.getColumnIndexOrThrow(MERCHANT_COPIES_COLUMN)));
        object.setCustomerCopies(cursor.getInt(cursor.getColumnIndexOrThrow(CUSTOMER_COPIES_COLUMN)));
        object.setKitchenPrinterCopies(cursor.getInt(cursor.getColumnIndexOrThrow(KITCHEN_PRINTER_COPIES)));
        object.setBarPrinterCopies(cursor.getInt(cursor.getColumnIndexOrThrow(BAR_PRINTER_COPIES)));
        return object;
    }

    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(ReceiptOptions objectIn)
    {
        SqlRestrictionsWrapper wrapper = new SqlRestrictionsWrapper();
        // Only a positive menu id becomes a menu_id = ? restriction with its value as decimal
        // text; zero or below returns an empty wrapper.
        if (objectIn.getMenuId() > 0)
        {
            wrapper.addRestriction(MENU_ID_COLUMN + " = ?");
            wrapper.addRestrictionValue(Long.toString(objectIn.getMenuId()));
        }
        return wrapper;
    }
}
