/*
 * Lets the user change how many units of a product item are in the shopping cart or, when
 * constructed with one, in a BestRingTab, and with the modify code lets them comp, spill, discount
 * or void units. setupDialog inflates the layout, reads the current count into itemQuantity and
 * disables the four options and the modify button. onKey watches the admin code field: a matching
 * modify code switches to adminMode and resets quantityChange, while any other text returns to
 * plain quantity mode. The zoom buttons adjust quantityChange within limits that depend on the
 * mode. The modify button applies the change to the cart or tab, saving local tabs to disk after
 * each step, and then dismisses.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomButton;
import android.widget.ZoomControls;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/*
 * Presents user with option to discount, comp, spill or void an item.
 * If the modification is permitted by an administrator, then the user
 * is presented with a zoom control to allow for a quantity of items
 * to be modified.
 */
public class ItemModificationDialog extends Dialog implements android.view.View.OnClickListener , View.OnKeyListener {
	
	/**
	 * Copies of this item carry each modification, while this instance is the one removed from or
	 * added to the cart or tab.
	 */
	private ProductItem pItem = null;

	private Button cancelButton = null;
	private Button modifyButton = null;
	private RadioButton compRB = null;
	private RadioButton spillRB = null;
	private RadioButton discountRB = null;
    private RadioButton removeRB = null; 
    private RadioButton voidRB = null;
    private ZoomControls quantityControls = null;
    private TextView itemCount = null;
    private EditText adminCodeEntry = null;
    
    private ShoppingCart shoppingCart = null;
    /**
     * When null, every change goes to the ShoppingCart singleton instead; the constructor used
     * fixes this for the dialog's whole life.
     */
    private BestRingTab barTab = null;  //Tab reference.
    
    private ClientProducts clientProducts = null;
    
    /**
     * Tips are never offered the four modification options, even with the modify code.
     */
    private boolean isTip = false;
    /**
     * True only while the admin code field equals the modify code. It changes both the meaning of
     * quantityChange and the count shown.
     */
    private boolean adminMode = false;
    private int itemQuantity = -1; //item quantity in shopping cart.
    /**
     * In plain mode it is added to itemQuantity for display. In admin mode it is one less than the
     * number of units to modify, so 0 means one unit.
     */
    private int quantityChange = 0; //number of units user desires to modify. 
    
    private FCSLogger logger = null;
    
    /**
     * Without a tab, barTab stays null and all changes go to the shopping cart.
     */
    public ItemModificationDialog(Context context ,  ProductItem item) {
		super(context);
		pItem = item;
		isTip = pItem.isTip();
		this.logger = FCSLogger.getInstance();
		logger.method_entry_trace();
		this.shoppingCart = ShoppingCart.getInstance();
		this.clientProducts = ClientProducts.getInstance();
		setupDialog();
	}
    
    /**
     * barTab is assigned before setupDialog runs, so the starting count is read from the tab
     * rather than the cart.
     */
    public ItemModificationDialog(Context context ,  ProductItem item, BestRingTab brTab) {
		super(context);
		pItem = item;
		barTab = brTab;
		isTip = pItem.isTip();
		this.logger = FCSLogger.getInstance();
		logger.method_entry_trace();
		shoppingCart = ShoppingCart.getInstance();
		clientProducts = ClientProducts.getInstance();
		setupDialog();
	}

