/*
 * Shows a non-cancelable dialog where the tip for one OrderPayment is chosen by a preset amount, a
 * percentage of the order total, a typed amount or a clear button. The grand total, including any
 * surcharge, and the OK button's enabled state are recomputed after each change. A factory packs
 * the payment, tip settings, optional cap and promotions into arguments, and onCreate unpacks
 * them. onCreateDialog then binds the views, works out the tip-free order total, fills the
 * buttons, and sets up the receipt options and a banner image. Each preset handler zeroes the tip
 * through resetTip, adds its own amount and calls refreshAmounts, so paymentTip and
 * calculatedPaymentAmountBeforeSurcharge stay in step; OK and Cancel report back through
 * TipDialogListener on the host activity.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.PromotionImagePlacement;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.LocationGroup;
import com.garbevia.bestring.models.OrderPayment;
import com.garbevia.bestring.models.ReceiptOptions;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.TipSettings;
import com.garbevia.bestring.models.cashlessapp.ItemTokenPromotion;
import com.garbevia.bestring.models.cashlessapp.SponsorLoadedFundsPromotion;
import com.garbevia.bestring.printutils.ReceiptPrinterManager;
import com.garbevia.bestring.utils.BrandingUtils;
import com.garbevia.bestring.utils.Constants;
import com.garbevia.bestring.utils.DisplayPriceFormatter;
import com.garbevia.bestring.utils.FirebaseLogUtils;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TipDialog extends DialogFragment implements TextWatcher, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = TipDialog.class.getCanonicalName();
    /**
     * Bundle keys written by the two factories and read back in onCreate and onCreateDialog.
     */
    private static final String ARG_SPONSORSHIP = "sponsorship";
    private static final String ARG_SPONSOR_NAME = "sponsor_name";
    private static final String ARG_PAYMENT = "payment";
    private static final String ARG_MAX_TIP = "max_tip";
    private static final String ARG_SUBTOTAL = "subtotal";
    private static final String ARG_TIP_SETTINGS = "tip_settings";
    private static final String ARG_SPONSOR_LOADED_FUNDS_PROMOTION = "sponsor_loaded_funds_promotion";
    private static final String ARG_ITEM_TOKEN_PROMOTION = "item_token_promotion";
    private static final String ARG_DISPLAY_ITEM_TOKEN_WINDOW_IF_AVAILABLE = "display_item_token_window_if_available";

    /**
     * Fallbacks used when the tip settings do not supply exactly three values; amounts are whole
     * currency units and percentages are whole percent.
     */
    private static final int[] DEFAULT_TIP_AMOUNTS = new int[]{1, 5, 10};
    private static final int[] DEFAULT_PERCENTAGES = new int[]{15, 20, 25};


    @BindView(R.id.tip_amount)
    EditText inputTip;
    @BindView(R.id.btn_ok)
    Button positiveButton;
    @BindView(R.id.btn_first_amount)
    Button btnFirstAmount;
    @BindView(R.id.btn_second_amount)
    Button btnSecondAmount;
    @BindView(R.id.btn_third_amount)
    Button btnThirdAmount;
    @BindView(R.id.btn_second_percentage)
    RelativeLayout btnSecondPercentage;
    @BindView(R.id.btn_third_percentage)
    RelativeLayout btnThirdPercentage;
    @BindView(R.id.btn_custom)
    Button btnCustom;
    @BindView(R.id.btn_clear)
    Button btnClear;
    @BindView(R.id.btn_first_percentage)
    RelativeLayout btnFirstPercentage;
    @BindView(R.id.custom_tip_holder)
    LinearLayout customTipHolder;

    @BindView(R.id.grand_total)
    TextView grandTotalView;
    @BindView(R.id.label_amount)
    TextView labelAmount;
    @BindView(R.id.banner_branding)
    ImageView imgBannerBranding;

    @BindView(R.id.first_percentage_amount)
    TextView firstPercentageAmountView;
    @BindView(R.id.first_percentage)
    TextView firstPercentageView;
    @BindView(R.id.second_percentage_amount)
    TextView secondPercentageAmountView;
    @BindView(R.id.second_percentage)
    TextView secondPercentageView;
    @BindView(R.id.third_percentage_amount)
    TextView thirdPercentageAmountView;
    @BindView(R.id.third_percentage)
    TextView thirdPercentageView;

    @BindView(R.id.print_options)
    RadioGroup printOptionsRadioGroup;
    @BindView(R.id.option_print)
    RadioButton optionPrint;
    @BindView(R.id.option_no_receipt)
    RadioButton optionNoReceipt;
    @BindView(R.id.option_email)
    RadioButton optionEmail;

    @BindView(R.id.email_layout)
    LinearLayout emailLayout;
    @BindView(R.id.email_address_input)
    EditText emailAddressInput;
    @BindView(R.id.email_address_text)
    TextView emailAddressView;

    /**
     * Host activity, captured in onAttach by a cast; it receives the chosen tip or the
     * cancellation.
     */
    private TipDialogListener mListener;
    private OrderPayment mPayment;
    /**
     * Tip-free order total, fixed once in onCreateDialog; it is the base for every percentage
     * button and for the tip-exceeds-order check on OK.
     */
    private BigDecimal orderTotalWithoutTip;
    /**
     * Running total shown as the grand total before any surcharge; every tip change rewrites it
     * together with paymentTip.
     */
    private BigDecimal calculatedPaymentAmountBeforeSurcharge;
    /**
     * Tip currently chosen; it starts from the payment's existing tip and is the amount OK hands
     * to the listener.
     */
    private BigDecimal paymentTip;
    /**
     * Last preset or clear button pressed, used to ignore a repeat tap on the same button; it is
     * set to null after manual entry so that any preset can be applied again.
     */
    private View selectedButton = null;
    /**
     * Flips on repeated clear taps so that a tap on an already active clear button does not run
     * the reset a second time; see onBtnClearClick.
     */
    private boolean btnClearSelected = false;
    /**
     * Last normalised manual entry, kept as two decimals with a dot, so that new BigDecimal in
     * afterTextChanged can parse it.
     */
    private String customTip = "0.00";
    private MenuCurrency mCurrency;
    /**
     * Optional cap on the tip, where null means no cap; over the cap the OK button is disabled and
     * a toast may appear.
     */
    private BigDecimal maxTip;
    private TipSettings tipSettings;
    /**
     * Preset amounts and percentages, resolved in onCreate from the settings or from the defaults.
     */
    private BigDecimal tipAmount1;
    private BigDecimal tipAmount2;
    private BigDecimal tipAmount3;
    private int percentage1;
    private int percentage2;
    private int percentage3;
    private SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion;
    private ItemTokenPromotion itemTokenPromotion;
    private boolean displayItemTokenWindowIfAvailable;

    /**
     * Builds the dialog without subtotal or sponsorship arguments, so onCreateDialog uses zero for
     * both and takes the order total from the payment.
     */
    public static TipDialog newInstance(TipSettings tipSettings,
                                        OrderPayment payment, BigDecimal maxTip,
                                        SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion,
                                        ItemTokenPromotion itemTokenPromotion,
                                        boolean displayItemTokenWindowIfAvailable) {
        TipDialog f = new TipDialog();
        // Back-press and outside-touch cancel are turned off, which leaves the Cancel button as
        // the way out.
        f.setCancelable(false);
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        args.putParcelable(ARG_TIP_SETTINGS, tipSettings);
        args.putSerializable(ARG_MAX_TIP, maxTip);
        args.putParcelable(ARG_SPONSOR_LOADED_FUNDS_PROMOTION, sponsorLoadedFundsPromotion);
        args.putParcelable(ARG_ITEM_TOKEN_PROMOTION, itemTokenPromotion);
        args.putBoolean(ARG_DISPLAY_ITEM_TOKEN_WINDOW_IF_AVAILABLE, displayItemTokenWindowIfAvailable);
        f.setArguments(args);

        return f;
    }

    /**
     * Same as the other factory but also stores a subtotal and a sponsorship; when both are
     * positive, that subtotal becomes the tip-free order total in place of the one taken from the
     * payment.
     */
    @SuppressWarnings("unused")
    public static TipDialog newInstance(TipSettings tipSettings,
                                        OrderPayment payment, BigDecimal subtotal,
                                        String sponsorName, BigDecimal sponsorship,
                                        BigDecimal maxTip,
                                        SponsorLoadedFundsPromotion sponsorLoadedFundsPromotion,
                                        ItemTokenPromotion itemTokenPromotion,
                                        boolean displayItemTokenWindowIfAvailable) {
        TipDialog f = new TipDialog();
        f.setCancelable(false);
        Bundle args = new Bundle();
        args.putParcelable(ARG_PAYMENT, payment);
        args.putParcelable(ARG_TIP_SETTINGS, tipSettings);
        args.putSerializable(ARG_SUBTOTAL, subtotal);
        args.putString(ARG_SPONSOR_NAME, sponsorName);
        args.putSerializable(ARG_SPONSORSHIP, sponsorship);
        args.putSerializable(ARG_MAX_TIP, maxTip);
        args.putParcelable(ARG_SPONSOR_LOADED_FUNDS_PROMOTION, sponsorLoadedFundsPromotion);
        args.putParcelable(ARG_ITEM_TOKEN_PROMOTION, itemTokenPromotion);
        args.putBoolean(ARG_DISPLAY_ITEM_TOKEN_WINDOW_IF_AVAILABLE, displayItemTokenWindowIfAvailable);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present and the tip settings non-null, since neither has a
        // fallback.
        tipSettings = getArguments().getParcelable(ARG_TIP_SETTINGS);
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
        maxTip = (BigDecimal) getArguments().getSerializable(ARG_MAX_TIP);

        // An array that is null or not exactly three long is replaced as a whole, so a two-element
        // array yields 1, 5 and 10.
        int[] tipAmounts = tipSettings.getAmountValues();
        if (tipAmounts == null || tipAmounts.length != 3) {
            tipAmounts = DEFAULT_TIP_AMOUNTS;
        }
        tipAmount1 = new BigDecimal(tipAmounts[0]);
        tipAmount2 = new BigDecimal(tipAmounts[1]);
        tipAmount3 = new BigDecimal(tipAmounts[2]);

        // Same rule for percentages: anything other than three values falls back to 15, 20 and 25.
        int[] tipPercentages = tipSettings.getPercentageValues();
        if (tipPercentages == null || tipPercentages.length != 3) {
            tipPercentages = DEFAULT_PERCENTAGES;
        }
        percentage1 = tipPercentages[0];
        percentage2 = tipPercentages[1];
        percentage3 = tipPercentages[2];

        // Either promotion may be null; onCreateDialog checks each one before choosing a banner.
        sponsorLoadedFundsPromotion = getArguments().getParcelable(ARG_SPONSOR_LOADED_FUNDS_PROMOTION);
        itemTokenPromotion = getArguments().getParcelable(ARG_ITEM_TOKEN_PROMOTION);
        displayItemTokenWindowIfAvailable = getArguments().getBoolean(ARG_DISPLAY_ITEM_TOKEN_WINDOW_IF_AVAILABLE);
        FirebaseLogUtils.getInstance().logEvent("TipDialog_onCreate");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseLogUtils.getInstance().logEvent("TipDialog_onCreateDialog");
        // The view is inflated without a parent because the AlertDialog builder attaches it later.
        LayoutInflater i = getActivity().getLayoutInflater();
        View v = i.inflate(R.layout.dialog_tip, null);

        // Binds the @BindView fields and @OnClick handlers to this inflated layout; the view
        // accesses below rely on it.
        ButterKnife.bind(this, v);

        mCurrency = ShoppingCart.getInstance().getShoppingCartCurrency();

        // Starts from the tip already on the payment, so an earlier tip is shown and counted.
        paymentTip = mPayment.getTip();

        // This argument is absent when the first factory was used, and zero is then used for both
        // subtotal and sponsorship.
        BigDecimal subtotal = (BigDecimal) getArguments().getSerializable(ARG_SUBTOTAL);
        if (subtotal == null) {
            subtotal = BigDecimal.ZERO;
        }
        BigDecimal sponsorship = (BigDecimal) getArguments().getSerializable(ARG_SPONSORSHIP);
        if (sponsorship == null) {
            sponsorship = BigDecimal.ZERO;
        }

        calculatedPaymentAmountBeforeSurcharge = mPayment.getTotalBeforeSurcharge();
        // For example, a total before surcharge of 23.00 with a tip of 3.00 gives 20.00, while a
        // subtotal of 18.00 with a sponsorship of 5.00 passed in gives 18.00.
        if (subtotal.compareTo(BigDecimal.ZERO) > 0 && sponsorship.compareTo(BigDecimal.ZERO) > 0) {
            orderTotalWithoutTip = subtotal;
        } else {
            orderTotalWithoutTip = calculatedPaymentAmountBeforeSurcharge.subtract(paymentTip);
        }

        refreshAmounts(); // for display GRAND TOTAL (including surcharge if applicable)

        // percentage tip amounts
        BigDecimal percentagetAmount = orderTotalWithoutTip.multiply(new BigDecimal(percentage1)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        // Each label shows that percentage of the tip-free total rounded half up to cents, so 15%
        // of 12.34 is 1.851, shown as 1.85; the click handlers recompute the same figure.
        firstPercentageAmountView.setText(DisplayPriceFormatter.format(percentagetAmount, ShoppingCart.getInstance().getShoppingCartCurrency()));
        firstPercentageView.setText(getString(R.string.percentage_amount, percentage1));

        percentagetAmount = orderTotalWithoutTip.multiply(new BigDecimal(percentage2)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        secondPercentageAmountView.setText(DisplayPriceFormatter.format(percentagetAmount, ShoppingCart.getInstance().getShoppingCartCurrency()));
        secondPercentageView.setText(getString(R.string.percentage_amount, percentage2));

        percentagetAmount = orderTotalWithoutTip.multiply(new BigDecimal(percentage3)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);
        thirdPercentageAmountView.setText(DisplayPriceFormatter.format(percentagetAmount, ShoppingCart.getInstance().getShoppingCartCurrency()));
        thirdPercentageView.setText(getString(R.string.percentage_amount, percentage3));

        // cash amounts in $x increments
        btnFirstAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount1.intValue()));
        btnSecondAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount2.intValue()));
        btnThirdAmount.setText(getString(R.string.cash_amount_no_decimals, tipAmount3.intValue()));

        // Each group of buttons is shown or hidden as a block by its settings flag; the percentage
        // block may be hidden again below when no order total is known.
        if (tipSettings.isAmountButtonsEnabled()) {
            btnFirstAmount.setVisibility(View.VISIBLE);
            btnSecondAmount.setVisibility(View.VISIBLE);
            btnThirdAmount.setVisibility(View.VISIBLE);
        } else {
            btnFirstAmount.setVisibility(View.GONE);
            btnSecondAmount.setVisibility(View.GONE);
            btnThirdAmount.setVisibility(View.GONE);
        }

        if (tipSettings.isPercentageButtonsEnabled()) {
            btnFirstPercentage.setVisibility(View.VISIBLE);
            btnSecondPercentage.setVisibility(View.VISIBLE);
            btnThirdPercentage.setVisibility(View.VISIBLE);
        } else {
            btnFirstPercentage.setVisibility(View.GONE);
            btnSecondPercentage.setVisibility(View.GONE);
            btnThirdPercentage.setVisibility(View.GONE);
        }

        // The field is seeded with "0.00" before the watcher is attached, so the seeding does not
        // count as an edit. A positive existing tip is then written through the watcher, which
        // reformats it: 2.50 stays 2.50, sets customTip and paymentTip, and clears selectedButton.
        if (tipSettings.isManualEntryButtonsEnabled()) {
            btnCustom.setVisibility(View.VISIBLE);
            inputTip.setText(customTip);
            inputTip.addTextChangedListener(this);
            if (paymentTip.compareTo(BigDecimal.ZERO) > 0) {
                inputTip.setText(String.valueOf(paymentTip));
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            btnCustom.setVisibility(View.INVISIBLE);
        }

        // This overrides the percentage settings flag applied above.
        if (orderTotalWithoutTip.compareTo(BigDecimal.ZERO) <= 0) {
            // Disable percentages if we do not know the subtotal
            btnFirstPercentage.setVisibility(View.GONE);
            btnSecondPercentage.setVisibility(View.GONE);
            btnThirdPercentage.setVisibility(View.GONE);
        }

        // open loop and patron loaded funds show the payment's email instead of the receipt options
        boolean isEmailForced = mPayment.getType() == TenderType.OPEN_LOOP
                || mPayment.getType() == TenderType.PATRON_LOADED_FUNDS;
        // For these tenders the payment's own email is displayed as text; the radio group is not
        // made visible here and no email watcher is attached.
        if (isEmailForced) {
            emailLayout.setVisibility(View.VISIBLE);
            emailAddressView.setVisibility(View.VISIBLE);
            emailAddressView.setText(mPayment.getEmail());
        } else if (mPayment.getType() != null) {

            // A receipt choice is offered only when the payment has a tender type.
            printOptionsRadioGroup.setVisibility(View.VISIBLE);

            // Fills the input with any email already on the payment; the watcher is attached
            // afterwards, so this prefill does not change the OK button.
            if (mPayment.getEmail() != null) {
                emailAddressInput.setText(mPayment.getEmail());
            }
            emailAddressInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An empty address disables OK at once; any other text goes through the full
                    // check, which also applies the tip cap.
                    int length = editable.length();
                    if (length == 0) {
                        positiveButton.setEnabled(false);
                    } else {
                        updatePositiveButtonStatus();
                    }
                }
            });

            // Records whether print can be offered, so that a PRINT default can fall back to no
            // receipt.
            boolean isPrintingOn = false;
            // Without a menu no receipt default is applied and print visibility stays as laid out.
            if (ShoppingCart.getInstance().getMenu() != null) {
                ReceiptOptions receiptOptions = ShoppingCart.getInstance().getMenu().getReceiptOptions();
                // Print is offered when a printer is configured and receipts are enabled. The
                // tender must also be printable, or be a CREDIT_DIP payment where either dip is
                // printable or swipe is both enabled and printable.
                if (ReceiptPrinterManager.isPrinterConfigured(getActivity())
                        && receiptOptions.isEnabled() && (receiptOptions.getPrintableTenders().contains(mPayment.getType())
                        || (mPayment.getType() == TenderType.CREDIT_DIP
                        && (receiptOptions.getPrintableTenders().contains(TenderType.CREDIT_DIP)
                        || (ShoppingCart.getInstance().getMenu().getTenderTypes().getCredit().getSwipe().isEnabled()
                        && receiptOptions.getPrintableTenders().contains(TenderType.CREDIT_SWIPE)))))) {
                    optionPrint.setVisibility(View.VISIBLE);
                    isPrintingOn = true;
                } else {
                    optionPrint.setVisibility(View.GONE);
                }
                // These defaults are checked before the group listener is attached, so they
                // trigger no keyboard toggling and no OK update.
                switch (receiptOptions.getDefaultReceiptType()) {
                    case NO_RECEIPT:
                        optionNoReceipt.setChecked(true);
                        break;
                    case PRINT:
                        if (isPrintingOn) {
                            optionPrint.setChecked(true);
                        } else {
                            optionNoReceipt.setChecked(true);
                        }
                        break;
                    // The email default reveals the input here because onCheckedChanged is not
                    // listening yet.
                    case EMAIL:
                        optionEmail.setChecked(true);
                        emailLayout.setVisibility(View.VISIBLE);
                        emailAddressInput.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Attached only after the defaults, so from now on only user choices reach
            // onCheckedChanged.
            printOptionsRadioGroup.setOnCheckedChangeListener(this);
            // refreshAmounts ran before the receipt default was chosen, so an email default with
            // an invalid or empty prefill has to disable OK here.
            if (optionEmail.isChecked()) {
                String emailAddres = emailAddressInput.getText().toString();
                if (!Patterns.EMAIL_ADDRESS.matcher(emailAddres).matches()) {
                    // Disable OK button.
                    positiveButton.setEnabled(false);
                }
            }
        }

        // Banner source in order of preference: a matched sponsor-funds promotion, a matched
        // item-token promotion, an unmatched sponsor-funds one, an unmatched item-token one, and
        // finally the location group's tip-screen brand image.
        LocationGroup info = BrandingUtils.getLocationGroupInfo(getActivity());
        String promotionImageUri = null;
        if (sponsorLoadedFundsPromotion != null && sponsorLoadedFundsPromotion.isMatched()) {
            promotionImageUri = sponsorLoadedFundsPromotion
                    .getPromotionImage(PromotionImagePlacement.TIP_SCREEN_MATCH_SPONSOR);
        } else if (itemTokenPromotion != null && itemTokenPromotion.isMatched()) {
            promotionImageUri = itemTokenPromotion
                    .getPromotionImage(PromotionImagePlacement.TIP_SCREEN_MATCH_SPONSOR);
            // For a matched item-token promotion, a separate dialog with the same image and the
            // promotion message opens on top when the caller asked for it.
            if (displayItemTokenWindowIfAvailable) {
                PromotionReceivedDialog.newInstance(promotionImageUri,
                        itemTokenPromotion.getMessage()).show(getFragmentManager(),
                        "PromotionReceivedDialog");
            }
        } else if (sponsorLoadedFundsPromotion != null && !sponsorLoadedFundsPromotion.isMatched()) {
            promotionImageUri = sponsorLoadedFundsPromotion
                    .getPromotionImage(PromotionImagePlacement.TIP_SCREEN_MISMATCH_SPONSOR);
        } else if (itemTokenPromotion != null && !itemTokenPromotion.isMatched()) {
            promotionImageUri = itemTokenPromotion
                    .getPromotionImage(PromotionImagePlacement.TIP_SCREEN_MISMATCH_SPONSOR);
        }

        // Picasso loads the promotion image asynchronously and shows the placeholder drawable on
        // error.
        if (promotionImageUri != null) {
            imgBannerBranding.setVisibility(View.VISIBLE);
            Picasso.get().load(promotionImageUri).error(R.drawable.placeholder_image_product).into(imgBannerBranding);
        } else if (info != null && info.getTipScreenBrand() != null && !info.getTipScreenBrand().isEmpty()) {
            // The brand string is decoded to a bitmap; on failure only a log entry is written and
            // the banner's visibility is left unchanged.
            String imgAsString = info.getTipScreenBrand();
            try {
                Bitmap bitmap = BrandingUtils.getImgAsBitmap(imgAsString);
                imgBannerBranding.setVisibility(View.VISIBLE);
                imgBannerBranding.setImageBitmap(bitmap);
            } catch (IOException e) {
                Log.e(TAG, "Unable to print tip screen brand", e);
            }
        }

        AlertDialog.Builder builder;
        // When isWisePOSE reports true, the builder's default theme is used; otherwise a
        // full-screen light theme without a title bar.
        if (EmvSwipeReader.isWisePOSE()) {
            builder = new AlertDialog.Builder(getActivity());
        } else {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }

        builder.setView(v);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // Keeps the keyboard hidden when the dialog opens and pans rather than resizes when it
        // does appear; the window can be null, hence the check.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TipDialogListener, otherwise this cast throws
        // ClassCastException on attach.
        mListener = (TipDialogListener) activity;
    }

    /**
     * When the cart has items and the tip is larger than the tip-free order total (for example
     * 12.00 on 10.00), a second non-cancelable dialog asks for confirmation; otherwise the tip is
     * applied at once.
     */
    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // If subtotal > 0 and tip amount exceeds subtotal, show confirmation
        if (ShoppingCart.getInstance().getOriginalItemsTotal().compareTo(BigDecimal.ZERO) > 0
                && paymentTip.compareTo(orderTotalWithoutTip) > 0) {
            // Inflate the custom dialog with the message
            View dialogView = LinearLayout.inflate(getActivity(), R.layout.dialog_tip_exceeds_subtotal, null);
            // Create the dialog using the AppDialogTheme
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
            builder.setCancelable(false)
                    .setView(dialogView);
            builder.setTitle(R.string.dlg_tip_exceeds_order_total_title);
            final AlertDialog dialog = builder.create();
            // Insert order_total and tip amounts into the dialog text views
            TextView totalView = dialogView.findViewById(R.id.order_total);
            totalView.setText(DisplayPriceFormatter.format(orderTotalWithoutTip, ShoppingCart.getInstance().getShoppingCartCurrency()));
            TextView tipView = dialogView.findViewById(R.id.tip);
            tipView.setText(DisplayPriceFormatter.format(paymentTip, ShoppingCart.getInstance().getShoppingCartCurrency()));
            // Handle user clicks on the buttons
            Button btnOk = dialogView.findViewById(R.id.btn_ok);
            // Confirming applies the tip and closes both dialogs, since applyTheTip dismisses this
            // one.
            btnOk.setOnClickListener(v -> {
                applyTheTip();
                dialog.dismiss();
            });
            Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
            // Declining leaves the tip dialog open and runs the clear handler, which resets the
            // tip to zero unless clear is already the active selection.
            btnCancel.setOnClickListener(v -> {
                onBtnClearClick();
                dialog.dismiss();
            });
            // Show the dialog
            dialog.show();
        } else {
            applyTheTip();
        }
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        // Dismisses first, then tells the listener about the cancellation; no tip is reported.
        dismiss();
        mListener.onTipCancelled();
    }

    @OnClick(R.id.btn_first_amount)
    void onBtn1DollarClick() {
        // A repeat tap on the selected button is ignored, so its amount is not added twice.
        if (selectedButton != btnFirstAmount) {
            // Clears any earlier tip first, so moving from the second preset to this one with the
            // default amounts yields 1, not 6.
            resetTip();

            // Both running values grow by the same amount from the base that resetTip just set.
            paymentTip = paymentTip.add(tipAmount1);
            calculatedPaymentAmountBeforeSurcharge = calculatedPaymentAmountBeforeSurcharge.add(tipAmount1);

            // Only this button takes the pressed look; unlike a percentage button, it leaves the
            // manual field enabled.
            setButtonDownState(btnFirstAmount);
            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnClear);
            setButtonUpState(btnFirstPercentage);
            setButtonUpState(btnSecondPercentage);
            setButtonUpState(btnThirdPercentage);
            setButtonUpState(btnSecondAmount);
            setButtonUpState(btnThirdAmount);

            refreshAmounts();
            selectedButton = btnFirstAmount;
        }
    }


    @OnClick(R.id.btn_second_amount)
    void onBtn5DollarsClick() {
        // Same flow as the first amount button, using the second preset amount.
        if (selectedButton != btnSecondAmount) {
            resetTip();

            paymentTip = paymentTip.add(tipAmount2);
            calculatedPaymentAmountBeforeSurcharge = calculatedPaymentAmountBeforeSurcharge.add(tipAmount2);

            setButtonDownState(btnSecondAmount);
            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnClear);
            setButtonUpState(btnFirstPercentage);
            setButtonUpState(btnSecondPercentage);
            setButtonUpState(btnThirdPercentage);
            setButtonUpState(btnFirstAmount);
            setButtonUpState(btnThirdAmount);

            refreshAmounts();
            selectedButton = btnSecondAmount;
        }
    }


    @OnClick(R.id.btn_third_amount)
    void onBtn10DollarsClick() {
        // Same flow as the first amount button, using the third preset amount.
        if (selectedButton != btnThirdAmount) {
            resetTip();

            paymentTip = paymentTip.add(tipAmount3);
            calculatedPaymentAmountBeforeSurcharge = calculatedPaymentAmountBeforeSurcharge.add(tipAmount3);

            setButtonDownState(btnThirdAmount);
            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnClear);
            setButtonUpState(btnFirstPercentage);
            setButtonUpState(btnSecondPercentage);
            setButtonUpState(btnThirdPercentage);
            setButtonUpState(btnFirstAmount);
            setButtonUpState(btnSecondAmount);

            refreshAmounts();
            selectedButton = btnThirdAmount;
        }
    }


    @OnClick(R.id.btn_first_percentage)
    void onBtn15PercentClick() {
        // The tip comes from the fixed tip-free order total, so it does not depend on the tip
        // being replaced; for example, 15% of 40.00 is 6.00.
        if (selectedButton != btnFirstPercentage) {
            BigDecimal tipAmount = orderTotalWithoutTip.multiply(new BigDecimal(percentage1)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);

            resetTip();

            paymentTip = paymentTip.add(tipAmount);
            calculatedPaymentAmountBeforeSurcharge = calculatedPaymentAmountBeforeSurcharge.add(tipAmount);

            setButtonDownState(btnFirstPercentage);

            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnSecondPercentage);
            setButtonUpState(btnThirdPercentage);
            setButtonUpState(btnFirstAmount);
            setButtonUpState(btnSecondAmount);
            setButtonUpState(btnThirdAmount);
            setButtonUpState(btnClear);
            inputTip.clearFocus();
            // Manual entry is locked while a percentage is active; resetTip enables it again on
            // the next selection.
            inputTip.setEnabled(false);

            refreshAmounts();
            selectedButton = btnFirstPercentage;
        }
    }

    @OnClick(R.id.btn_second_percentage)
    void onBtn20PercentClick() {
        // Same flow as the first percentage button, using the second percentage.
        if (selectedButton != btnSecondPercentage) {
            BigDecimal tipAmount = orderTotalWithoutTip.multiply(new BigDecimal(percentage2)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);

            resetTip();

            paymentTip = paymentTip.add(tipAmount);
            calculatedPaymentAmountBeforeSurcharge = calculatedPaymentAmountBeforeSurcharge.add(tipAmount);

            setButtonDownState(btnSecondPercentage);
            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnFirstPercentage);
            setButtonUpState(btnThirdPercentage);
            setButtonUpState(btnFirstAmount);
            setButtonUpState(btnSecondAmount);
            setButtonUpState(btnThirdAmount);
            setButtonUpState(btnClear);

            inputTip.clearFocus();
            inputTip.setEnabled(false);
            setButtonUpState(btnClear);

            refreshAmounts();
            selectedButton = btnSecondPercentage;
        }
    }


    @OnClick(R.id.btn_third_percentage)
    void onBtn25PercentClick() {
        // Same flow as the first percentage button, using the third percentage.
        if (selectedButton != btnThirdPercentage) {
            BigDecimal tipAmount = orderTotalWithoutTip.multiply(new BigDecimal(percentage3)).divide(Constants.BIG_DECIMAL_HUNDRED, 2, RoundingMode.HALF_UP);

            resetTip();

            paymentTip = paymentTip.add(tipAmount);
            calculatedPaymentAmountBeforeSurcharge = calculatedPaymentAmountBeforeSurcharge.add(tipAmount);

            setButtonDownState(btnThirdPercentage);

            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnFirstPercentage);
            setButtonUpState(btnSecondPercentage);
            setButtonUpState(btnFirstAmount);
            setButtonUpState(btnSecondAmount);
            setButtonUpState(btnThirdAmount);
            setButtonUpState(btnClear);

            inputTip.clearFocus();
            inputTip.setEnabled(false);

            refreshAmounts();
            selectedButton = btnThirdPercentage;
        }
    }


    @OnClick(R.id.btn_clear)
    void onBtnClearClick() {
        // Clear selected button if already selected
        if (selectedButton == btnClear && btnClearSelected) {
            setButtonDownState(btnClear);
            btnClearSelected = false;
        } else {
            // Zeroes the tip, marks clear as selected, releases the other buttons and hides any
            // keyboard the manual field opened.
            resetTip();

            setButtonDownState(btnClear);
            selectedButton = btnClear;
            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnFirstPercentage);
            setButtonUpState(btnThirdPercentage);
            setButtonUpState(btnSecondPercentage);
            setButtonUpState(btnFirstAmount);
            setButtonUpState(btnSecondAmount);
            setButtonUpState(btnThirdAmount);

            refreshAmounts();
            hideSoftKeyboard(this.getActivity());
            btnClearSelected = true;
        }
    }

    /**
     * Zeroes the tip locally and on the payment, then reads the payment's total before surcharge
     * again, which gives the base that the preset handlers add to.
     */
    void resetTip() {
        paymentTip = BigDecimal.ZERO;
        mPayment.setTip(BigDecimal.ZERO);
        calculatedPaymentAmountBeforeSurcharge = mPayment.getTotalBeforeSurcharge();

        inputTip.setEnabled(true);
        // The watcher is detached while "0.00" is written, so this reset does not run
        // afterTextChanged, which would clear selectedButton and recompute the tip.
        inputTip.removeTextChangedListener(this);
        customTip = "0.00";
        inputTip.setText("0.00");
        inputTip.addTextChangedListener(this);
        // Folds manual entry back to its Custom button when manual entry is allowed.
        if (tipSettings.isManualEntryButtonsEnabled()) {
            inputTip.clearFocus();
            customTipHolder.setVisibility(View.GONE);
            btnCustom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pressed look changes the background only; plain buttons and the RelativeLayout
     * percentage tiles are handled, and other view types are ignored.
     */
    void setButtonDownState(View button) {
        if (button instanceof Button) {
            Button mButton = (Button) button;
            mButton.setBackgroundResource(R.drawable.app_button_gray);
        } else if (button instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout) button;
            layout.setBackgroundResource(R.drawable.app_button_gray);
        }
    }

    /**
     * The released look restores the background and, for plain buttons, the TipButton text style.
     */
    void setButtonUpState(View button) {
        if (button instanceof Button) {
            Button mButton = (Button) button;
            mButton.setBackgroundResource(R.drawable.app_button);
            TextViewCompat.setTextAppearance(mButton, R.style.TipButton);
        } else if (button instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout) button;
            layout.setBackgroundResource(R.drawable.app_button);
        }
    }

    /**
     * Restores the last typed value and keeps the caret at its end on every tap, because
     * onTextChanged reads each new digit as shifting the value one place left. The keyboard is
     * shown in a posted call so that it runs after focus has been taken.
     */
    @OnClick(R.id.btn_custom)
    void onCustomClick() {
        btnCustom.setVisibility(View.GONE);
        customTipHolder.setVisibility(View.VISIBLE);
        inputTip.setEnabled(true);

        inputTip.setText(customTip);
        inputTip.addTextChangedListener(this);
        inputTip.setSelection(customTip.length());
        inputTip.requestFocus();
        inputTip.setOnClickListener(v -> inputTip.setSelection(customTip.length()));
        inputTip.post(this::showSoftKeyboard);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    /* Decimal separator input handling
     *   - convert input like "1" to "0.01"
     *   - delete "1" -> "0"
     *   - decimal must have two places - 1.1 should be interpreted as 1.10, totalling $1.10.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing 1 into 0.00 gives 0.001, which is stripped to 0001, read as 1 and divided by 100
        // to 0.01. Typing 2 next gives 0012, so 0.12. Deleting from 0.12 leaves 0.1, stripped to
        // 01, giving 0.01.
        String current = s.toString();

        // Text equal to customTip is already normalised, as when onCustomClick restores it, so it
        // is left as it is.
        if (current.equals(customTip)) {
            return;
        }

        // Detached so that the setText below does not call this method again.
        inputTip.removeTextChangedListener(this);

        // Pad a single decimal digit, e.g. 1.1 becomes 1.10
        if (count != 0 && current.length() >= 2) {
            String lastTwo = current.substring(current.length() - 2);
            if (lastTwo.contains(".") || lastTwo.contains(",")) {
                current += "0";
            }
        }

        // Remove .'s and ,'s
        current = current.replaceAll("[,.]", "");

        // If current is empty, set default "0.00"
        if (current.isEmpty()) {
            current = "0.00";
        }

        // Insert the decimal
        final double value = Double.parseDouble(current) / 100.0;
        // Locale.ROOT forces a dot separator whatever the device locale, which keeps customTip
        // parseable by BigDecimal; dividing the digits by 100 puts the point two places from the
        // right, so 250 becomes 2.50.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

        current = df.format(value);

        // customTip is updated before the text is written so that afterTextChanged reads the new
        // value.
        customTip = current;
        inputTip.setText(current);
        inputTip.setSelection(current.length());

        inputTip.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text releases every preset and the clear button, since a typed amount
        // replaces them.
        if (s.length() > 0) {
            setButtonUpState(btnClear);
            // Reset solo the other buttons (and not the currently selected)
            setButtonUpState(btnFirstPercentage);
            setButtonUpState(btnSecondPercentage);
            setButtonUpState(btnThirdPercentage);
            setButtonUpState(btnFirstAmount);
            setButtonUpState(btnSecondAmount);
            setButtonUpState(btnThirdAmount);
        }

        // The tip is read from customTip rather than from the editable, so it is the normalised
        // two-place value. The total is built from getAmountBeforeTip instead of the base that the
        // preset buttons use.
        paymentTip = new BigDecimal(customTip);
        calculatedPaymentAmountBeforeSurcharge = mPayment.getAmountBeforeTip().add(paymentTip);
        refreshAmounts();
        // No preset counts as selected now, so tapping any of them applies it again.
        selectedButton = null;
    }


    /**
     * There are two positive callbacks: one carries a print or no-receipt choice, and the other
     * carries the typed address when email is chosen.
     */
    public interface TipDialogListener {
        void onTipPositiveClick(BigDecimal tipAmount, boolean isPrintable);

        void onTipPositiveClick(BigDecimal tipAmount, String emailAddress);

        void onTipCancelled();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Choosing email shows and focuses the input and forces the keyboard up; any other choice
        // hides the input and the keyboard.
        if (checkedId == R.id.option_email) {
            emailLayout.setVisibility(View.VISIBLE);
            emailAddressInput.setVisibility(View.VISIBLE);
            emailAddressInput.requestFocus();
            
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            emailLayout.setVisibility(View.GONE);
            emailAddressInput.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(emailAddressInput.getWindowToken(), 0);
            }
        }

        // OK is re-evaluated because its rule depends on whether email is checked.
        updatePositiveButtonStatus();
    }

    private void refreshAmounts() {
        // The surcharge is added for display only; calculatedPaymentAmountBeforeSurcharge itself
        // is never given the surcharge here.
        if (mPayment.getSurchargePercentage() > 0) {
            BigDecimal surchargeAmount = getSurchargeAmount();
            grandTotalView.setText(DisplayPriceFormatter.format(calculatedPaymentAmountBeforeSurcharge.add(surchargeAmount), mCurrency));
        } else {
            grandTotalView.setText(DisplayPriceFormatter.format(calculatedPaymentAmountBeforeSurcharge, mCurrency));
        }

        // The toast appears only when the cart has items, while updatePositiveButtonStatus
        // disables OK for an over-cap tip in either case.
        if (maxTip != null && paymentTip.compareTo(maxTip) > 0) {
            if (ShoppingCart.getInstance().getOriginalItemsTotal().compareTo(BigDecimal.ZERO) > 0) {
                Toast.makeText(getActivity(), getString(R.string.err_tip_exceeds_balance, maxTip.toString()), Toast.LENGTH_SHORT).show();
            }
        }

        updatePositiveButtonStatus();
    }

    /**
     * An email choice sends the typed address; otherwise the listener learns whether print was
     * checked.
     */
    private void applyTheTip() {
        if (optionEmail.isChecked()) {
            mListener.onTipPositiveClick(paymentTip, emailAddressInput.getText().toString());
        } else {
            mListener.onTipPositiveClick(paymentTip, optionPrint.isChecked());
        }
        dismiss();
    }

    /**
     * Example: an amount before tip of 20.00 plus a 3.00 tip gives 23.00. At 3.5 percent, 23.00 ×
     * 3.5 = 80.500, divided by 100 at that scale gives 0.805, and the final half-up rounding gives
     * 0.81.
     */
    private BigDecimal getSurchargeAmount() {
        BigDecimal totalBefSurcharge = mPayment.getAmountBeforeTip().add(paymentTip);
        BigDecimal surchargePercentage = BigDecimal.valueOf(mPayment.getSurchargePercentage());
        BigDecimal surcharge = totalBefSurcharge.setScale(2, BigDecimal.ROUND_HALF_UP)
                .multiply(surchargePercentage)
                .divide(Constants.BIG_DECIMAL_HUNDRED, BigDecimal.ROUND_HALF_UP)
                .setScale(2, BigDecimal.ROUND_HALF_UP);

        return surcharge;
    }

    /**
     * The cap check comes first, so an over-cap tip keeps OK disabled even with a valid email.
     */
    private void updatePositiveButtonStatus() {
        // Disable if tip exceeds limit
        if (maxTip != null && paymentTip.compareTo(maxTip) > 0) {
            positiveButton.setEnabled(false);
            return;
        }

        if (optionEmail.isChecked()) {
            String emailAddress = emailAddressInput.getText().toString();
            positiveButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches());
        } else {
            positiveButton.setEnabled(true);
        }
    }

    /**
     * The context may be null once the fragment is detached; the keyboard is closed using the
     * manual field's window token.
     */
    private void hideSoftKeyboard(Context context) {
        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(inputTip.getWindowToken(), 0);
            }
        }
    }

    /**
     * Forces the keyboard through toggleSoftInput, as onCheckedChanged does for the email input;
     * it is reached through the post call in onCustomClick.
     */
    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
