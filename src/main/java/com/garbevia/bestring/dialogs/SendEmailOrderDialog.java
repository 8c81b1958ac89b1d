/*
 * Asks where to send an order by email: the registered address, or a new one the user types in.
 * The registered address comes from the arguments. When it is absent, only the new-address option
 * can be chosen. The OK button is enabled only when the registered option is selected or the typed
 * text matches Patterns.EMAIL_ADDRESS. The radio buttons enable or disable the input and show or
 * hide the soft keyboard. OK passes the chosen address to the listener. That listener is set by
 * newInstance, or after a recreation it is recovered from the target fragment.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

public class SendEmailOrderDialog extends DialogFragment {
  /**
   * The argument key; a null value means no address is registered.
   */
  private static final String ARG_REGISTERED_EMAIL = "registered_email";

  @BindView(R.id.registered_email_value) TextView registeredEmailValue;

  @BindView(R.id.use_registered_email) RadioButton useRegisteredEmail;

  @BindView(R.id.use_new_email) RadioButton useNewEmail;

  @BindView(R.id.order_email_option) RadioGroup orderEmailOption;

  @BindView(R.id.new_email_input) EditText newEmailInput;

  @BindView(R.id.btn_ok) Button positiveButton;

  public static SendEmailOrderDialog newInstance(String registeredEmail, SendEmailOrderDialogListener sendEmailOrderDialogListListener) {
    SendEmailOrderDialog dialog = new SendEmailOrderDialog();
    dialog.setSendEmailOrderDialogListener(sendEmailOrderDialogListListener);
    // A fragment listener is also the target, so a recreated dialog finds it again.
    if (sendEmailOrderDialogListListener instanceof Fragment) {
      dialog.setTargetFragment((Fragment) sendEmailOrderDialogListListener, 0);
    }
    Bundle args = new Bundle();
    args.putString(ARG_REGISTERED_EMAIL, registeredEmail);
    dialog.setArguments(args);
    // Not cancelable, so only the OK and cancel buttons close the dialog.
    dialog.setCancelable(false);
    return dialog;
  }

  /**
   * The field is not saved when the dialog is recreated; onCreateDialog restores it from the
   * target fragment if that fragment implements the interface.
   */
  private SendEmailOrderDialogListener sendEmailOrderDialogListener;

  public SendEmailOrderDialog() {

  }

  private void setSendEmailOrderDialogListener(SendEmailOrderDialogListener sendEmailOrderDialogListener) {
    this.sendEmailOrderDialogListener = sendEmailOrderDialogListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Recovery happens only when the field is empty, so a listener passed to newInstance takes
    // priority.
    if (sendEmailOrderDialogListener == null && getTargetFragment() instanceof SendEmailOrderDialogListener) {
      sendEmailOrderDialogListener = (SendEmailOrderDialogListener) getTargetFragment();
    }
    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_order_email, null);
    ButterKnife.bind(this, view);

    String registeredEmail = getArguments().getString(ARG_REGISTERED_EMAIL);
    // With no registered address, the registered option is disabled and the new-address option is
    // selected. OK stays off until valid text is typed.
    if (registeredEmail == null) {
      registeredEmailValue.setText(getString(R.string.txt_no_email_registered));
      useRegisteredEmail.setEnabled(false);
      useNewEmail.toggle();
      newEmailInput.requestFocus();
      positiveButton.setEnabled(false);
    } else {
      registeredEmailValue.setText(registeredEmail);
      newEmailInput.setEnabled(false);
      useRegisteredEmail.toggle();
      positiveButton.setEnabled(true);
      hideSoftKeyboard();
    }

    // The listener is attached after the initial toggles, so those toggles do not fire it.
    // Switching to a new address re-checks text already typed, so leftover invalid text keeps OK
    // disabled; switching back always re-enables OK.
    orderEmailOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.use_new_email) {
          newEmailInput.setEnabled(true);
          showSoftKeyboard();
          validateEmail(newEmailInput.getText().toString());
        } else {
          newEmailInput.setEnabled(false);
          hideSoftKeyboard();
          positiveButton.setEnabled(true);
        }
      }
    });

    // Text can change only while the input is enabled, so this validation affects OK only when the
    // new-address option is selected.
    newEmailInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        //check to see if the input is a valid email address or not
        validateEmail(s.toString());
      }
    });
    builder.setTitle(R.string.dlg_send_email_order_title)
            .setView(view);

    AlertDialog dialog = builder.create();
    // The soft keyboard is kept hidden at first only when a registered address was preselected;
    // otherwise the focused input may bring it up.
    if (registeredEmail != null && dialog.getWindow() != null) {
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Get the alert dialog message view and set textSize.
    TextView mAlertTitle = getDialog().getWindow().findViewById(android.R.id.message);
    // getDimension already returns pixels, so COMPLEX_UNIT_PX applies that value without scaling
    // it again.
    mAlertTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.dialog_text_size));
  }

  @OnClick(R.id.btn_ok)
  void onOKClick() {
    String email;
    // The address is read from whichever option is checked; the registered address is taken from
    // its displayed text, which holds the argument value here.
    if (useRegisteredEmail.isChecked()) {
      email = registeredEmailValue.getText().toString();
    } else {
      email = newEmailInput.getText().toString();
    }
    // The listener gets the address before the keyboard is hidden and the dialog dismissed.
    sendEmailOrderDialogListener.onSendEmailOrderClick(email);
    hideSoftKeyboard();
    dismiss();
  }

  @OnClick(R.id.btn_cancel)
  void onCancelClick() {
    hideSoftKeyboard();
    dismiss();
  }

  private void hideSoftKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The input's window token is the dialog's window, so this hides the keyboard whichever option
    // is active.
    inputMethodManager.hideSoftInputFromWindow(newEmailInput.getWindowToken(), 0);
  }

  private void showSoftKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Forces the keyboard up when the new-address option is selected; hideSoftKeyboard closes it
    // again on switching back, OK or cancel.
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
  }

  private void validateEmail(String emailInput) {
    //check to see if the input is a valid email address or not
    if (Patterns.EMAIL_ADDRESS.matcher(emailInput).matches()) {
      positiveButton.setEnabled(true);
    } else {
      positiveButton.setEnabled(false);
    }
  }

  //interface for calling activity
  public interface SendEmailOrderDialogListener {
    void onSendEmailOrderClick(String email);
  }
}