	@Override
	public void onClick(View v) {
		logger.method_entry_trace();
		switch(v.getId()) {
		// Cancelling leaves the cart or tab unchanged.
		case R.id.modCancelButton:
			cancel();
			break;
		case R.id.modButton:
			//this is the button to commit to the operation.
			RadioGroup rg = (RadioGroup)findViewById(R.id.radioMod);
			String acString = this.adminCodeEntry.getText().toString();
			if(acString != null) {
				// Only the modify code leads into the modification switch. With the remove code,
				// as with no code, the quantity is applied.
				if(acString.compareTo(clientProducts.getModifyCode())==0) {
					//ok the code is valid
					
					ProductItem pi = null;
					
					// With no option checked, getCheckedRadioButtonId returns -1, which matches no
					// case, so nothing changes before dismiss.
					switch(rg.getCheckedRadioButtonId()) {
					case R.id.compRB:
						// Outside adminMode exactly one unit is modified: the original pItem is
						// removed and one modified copy is added in its place.
						if(!adminMode) {
							pi = pItem.copy();
							pi.Comp();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem);
								shoppingCart.addToCart(pi);
							}else {
								barTab.removeItem(pItem);
								barTab.addItem(pi);
								// A local tab is saved after each replacement, not once at the
								// end.
								if(barTab.isLocal())
								    barTab.writeTabToDisk();
							}
						}else {
							// Runs quantityChange+1 times; with quantityChange 1, two passes each
							// remove pItem once and add one comped copy.
							for(int i=0;i<(quantityChange+1);i++) {
								pi = pItem.copy();
								pi.Comp();
								if(barTab == null) {
									shoppingCart.removeFromCart(pItem);
									shoppingCart.addToCart(pi);
								}else {
									barTab.removeItem(pItem);
									barTab.addItem(pi);
									if(barTab.isLocal())
									    barTab.writeTabToDisk();
								}
							}
						}	
						break;
					// Same replacement pattern as comp, applying Spill to each copy.
					case R.id.spillRB:
						if(!adminMode){
							pi = pItem.copy();
							pi.Spill();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem);
								shoppingCart.addToCart(pi);
							}else {
								barTab.removeItem(pItem);
								barTab.addItem(pi);
								if(barTab.isLocal())
								    barTab.writeTabToDisk();
							}
						}else {
							for(int i=0;i<(quantityChange+1);i++) {
								pi = pItem.copy();
								pi.Spill();
								if(barTab == null) {
									shoppingCart.removeFromCart(pItem);
									shoppingCart.addToCart(pi);
								}else {
									barTab.removeItem(pItem);
									barTab.addItem(pi);
									if(barTab.isLocal())
									    barTab.writeTabToDisk();
								}
							}
						}
						break;
					// Same replacement pattern, applying Discount to each copy.
					case R.id.discountRB:
						if(!adminMode) {
							pi = pItem.copy();
							pi.Discount();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem);
								shoppingCart.addToCart(pi);
							}else {
								barTab.removeItem(pItem);
								barTab.addItem(pi);
								if(barTab.isLocal())
								    barTab.writeTabToDisk();
							}
						}else {
							for(int i=0;i<(quantityChange+1);i++) {
								pi = pItem.copy();
								pi.Discount();
								if(barTab == null) {
									shoppingCart.removeFromCart(pItem);
									shoppingCart.addToCart(pi);
								}else {
									barTab.removeItem(pItem);
									barTab.addItem(pi);
									if(barTab.isLocal())
									    barTab.writeTabToDisk();
								}	
							}	
						}
						break;
					// Same replacement pattern, applying Void to each copy.
					case R.id.voidRB:
						if(!adminMode) {
							pi = pItem.copy();
							pi.Void();
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem);
								shoppingCart.addToCart(pi);
							}else {
								barTab.removeItem(pItem);
								barTab.addItem(pi);
								if(barTab.isLocal())
								    barTab.writeTabToDisk();
							}
						}else {
							for(int i=0;i<(quantityChange+1);i++) {
								pi = pItem.copy();
								pi.Void();
								if(barTab == null) {
									shoppingCart.removeFromCart(pItem);
									shoppingCart.addToCart(pi);
								}else {
									barTab.removeItem(pItem);
									barTab.addItem(pi);
									if(barTab.isLocal())
									    barTab.writeTabToDisk();
								}
							}	
						}
						break;
					}
				}else {
					// The modify code did not match, so only the quantity is applied. For example, -2
					// removes pItem twice, +2 adds pItem itself twice, and 0 does nothing.
					if(quantityChange < 0) {
						for(int i=quantityChange;i<0;i++) {
							if(barTab == null) {
								shoppingCart.removeFromCart(pItem);
							}else {
								barTab.removeItem(pItem);
								if(barTab.isLocal())
								    barTab.writeTabToDisk();
							}
						}	
					}else {
						for(int i=0;i<quantityChange;i++) {
							if(barTab == null) {
								shoppingCart.addToCart(pItem);
							}else {
								barTab.addItem(pItem);
								if(barTab.isLocal())
								    barTab.writeTabToDisk();
							}
						}	
					}	
				}
			}
			// Dismisses after every modify press, whether or not anything was applied.
			dismiss();
			break;
		default:
			// Zoom presses arrive here because this dialog is the ZoomControls listener. They are
			// recognised by class name, then by framework id, since those ids are not in this
			// app's R.
			String vcn = v.getClass().getCanonicalName();
			int zbId;
			if(vcn.compareTo("android.widget.ZoomButton")==0) {
				ZoomButton zb = (ZoomButton)v; 
				zbId = zb.getId();
				//framework ids of the two buttons inside the ZoomControls.
				if(zbId == Resources.getSystem().getIdentifier("zoomOut", "id", "android")) {
					// In plain mode the shown total cannot go below 0: with 3 units,
					// quantityChange stops at -3, which removes all three.
					if(!adminMode) {
						if(itemQuantity + quantityChange > 0)
							quantityChange--;
					}else {
						// In admin mode at least one unit always stays selected.
						if(quantityChange > 0)
							quantityChange--;
					}
				}else if(zbId == Resources.getSystem().getIdentifier("zoomIn", "id", "android")) {
					if(!adminMode) {
						// Adding has no upper bound in plain mode.
						quantityChange++;
					}else {
						// Admin mode caps the selection at itemQuantity units: with 3 units,
						// quantityChange stops at 2, shown as 3.
						if(quantityChange < (itemQuantity-1) )
							quantityChange++;
					}
				}
				// Shows the resulting total in plain mode, but the number of units to modify in
				// admin mode.
				int ic = itemQuantity + quantityChange;
				if(adminMode)
					ic = quantityChange + 1;
				String icText = Integer.valueOf(ic).toString();
				itemCount.setText(icText);
				// Any zoom press enables modify, so in plain mode a quantity change can be applied
				// without entering a code.
				modifyButton.setEnabled(true);
			}
			break;
		}
	}

	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Always false, so keys still reach the code field.
		boolean keyConsumed = false;
		
		try {
			//as user enters code, enable or disable the tab modification buttons.
			compRB.setEnabled(false);
			spillRB.setEnabled(false);
			discountRB.setEnabled(false);
			voidRB.setEnabled(false);
			modifyButton.setEnabled(false);
			if(adminCodeEntry.getText().toString().compareTo(clientProducts.getModifyCode())==0) {
				adminMode = true;
				// Entering admin mode restarts the selection at one unit and discards any earlier
				// plain-mode change.
				quantityChange = 0;
				String icText = Integer.valueOf(1).toString();
				itemCount.setText(icText);
				// The options are enabled only when the item's state is 5 and it is not a tip;
				// otherwise only the modify button is enabled.
				if(pItem.getState() == 5 && !isTip) {
				    compRB.setEnabled(true);
				    spillRB.setEnabled(true);
				    discountRB.setEnabled(true);
				    voidRB.setEnabled(true);
				}
				modifyButton.setEnabled(true);
			}else {
				// Leaving admin mode resets the change and shows the cart count again. In plain
				// mode an earlier zoom change is kept, but modify stays disabled until the next
				// zoom press.
				if(adminMode) {
					quantityChange = 0;
					itemCount.setText(Integer.valueOf(itemQuantity).toString());
				}
				adminMode = false;
			}
		}catch(Exception e) {
			logger.exception(null,e);
		}
		
		return keyConsumed;
	}
	
	
	/**
	 * Shared by both constructors, which must have set pItem, barTab, shoppingCart and
	 * clientProducts before it runs.
	 */
	private void setupDialog() {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.cart_modification);
			
			NumberFormat formatter = new DecimalFormat("##,##0.00");  //Format for drink cost display.
			TextView description = (TextView)findViewById(R.id.itemModDescript);
			// For example, a regular price of 1234.5 is shown as "$1,234.50" after the
			// description.
			description.setText(pItem.getDescription() +", $" + formatter.format(pItem.getRegularPrice()));
			this.compRB = (RadioButton)findViewById(R.id.compRB);
			this.compRB.setEnabled(false);
			this.spillRB = (RadioButton)findViewById(R.id.spillRB);
			this.spillRB.setEnabled(false);
			this.discountRB = (RadioButton)findViewById(R.id.discountRB);
			this.discountRB.setEnabled(false);;
			this.voidRB = (RadioButton)findViewById(R.id.voidRB);
			this.voidRB.setEnabled(false);
			this.cancelButton = (Button)findViewById(R.id.modCancelButton);
			cancelButton.setOnClickListener(this);
			this.modifyButton = (Button)findViewById(R.id.modButton);
			modifyButton.setOnClickListener(this);
			// Only a zoom press or a matching modify code enables this button.
			modifyButton.setEnabled(false);
			this.quantityControls = (ZoomControls)findViewById(R.id.zoomControls1);
			this.quantityControls.setOnZoomInClickListener(this);
			this.quantityControls.setOnZoomOutClickListener(this);
			this.itemCount = (TextView)findViewById(R.id.amountTV);
			this.adminCodeEntry = (EditText)findViewById(R.id.adminCodeText);
			adminCodeEntry.setOnKeyListener(this);
			// The starting count comes from the same container that later changes will target.
			if(this.barTab == null) {
				this.itemQuantity = this.shoppingCart.getItemCount(pItem);
				String icText = Integer.valueOf(itemQuantity).toString();
				itemCount.setText(icText);
			}else {
				this.itemQuantity = this.barTab.getItemCount(pItem);
				String icText = Integer.valueOf(itemQuantity).toString();
				itemCount.setText(icText);
			}
		}catch(Exception e) {
			logger.exception(null,e);
		}
		
	}
	
}
