/*
 * Holds one menu's settings as a mostly plain bean: staff codes, order-sending and receipt
 * options, tipping, tabs, service fee, tax type, currency, and the catalog of categories,
 * products, attributes, traits and modifiers. Most accessors read or write a single field with no
 * checks. Two getters derive their result. getLocalOrderSendingType lets a value stored on the
 * device override the menu's own sending type, and isProductImageEnabled also checks the running
 * Android version. The Gson annotation and the transient modifiers decide which fields pass
 * through JSON and under what names.
 */
package com.garbevia.bestring.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.enums.TenderType;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class Menu extends BaseModel {
    private String name;
    private boolean archived;
    private long locationId;

    private String adminCode;
    private String cashlessAdminCode;

    /**
     * Gson reads and writes this field under the JSON key "voidAdminCode". Renaming the Java field
     * or its accessors therefore leaves the wire format unchanged, but editing the annotation
     * string breaks parsing of existing payloads.
     */
    @SerializedName("voidAdminCode")
    private String managerCode;
    private boolean pastOrdersManagerCodeRequired;

    private OrderSendingType orderSendingType;
    private ReceiptOptions receiptOptions;
    private List<TenderType> openCashDrawerTenders;

    private TipSettings tipSettings;

    private boolean tabEnabled;
    private boolean cloudTabEnabled;

    private boolean serviceFeeEnabled;
    private double serviceFeeTaxRate;

    private double employeeDiscountPercentage;

    /**
     * Because the field is transient, Gson neither parses nor writes it. After a menu is loaded
     * from JSON it is null until setTenderTypes is called.
     */
    private transient TenderTypeOptions tenderTypes;
    /**
     * Also transient, so Gson leaves it at 0 after every parse and never writes it. Any checkpoint
     * value has to be set again through setUpdateCheckpoint after each load.
     */
    private transient int updateCheckpoint;

    private List<Category> categories;
    private List<Product> products;

    private TaxType menuTaxType;

    private MenuCurrency currency;

    private List<AttributeSet> attributeSets;
    private List<Attribute> attributes;

    /**
     * Nothing in this class builds this map from the products list. It holds only what JSON
     * parsing or setProductMap supplies, so it can be null or out of step with products.
     */
    private Map<Long, DisplayProduct> productMap;
    private List<ProductGroup> productGroups;
    /**
     * Uses the same DisplayProduct value type as productMap, but it is keyed separately and filled
     * only through JSON parsing or setProductGroupMap.
     */
    private Map<Long, DisplayProduct> productGroupMap;

    /**
     * Like attributeMap below, this map is filled independently of the matching list, so lookups
     * by id only work if whoever loaded the menu supplied the map.
     */
    private Map<Long, AttributeSet> attributeSetMap;
    private Map<Long, Attribute> attributeMap;

    private boolean standaloneEnabled;

    private List<Trait> traits;
    private List<Modifier> modifiers;

    private boolean diningPreferenceSelectionEnabled;
    private boolean orderNoteEnabled;
    private boolean buttonColorEnabled;

    private boolean productImageEnabled;

    private boolean clerkLockEnabled;
    /**
     * The getter returns this code whether or not clerkLockEnabled is set, so callers must check
     * the flag themselves.
     */
    private String clerkLockCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public TipSettings getTipSettings() {
        return tipSettings;
    }

    public void setTipSettings(TipSettings tipSettings) {
        this.tipSettings = tipSettings;
    }

    public boolean isTabEnabled() {
        return tabEnabled;
    }

    public void setTabEnabled(boolean tabEnabled) {
        this.tabEnabled = tabEnabled;
    }

    public boolean isCloudTabEnabled() {
        return cloudTabEnabled;
    }

    public void setCloudTabEnabled(boolean cloudTabEnabled) {
        this.cloudTabEnabled = cloudTabEnabled;
    }

    public boolean isServiceFeeEnabled() {
        return serviceFeeEnabled;
    }

    public void setServiceFeeEnabled(boolean serviceFeeEnabled) {
        this.serviceFeeEnabled = serviceFeeEnabled;
    }

    public double getServiceFeeTaxRate() {
        return serviceFeeTaxRate;
    }

    public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
        this.serviceFeeTaxRate = serviceFeeTaxRate;
    }

    public double getEmployeeDiscountPercentage() {
        return employeeDiscountPercentage;
    }

    public void setEmployeeDiscountPercentage(double employeeDiscountPercentage) {
        this.employeeDiscountPercentage = employeeDiscountPercentage;
    }

    public TaxType getMenuTaxType() {
        return menuTaxType;
    }

    public void setMenuTaxType(TaxType menuTaxType) {
        this.menuTaxType = menuTaxType;
    }

    public OrderSendingType getOrderSendingType() {
        return orderSendingType;
    }

    /**
     * Reads an int from the app's private preferences file and maps 1, 2 and 3 to REAL_TIME, AUTO
     * and BATCH. The value 0 is returned when the key was never written, and any other value falls
     * back to the menu's own orderSendingType. Example: a stored 2 gives AUTO whatever the menu
     * says, while a stored 0 or 7 gives the menu's value.
     */
    public OrderSendingType getLocalOrderSendingType(Context context) {
        // The file name and the key on the next line must match exactly what the code that saves
        // the sending setup writes. Otherwise the read always gets the default 0 and the menu's
        // own type wins. MODE_PRIVATE limits the file to this app.
        SharedPreferences sharedPref = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int type = sharedPref.getInt("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", 0);

        switch (type) {
            case 1:
                return OrderSendingType.REAL_TIME;
            case 2:
                return OrderSendingType.AUTO;
            case 3:
                return OrderSendingType.BATCH;
            // Case 0 shares the default body, so "no local override" and an unknown stored number
            // behave the same.
            case 0:
            default:
                // Returns the field as parsed, which can be null if the menu carried no sending
                // type.
                return getOrderSendingType();
        }
    }

    public void setOrderSendingType(OrderSendingType orderSendingType) {
        this.orderSendingType = orderSendingType;
    }

    public String getAdminCode() {
        return adminCode;
    }

    public void setAdminCode(String adminCode) {
        this.adminCode = adminCode;
    }

    public String getCashlessAdminCode() {
        return cashlessAdminCode;
    }

    public void setCashlessAdminCode(String cashlessAdminCode) {
        this.cashlessAdminCode = cashlessAdminCode;
    }

    public String getManagerCode() {
        return managerCode;
    }

    public void setManagerCode(String managerCode) {
        this.managerCode = managerCode;
    }

    public boolean isPastOrdersManagerCodeRequired() {
        return pastOrdersManagerCodeRequired;
    }

    public void setPastOrdersManagerCodeRequired(boolean pastOrdersManagerCodeRequired) {
        this.pastOrdersManagerCodeRequired = pastOrdersManagerCodeRequired;
    }

    public TenderTypeOptions getTenderTypes() {
        return tenderTypes;
    }

    public void setTenderTypes(TenderTypeOptions tenderTypes) {
        this.tenderTypes = tenderTypes;
    }

    public int getUpdateCheckpoint() {
        return updateCheckpoint;
    }

    public void setUpdateCheckpoint(int updateCheckpoint) {
        this.updateCheckpoint = updateCheckpoint;
    }

    public ReceiptOptions getReceiptOptions() {
        return receiptOptions;
    }

    public void setReceiptOptions(ReceiptOptions receiptOptions) {
        this.receiptOptions = receiptOptions;
    }

    public List<TenderType> getOpenCashDrawerTenders() {
        return openCashDrawerTenders;
    }

    public void setOpenCashDrawerTenders(List<TenderType> openCashDrawerTenders) {
        this.openCashDrawerTenders = openCashDrawerTenders;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public MenuCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(MenuCurrency currency) {
        this.currency = currency;
    }

    public Map<Long, DisplayProduct> getProductMap() {
        return productMap;
    }

    public void setProductMap(Map<Long, DisplayProduct> productMap) {
        this.productMap = productMap;
    }

    public List<ProductGroup> getProductGroups() {
        return productGroups;
    }

    public void setProductGroups(List<ProductGroup> productGroups) {
        this.productGroups = productGroups;
    }

    public Map<Long, DisplayProduct> getProductGroupMap() {
        return productGroupMap;
    }

    public void setProductGroupMap(Map<Long, DisplayProduct> productGroupMap) {
        this.productGroupMap = productGroupMap;
    }

    public List<AttributeSet> getAttributeSets() {
        return attributeSets;
    }

    public void setAttributeSets(List<AttributeSet> attributeSets) {
        this.attributeSets = attributeSets;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public Map<Long, AttributeSet> getAttributeSetMap() {
        return attributeSetMap;
    }

    public void setAttributeSetMap(Map<Long, AttributeSet> attributeSetMap) {
        this.attributeSetMap = attributeSetMap;
    }

    public Map<Long, Attribute> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Map<Long, Attribute> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public boolean isStandaloneEnabled() {
        return standaloneEnabled;
    }

    public void setStandaloneEnabled(boolean standaloneEnabled) {
        this.standaloneEnabled = standaloneEnabled;
    }

    public List<Trait> getTraits() {
        return traits;
    }

    public void setTraits(List<Trait> traits) {
        this.traits = traits;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    public boolean isDiningPreferenceSelectionEnabled() {
        return diningPreferenceSelectionEnabled;
    }

    public void setDiningPreferenceSelectionEnabled(boolean diningPreferenceSelectionEnabled) {
        this.diningPreferenceSelectionEnabled = diningPreferenceSelectionEnabled;
    }

    public boolean isOrderNoteEnabled() {
        return orderNoteEnabled;
    }

    public void setOrderNoteEnabled(boolean orderNoteEnabled) {
        this.orderNoteEnabled = orderNoteEnabled;
    }

    public boolean isButtonColorEnabled() {
        return buttonColorEnabled;
    }

    public void setButtonColorEnabled(boolean buttonColorEnabled) {
        this.buttonColorEnabled = buttonColorEnabled;
    }

    public boolean isProductImageEnabled() {
        // The stored flag is combined with an API-level check, so on devices below Lollipop (API
        // 21) this always returns false, even when the menu enables images. The setter still
        // stores the raw value, so the field and this getter can disagree.
        return productImageEnabled && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public void setProductImageEnabled(boolean productImageEnabled) {
        this.productImageEnabled = productImageEnabled;
    }

    public boolean isClerkLockEnabled() {
        return clerkLockEnabled;
    }

    public void setClerkLockEnabled(boolean clerkLockEnabled) {
        this.clerkLockEnabled = clerkLockEnabled;
    }

    public String getClerkLockCode() {
        return clerkLockCode;
    }

    public void setClerkLockCode(String clerkLockCode) {
        this.clerkLockCode = clerkLockCode;
    }

    @Override
    public String toString() {
        // Text rendering of a menu shows only its name, and this returns null when no name was
        // set.
        return name;
    }
}
