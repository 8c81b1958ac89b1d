/*
 * Each status carries the id of its display string, which the getter returns unchanged. A value of
 * 0 tells callers there is no resource to load.
 */
package com.garbevia.bestring.enums;

import com.garbevia.bestring.R;

/**
 * Status of an item in the cart or on a tab. Stored by ordinal in TAB_PRODUCTS; the first four
 * keep the older generation's numbers: regular 0, comped 1, spilled 2, discounted 3. DELETED has
 * no string resource (0), which the item lists show as "Deleted".
 */
public enum ProductStatus
{
    REGULAR_PRICE(R.string.product_status_regular_price),
    COMPLIMENTARY(R.string.product_status_complimentary),
    SPILLED(R.string.product_status_spilled),
    DISCOUNTED(R.string.product_status_discounted),
    /**
     * From here on the statuses have no older-generation number; they take ordinals 4 to 6.
     */
    EMPLOYEE_DISCOUNTED(R.string.product_status_employee_discounted),
    TAB_DISCOUNTED(R.string.product_status_tab_discounted),
    /**
     * 0 is never a valid Android resource id, so it works as the marker for no label.
     */
    DELETED(0);

    private final int stringResourceId;

    ProductStatus(int stringResourceId)
    {
        this.stringResourceId = stringResourceId;
    }

    public int getStringResourceId()
    {
        return stringResourceId;
    }
}
