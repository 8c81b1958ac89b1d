package com.garbevia.bestring.activities;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartGroupedAdapter;
import com.garbevia.bestring.daos.PromotionDao;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TabProductDao;
import com.garbevia.bestring.dialogs.CouponDialog;
import com.garbevia.bestring.dialogs.CreditCardEntryDialog;
import com.garbevia.bestring.dialogs.EMVDialog;
import com.garbevia.bestring.dialogs.GratuityDialog;
import com.garbevia.bestring.dialogs.ModifyShoppingCartItemDialog;
import com.garbevia.bestring.dialogs.OrderNoteDialog;
import com.garbevia.bestring.dialogs.PaymentCompleteDialog;
import com.garbevia.bestring.dialogs.PinVerificationDialog;
import com.garbevia.bestring.dialogs.PromotionReceivedDialog;
import com.garbevia.bestring.dialogs.ReceiptOptionsDialog;
import com.garbevia.bestring.dialogs.RoundUpDonationDialog;
import com.garbevia.bestring.dialogs.SFTQRCodeDialog;
import com.garbevia.bestring.dialogs.ServiceFeeDialog;
import com.garbevia.bestring.dialogs.SignatureDialog;
import com.garbevia.bestring.dialogs.TipDialog;
import com.garbevia.bestring.dialogs.WristbandDialog;
import com.garbevia.bestring.enums.CreditCardStatus;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.enums.DiningPreference;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.listeners.CashCalculatorDialogListener;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentPatronLoadedFunds;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.Promotion;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.ShoppingCartItemModifier;
import com.garbevia.bestring.models.SubShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.CreditCardUtils;
import com.garbevia.bestring.utils.DialogHelper;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.bestring.utils.PromotionApplicationUtils;
import com.garbevia.tools.devices.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingCartActivity extends BaseActivity 
implements ModifyShoppingCartItemDialog.ModifyShoppingCartItemDialogListener, 
PaymentCompleteDialog.PaymentCompleteDialogListener,
CashCalculatorDialogListener,
CreditCardEntryDialog.CreditCardEntryDialogListener,
TipDialog.TipDialogListener,
CouponDialog.CouponDialogListener,
SignatureDialog.SignatureDialogListener,
PinVerificationDialog.PinVerificationDialogListener,
ServiceFeeDialog.ServiceFeeDialogListener,
GratuityDialog.GratuityDialogListener,
ReceiptOptionsDialog.ReceiptOptionsDialogListener,
EMVDialog.EMVDialogListener,
WristbandDialog.WristbandDialogListener,
OrderNoteDialog.OrderNoteDialogListener,
SFTQRCodeDialog.SFTQRCodeDialogListener,
ShoppingCartGroupedAdapter.ShoppingCartGroupedAdapterListener,
RoundUpDonationDialog.RoundUpDonationDialogListener {

	protected Menu menu;
	protected boolean processing;
	protected boolean clearCreditCardViews;
	protected ArrayList<OrderPayment> currentPayments;	
	protected TenderType currentFlow;
	protected Order tempOrder;
	protected OrderPayment tempPayment;
	protected NfcAdapter mNfcAdapter;
	private boolean isGiftCard;
	protected PromotionReceivedDialog promotionReceivedDialog;
	
	private List<SponsorLoadedFundsPromotion> matchedOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();
	private List<SponsorLoadedFundsPromotion> allOnUsageSLFPromotionsSortedByAmountDesc = new ArrayList<>();

	@BindView(R.id.btn_dining_preference)
	Button btnDiningPreference;		
	
	@BindView(R.id.ibtn_dining_preference)
	ImageButton ibtnDiningPreference;
	
	/**
	 * Clears processing when a card error is dismissed, so a new swipe can be handled.
	 */
	DialogInterface.OnClickListener ccErrorDialogDismissListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			processing = false;
		}
	};
	
	/**
	 * ONLINE_ONLY_CARD is accepted like VALID but flagged as a gift card. Any other result only
	 * shows an error.
	 */
	protected void validateTracks(EmvSwipeData swipeData) {
		CreditCardValidationResult ccValidationResult = CreditCardUtils.validateWalkerC2XData(swipeData);
		if (ccValidationResult == CreditCardValidationResult.VALID || 
				ccValidationResult == CreditCardValidationResult.ONLINE_ONLY_CARD) {
			isGiftCard = (ccValidationResult == CreditCardValidationResult.ONLINE_ONLY_CARD);
			final SharedPreferences sharedPreferences = getSharedPreferences(
					"com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
			// Defaults to location group 0 when none is stored.
			final long currentLocationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
			CreditCard creditCard = CreditCardUtils.findCreditCard(ShoppingCartActivity.this, currentLocationGroupId, swipeData);
			// A card stored as DECLINED for this location group is rejected before any swipe flow
			// starts. An unknown card starts the flow with an empty email.
			if (creditCard != null && creditCard.getStatus() == CreditCardStatus.DECLINED) {
				DialogHelper.showCreditCardErrorDialog(
						ShoppingCartActivity.this, 
						CreditCardValidationResult.DECLINED,
						ccErrorDialogDismissListener);
			} else {
				startCreditCardSwipeFlow(swipeData, (creditCard == null) ? "" : creditCard.getEmail());
			}
		} else {
			DialogHelper.showCreditCardErrorDialog(this, ccValidationResult, ccErrorDialogDismissListener);
		}
	}

	/**
	 * Looks up the promotion by id within the current location group. Returns null when none is
	 * found.
	 */
	private String getSponsorName(long appliedPromotionId) {
		PromotionDao promotionDao = new PromotionDao(this);
		Promotion promotion = new Promotion();
		promotion.setId(appliedPromotionId);
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		final long currentLocationGroupId = sharedPreferences.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0);
		promotion.setLocationGroupId(currentLocationGroupId);					
		promotion = promotionDao.findOneByExample(promotion);
		return (promotion == null) ? null : promotion.getName();
	}

	private void showTipDialog(OrderPayment orderPayment, BigDecimal remaining, ItemTokenPromotion mostEffectivePromotion) {
		// Showing a fragment on a finishing or destroyed activity would fail, so nothing is done.
		if (isFinishing() || isDestroyed())
			return;

		Map<String, Object> params = new HashMap<>();
		params.put("currentPaymentsSize", currentPayments.size());

		// The RFID reader and NFC foreground dispatch are stopped while the tip dialog is up.
		// Failures are only printed, so the dialog still shows.
		try {
			if (FCSDeviceManager.getRFIDStarted()) {
				if (mNfcAdapter != null) {
					DeviceNFCReader.stopForegroundDispatch(ShoppingCartActivity.this, mNfcAdapter);
				}

				FCSDeviceManager.stopRfidReader(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (promotionReceivedDialog != null) {
				promotionReceivedDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SponsorLoadedFundsPromotion promotion = PromotionApplicationUtils.getOnUsageSLFPromotionToDisplay(matchedOnUsageSLFPromotionsSortedByAmountDesc, allOnUsageSLFPromotionsSortedByAmountDesc);
		// Falls back to the first payment that carries a sponsor-loaded funds promotion and marks
		// it matched.
		if (promotion == null) {
			for (OrderPayment payment : currentPayments) {
				if (payment.getSponsorLoadedFundsPromotion() != null) {
					promotion = payment.getSponsorLoadedFundsPromotion();
					promotion.setMatched(true);
					break;
				}
			}
		}

		// Only a promotion passed in by the caller counts as given
		boolean hasPromotion = (mostEffectivePromotion != null);
		if (mostEffectivePromotion == null) {
			mostEffectivePromotion = getBestMatchedItemTokenPromotion();
		}

		if (!currentPayments.isEmpty()) {			
			boolean closedLoopUsed = false;
			String sponsorName = null;
			
			BigDecimal totalFundsUsed = BigDecimal.ZERO;
			int sponsorshipCount = 0;
			// sponsorName ends up as the last sponsor's name plus ":". It is only shown when
			// exactly one sponsorship was used; otherwise the generic label is used. Each sponsor
			// payment overwrites the promotion set on orderPayment, so the last one wins.
			for (OrderPayment payment : currentPayments) {
				if (payment instanceof OrderPaymentSponsorLoadedFunds) {
					OrderPaymentSponsorLoadedFunds sponsorPayment = (OrderPaymentSponsorLoadedFunds)payment;
					
					sponsorName = sponsorPayment.getSponsorLoadedFundsInformation().getSponsorName() + ":";
					Long sponsorshipId = sponsorPayment.getSponsorLoadedFundsInformation().getSponsorId();
					SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion = ShoppingCart.getInstance().getSponsorLoadedFundsPromotion(this, sponsorshipId);
					orderPayment.setSponsorLoadedFundsPromotion(sponsorLoadedFundsPromotion);
					
					closedLoopUsed = true;
					totalFundsUsed = totalFundsUsed.add(payment.getAmount());
					sponsorshipCount++;
				} else if (payment instanceof OrderPaymentPatronLoadedFunds) {
					closedLoopUsed = true;
				}
			}
			// Logged only when there are payments; the empty case logs just the payment count.
			params.put("closedLoopUsed", closedLoopUsed);
			
			if (closedLoopUsed) {
				// The tip base is the whole order total, not the remaining balance.
				BigDecimal amountToTip = ShoppingCart.getInstance().getOrderTotal();		
				
				// For example, 10.005 becomes 10.01.
				totalFundsUsed = totalFundsUsed.setScale(2, BigDecimal.ROUND_HALF_UP);
				
				TipDialog tipDialog = TipDialog.newInstance(
						menu.getTipSettings(),
						orderPayment, 
						amountToTip, 
						(sponsorshipCount == 1) ? sponsorName : getString(R.string.label_sponsorship), 
						totalFundsUsed, 
						remaining, 
						promotion,
						mostEffectivePromotion,
						hasPromotion);
				tipDialog.show(getFragmentManager(), "TipDialog");
			} else {
				TipDialog tipDialog = TipDialog.newInstance(
						menu.getTipSettings(), orderPayment, remaining, promotion, mostEffectivePromotion, hasPromotion);
				tipDialog.show(getFragmentManager(), "TipDialog");
			}			
		} else {
			TipDialog tipDialog = TipDialog.newInstance(
					menu.getTipSettings(), orderPayment, remaining, promotion, mostEffectivePromotion, hasPromotion);
			tipDialog.show(getFragmentManager(), "TipDialog");
		}

		FirebaseLogUtils.getInstance().logEvent("showTipDialog", params);
	}

	/**
	 * Moves quantityToConsume units of the item to a token-discounted line. If a discounted line
	 * exists for the same product and the same cashless tag promotion, the units merge into it.
	 * Otherwise the whole item is marked discounted, or the units are split off into a clone.
	 * quantityToConsume must not exceed the item's quantity or its timestamp count, or the subList
	 * calls throw.
	 */
	private void applyTokenDiscountedStatus(ShoppingCartItem shoppingCartItem, int quantityToConsume, long cashlessTagPromotionId, long wristbandId, long promotionId) {
		boolean merged = false;
		for (ShoppingCartItem tempShoppingCartItem : ShoppingCart.getInstance().getShoppingCartItems()) {
			// Status is checked before get(0), so only DISCOUNTED lines have their first discount
			// read.
			if (tempShoppingCartItem.getProduct().equals(shoppingCartItem.getProduct()) &&
					tempShoppingCartItem.getStatus() == ProductStatus.DISCOUNTED &&
					tempShoppingCartItem.getDiscounts().get(0).getType() == DiscountType.TOKEN_DISCOUNTED &&
					cashlessTagPromotionId == tempShoppingCartItem.getDiscounts().get(0).getAppliedCashlessTagPromotionId()) {
				tempShoppingCartItem.setQuantity(tempShoppingCartItem.getQuantity() + quantityToConsume);
				OrderItemDiscount discount = tempShoppingCartItem.getDiscounts().get(0);

				// The merged discount is rebuilt from the full new quantity rather than added to.
				// For example, an original combo price of 4.50 at quantity 3 gives 13.50.
				BigDecimal amount = tempShoppingCartItem.getOriginalComboPrice().multiply(new BigDecimal(tempShoppingCartItem.getQuantity())).setScale(2, BigDecimal.ROUND_HALF_UP);
				discount.setAmount(amount);
				discount.setAmountRedeemed(amount);
				// Moves the newest timestamps. With 5 timestamps and 2 consumed, indices 3 and 4
				// move and 0 to 2 stay.
				ArrayList tempTimestamps = new ArrayList<>(shoppingCartItem.getAddingTimestamps().subList(shoppingCartItem.getAddingTimestamps().size() - quantityToConsume, shoppingCartItem.getAddingTimestamps().size()));
				tempShoppingCartItem.getAddingTimestamps().addAll(tempTimestamps);

				shoppingCartItem.setAddingTimestamps(new ArrayList<>(shoppingCartItem.getAddingTimestamps().subList(0, shoppingCartItem.getAddingTimestamps().size() - quantityToConsume)));

				merged = true;
				break;
			}
		}

		// The source quantity is not changed inside the loop, so this still compares against the
		// quantity before the merge.
		if (quantityToConsume == shoppingCartItem.getQuantity()) {
			if (merged) {
				// Every unit went into the existing discounted line, so the now-empty source line
				// is dropped.
				ShoppingCart.getInstance().getShoppingCartItems().remove(shoppingCartItem);
			} else {
				BigDecimal remaining = shoppingCartItem.getTotalPrice();

				shoppingCartItem.setStatus(ProductStatus.DISCOUNTED);
				shoppingCartItem.setFinalPrice(BigDecimal.ZERO);

				OrderItemDiscount newDiscount = new OrderItemDiscount();
				newDiscount.setType(DiscountType.TOKEN_DISCOUNTED);
				newDiscount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
				newDiscount.setAmount(remaining);
				newDiscount.setAmountRedeemed(remaining);
				newDiscount.setSequence(1);
				newDiscount.setAppliedCashlessTagPromotionId(cashlessTagPromotionId);
				newDiscount.setAppliedWristbandId(wristbandId);
				newDiscount.setAppliedPromotionId(promotionId);
				shoppingCartItem.getDiscounts().add(newDiscount);

				shoppingCartItem.applyDiscountToSubItems(newDiscount);

				// Re-sorts because the status change can move the item's position in the cart.
				Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());
			}
		} else {
			shoppingCartItem.setQuantity(shoppingCartItem.getQuantity() - quantityToConsume);
			if (!merged) {
				ShoppingCartItem newShoppingCartItem = shoppingCartItem.clone();
				newShoppingCartItem.setQuantity(quantityToConsume);

				BigDecimal remaining = newShoppingCartItem.getTotalPrice();
				newShoppingCartItem.setStatus(ProductStatus.DISCOUNTED);
				newShoppingCartItem.setFinalPrice(BigDecimal.ZERO);

				OrderItemDiscount newDiscount = new OrderItemDiscount();
				newDiscount.setType(DiscountType.TOKEN_DISCOUNTED);
				newDiscount.setPercentage(Constants.BIG_DECIMAL_HUNDRED);
				newDiscount.setAmount(remaining);
				newDiscount.setAmountRedeemed(remaining);
				// The clone keeps the discounts it copied, so the new one follows them; with one
				// existing discount it gets sequence 2.
				newDiscount.setSequence(newShoppingCartItem.getDiscounts().size() + 1);
				newDiscount.setAppliedCashlessTagPromotionId(cashlessTagPromotionId);
				newDiscount.setAppliedWristbandId(wristbandId);
				newDiscount.setAppliedPromotionId(promotionId);
				newShoppingCartItem.getDiscounts().add(newDiscount);

				newShoppingCartItem.applyDiscountToSubItems(newDiscount);

				ArrayList tempTimestamps = new ArrayList<>(shoppingCartItem.getAddingTimestamps().subList(shoppingCartItem.getAddingTimestamps().size() - quantityToConsume, shoppingCartItem.getAddingTimestamps().size()));
				newShoppingCartItem.getAddingTimestamps().addAll(tempTimestamps);

				shoppingCartItem.setAddingTimestamps(new ArrayList<>(shoppingCartItem.getAddingTimestamps().subList(0, shoppingCartItem.getAddingTimestamps().size() - quantityToConsume)));

				// The source keeps the undiscounted remainder, and the clone carries the consumed
				// units at a zero final price.
				ShoppingCart.getInstance().getShoppingCartItems().add(newShoppingCartItem);

				Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());
			}
		}

		updateDisplayItems();
	}
	
	/**
	 * sequence is the cart index of shoppingCartItem. It is skipped in the duplicate search and
	 * removed by index if a duplicate is found.
	 */
	private void updateComboSelections(DisplayProduct displayProduct, ShoppingCartItem shoppingCartItem, int sequence) {
		// Sub items are rebuilt before the equals search, so the comparison sees the new combo
		// selections.
		shoppingCartItem.getSubShoppingCartItems().clear();
		// Rebuild the sub items from the selected combo options
		for (ComboSelection comboSelection : displayProduct.getProduct().getSelections()) {
			if (comboSelection.getSelectedProduct() != null) {
				SubShoppingCartItem subShoppingCartItem = 
						new SubShoppingCartItem(displayProduct.getProduct().getTaxRate());
				
				subShoppingCartItem.setProduct(comboSelection.getSelectedProduct());
				if (comboSelection.getSelectedProduct().getSelectedModifiers() != null) {
					for (Modifier modifier : comboSelection.getSelectedProduct().getSelectedModifiers()) {
						ShoppingCartItemModifier shoppingCartItemModifier = 
								new ShoppingCartItemModifier(modifier, shoppingCartItem.getProduct().getTaxRate());
						
						subShoppingCartItem.getModifiers().add(shoppingCartItemModifier);
					}
				}
				shoppingCartItem.getSubShoppingCartItems().add(subShoppingCartItem);
			}
		}
		
		ShoppingCartItem existingShoppingCartItem = null;
		for (int i = 0; i < ShoppingCart.getInstance().getShoppingCartItems().size(); i++) {
			if (i != sequence) {
				ShoppingCartItem tempShoppingCartItem = ShoppingCart.getInstance().getShoppingCartItems().get(i);
				if (shoppingCartItem.equals(tempShoppingCartItem)) {
					existingShoppingCartItem = tempShoppingCartItem;
					break;
				}
			}
		}
		
		// If an equal line exists elsewhere, the edited line is folded into it by quantity and
		// timestamps instead of keeping two equal lines.
		if (existingShoppingCartItem != null) {				
			// The item already exists in the shopping cart, increase the quantity
			existingShoppingCartItem.setQuantity(existingShoppingCartItem.getQuantity() + shoppingCartItem.getQuantity());
			
			existingShoppingCartItem.getAddingTimestamps().addAll(shoppingCartItem.getAddingTimestamps());				
			
			ShoppingCart.getInstance().getShoppingCartItems().remove(sequence);
		} else {
			shoppingCartItem.recalculateFinalPrice();
		}
		
		HashMap<String, Object> params = new HashMap<>();
		
		FirebaseLogUtils.getInstance().logEvent("updateComboSelections", currentFlow, tempOrder, tempPayment, 
				clearCreditCardViews, currentPayments, processing, params);
		
		updateDisplayItems();
		
		// The cart contents changed, so payments worked out against the old total are reset.
		resetPayments();
		
		// Clear modifier and combo selections
		for (ComboSelection comboSelection : displayProduct.getProduct().getSelections()) {
			if (comboSelection.getSelectedProduct() != null) {
				comboSelection.getSelectedProduct().setSelectedModifiers(null);
			}
			comboSelection.setSelectedProduct(null);
		}
		
		if (ShoppingCart.getInstance().isCurrentlyTab()) {
			// While a tab is active, the cart item is expected to be a TabProduct; otherwise this
			// cast throws.
			TabProduct tabProduct = (TabProduct)shoppingCartItem;
			TabProductDao tabProductDao = new TabProductDao(this);
			tabProductDao.update(tabProduct);
			Tab tab = ShoppingCart.getInstance().getTab();
			TabDao tabDao = new TabDao(this, FetchType.EAGER);
			// The tab is reloaded eagerly before it is saved again.
			tab = tabDao.findOneByExample(tab);
			tabDao.update(tab);
		}
	}
	
	protected void changeDiningPreference() {
		// Any value other than DINE_IN, including none, switches to DINE_IN.
		if (ShoppingCart.getInstance().getDiningPreference() == DiningPreference.DINE_IN) {
			ShoppingCart.getInstance().setDiningPreference(DiningPreference.TO_GO);
		} else {
			ShoppingCart.getInstance().setDiningPreference(DiningPreference.DINE_IN);
		}
		
		// Only a local tab whose stored preference differs is written back.
		if (ShoppingCart.getInstance().isCurrentlyTab() &&
				ShoppingCart.getInstance().getTab().isLocal() &&
				ShoppingCart.getInstance().getTab().getDiningPreference() != ShoppingCart.getInstance().getDiningPreference()) {
			TabDao tabDao = new TabDao(this);
			Tab tab = ShoppingCart.getInstance().getTab();
			tab.setDiningPreference(ShoppingCart.getInstance().getDiningPreference());
			tabDao.update(tab);
		}
		
		// Portrait-only layouts show the preference on the image button; other layouts use the
		// text button.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			ibtnDiningPreference.setImageDrawable(
					getResources().getDrawable(ShoppingCart.getInstance().getDiningPreference().getDrawableResourceId()));
		} else {
			btnDiningPreference.setText(ShoppingCart.getInstance().getDiningPreference().getStringResourceId());
			if (ShoppingCart.getInstance().getDiningPreference() == DiningPreference.DINE_IN) {
				btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dine_in));
			} else {
				btnDiningPreference.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_to_go));
			}
		}
	}
}
