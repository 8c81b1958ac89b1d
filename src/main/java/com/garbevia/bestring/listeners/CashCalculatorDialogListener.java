/*
 * Every callback passes the dialog itself so the host knows which one answered. Change due is a
 * BigDecimal, so cents stay exact. The fast cash callbacks carry no amount, since exact cash gives
 * no change.
 */
package com.garbevia.bestring.listeners;

import android.app.Dialog;

import java.math.BigDecimal;

/**
 * Host of the cash calculator dialogs (input and buttons). The positive click comes with the
 * change due and either the print choice or the e-mail address the receipt goes to.
 */
public interface CashCalculatorDialogListener
{
    void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, boolean printEnabled);

    void onCashCalculatorPositiveClick(Dialog dialog, BigDecimal changeDue, String email);

    void onCashCalculatorNegativeClick(Dialog dialog);

    /**
     * Exact cash, no change counted; the email overload is used when the receipt goes by email.
     */
    void onFastCashClick(Dialog dialog);

    void onFastCashClick(Dialog dialog, String email);
}
