/*
 * Two screens times two sponsor outcomes give four placements: matched or mismatched on each
 * screen.
 */
package com.garbevia.bestring.enums;

/**
 * Screen and sponsor match a promotion image is shown for.
 */
public enum PromotionImagePlacement
{
    TIP_SCREEN_MATCH_SPONSOR,
    TIP_SCREEN_MISMATCH_SPONSOR,
    THANK_YOU_SCREEN_MATCH_SPONSOR,
    THANK_YOU_SCREEN_MISMATCH_SPONSOR
}
