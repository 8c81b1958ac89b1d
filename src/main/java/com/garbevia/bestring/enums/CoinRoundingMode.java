/*
 * There are only two directions and no round-to-nearest mode.
 */
package com.garbevia.bestring.enums;

/**
 * Direction of cash coin rounding. Stored by ordinal, and a null mode is stored as 0, so
 * ROUND_DOWN comes first: a null mode and its stored form both round down.
 */
public enum CoinRoundingMode
{
    ROUND_DOWN,
    ROUND_UP
}
