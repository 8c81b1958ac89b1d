/*
 * Shows a receipt-style summary once an order has been paid. The order travels as a parcelable
 * argument set by newInstance and is read back in onCreate. onCreateDialog inflates the layout,
 * binds the views through ButterKnife and fills in subtotal, tax, tip, custom fees, sponsor-funded
 * payments, multi-product discounts, surcharge, service fee, the total, the item list and branding
 * images. After the item adapter is set, a posted task splits the vertical space between the
 * products and payment sections according to item count. The host activity must implement
 * PaymentCompleteDialogListener, which onAttach checks, and onDismiss reports each dismissal to
 * it, whether from the dismiss button or from cancelling.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.OrderItemAdapter;
import com.garbevia.bestring.adapters.ShoppingCartCustomFeeAdapter;
import com.garbevia.bestring.daos.LocationGroupDao;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.PromotionImagePlacement;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.AppliedCustomFee;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.OrderPaymentSponsorLoadedFunds;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cloudtabs.CloudTabPayment;
import com.garbevia.bestring.utils.BrandingUtils;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment whose only data state is processedOrder; every bound view field stays null until
 * ButterKnife.bind runs in onCreateDialog.
 */
public class PaymentCompleteDialog extends DialogFragment {

    /**
     * Bundle key shared by newInstance, which writes the order, and onCreate, which reads it back;
     * both sides must use this same constant.
     */
    private static final String ARG_PROCESSED_ORDER = "processed_order";

    /**
     * The fields below are filled by ButterKnife from the layout inflated in onCreateDialog; each
     * id must exist in that layout with a matching view type, or binding throws.
     */
    @BindView(R.id.items_list) ListView itemsListView;
    @BindView(R.id.products_section_container) LinearLayout productsSectionContainer;
    @BindView(R.id.payment_details_section_container) LinearLayout paymentDetailsSectionContainer;
    @BindView(R.id.label_grand_total) TextView grandTotalLabelView;
    @BindView(R.id.round_up_donation_row) View roundUpDonationView;
    @BindView(R.id.round_up_donation) TextView roundUpDonationTextView;
    @BindView(R.id.grand_total) TextView grandTotalView;
    @BindView(R.id.subtotal) TextView subtotalView;
    @BindView(R.id.taxes) TextView taxesView;
    @BindView(R.id.row_tip) TableRow rowTip;
    @BindView(R.id.tip) TextView tipView;
    @BindView(R.id.row_coupon) TableRow rowCoupon;
    @BindView(R.id.coupon) TextView couponView;
    @BindView(R.id.row_service_fee) TableRow rowServiceFee;
    @BindView(R.id.service_fee) TextView serviceFeeView;
    @BindView(R.id.label_service_fee) TextView labelServiceFee;
    @BindView(R.id.custom_fee_list) ListView customFeesListView;
    @BindView(R.id.left_branding) ImageView imgLeftBranding;
    @BindView(R.id.right_branding) ImageView imgRightBranding;
    @BindView(R.id.banner_branding) ImageView imgBannerBranding;
    @BindView(R.id.payments_container) LinearLayout paymentsContainer;
    @BindView(R.id.row_surcharge_total) TableRow surchargeTotalRow;
    @BindView(R.id.surcharge_label) TextView labelSurcharge;
    @BindView(R.id.surcharge_total) TextView surchargeTotalView;
    @BindView(R.id.btn_dismiss) Button btnDismiss;

    /**
     * Set in onCreate and read again later by the task posted from setupDynamicHeightAllocation,
     * so it must stay set for as long as the views exist.
     */
    private Order processedOrder;
    // Use this instance of the interface to deliver action events
    private PaymentCompleteDialogListener mListener;

    /**
     * The methods that implement this interface can act on an dismissal
     */
    public interface PaymentCompleteDialogListener {
        /**
         * Invoked from onDismiss each time the dialog closes, whatever closed it.
         */
        void onPaymentCompleteDialogDismiss();
    }

