/*
 * Both constants describe contactless reads, told apart by chip or stripe data.
 */
package com.garbevia.bestring.enums;

/**
 * How the card number was read on a tap.
 */
public enum PANCaptureMethod
{
    CONTACTLESS_CHIP,
    CONTACTLESS_SWIPE
}
