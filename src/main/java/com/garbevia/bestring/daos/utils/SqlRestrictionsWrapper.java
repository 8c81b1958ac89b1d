/*
 * Collects conditions and values in separate lists. Callers add each condition and then its value,
 * because the values are matched to the placeholders left to right in the order they were added. A
 * condition with no placeholder, such as "0", takes no value.
 */
package com.garbevia.bestring.daos.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * WHERE conditions with one "?" each and the values bound to them, in the same order. The
 * conditions are joined with AND.
 */
public class SqlRestrictionsWrapper {
    private final List<String> restrictions = new ArrayList<>();
    private final List<String> restrictionValues = new ArrayList<>();

    public void addRestriction(String restriction) {
        restrictions.add(restriction);
    }

    public void addRestrictionValue(String value) {
        restrictionValues.add(value);
    }

    public boolean isEmpty() {
        return restrictions.isEmpty();
    }

    /**
     * Null when there is no restriction, so a query or delete then covers every row.
     */
    public String getWhereClause() {
        return restrictions.isEmpty() ? null : TextUtils.join(" AND ", restrictions);
    }

    public String[] getRestrictionValues() {
        return restrictionValues.toArray(new String[0]);
    }
}