    /**
     * Factory method
     *
     * @param processedOrder the order that has been paid
     * @return PaymentCompleteDialog
     */
    public static PaymentCompleteDialog newInstance(Order processedOrder) {
        PaymentCompleteDialog fragment = new PaymentCompleteDialog();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        // The order is kept in the arguments rather than in a field, so the framework can recreate
        // the fragment with its order after a configuration change.
        args.putParcelable(ARG_PROCESSED_ORDER, processedOrder);
        fragment.setArguments(args);

        return fragment;
    }

    // Override the Fragment.onAttach() method to instantiate the PaymentCompleteDialogListener
    @Override
    public void onAttach(Activity activity) {
        // Casting here makes a host without the interface fail as soon as it attaches, instead of
        // later when onDismiss calls the listener.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PaymentCompleteDialogListener so we can send events to the host
            mListener = (PaymentCompleteDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // The fragment must be created through newInstance, because otherwise there are no
        // arguments and this read has nothing to work on.
        processedOrder = bundle.getParcelable(ARG_PROCESSED_ORDER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog built at the end supplies the window
        // the view is placed into.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_payment_complete, null);

        // Must run before any bound view field is touched below.
        ButterKnife.bind(this, v);

        // Every amount on this screen, except the round-up donation, is formatted with the
        // currency of the shared ShoppingCart singleton, not a currency taken from the order.
        MenuCurrency menuCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();

        // Set receipt information
        subtotalView.setText(DisplayPriceFormatter.format(processedOrder.getSubtotal(), menuCurrency));
        taxesView.setText(DisplayPriceFormatter.format(processedOrder.getTaxesTotal(), menuCurrency));
        BigDecimal tip = processedOrder.getTip();
        // The tip row is made visible only for a positive tip; for zero its visibility stays
        // whatever the layout declares.
        if (tip.compareTo(BigDecimal.ZERO) > 0) {
            rowTip.setVisibility(View.VISIBLE);
            tipView.setText(DisplayPriceFormatter.format(tip, menuCurrency));
        }
        // Starts from the order's grand total; the loop below subtracts each sponsor-loaded funds
        // payment, so a grand total of 20.00 with one sponsor payment of 5.00 displays as 15.00.
        BigDecimal grandTotal = processedOrder.getGrandTotal();

        List<OrderPayment> sponsorLoadedFundsPayments = new ArrayList<>();
        // Sum of all payments that are not sponsor-loaded funds; it replaces the grand total on
        // screen only when hasRounding ends up true.
        BigDecimal grandTotalWithRounding = BigDecimal.ZERO;
        boolean hasRounding = false;

        // Multi-product discounts also come from the ShoppingCart singleton rather than from the
        // order.
        List<DisplayMultiProductDiscountPromotion> displayMultiProductDiscountPromotions = ShoppingCart.getInstance().getAppliedMultiProductDiscountPromotions();

        // Payment information
        for (OrderPayment orderPayment : processedOrder.getPayments()) {
            // Separate out payments based on type
            if (orderPayment.getType() == TenderType.SPONSOR_LOADED_FUNDS) {
                // Sponsor-loaded funds payments are collected so they can be listed as separate
                // rows further down.
                sponsorLoadedFundsPayments.add(orderPayment);
                grandTotal = grandTotal.subtract(orderPayment.getAmount());
            } else {
                // hasRounding turns true as soon as any one payment has a non-zero coin rounded
                // amount and never resets, so one rounded payment switches the whole total
                // display.
                if (orderPayment.getCoinRoundedAmount().compareTo(BigDecimal.ZERO) != 0) {
                    // A coin rounded payment means the rounded total is shown instead of the grand total
                    grandTotalWithRounding = grandTotalWithRounding.add(orderPayment.getAmount());
                    hasRounding = true;
                } else {
                    // No rounding on this payment
                    grandTotalWithRounding = grandTotalWithRounding.add(orderPayment.getAmount());
                }
            }
        }

        // Populate custom fees
        ArrayList<AppliedCustomFee> appliedCustomFees = processedOrder.getCustomFees();
        // With a null fee list the custom fee list gets no adapter and so shows no rows.
        if (appliedCustomFees != null) {
            ShoppingCartCustomFeeAdapter customFeesAdapter =
                    new ShoppingCartCustomFeeAdapter(getActivity(), R.layout.item_payment_complete_custom_fee, appliedCustomFees);
            customFeesListView.setAdapter(customFeesAdapter);
        }

        // Add sponsor loaded funds information
        if (sponsorLoadedFundsPayments.size() > 0) {
            // The container is cleared before the sponsor rows are added, so each sponsor payment
            // appears once; the discount rows further down are appended after these without
            // clearing.
            paymentsContainer.setVisibility(View.VISIBLE);
            paymentsContainer.removeAllViews();
            for (OrderPayment orderPayment : sponsorLoadedFundsPayments) {
                // Inflated against the container but not attached, so the row takes the
                // container's layout params while addView below does the attaching.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_payment_complete_payment, paymentsContainer, false);

                TextView paymentLabel = view.findViewById(R.id.label);
                TextView paymentAmount = view.findViewById(R.id.amount);
                // A row whose layout lacks either text view is still added, just left without
                // text.
                if (paymentLabel != null && paymentAmount != null) {
                    paymentLabel.setText(getPaymentDisplayName(orderPayment));
                    paymentAmount.setText(DisplayPriceFormatter.format(orderPayment.getAmount(), menuCurrency));
                }

                paymentsContainer.addView(view);
            }
        } else {
            // Hidden when there are no sponsor payments, but the discount block below may make it
            // visible again.
            paymentsContainer.setVisibility(View.GONE);
        }

        if (displayMultiProductDiscountPromotions != null && !displayMultiProductDiscountPromotions.isEmpty()) {
            List<DisplayMultiProductDiscountPromotion> actualDisplayMultiProductDiscountPromotions = new ArrayList<>();
            for (DisplayMultiProductDiscountPromotion displayMultiProductDiscountPromotion : displayMultiProductDiscountPromotions) {
                // Only promotions with a non-null, positive cached discount are kept, so a null or
                // zero discount produces no row.
                if (displayMultiProductDiscountPromotion.getCachedDiscountAmount() != null && displayMultiProductDiscountPromotion.getCachedDiscountAmount().compareTo(BigDecimal.ZERO) > 0) {
                    actualDisplayMultiProductDiscountPromotions.add(displayMultiProductDiscountPromotion);
                }
            }

            if (!actualDisplayMultiProductDiscountPromotions.isEmpty()) {
                // Add multi product discount
                paymentsContainer.setVisibility(View.VISIBLE);
                for (DisplayMultiProductDiscountPromotion displayMultiProductDiscountPromotion : actualDisplayMultiProductDiscountPromotions) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_payment_complete_payment, paymentsContainer, false);

                    TextView paymentLabel = view.findViewById(R.id.label);
                    TextView paymentAmount = view.findViewById(R.id.amount);
                    if (paymentLabel != null && paymentAmount != null) {
                        // getMultiProductDiscountPromotion must return non-null here; only a null
                        // name falls back to the generic label.
                        String label = displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getName();
                        if (label == null) {
                            label = getString(R.string.generic_label, "Multi Product Discount");
                        }
                        paymentLabel.setText(label);
                        // The discount is held as a positive amount, so the minus sign is prefixed
                        // for display; 2.50 shows as "-" followed by the formatted 2.50.
                        paymentAmount.setText("-" + DisplayPriceFormatter.format(displayMultiProductDiscountPromotion.getCachedDiscountAmount(), menuCurrency));
                    }

                    paymentsContainer.addView(view);
                }
            }
        }

        // The surcharge row, with its branded label, appears only for a positive surcharge total.
        if (processedOrder.getSurchargeTotal().compareTo(BigDecimal.ZERO) > 0) {
            surchargeTotalRow.setVisibility(View.VISIBLE);
            labelSurcharge.setText(BrandingUtils.getSurchargeLabel(getActivity()));
            surchargeTotalView.setText(DisplayPriceFormatter.format(processedOrder.getSurchargeTotal(), menuCurrency));
        }

        // With any rounded payment the label switches to the rounded total and shows the summed
        // payments; otherwise it shows grandTotal after the sponsor payments were taken off.
        if (hasRounding) {
            // Display rounded total
            grandTotalLabelView.setText(R.string.label_rounded_total);
            grandTotalView.setText(DisplayPriceFormatter.format(grandTotalWithRounding, menuCurrency));
        } else {
            // Display total
            grandTotalLabelView.setText(R.string.label_total);
            grandTotalView.setText(DisplayPriceFormatter.format(grandTotal, menuCurrency));
        }

        // Service Fee
        if (processedOrder.getServiceFeeRate() > 0) {
            rowServiceFee.setVisibility(View.VISIBLE);
            labelServiceFee.setText(getString(R.string.label_service_fee_rate, processedOrder.getServiceFeeRate()));
            serviceFeeView.setText(DisplayPriceFormatter.format(processedOrder.getServiceFee(), menuCurrency));
        }

        // Get the current location group to display cash discount name if needed
        SharedPreferences sp = getActivity().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        LocationGroupDao locationGroupDao = new LocationGroupDao(getActivity());
        LocationGroup locationGroupExample = new LocationGroup();
        locationGroupExample.setId(sp.getLong("com.garbevia.bestring.pref.LOCATION_GROUP_ID", 0));
        LocationGroup locationGroup = locationGroupDao.findOneByExample(locationGroupExample);
        String cashDiscountName = getString(R.string.discount_type_cash_discount);

        // The custom display name replaces the default only when the group enables it.
        if (locationGroup != null && locationGroup.isCashDiscountDisplayNameEnabled()) {
            cashDiscountName = locationGroup.getCashDiscountDisplayName();
        }

        // Prepare order items adapter
        OrderItemAdapter orderItemAdapter =
                new OrderItemAdapter(getActivity(), R.layout.item_order_item, processedOrder.getItems() != null ? processedOrder.getItems() : new ArrayList<>(), cashDiscountName, true);
        // The height split set up next depends on the item count, so it follows the adapter
        // assignment.
        itemsListView.setAdapter(orderItemAdapter);

        // Set up dynamic height allocation
        setupDynamicHeightAllocation();

        // Round Up Donations
        if(processedOrder.getRoundUpDonationTotal().compareTo(BigDecimal.ZERO) > 0) {
            // This amount is always formatted as USD, unlike the others, which use the cart
            // currency.
            roundUpDonationView.setVisibility(View.VISIBLE);
            roundUpDonationTextView.setText(DisplayPriceFormatter.format(processedOrder.getRoundUpDonationTotal(), MenuCurrency.USD));
        } else {
            roundUpDonationView.setVisibility(View.GONE);
        }

        // Show branding if necessary
        if (getActivity().getResources().getBoolean(R.bool.portrait_only) || BrandingUtils.useBanner(getActivity())) {
            // On portrait-only devices or with banner branding, the promotion image is chosen in
            // this order: matched sponsor-loaded funds, then matched item token, then unmatched
            // sponsor-loaded funds, then unmatched item token.
            String bannerPromotionImageUrl = null;
            if (processedOrder.getSponsorLoadedFundsPromotion() != null && processedOrder.getSponsorLoadedFundsPromotion().isMatched()) {
                bannerPromotionImageUrl = processedOrder.getSponsorLoadedFundsPromotion().getPromotionImage(PromotionImagePlacement.THANK_YOU_SCREEN_MATCH_SPONSOR);
            } else if (processedOrder.getItemTokenPromotion() != null && processedOrder.getItemTokenPromotion().isMatched()) {
                bannerPromotionImageUrl = processedOrder.getItemTokenPromotion().getPromotionImage(PromotionImagePlacement.THANK_YOU_SCREEN_MATCH_SPONSOR);
            } else if (processedOrder.getSponsorLoadedFundsPromotion() != null && !processedOrder.getSponsorLoadedFundsPromotion().isMatched()) {
                bannerPromotionImageUrl = processedOrder.getSponsorLoadedFundsPromotion().getPromotionImage(PromotionImagePlacement.THANK_YOU_SCREEN_MISMATCH_SPONSOR);
            } else if (processedOrder.getItemTokenPromotion() != null && !processedOrder.getItemTokenPromotion().isMatched()) {
                bannerPromotionImageUrl = processedOrder.getItemTokenPromotion().getPromotionImage(PromotionImagePlacement.THANK_YOU_SCREEN_MISMATCH_SPONSOR);
            }
            // The location group's base64 brand image fills the banner only when no promotion
            // image was chosen; a URL that fails to load shows the placeholder drawable instead.
            if (bannerPromotionImageUrl != null) {
                imgBannerBranding.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(bannerPromotionImageUrl)
                        .error(R.drawable.placeholder_image_product)
                        .into(imgBannerBranding);
            } else if (locationGroup != null && locationGroup.getThankYouScreenBrand() != null && !locationGroup.getThankYouScreenBrand().isEmpty()) {
                String base64Image = locationGroup.getThankYouScreenBrand();
                try {
                    // Visibility is changed only after decoding succeeds, so a decode failure is
                    // logged and leaves the banner as it was.
                    Bitmap bitmap = BrandingUtils.getImgAsBitmap(base64Image);
                    // Display at the banner
                    imgBannerBranding.setVisibility(View.VISIBLE);
                    imgBannerBranding.setImageBitmap(bitmap);
                } catch (IOException ie) {
                    Log.e("PaymentCompleteDialog", "Unable to print thank you screen brand", ie);
                }
            }
        } else {
            // Outside the banner layout the same decoded bitmap is shown on both the left and the
            // right.
            if (locationGroup != null && locationGroup.getThankYouScreenBrand() != null && !locationGroup.getThankYouScreenBrand().isEmpty()) {
                String base64Image = locationGroup.getThankYouScreenBrand();
                try {
                    Bitmap bitmap = BrandingUtils.getImgAsBitmap(base64Image);
                    // Display both on left and right
                    imgLeftBranding.setVisibility(View.VISIBLE);
                    imgLeftBranding.setImageBitmap(bitmap);
                    imgRightBranding.setVisibility(View.VISIBLE);
                    imgRightBranding.setImageBitmap(bitmap);
                } catch (IOException ie) {
                    Log.e("PaymentCompleteDialog", "Unable to print thank you screen brand", ie);
                }
            }
        }

        // The dismiss button appears only on portrait-only devices; elsewhere the dialog is closed
        // by cancelling it.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Show button
            btnDismiss.setVisibility(View.VISIBLE);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelable, so back or a touch outside also closes the dialog, which still reaches
        // onDismiss and the listener.
        builder.setView(v)
                .setCancelable(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @OnClick(R.id.btn_dismiss)
    void onDismissClick() {
        // Goes through DialogFragment.dismiss, which leads to onDismiss and so to the host
        // callback.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Relies on mListener having been set in onAttach; the host is told only after the base
        // class has handled the dismissal.
        mListener.onPaymentCompleteDialogDismiss();
    }

    /**
     * Builds a row label with the generic_label format: sponsor name for sponsor-loaded funds,
     * promotion name for a cloud tab payment carrying multi-product discount information, and the
     * tender type's display name whenever those are missing or the payment is another type.
     */
    private String getPaymentDisplayName(OrderPayment orderPayment) {
        if (orderPayment instanceof OrderPaymentSponsorLoadedFunds) {
            OrderPaymentSponsorLoadedFunds orderPaymentSponsorLoadedFunds = (OrderPaymentSponsorLoadedFunds) orderPayment;
            // getSponsorLoadedFundsInformation must not return null for sponsor payments; only the
            // sponsor name may be null.
            String preferredSponsorDisplayName = orderPaymentSponsorLoadedFunds.getSponsorLoadedFundsInformation().getSponsorName();
            if (preferredSponsorDisplayName != null) {
                return getString(R.string.generic_label, preferredSponsorDisplayName);
            } else {
                return getString(R.string.generic_label, orderPayment.getType().getDisplayName());
            }
        } else if (orderPayment instanceof CloudTabPayment) {
            CloudTabPayment cloudTabPayment = (CloudTabPayment) orderPayment;
            if (cloudTabPayment.getMultiProductDiscountInformation() != null) {
                String promotionName = cloudTabPayment.getMultiProductDiscountInformation().getPromotionName();
                if (promotionName != null) {
                    return getString(R.string.generic_label, promotionName);
                } else {
                    return getString(R.string.generic_label, orderPayment.getType().getDisplayName());
                }
            } else {
                return getString(R.string.generic_label, orderPayment.getType().getDisplayName());
            }
        }

        return getString(R.string.generic_label, orderPayment.getType().getDisplayName());
    }

    /**
     * Setup dynamic height allocation between products section and payment details section
     */
    private void setupDynamicHeightAllocation() {
        // Posted to the list so the sizing runs later on the UI thread instead of inside
        // onCreateDialog; calculateSingleItemHeight reads the list width, which is only known
        // after layout.
        itemsListView.post(new Runnable() {
            @Override
            public void run() {
                int itemCount = processedOrder.getItems() != null ? processedOrder.getItems().size() : 0;

                // Zero to two items keep natural heights, and a null list counts as zero; three or
                // more items give the products section a fixed height.
                if (itemCount <= 2) {
                    // Standard allocation for few items
                    setupProductsSectionForFewItems();
                } else {
                    // Dynamic height allocation based on item content
                    setupProductsSectionForManyItems();
                }
            }
        });
    }

    /**
     * Set up UI for products section when there are few items (<= 2)
     */
    private void setupProductsSectionForFewItems() {
        // Products section: wrap_content height with weight 0
        LinearLayout.LayoutParams productsSectionParams =
            (LinearLayout.LayoutParams) productsSectionContainer.getLayoutParams();
        // Wrap content with no weight on both sections, so each takes only the height its content
        // needs.
        productsSectionParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        productsSectionParams.weight = 0;
        productsSectionContainer.setLayoutParams(productsSectionParams);

        // Payment details section: wrap_content height with weight 0
        LinearLayout.LayoutParams paymentSectionParams =
            (LinearLayout.LayoutParams) paymentDetailsSectionContainer.getLayoutParams();
        paymentSectionParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        paymentSectionParams.weight = 0;
        paymentDetailsSectionContainer.setLayoutParams(paymentSectionParams);
    }

    /**
     * Set up UI for products section when there are many items (> 2) at dialog level
     */
    private void setupProductsSectionForManyItems() {
        // Calculate single item height
        int singleItemHeight = calculateSingleItemHeight();

        // Set products section height to accommodate ~2.5 items
        LinearLayout.LayoutParams productsSectionParams =
            (LinearLayout.LayoutParams) productsSectionContainer.getLayoutParams();
        // Fixed at two and a half measured item heights, truncated by the cast: 120 px gives 300
        // px, and 101 px gives 252 rather than 252.5.
        productsSectionParams.height = (int) (singleItemHeight * 2.5);
        productsSectionContainer.setLayoutParams(productsSectionParams);

        // Set payment details section to use remaining space
        LinearLayout.LayoutParams paymentSectionParams =
            (LinearLayout.LayoutParams) paymentDetailsSectionContainer.getLayoutParams();
        // Zero height with weight 1 gives the payment section whatever height the parent
        // LinearLayout has left after the fixed products section.
        paymentSectionParams.height = 0; // Use weight
        paymentSectionParams.weight = 1;
        paymentDetailsSectionContainer.setLayoutParams(paymentSectionParams);
    }

    /**
     * Calculate the height of a single order item
     * @return Height of one order item in pixels
     */
    private int calculateSingleItemHeight() {
        // Inflate a temporary order item view to measure its height
        View tempView = LayoutInflater.from(getActivity()).inflate(R.layout.item_order_item, null);

        // Measure with the width of the ListView
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            itemsListView.getWidth(), View.MeasureSpec.EXACTLY);
        // Width is fixed to the list's current width so text wraps as in a real row, while
        // UNSPECIFIED height lets the row report its full natural height.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            0, View.MeasureSpec.UNSPECIFIED);

        tempView.measure(widthMeasureSpec, heightMeasureSpec);

        // The height of one row only; the list's dividers and padding are not included.
        return tempView.getMeasuredHeight();
    }
}
