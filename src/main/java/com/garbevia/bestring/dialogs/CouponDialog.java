/*
 * Lets the user pick one coupon from the list passed to newInstance and reports the choice to the
 * host activity, which must implement CouponDialogListener. A row click records the selected
 * coupon and enables OK. OK passes the dialog and the selection to onCouponPositiveClick without
 * dismissing, leaving that to the listener. Cancel notifies the listener and then dismisses.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.Coupon;

import java.util.ArrayList;

public class CouponDialog extends DialogFragment {

    private static final String ARG_COUPONS = "coupons";

    @BindView(R.id.btn_ok)
    Button positiveButton;

    @BindView(R.id.coupons)
    ListView couponsView;

    private CouponDialogListener mListener;
    private Coupon selectedPromotion;

    public static CouponDialog newInstance(ArrayList<Coupon> coupons) {
        CouponDialog dialog = new CouponDialog();
        Bundle args = new Bundle();
        // The coupons are parcelled into the arguments, so the list survives recreation.
        args.putParcelableArrayList(ARG_COUPONS, coupons);
        dialog.setArguments(args);
        // Set before showing, so the back key and outside taps cannot close the dialog.
        dialog.setCancelable(false);

        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon, null);
        ButterKnife.bind(this, root);

        ArrayList<Coupon> coupons = getArguments().getParcelableArrayList(ARG_COUPONS);
        // ArrayAdapter shows each coupon's toString in item_coupon_promotion, which must be a
        // TextView.
        ArrayAdapter<Coupon> couponArrayAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.item_coupon_promotion, coupons);
        couponsView.setAdapter(couponArrayAdapter);
        couponsView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes the same list that backs the adapter, so it maps directly to
            // the tapped coupon.
            selectedPromotion = coupons.get(position);
            positiveButton.setEnabled(true);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_coupon_title)
                .setView(root);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // CouponDialogListener.
        mListener = (CouponDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // selectedPromotion stays null until a row is clicked, and the dialog stays open after
        // this call.
        mListener.onCouponPositiveClick(this, selectedPromotion);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        mListener.onCouponNegativeClick();
        dismiss();
    }

    public interface CouponDialogListener {
        void onCouponPositiveClick(DialogFragment dialog, Coupon selectedCoupon);
        void onCouponNegativeClick();
    }
}
