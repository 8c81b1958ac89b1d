/*
 * Shows a non-cancelable promotion dialog that offers a free gift with a purchase and reports the
 * user's choice to the hosting activity. A factory stores the promotion name in the arguments,
 * along with either paired gift id and name arrays or a single product name. onCreateDialog reads
 * these back and builds one radio button per gift when there are two or more, or a plain message
 * otherwise. Each button handler works out the chosen gift id from the same arguments, calls the
 * listener picked up in onAttach, then dismisses. Views are bound with ButterKnife, so the bind
 * call must come before any use of the view fields.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

public class GiftWithPurchaseDialog extends DialogFragment {

    private static final String ARG_PROMOTION_NAME = "promotionName";
    private static final String ARG_GIFT_PRODUCT_IDS = "giftProductIds";
    private static final String ARG_GIFT_PRODUCT_NAMES = "giftProductNames";
    /**
     * Read only when the gift id array is missing or empty.
     */
    private static final String ARG_PRODUCT_NAME = "productName"; // legacy single-gift

    /**
     * Implemented by the hosting activity. If the activity does not implement it, the buttons only
     * dismiss the dialog.
     */
    public interface GiftWithPurchaseDialogListener {
        /**
         * @param selectedGiftProductId -1 when there is no selectable gift, otherwise productId of the chosen gift
         */
        void onGiftAccepted(long selectedGiftProductId);
        void onGiftDeclined();
        /**
         * User chose Refill.
         * @param selectedGiftProductId productId of the chosen gift (or -1 when none)
         */
        void onGiftRefilled(long selectedGiftProductId);
    }

    @BindView(R.id.message)
    TextView messageView;
    @BindView(R.id.radio_group_gifts)
    RadioGroup radioGroupGifts;
    @BindView(R.id.btn_no_thanks)
    Button btnNoThanks;
    @BindView(R.id.btn_refill)
    Button btnRefill;
    @BindView(R.id.btn_accept)
    Button btnAccept;

    private GiftWithPurchaseDialogListener listener;

    public GiftWithPurchaseDialog() {
        // Default constructor
    }

    /**
     * Ids and names are paired by index. A null or shorter names array leaves the unmatched gifts
     * with blank labels. Because the dialog is not cancelable, the user must press one of its
     * buttons.
     */
    public static GiftWithPurchaseDialog newInstance(String promotionName, long[] giftProductIds, String[] giftProductNames) {
        GiftWithPurchaseDialog dialog = new GiftWithPurchaseDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PROMOTION_NAME, promotionName);
        args.putLongArray(ARG_GIFT_PRODUCT_IDS, giftProductIds);
        args.putStringArray(ARG_GIFT_PRODUCT_NAMES, giftProductNames);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * @deprecated Preserve backward compatibility; new flow passes arrays.
     */
    @Deprecated
    public static GiftWithPurchaseDialog newInstance(String promotionName, String productName) {
        GiftWithPurchaseDialog dialog = new GiftWithPurchaseDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PROMOTION_NAME, promotionName);
        args.putString(ARG_PRODUCT_NAME, productName);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For any other host the listener stays null, which is why each click handler checks it
        // before calling.
        if (activity instanceof GiftWithPurchaseDialogListener) {
            this.listener = (GiftWithPurchaseDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift_with_purchase, null);
        ButterKnife.bind(this, view);

        Bundle args = getArguments();
        // Either array may be null, as it is when the single-name factory was used.
        long[] ids = args.getLongArray(ARG_GIFT_PRODUCT_IDS);
        String[] names = args.getStringArray(ARG_GIFT_PRODUCT_NAMES);

        // For example, ids {11, 12} with names {"Mug"} produce two radio buttons labelled "Mug"
        // and "", and 11 is preselected.
        if (ids != null && ids.length > 1) {
            // Multi-gift: show radio group, hide static message, show Refill
            messageView.setVisibility(View.GONE);
            radioGroupGifts.setVisibility(View.VISIBLE);
            btnRefill.setVisibility(View.VISIBLE);
            for (int i = 0; i < ids.length; i++) {
                RadioButton rb = new RadioButton(getActivity());
                // The radio button's view id is the product id cast to int, so
                // getCheckedRadioButtonId later gives back the gift id directly.
                rb.setId((int) ids[i]);
                rb.setText(names != null && i < names.length ? names[i] : "");
                rb.setTextSize(24);
                radioGroupGifts.addView(rb);
            }
            // Preselecting the first gift means a gift is already checked before Accept or Refill
            // can be pressed.
            radioGroupGifts.check((int) ids[0]);
        } else {
            // Single-gift or legacy path
            String giftName = "";
            // A one-element id array takes its label from the first name, if any. Null or empty
            // ids fall back to the single product name, which defaults to "". The message then
            // reads the gift name, a space, and the added-to-cart text.
            if (ids != null && ids.length == 1) {
                if (names != null && names.length > 0) {
                    giftName = names[0];
                }
            } else {
                giftName = args.getString(ARG_PRODUCT_NAME, "");
            }
            messageView.setText(giftName + " " + getString(R.string.gift_with_purchase_added_to_cart));
        }

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        // Width is applied on show, once the window exists, as 80% of screen width; for example, a
        // 1280 px wide display gives 1024 px.
        dialog.setOnShowListener(dialog1 -> {
            if (dialog.getWindow() != null) {
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                params.width = (int) (displayMetrics.widthPixels * 0.8);
                dialog.getWindow().setAttributes(params);
            }
        });

        return dialog;
    }

    @OnClick(R.id.btn_accept)
    void onAcceptClick() {
        if (listener != null) {
            listener.onGiftAccepted(resolveSelectedGiftId());
        }
        // The dialog is dismissed whether or not a listener is attached.
        dismiss();
    }

    @OnClick(R.id.btn_refill)
    void onRefillClick() {
        if (listener != null) {
            listener.onGiftRefilled(resolveSelectedGiftId());
        }
        dismiss();
    }

    @OnClick(R.id.btn_no_thanks)
    void onNoThanksClick() {
        if (listener != null) {
            listener.onGiftDeclined();
        }
        dismiss();
    }

    /** Returns the productId of the selected gift, or -1 when there is no selectable gift. */
    private long resolveSelectedGiftId() {
        // Reads the arguments again instead of keeping state, so the result follows the same mode
        // onCreateDialog chose.
        Bundle args = getArguments();
        long[] ids = args.getLongArray(ARG_GIFT_PRODUCT_IDS);
        if (ids != null && ids.length > 1) {
            return radioGroupGifts.getCheckedRadioButtonId();
        }
        // A single gift returns its id without consulting the radio group; no ids at all returns
        // -1.
        return (ids != null && ids.length == 1) ? ids[0] : -1;
    }
}
