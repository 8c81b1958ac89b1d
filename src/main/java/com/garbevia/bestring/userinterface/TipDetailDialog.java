/*
 * Lets the user add a tip to a BestRingTransaction before it is processed. The constructor starts
 * orderTotal and grandTotal at the transaction total, with tip at zero. Each tip button goes
 * through recalculateTotal, which keeps grandTotal equal to orderTotal plus tip and refreshes the
 * labels. OK writes the tip and new totals into the transaction and passes it with the transaction
 * service to the TransactionHandler. It then opens an RFIDPaymentCompleteDialog, whose dismissal
 * reaches the listener through onDismiss. setListener must be called before cancel is pressed or
 * that dialog closes; otherwise the listener call throws and is only logged.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.TipDetailDialogListener;
import com.garbevia.bestring.services.ITransactionService;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionHandler;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.NumberFormat;

public class TipDetailDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
	Button	d1TipBtn			= null;
	Button	d5TipBtn			= null;
	Button	d10TipBtn			= null;
	Button	inc$1Btn			= null;
	Button	dec$1Btn			= null;
	Button	perc15TipBtn		= null;
	Button	perc20TipBtn		= null;
	Button	perc25TipBtn		= null;
	Button	cancelBtn			= null;
	Button	okBtn				= null;
	Button  clearTip 			= null;

	TextView emailAddressField	= null;
	TextView grandTotalValue 	= null;
	TextView totalTipValue		= null;
	TextView orderTotalValue	= null;

	double grandTotal 		= 0.0;  // This includes the tip
	/**
	 * Running tip amount; grandTotal is kept equal to orderTotal plus this value.
	 */
	double tip 				= 0.0;
	/**
	 * Transaction total taken at construction; tip changes never alter it.
	 */
	double orderTotal 		= 0.0;

	Context context					= null;
	BestRingTransaction	brt			= null;
	ITransactionService	transService = null;

	TransactionHandler transHandler = null;

	TipDetailDialogListener listener = null;

	/**
	 * Formats with the device's default-locale currency, for example $12.50 in a US locale.
	 */
	NumberFormat dollarFormatter = NumberFormat.getCurrencyInstance();

	FCSLogger logger = null;

	public TipDetailDialog(Context context, BestRingTransaction brt, ITransactionService transService)
	{
		super(context);

		try {

			this.context 		= context;
			this.brt			= brt;
			this.transService 	= transService;
			transHandler 		= TransactionHandler.getInstance();
			logger				= FCSLogger.getInstance();

			orderTotal = grandTotal = brt.getTotal();

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.dialog_tip_detail);

			emailAddressField = (TextView) findViewById(R.id.emailAddressValue);
			emailAddressField.setText(brt.getReceiptAddress());


			clearTip = (Button) findViewById(R.id.clearTipButton);
			clearTip.setOnClickListener(this);

			d1TipBtn = (Button) findViewById(R.id.d1TipBtn);
			d1TipBtn.setOnClickListener(this);
			// Making the $1 button focusable in touch mode lets requestFocus give the dialog its
			// initial focus there.
			d1TipBtn.setFocusableInTouchMode( true );
			d1TipBtn.requestFocus();

			d5TipBtn = (Button) findViewById(R.id.d5TipBtn);
			d5TipBtn.setOnClickListener(this);

			d10TipBtn = (Button) findViewById(R.id.d10TipBtn);
			d10TipBtn.setOnClickListener(this);

			inc$1Btn = (Button) findViewById(R.id.inc$1TipButton);
			inc$1Btn.setOnClickListener(this);

			dec$1Btn = (Button) findViewById(R.id.dec$1TipButton);
			dec$1Btn.setOnClickListener(this);

			perc15TipBtn = (Button) findViewById(R.id.perc15TipBtn);
			perc15TipBtn.setOnClickListener(this);

			perc20TipBtn = (Button) findViewById(R.id.perc20TipBtn);
			perc20TipBtn.setOnClickListener(this);

			perc25TipBtn = (Button) findViewById(R.id.perc25TipBtn);
			perc25TipBtn.setOnClickListener(this);

			okBtn = (Button) findViewById(R.id.tipOKBtn);
			okBtn.setOnClickListener(this);

			cancelBtn = (Button) findViewById(R.id.tipCancelBtn);
			cancelBtn.setOnClickListener(this);

			grandTotalValue = (TextView) findViewById(R.id.tipGrandTotalValue);
			grandTotalValue.setText(dollarFormatter.format(grandTotal));

			totalTipValue = (TextView) findViewById(R.id.totalTipValue);
			totalTipValue.setText(dollarFormatter.format(tip));

			orderTotalValue = (TextView) findViewById(R.id.orderTotalValue);
			orderTotalValue.setText(dollarFormatter.format(orderTotal));
		}
		catch(Exception e){
			logger.exception(null, e);
		}
	}

	public void setListener(TipDetailDialogListener listener) {
		this.listener = listener;
	}

 	public void onClick(View btn)
 	{
 		try{
			// handle which button was just clicked
	 		switch(btn.getId())
	 		{
	 			case R.id.d1TipBtn:
	 			{
	 				double amount = 1.0;
	 				recalculateTotal(amount, true);
	 				break;
	 			}

				case R.id.d5TipBtn:
				{
					double amount = 5.0;
					recalculateTotal(amount, true);
					break;
				}

				case R.id.d10TipBtn:
				{
					double amount = 10.0;
					recalculateTotal(amount, true);
					break;
				}

				case R.id.perc15TipBtn:
				{
					// The percentage is taken of grandTotal, which already includes any tip added
					// so far. On a $40.00 order, 15% adds $6.00. Pressing 15% again adds 15% of
					// $46.00, which is $6.90, for a tip of $12.90.
					double amount = (grandTotal * 15.0 / 100.0);
					recalculateTotal(amount, true);
					break;
				}


				case R.id.perc20TipBtn:
				{
					double amount = (grandTotal * 20.0 / 100.0);
					recalculateTotal(amount, true);
					break;
				}

				case R.id.perc25TipBtn:
				{
					double amount = (grandTotal * 25.0 / 100.0);
					recalculateTotal(amount, true);
					break;
				}

				// Adds $1 exactly as the $1 preset does.
				case R.id.inc$1TipButton:
				{
					double amount = 1.0;
					recalculateTotal(amount, true);
					break;
				}

				case R.id.dec$1TipButton:
				{
					// Decrements only while the tip is above $1.00, so this path never takes the
					// tip below zero. A tip of exactly $1.00 can only be removed with clear.
					if(tip > 1.0)
					{
						double amount = 1.0;
						recalculateTotal(amount, false);
					}
					break;
				}

				case R.id.clearTipButton:
				{
					// Subtracting the whole tip resets grandTotal to orderTotal. The tip label is
					// then overwritten with plain "0.00" text rather than the currency format.
					recalculateTotal(tip, false);
					tip = 0.0;
					totalTipValue.setText("0.00");
					break;
				}

				case R.id.tipCancelBtn:
				{
					// Drops the transaction reference, closes the dialog and tells the listener to
					// leave RFID mode. A null listener throws only after the dismiss, and the
					// exception is logged.
					brt = null;
					dismiss();
					listener.cancelRFIDMode();
					break;
				}

				case R.id.tipOKBtn:
				{
					// The tip dialog is cancelled before the transaction is updated and handled.
					// The tip is added to the subtotal, and the total becomes grandTotal. For
					// example, a $40.00 order with a $6.00 tip stores tips 6.00 and total 46.00.
					cancel();

					brt.setTips(tip);
					brt.setSubTotal(brt.getSubTotal() + tip);
					brt.setTotal(grandTotal);

					// handle the transaction
					transHandler.handleTransaction(brt, transService);

					// The completion dialog shows grandTotal. Registering this dialog as its
					// dismiss listener is what later calls paymentCompleteDialogDismissed.
					RFIDPaymentCompleteDialog paymentCompleteDialog = new RFIDPaymentCompleteDialog( context, grandTotal );
					paymentCompleteDialog.setOnDismissListener( this );
					paymentCompleteDialog.show();

					break;
				}
	 		}
	 	}
	 	catch(Exception e){
	 		logger.exception(null, e);
	 	}
 	}

 	// updates the tip and grand total and displays them
 	private void recalculateTotal( double amount, boolean add )
 	{
 		// Both branches recompute grandTotal from orderTotal rather than adjusting it, so repeated
 		// additions and removals always leave it equal to orderTotal plus tip.
 		try{
			// recalculate the tip
			if( add )
			{
				tip += amount;
				grandTotal = orderTotal + tip;
			}
			else
			{
				tip -= amount;
				grandTotal = orderTotal + tip;
			}

			totalTipValue.setText( dollarFormatter.format(tip) );
			grandTotalValue.setText( dollarFormatter.format(grandTotal) );
		}
		catch(Exception e){
			logger.exception(null, e);
		}
 	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try{
			listener.paymentCompleteDialogDismissed();
		}
		catch(Exception ex){
			logger.exception(null, ex);
		}
	}

	/**
	 * Overriding without calling super means the back key only traces and never closes the dialog;
	 * only the cancel and OK buttons leave it.
	 */
	@Override
	public void onBackPressed() {
		try{
			logger.method_entry_trace();
		}
		catch(Exception e){
			logger.exception(null, e);
		}
	}

}
