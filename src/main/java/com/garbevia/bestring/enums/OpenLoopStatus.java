/*
 * ACTIVE is stored as 0; the three other states all block payment.
 */
package com.garbevia.bestring.enums;

/**
 * Status of the open-loop card linked to a cashless tag. Only ACTIVE may pay. Stored by ordinal in
 * CASHLESS_TAG_OPEN_LOOP.
 */
public enum OpenLoopStatus
{
    ACTIVE,
    INACTIVE,
    DECLINED,
    DE_REGISTERED
}
