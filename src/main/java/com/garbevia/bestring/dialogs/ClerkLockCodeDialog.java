/*
 * Shows a non-cancelable dialog that asks a clerk for a code and runs a callback once the typed
 * text matches it exactly. As the text changes, the OK button turns green on a match and red
 * otherwise, and any shown error is hidden. Pressing OK with a wrong code shows the error. A match
 * hides the keyboard, runs the callback and dismisses. Cancel hides the keyboard and dismisses
 * without running anything. Both exits go through safeDismiss, which falls back to a state-loss
 * dismissal when a normal dismiss could throw.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;

public class ClerkLockCodeDialog extends DialogFragment {
	/**
	 * Compared with String.equals, so the match is exact and case-sensitive: "1234 " does not
	 * match "1234".
	 */
	private String correctCode;
	private Runnable onSuccess;

	/**
	 * The code and callback live only in fields, so a recreated dialog closes itself. A null
	 * correctCode makes every entry wrong, and a null onSuccess only closes the dialog on a match.
	 */
	public static ClerkLockCodeDialog newInstance(String correctCode, Runnable onSuccess) {
		ClerkLockCodeDialog dlg = new ClerkLockCodeDialog();
		dlg.correctCode = correctCode;
		dlg.onSuccess = onSuccess;
		// Back presses and outside touches cannot close it, so only the OK and Cancel buttons can.
		dlg.setCancelable(false);
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated, the code and the callback are gone: it goes away without showing, and the
		// clerk chooses the action again.
		if (savedInstanceState != null) {
			// No dialog is shown for the recreated fragment. The state-loss dismiss is used
			// because this runs while state is being restored.
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// No parent is given because the AlertDialog supplies its own container for the view.
		final View dlgInternal = inflater.inflate(R.layout.dialog_clerk_lock_code, null);

		final EditText input = (EditText) dlgInternal.findViewById(R.id.clerk_lock_code_entry);
		final TextView txtError = (TextView) dlgInternal.findViewById(R.id.error_message);
		Button cancelButton = (Button) dlgInternal.findViewById(R.id.btn_cancel);
		final Button okButton = (Button) dlgInternal.findViewById(R.id.btn_ok);

		input.requestFocus();
		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String tmpPwd = s.toString();
				// The null check comes first because correctCode may be null. A null code leaves
				// the button red for any text.
				if(correctCode != null  && correctCode.equals(tmpPwd)) {
					okButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));
				} else {
					okButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red));
				}
				// After a failed OK, the error stays visible only until the next edit.
				if(txtError.getVisibility() == View.VISIBLE) {
					txtError.setVisibility(View.GONE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});

		okButton.setOnClickListener(v -> {
			//Check password here
			String tmpPwd = input.getText().toString();
			if(correctCode != null && correctCode.equals(tmpPwd)) {
				//set okButton to green background
				okButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));
				hideSoftKeyboard(getActivity(), input);
				// The callback runs before the dismiss, while the fragment is still attached.
				if(onSuccess != null){
					onSuccess.run();
				}
				safeDismiss();
			} else {
				//wrong code, let them try again
				txtError.setVisibility(View.VISIBLE);
				txtError.setText(getString(R.string.clerk_lock_invalid_password));
			}
		});

		cancelButton.setOnClickListener(v -> {
			hideSoftKeyboard(getActivity(), input);
			safeDismiss();
		});

		dlgBuilder.setView(dlgInternal)
				.setTitle(R.string.dlg_title_clerk_lock);

		return dlgBuilder.create();



	}



	private void safeDismiss() {
		try {
			// When detached or finishing, a normal dismiss could throw, so losing state here is
			// accepted.
			if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
				dismissAllowingStateLoss();
				return;
			}
			FragmentManager fm = getFragmentManager();
			if (fm == null) {
				dismissAllowingStateLoss();
				return;
			}
			// isStateSaved is only available from API 26. On older versions the plain dismiss is
			// tried and the catch below covers a failure.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (!fm.isStateSaved()) dismiss();
				else dismissAllowingStateLoss();
			} else {
				dismiss();
			}
		} catch (IllegalStateException e) {
			dismissAllowingStateLoss();
		}
	}

	private void hideSoftKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null, and so may the view argument.
		if(inputMethodManager != null && view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
