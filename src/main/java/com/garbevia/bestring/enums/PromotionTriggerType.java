/*
 * ON_REGISTRATION is stored as 0 and ON_USAGE as 1.
 */
package com.garbevia.bestring.enums;

/**
 * When a promotion is granted: when the tag is registered, or when it is used to pay. Stored by
 * ordinal.
 */
public enum PromotionTriggerType
{
    ON_REGISTRATION,
    ON_USAGE
}
