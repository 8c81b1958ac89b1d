/*
 * Holds the one status Gson reads from the reply; it is null when the value is missing or not
 * named by the enum.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.enums.SemiFungibleTokenTransactionStatus;

/**
 * State of the token transaction of an order.
 */
public class SFTStatusResponseContent {

    private SemiFungibleTokenTransactionStatus status;

    public SemiFungibleTokenTransactionStatus getStatus() {
        return status;
    }
}
