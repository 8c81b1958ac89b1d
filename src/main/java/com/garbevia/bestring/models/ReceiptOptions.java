/*
 * Holds a menu's receipt settings as plain fields, with the id inherited from BaseModel. Nothing
 * in this class reads or checks the values, so zero copy counts or a null tender list are kept
 * exactly as given. The getter and setter for the tender list pass the list object itself, not a
 * copy. Only clone gives one instance a list of its own that other instances do not share.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.ReceiptType;
import com.garbevia.bestring.enums.TenderType;

import java.util.ArrayList;
import java.util.List;

/**
 * Receipt settings of a menu: the printed texts, the default receipt and how many copies each
 * printer gets.
 */
public class ReceiptOptions extends BaseModel {
    /**
     * The id of the menu these settings belong to; it stays 0 until it is set.
     */
    private long menuId;
    private boolean enabled;
    private String address1;
    private String address2;
    private String header;
    private String footer;
    private String logo;
    /**
     * A ReceiptType constant, which is null until it is set.
     */
    private ReceiptType defaultReceiptType;
    /**
     * Tenders whose payments print a receipt.
     */
    private List<TenderType> printableTenders;
    /**
     * The copy counts are plain ints with no range check, so zero or negative values are stored as
     * given.
     */
    private int merchantCopies;
    private int customerCopies;
    private int barPrinterCopies;
    private int kitchenPrinterCopies;

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public ReceiptType getDefaultReceiptType() {
        return defaultReceiptType;
    }

    public void setDefaultReceiptType(ReceiptType defaultReceiptType) {
        this.defaultReceiptType = defaultReceiptType;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes tenders changes these
     * options directly.
     */
    public List<TenderType> getPrintableTenders() {
        return printableTenders;
    }

    /**
     * Keeps the caller's list rather than a copy, so the caller and this object share it from then
     * on.
     */
    public void setPrintableTenders(List<TenderType> printableTenders) {
        this.printableTenders = printableTenders;
    }

    public int getMerchantCopies() {
        return merchantCopies;
    }

    public void setMerchantCopies(int merchantCopies) {
        this.merchantCopies = merchantCopies;
    }

    public int getCustomerCopies() {
        return customerCopies;
    }

    public void setCustomerCopies(int customerCopies) {
        this.customerCopies = customerCopies;
    }

    public int getBarPrinterCopies() {
        return barPrinterCopies;
    }

    public void setBarPrinterCopies(int barPrinterCopies) {
        this.barPrinterCopies = barPrinterCopies;
    }

    public int getKitchenPrinterCopies() {
        return kitchenPrinterCopies;
    }

    public void setKitchenPrinterCopies(int kitchenPrinterCopies) {
        this.kitchenPrinterCopies = kitchenPrinterCopies;
    }

    /**
     * A copy whose copy counts can be changed for one print job without touching the menu's own
     * options. The tender list is copied too.
     */
    @Override
    public ReceiptOptions clone() {
        ReceiptOptions copy = new ReceiptOptions();
        // The id is copied through BaseModel's setter, so the copy keeps the same id as the
        // original.
        copy.setId(getId());
        copy.menuId = menuId;
        copy.enabled = enabled;
        // Strings and enum values are immutable, so sharing them does not let one instance change
        // the other.
        copy.address1 = address1;
        copy.address2 = address2;
        copy.header = header;
        copy.footer = footer;
        copy.logo = logo;
        copy.defaultReceiptType = defaultReceiptType;
        // The tender list is the only mutable field, so it is the only one given a new list; a
        // null list stays null rather than becoming an empty list.
        copy.printableTenders = printableTenders == null ? null : new ArrayList<>(printableTenders);
        copy.merchantCopies = merchantCopies;
        copy.customerCopies = customerCopies;
        copy.barPrinterCopies = barPrinterCopies;
        copy.kitchenPrinterCopies = kitchenPrinterCopies;
        return copy;
    }
}
