/*
 * Lets the user pick a service fee percentage, starting from the value passed to newInstance. Four
 * buttons set the percentage to 15, 20, 25 or 0 and update the displayed label. OK sends the
 * current percentage to the hosting activity's listener, and cancel reports a cancellation. In
 * both cases the dialog is then dismissed.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

public class ServiceFeeDialog extends DialogFragment {
	private static final String ARG_PERCENTAGE = "percentage";

	@BindView(R.id.selected_percentage) TextView viewSelectedPercentage;

	public static ServiceFeeDialog newInstance(int percentage) {
		ServiceFeeDialog serviceFeeDialog = new ServiceFeeDialog();
		serviceFeeDialog.setCancelable(false);
		Bundle args = new Bundle();
		args.putInt(ARG_PERCENTAGE, percentage);
		serviceFeeDialog.setArguments(args);
		return serviceFeeDialog;
	}

	public ServiceFeeDialog() {
		
	}

	/**
	 * Read from the arguments in onCreate, then changed only by the percentage and clear buttons;
	 * 0 means none is selected.
	 */
	private int selectedPercentage;

	@Override
	public void onCreate(Bundle bundledInstanceState) {
		super.onCreate(bundledInstanceState);
		selectedPercentage = getArguments().getInt(ARG_PERCENTAGE);
	}

	@Override
	public Dialog onCreateDialog(Bundle bundledInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_service_fee, null);
		ButterKnife.bind(this, view);


		// Only a positive starting value is shown formatted; 0 leaves the layout's own text in
		// place.
		if (selectedPercentage > 0) {
			viewSelectedPercentage.setText(getString(R.string.percentage_amount, selectedPercentage));
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dlg_service_fee_title)
				.setView(view);

		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ServiceFeeDialogListener, or this cast throws
		// ClassCastException.
		mListener = (ServiceFeeDialogListener)activity;
	}

	@OnClick(R.id.btn_ok)
	void onOKClick() {
		// The value reported is whatever was last chosen, which can be the starting value or 0
		// after clear.
		mListener.onServiceFeeChosen(selectedPercentage);
		dismiss();
	}

	@OnClick(R.id.btn_cancel)
	void onCancelClick() {
		mListener.onServiceFeeCancelled();
		dismiss();
	}

	@OnClick(R.id.btn_15_percent)
	void on15PercentClick() {
		selectedPercentage = 15;
		viewSelectedPercentage.setText(R.string.btn_15_percent);
	}

	@OnClick(R.id.btn_20_percent)
	void on20PercentClick() {
		selectedPercentage = 20;
		viewSelectedPercentage.setText(R.string.btn_20_percent);
	}

	@OnClick(R.id.btn_25_percent)
	void on25PercentClick() {
		selectedPercentage = 25;
		viewSelectedPercentage.setText(R.string.btn_25_percent);
	}

	@OnClick(R.id.btn_clear)
	void onClearClick() {
		// Clearing reports 0 on OK, the same value as starting with no percentage.
		selectedPercentage = 0;
		viewSelectedPercentage.setText(R.string.text_no_percentage_selected);
	}

	private ServiceFeeDialogListener mListener;

	//interface for calling activity
	public interface ServiceFeeDialogListener {
		void onServiceFeeChosen(int percentage);
		void onServiceFeeCancelled();
	}
}
