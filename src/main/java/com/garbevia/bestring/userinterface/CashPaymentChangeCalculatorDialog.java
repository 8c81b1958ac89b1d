/*
 * Lets a cashier count the cash handed over, one denomination at a time, and shows the change due
 * against the sale total. Each tap on an increment or decrement button adjusts one count. onClick
 * then rebuilds the amount received, the change due and a map of all ten counts. OK is enabled
 * only once the amount received covers the grand total. The receipt choice lives in three flags
 * driven by the radio group. OK and Cancel are reported to the listener set through
 * setChangeCalculatorDialogListener, along with the counts and the change.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.NumberFormat;
import java.util.HashMap;

public class CashPaymentChangeCalculatorDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, RadioGroup.OnCheckedChangeListener
{
	private RadioGroup receiptGroup = null;
	private RadioButton printerRB = null;
	private RadioButton emailRB = null;
	private RadioButton noReceiptRB = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private Button d$100IncButton = null;
	private Button d$50IncButton  = null;
	private Button d$20IncButton  = null;
	private Button d$10IncButton  = null;
	private Button d$5IncButton  = null;
	private Button d$1IncButton  = null;
	private Button qtrIncButton  = null;
	private Button dimeIncButton  = null;
	private Button nickelIncButton  = null;
	private Button pennyIncButton  = null;
	
	private Button d$100DecButton = null;
	private Button d$50DecButton  = null;
	private Button d$20DecButton  = null;
	private Button d$10DecButton  = null;
	private Button d$5DecButton  = null;
	private Button d$1DecButton  = null;
	private Button qtrDecButton  = null;
	private Button dimeDecButton  = null;
	private Button nickelDecButton  = null;
	private Button pennyDecButton  = null;
	
	private TextView subTotalTextView = null;
	private TextView totalTaxTextView = null;
	private TextView amountReceivedTextView = null;
	private TextView grandTotalTextView = null;
	private TextView changeDueTextView = null;
	
	private Context context = null;
	private ChangeCalculatorDialogListener ccdListener = null;
	private SingleFieldEntryDialog sfed = null;
	private FCSLogger logger = null;
	
	private boolean noReceipt = false;
	private boolean printReceipt = false;
	private boolean emailReceipt = false;
	private String emailAddress = null;
	
	/**
	 * grandTotal is fixed at construction as subtotal plus tax, while amountReceived and changeDue
	 * are recomputed on every click.
	 */
	private double subTotal = 0.0;
	private double totalTax = 0.0;
	private double grandTotal = 0.0;
	private double amountReceived = 0.00;
	private double changeDue = 0.00;
	
	/**
	 * Counts never drop below zero because every decrement is guarded, and they have no upper
	 * limit.
	 */
	private int d$100Count = 0;
	private int d$50Count = 0;
	private int d$20Count = 0;
	private int d$10Count = 0;
	private int d$5Count = 0;
	private int d$1Count = 0;
	private int qtrCount = 0;
	private int dimeCount = 0;
	private int nickelCount = 0;
	private int pennyCount = 0;
	
	private ReceiptPrinter printer = null;
	/**
	 * A single map instance is created once and refilled after each click, so the listener
	 * receives the same object every time.
	 */
	private HashMap<String, Integer> denominationCount = null;
	private NumberFormat dollarFormatter = null;
	
	/**
	 * defaultReceipt picks the preselected receipt option. The printer may be null, which hides
	 * the print option.
	 */
	public CashPaymentChangeCalculatorDialog (Context context, 
												ReceiptPrinter printer,
    											int defaultReceipt,
    											double subtotal,
    											double totaltax)
	{
		super (context);
		
		logger = FCSLogger.getInstance();
		
		try
		{
		
			this.context = context;
			
			denominationCount = new HashMap<String, Integer> ();
			
		    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    this.setContentView(R.layout.cash_payment_change_calculator);
		    dollarFormatter = NumberFormat.getCurrencyInstance();
		    this.printer = printer;
		    this.subTotal = subtotal;
		    this.totalTax = totaltax;
		    this.grandTotal = subTotal + totalTax;
		    
		    // get the type of receipt to use
		    receiptGroup = (RadioGroup) this.findViewById(R.id.saleConfirmRG);
		    receiptGroup.setOnCheckedChangeListener(this);
		    noReceiptRB = (RadioButton) this.findViewById(R.id.noReceiptRB);
		    printerRB = (RadioButton) this.findViewById(R.id.printRB);
		    emailRB = (RadioButton) this.findViewById(R.id.emailRB);
		    
		    // 1 = print, 0 = none, 2 = email
		    if (defaultReceipt == 1)
		    {
		    	// A print default with no printer falls back to no receipt, so the hidden print
		    	// option is never the selected one.
		    	if (printer != null)
		    	{
		    		this.printReceipt = true;
		    		printerRB.setChecked(true);
		    	}
		    	else
		    	{
		    		this.noReceipt = true;
		    		noReceiptRB.setChecked(true);
		    	}
		    }
		    else if (defaultReceipt == 0)
		    {
	    		this.noReceipt = true;
	    		noReceiptRB.setChecked(true);
		    }
		    else if (defaultReceipt == 2)
		    {
		    	this.emailReceipt = true;
		    	emailRB.setChecked(true);
		    }
		    
	    	// A defaultReceipt other than 0, 1 or 2 leaves all three flags false and no option
	    	// checked until the user picks one. INVISIBLE hides the print option but keeps its
	    	// space in the layout.
	    	if (printer == null)
	    	{
	    		printerRB.setVisibility(View.INVISIBLE);
	    	}
		    
		    d$100IncButton = (Button) this.findViewById(R.id.incButton$100);
		    d$100IncButton.setOnClickListener(this);
		    d$50IncButton = (Button) this.findViewById(R.id.incButton$50);
		    d$50IncButton.setOnClickListener(this);
		    d$20IncButton = (Button) this.findViewById(R.id.incButton$20);
		    d$20IncButton.setOnClickListener(this);
		    d$10IncButton = (Button) this.findViewById(R.id.incButton$10);
		    d$10IncButton.setOnClickListener(this);
		    d$5IncButton = (Button) this.findViewById(R.id.incButton$5);
		    d$5IncButton.setOnClickListener(this);
		    d$1IncButton = (Button) this.findViewById(R.id.incButton$1);
		    d$1IncButton.setOnClickListener(this);
		    qtrIncButton = (Button) this.findViewById(R.id.incButtonQuarter);
		    qtrIncButton.setOnClickListener(this);
		    dimeIncButton = (Button) this.findViewById(R.id.incButtonDime);
		    dimeIncButton.setOnClickListener(this);
		    nickelIncButton = (Button) this.findViewById(R.id.incButtonNickel);
		    nickelIncButton.setOnClickListener(this);
		    pennyIncButton = (Button) this.findViewById(R.id.incButtonPenny);
		    pennyIncButton.setOnClickListener(this);
		    
		    d$100DecButton = (Button) this.findViewById(R.id.decButton$100);
		    d$100DecButton.setOnClickListener(this);
		    d$50DecButton = (Button) this.findViewById(R.id.decButton$50);
		    d$50DecButton.setOnClickListener(this);
		    d$20DecButton = (Button) this.findViewById(R.id.decButton$20);
		    d$20DecButton.setOnClickListener(this);
		    d$10DecButton = (Button) this.findViewById(R.id.decButton$10);
		    d$10DecButton.setOnClickListener(this);
		    d$5DecButton = (Button) this.findViewById(R.id.decButton$5);
		    d$5DecButton.setOnClickListener(this);
		    d$1DecButton = (Button) this.findViewById(R.id.decButton$1);
		    d$1DecButton.setOnClickListener(this);
		    qtrDecButton = (Button) this.findViewById(R.id.decButtonQuarter);
		    qtrDecButton.setOnClickListener(this);
		    dimeDecButton = (Button) this.findViewById(R.id.decButtonDime);
		    dimeDecButton.setOnClickListener(this);
		    nickelDecButton = (Button) this.findViewById(R.id.decButtonNickel);
		    nickelDecButton.setOnClickListener(this);
		    pennyDecButton = (Button) this.findViewById(R.id.decButtonPenny);
		    pennyDecButton.setOnClickListener(this);
		    
		    okButton = (Button) this.findViewById(R.id.saleCompletionButton);
		    okButton.setOnClickListener(this);
		    // Stays disabled until recalculateChangeDue finds that enough cash has been counted.
		    okButton.setEnabled(false);
		    cancelButton = (Button) this.findViewById(R.id.saleCancelButton);
		    cancelButton.setOnClickListener(this);
		    
		    subTotalTextView = (TextView) this.findViewById(R.id.subTotalValue);
		    subTotalTextView.setText(dollarFormatter.format(subTotal));
		    totalTaxTextView = (TextView) this.findViewById(R.id.totalTaxValue);
		    totalTaxTextView.setText(dollarFormatter.format(totalTax));
		    grandTotalTextView = (TextView) this.findViewById(R.id.grandTotalValue);
		    grandTotalTextView.setText(dollarFormatter.format(grandTotal));
		    amountReceivedTextView = (TextView) this.findViewById(R.id.amtReceivedValue);
		    amountReceivedTextView.setText(dollarFormatter.format(amountReceived));
		    changeDueTextView = (TextView) this.findViewById(R.id.changeDueValue);
		    changeDueTextView.setText(dollarFormatter.format(changeDue));
		}
		catch (Exception e)
		{
			// Any failure during setup is only logged, so the dialog can still be shown with some
			// controls not wired up.
			logger.exception(null, e);
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		try
		{
			logger.method_entry_trace();
			
			// Any id other than email or no receipt is treated as print. Each branch leaves
			// exactly one of the three flags true.
			if (checkedId == R.id.emailRB)
	        {
	            this.emailReceipt = true;
	            this.printReceipt = false;
	            this.noReceipt = false;
	        }
	        else if (checkedId == R.id.noReceiptRB)
	        {
	            this.emailReceipt = false;
	            this.printReceipt = false;
	            this.noReceipt = true;
	        }
	        else 
	        {
	            this.emailReceipt = false;
	            this.printReceipt = true;
	            this.noReceipt = false;
	        }
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent arg2) 
	{
		// Returning false leaves every key event to normal handling.
		return false;
	}

	@Override
	public void onClick(View v) 
	{
		try
		{
			logger.method_entry_trace();
			
		    // Every view given this listener is a Button. The identity comparisons below pick out
		    // which one was tapped.
		    Button b = (Button) v;
		    
		    if (b == d$100IncButton)
			{
				d$100Count ++;
				// The running count is shown as the label of the matching decrement button, not on
				// the increment button.
				setCountText (d$100DecButton, d$100Count);
			}
			else if (b == d$50IncButton)
			{
				d$50Count ++;
				setCountText (d$50DecButton, d$50Count);
			}
			else if (b == d$20IncButton)
			{
				d$20Count ++;
				setCountText (d$20DecButton, d$20Count);
			}
			else if (b == d$10IncButton)
			{
				d$10Count ++;
				setCountText (d$10DecButton, d$10Count);
			}
			else if (b == d$5IncButton)
			{
				d$5Count ++;
				setCountText (d$5DecButton, d$5Count);
			}
			else if (b == d$1IncButton)
			{
				d$1Count ++;
				setCountText (d$1DecButton, d$1Count);
			}
			else if (b == qtrIncButton)
			{
				qtrCount ++;
				setCountText (qtrDecButton, qtrCount);
			}
			else if (b == dimeIncButton)
			{
				dimeCount ++;
				setCountText (dimeDecButton, dimeCount);
			}
			else if (b == nickelIncButton)
			{
				nickelCount ++;
				setCountText (nickelDecButton, nickelCount);
			}
			else if (b == pennyIncButton)
			{
				pennyCount ++;
				setCountText (pennyDecButton, pennyCount);
			}
			
			else if (b == d$100DecButton)
			{
				// Tapping a decrement button at zero changes nothing, so counts stay non-negative.
				if (d$100Count > 0) 
				{
					d$100Count --;
					setCountText (d$100DecButton, d$100Count);
				}
			}
			else if (b == d$50DecButton)
			{
				if (d$50Count > 0)
				{
					d$50Count --;
					setCountText (d$50DecButton, d$50Count);
				}
			}
			else if (b == d$20DecButton)
			{
				if (d$20Count > 0)
				{
					d$20Count --;
					setCountText (d$20DecButton, d$20Count);
				}
			}
			else if (b == d$10DecButton)
			{
				if (d$10Count > 0)
				{
					d$10Count --;
					setCountText (d$10DecButton, d$10Count);
				}
			}
			else if (b == d$5DecButton)
			{
				if (d$5Count > 0)
				{
					d$5Count --;
					setCountText (d$5DecButton, d$5Count);
				}
			}
			else if (b == d$1DecButton)
			{
				if (d$1Count > 0)
				{
					d$1Count --;
					setCountText (d$1DecButton, d$1Count);
				}
			}
			else if (b == qtrDecButton)
			{
				if (qtrCount > 0)
				{
					qtrCount --;
					setCountText (qtrDecButton, qtrCount);
				}
			}
			else if (b == dimeDecButton)
			{
				if (dimeCount > 0)
				{
					dimeCount --;
					setCountText (dimeDecButton, dimeCount);
				}
			}
			else if (b == nickelDecButton)
			{
				if (nickelCount > 0)
				{
					nickelCount --;
					setCountText (nickelDecButton, nickelCount);
				}
			}
			else if (b == pennyDecButton)
			{
				if (pennyCount > 0)
				{
					pennyCount --;
					setCountText (pennyDecButton, pennyCount);
				}
			}
			
			// These run for every click, including OK and Cancel. amountReceived must be computed
			// first, because recalculateChangeDue reads it.
			recalculateAmountReceived ();
			recalculateChangeDue ();
			// Each key is a fixed string, one per denomination, overwritten with the current count
			// so the map is up to date before it is passed on below.
			denominationCount.put("d$100Count", d$100Count);
			denominationCount.put("d$50Count", d$50Count);
			denominationCount.put("d$20Count", d$20Count);
			denominationCount.put("d$10Count", d$10Count);
			denominationCount.put("d$5Count", d$5Count);
			denominationCount.put("d$1Count", d$1Count);
			denominationCount.put("qtrCount", qtrCount);
			denominationCount.put("dimeCount", dimeCount);
			denominationCount.put("nickelCount", nickelCount);
			denominationCount.put("pennyCount", pennyCount);
			
			// OK can only be tapped once the amount received covers the total, so changeDue here
			// is zero or more. Neither OK nor Cancel dismisses the dialog in this method.
			if (b == okButton) 
			{
				if (noReceipt) 
				{
					if (ccdListener != null) 
					{
						// The first argument is false for no receipt and true for a printed
						// receipt. The email case uses a different overload that has no null
						// argument.
						ccdListener.cpcdPositiveButtonClicked(false, null, denominationCount, changeDue);
					}
				} 
				else if (printReceipt) 
				{
					if (ccdListener != null) 
					{
						ccdListener.cpcdPositiveButtonClicked(true, null, denominationCount, changeDue);
					}
				} 
				else if (emailReceipt) 
				{
					ccdListener.cpcdPositiveButtonClicked(true, denominationCount, changeDue);
				}
			} 
			else if (b == cancelButton) 
			{
				if (ccdListener != null) 
				{
					ccdListener.cpcdNegativeButtonClicked();
				}
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	/**
	 * A zero count shows a blank label instead of "0".
	 */
	private void setCountText (Button decButton, int count)
	{
		if (count == 0)
			decButton.setText("");
		else
			decButton.setText(String.valueOf(count));
	}
	
	private void recalculateChangeDue ()
	{
		// Comparing whole cents avoids binary-fraction error in the summed doubles. For example,
		// with a grandTotal of 10.37 and $20 received, 2000 minus 1037 gives 963 cents, so
		// changeDue is 9.63. Paying the exact total gives zero change and still enables OK.
		if (Math.round(amountReceived * 100) >= Math.round(grandTotal * 100))
		{
			changeDue = (Math.round(amountReceived * 100) - Math.round(grandTotal * 100)) / 100.0;
			okButton.setEnabled(true);
		}
		else
		{
			// A short payment shows zero change and keeps OK disabled.
			changeDue = 0.00;
			okButton.setEnabled(false);
		}
		
		changeDueTextView.setText(dollarFormatter.format(changeDue));
	}
	
	private void recalculateAmountReceived()
	{
		// Notes and dollar coins add as integers, and the smaller coins as doubles. One twenty,
		// two quarters and three pennies give 20 + 0.50 + 0.03 = 20.53, possibly with a tiny
		// fraction error that recalculateChangeDue rounds away.
		amountReceived = (d$100Count * 100) + 
							(d$50Count * 50) + 
							(d$20Count * 20) + 
							(d$10Count * 10) +
							(d$5Count * 5) +
							(d$1Count * 1) +
							(.25 * qtrCount) +
							(.10 * dimeCount) +
							(.05 * nickelCount) +
							(.01 * pennyCount);
		
		amountReceivedTextView.setText(dollarFormatter.format(amountReceived));
	}
	
	/**
	 * Without a listener, tapping Cancel, or OK in the no-receipt or print case, does nothing
	 * beyond recalculating.
	 */
	public void setChangeCalculatorDialogListener (ChangeCalculatorDialogListener listener)
	{
		ccdListener = listener;
	}
}
