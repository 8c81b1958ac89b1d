/*
 * Ordinals are 0 for regular, 1 for local tab and 2 for cloud tab, the values held in the type
 * column.
 */
package com.garbevia.bestring.enums;

/**
 * Where a past order came from: a regular sale, a local tab or a cloud tab. Stored by ordinal in
 * the type column of the historical orders, and searched by ordinal.
 */
public enum HistoricalOrderType
{
    REGULAR,
    LOCAL,
    CLOUD
}
