/*
 * There is a single constant, so every stored status is ordinal 0, DECLINED.
 */
package com.garbevia.bestring.enums;

/**
 * Status of a stored credit card. Cards are stored only once declined, so a stored card is
 * refused up front on its next use. Stored by ordinal in CREDIT_CARD.
 */
public enum CreditCardStatus
{
    DECLINED
}
