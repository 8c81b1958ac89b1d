/*
 * Shows a non-cancelable dialog that asks the user whether to turn on round-up donations, with a
 * title, an amount and an optional remote banner image. newInstance packs the four values into the
 * fragment arguments, onCreate unpacks them into fields, and onCreateDialog inflates the layout,
 * binds the views and fills them from those fields. The yes and no buttons both dismiss the dialog
 * and then report the choice to the host activity, passing back the flow type the dialog was
 * opened with.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.RoundUpDonationFlowType;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class RoundUpDonationDialog extends DialogFragment {
    private static final String TAG = RoundUpDonationDialog.class.getName();

    /**
     * Argument keys. newInstance writes with these constants and onCreate reads with them, so both
     * sides must use the same keys.
     */
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_ROUND_UP_BANNER = "roundUpBanner";
    private static final String ARG_ROUND_UP_DISPLAY_NAME = "roundUpDisplayName";
    private static final String ARG_FLOW_TYPE = "flowType";

    @BindView(R.id.round_up_banner)
    ImageView bannerImageView;

    @BindView(R.id.round_up_title)
    TextView titleTextView;

    @BindView(R.id.round_up_amount)
    EditText roundUpAmountEditText;

    @BindView(R.id.round_up_btn_yes)
    Button btnYes;

    @BindView(R.id.round_up_btn_no)
    Button btnNo;

    /**
     * Host activity, set in onAttach and used by both button handlers.
     */
    private RoundUpDonationDialogListener mListener;

    private String mAmount;
    private String mRoundUpBanner = "";
    private String mRoundUpDisplayName = "";
    /**
     * Returned unchanged to the listener so the host can tell which flow opened the dialog.
     */
    private RoundUpDonationFlowType mFlowType;

    public RoundUpDonationDialog() {}

    /**
     * Values travel in the arguments Bundle, which the framework keeps when it recreates the
     * fragment; fields set directly on a new instance would be lost. flowType must not be null,
     * since its toString is called here.
     */
    public static RoundUpDonationDialog newInstance(String amount,
                                                    String roundUpBanner,
                                                    String roundUpDisplayName,
                                                    RoundUpDonationFlowType flowType) {
        RoundUpDonationDialog roundUpDonationDialog = new RoundUpDonationDialog();
        // Back press and outside touches do not close the dialog, so it is left only through the
        // yes or no buttons.
        roundUpDonationDialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString(ARG_AMOUNT, amount);
        args.putString(ARG_ROUND_UP_BANNER, roundUpBanner);
        args.putString(ARG_ROUND_UP_DISPLAY_NAME, roundUpDisplayName);
        // The enum travels as text and is turned back with valueOf in onCreate, which only
        // succeeds if toString yields the constant's name.
        args.putString(ARG_FLOW_TYPE, flowType.toString());
        roundUpDonationDialog.setArguments(args);

        return roundUpDonationDialog;

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mAmount = getArguments().getString(ARG_AMOUNT);
        mRoundUpBanner = getArguments().getString(ARG_ROUND_UP_BANNER);
        mRoundUpDisplayName = getArguments().getString(ARG_ROUND_UP_DISPLAY_NAME);
        // valueOf throws IllegalArgumentException for text that is not a constant name.
        mFlowType = RoundUpDonationFlowType.valueOf(getArguments().getString(ARG_FLOW_TYPE));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent, so the dialog's own container supplies the layout params that
        // the show listener reads later.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_round_up_donation, null);
        // Binding must happen before any use of the annotated view fields below.
        ButterKnife.bind(this, view);

        titleTextView.setText(mRoundUpDisplayName);
        roundUpAmountEditText.setText(mAmount);

        // A blank or whitespace-only URL hides the banner with GONE, so it takes no space. A
        // failed load uses INVISIBLE, which keeps the space the image would have occupied.
        if(!mRoundUpBanner.trim().isEmpty()){
            Picasso.get()
                    .load(mRoundUpBanner)
                    .into(bannerImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            bannerImageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            bannerImageView.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            bannerImageView.setVisibility(View.GONE);
        }
        bannerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        // Runs once the dialog is on screen, when the window and the content view's layout params
        // exist.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // Limit the max height of the content box
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // 32 dp converted to pixels. For example, at density 2.0 the margin is 64 px, and
                // on a display 1920 px tall maxHeight is 1856 px.
                int margin = (int) (getResources().getDisplayMetrics().density * 32.0F);
                int maxHeight = metrics.heightPixels - margin;
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    // Only an explicit pixel height above the limit is clamped. MATCH_PARENT and
                    // WRAP_CONTENT are negative constants, so they never exceed maxHeight and are
                    // left as they are.
                    if (layoutParams.height > maxHeight) {
                        layoutParams.height = maxHeight;
                        view.setLayoutParams(layoutParams);
                    }
                }
                // Lets the window size itself to the content in both directions.
                window.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement
        // RoundUpDonationDialogListener.
        mListener = (RoundUpDonationDialogListener) activity;
    }

    @OnClick(R.id.round_up_btn_yes)
    void onYesBtnClick(){
        // Dismisses first and then notifies, so the host handles the choice while the dialog is
        // already closing.
        dismiss();
        mListener.onRoundUpEnabled(mFlowType);
    }

    @OnClick(R.id.round_up_btn_no)
    void onNoBtnClick(){
        dismiss();
        mListener.onRoundUpDialogDisabled(mFlowType);
    }

    /**
     * Called from the yes and no buttons respectively, each with the flow type given to
     * newInstance.
     */
    public interface RoundUpDonationDialogListener{
        void onRoundUpEnabled(RoundUpDonationFlowType flowType);
        void onRoundUpDialogDisabled(RoundUpDonationFlowType flowType);
    }
}
