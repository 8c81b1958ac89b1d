/*
 * Those strings are the ordinals written as text, so reordering changes their meaning.
 */
package com.garbevia.bestring.enums;

/**
 * Payment a promotion is offered for. In a promotion's payment_type string, "0" is Credit_Card
 * and "1" is RFID_Open_Loop.
 */
public enum PromotionPaymentType
{
    Credit_Card,
    RFID_Open_Loop
}
