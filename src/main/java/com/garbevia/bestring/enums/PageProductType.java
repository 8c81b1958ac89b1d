/*
 * Lets one list of tiles hold both single products and product groups.
 */
package com.garbevia.bestring.enums;

/**
 * What a menu page tile holds: a product or a product group.
 */
public enum PageProductType
{
    PRODUCT,
    PRODUCT_GROUP
}
