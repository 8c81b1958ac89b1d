/*
 * Central place for the app's alert and progress dialogs. Every alert overload resolves its
 * resource ids to strings and ends in the private show. show checks canShow, sizes the message,
 * adds only the buttons whose text id is not 0 and blocks cancelling. The error helpers map Volley
 * failures, card validation results and print results to title and message resources, then call
 * those same overloads. Progress dialogs skip show and are returned to the caller, who shows,
 * updates and dismisses them.
 */
package com.garbevia.bestring.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.printutils.ProcessPrintingJobResult;

/**
 * The app's alert and progress dialogs. Alerts cannot be cancelled with Back or a tap outside, so
 * the listener of the button pressed always runs; a null listener only closes the alert. A title
 * resource of 0 shows no title. Messages are drawn in the dialog text size.
 */
public class DialogHelper {
    private static final String TAG = DialogHelper.class.getName();

    //region Progress dialogs
    /**
     * A progress dialog that is not shown yet and cannot be cancelled by the user.
     */
    public static ProgressDialog getProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Indeterminate means a spinner with no percentage.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The message is set once here; change it later with updateProgressDialogMessage or
        // setMessage.
        progressDialog.setMessage(getSpannableForDialog(context, message));
        return progressDialog;
    }

    /**
     * Like getProgressDialog, shown at once.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = getProgressDialog(context, message);
        // When the activity is closing, the dialog is returned without being shown, so the caller
        // always gets an object back.
        if (canShow(context)) {
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * Replaces the message of a progress dialog from any thread.
     */
    public static void updateProgressDialogMessage(Activity activity, ProgressDialog progressDialog, String message) {
        // A null activity or dialog makes this do nothing instead of throwing.
        if (activity == null || progressDialog == null) {
            return;
        }
        // runOnUiThread runs the lambda at once when already on the UI thread and otherwise posts
        // it; the message text is captured when this method is called.
        activity.runOnUiThread(() -> progressDialog.setMessage(getSpannableForDialog(activity, message)));
    }

    /**
     * The string in the dialog text size, for a dialog message.
     */
    public static Spannable getSpannableForDialog(Context context, int messageId) {
        return getSpannableForDialog(context, context.getString(messageId));
    }

    private static Spannable getSpannableForDialog(Context context, CharSequence message) {
        // A null message becomes an empty span rather than an error.
        SpannableString spannable = new SpannableString(message == null ? "" : message);
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.dialog_text_size);
        // A span from 0 to length with INCLUSIVE_INCLUSIVE covers the whole text, including an
        // empty string.
        spannable.setSpan(new AbsoluteSizeSpan(textSize), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }
    //endregion

    //region Alerts
    public static void showOKAlert(Context context, int messageId, int titleId) {
        // The OK overloads resolve ids with getString and fill in a null listener, then pass down
        // to the String-title overload. A null listener lets OK only close the alert.
        showOKAlert(context, context.getString(messageId), titleId, null);
    }

    public static void showOKAlert(Context context, String message, int titleId) {
        showOKAlert(context, message, titleId, null);
    }

    public static void showOKAlert(Context context, int messageId, int titleId, DialogInterface.OnClickListener okListener) {
        showOKAlert(context, context.getString(messageId), titleId, okListener);
    }

    public static void showOKAlert(Context context, String message, int titleId, DialogInterface.OnClickListener okListener) {
        // A titleId of 0 becomes a null title, which show leaves out.
        showOKAlert(context, message, titleId != 0 ? context.getString(titleId) : null, okListener);
    }

    public static void showOKAlert(Context context, String message, String title, DialogInterface.OnClickListener okListener) {
        // Only the positive OK button appears, because the neutral and negative text ids are
        // passed as 0.
        show(context, title, message, okListener, R.string.btn_ok, null, 0, null, 0);
    }

    public static void showOKCancelAlert(Context context, int messageId, int titleId, DialogInterface.OnClickListener okListener) {
        // With a null cancelListener, Cancel only closes the alert.
        showOKCancelAlert(context, context.getString(messageId), titleId, okListener, null);
    }

    public static void showOKCancelAlert(Context context, int messageId, int titleId, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        showOKCancelAlert(context, context.getString(messageId), titleId, okListener, cancelListener);
    }

    public static void showOKCancelAlert(Context context, String message, int titleId, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        // OK is the positive button and Cancel the negative one, each calling its own listener.
        showAlertDialog(context, message, titleId, okListener, R.string.btn_ok, cancelListener, R.string.btn_cancel);
    }

    public static void showRetryCancelAlert(Context context, String message, int titleId, DialogInterface.OnClickListener retryListener,
                                            DialogInterface.OnClickListener cancelListener) {
        // Same layout as OK and Cancel, with Retry as the positive button.
        showAlertDialog(context, message, titleId, retryListener, R.string.btn_retry, cancelListener, R.string.btn_cancel);
    }

    /**
     * An alert with a positive button and, when negativeTextId is not 0, a negative one.
     */
    public static void showAlertDialog(Context context, String message, int titleId,
                                       DialogInterface.OnClickListener positiveListener, int positiveTextId,
                                       DialogInterface.OnClickListener negativeListener, int negativeTextId) {
        // Passes a neutral text id of 0, so no neutral button appears.
        showAlertDialog(context, message, titleId, positiveListener, positiveTextId, null, 0, negativeListener, negativeTextId);
    }

    /**
     * An alert with up to three buttons: the positive one, a neutral one and a negative one; a
     * button whose text id is 0 is left out.
     */
    public static void showAlertDialog(Context context, String message, int titleId,
                                       DialogInterface.OnClickListener positiveListener, int positiveTextId,
                                       DialogInterface.OnClickListener neutralListener, int neutralTextId,
                                       DialogInterface.OnClickListener negativeListener, int negativeTextId) {
        // A titleId of 0 becomes a null title before the call to show.
        show(context, titleId != 0 ? context.getString(titleId) : null, message,
                positiveListener, positiveTextId, neutralListener, neutralTextId, negativeListener, negativeTextId);
    }
    //endregion

    //region Errors
    public static void showVolleyError(Context context, VolleyError error) {
        // The title is picked from the error's class by getVolleyErrorTitle, and the alert has no
        // OK listener.
        showVolleyError(context, getVolleyErrorTitle(error), error, null);
    }

    public static void showVolleyError(Context context, int titleId, VolleyError error) {
        // The caller chooses the title, and the alert has no OK listener.
        showVolleyError(context, titleId, error, null);
    }

    /**
     * The server's own explanation when its reply carries one, otherwise a message for the kind of
     * failure (no connection, timeout, refused credentials, server error, unreadable reply).
     */
    public static void showVolleyError(Context context, int titleId, VolleyError error, DialogInterface.OnClickListener okListener) {
        Log.e(TAG, "Request failed", error);
        // The server's message is trimmed only for the empty test; a message that is blank or only
        // spaces falls back to the text for the error's class.
        String message = ErrorParser.getErrorMessage(error);
        if (message.trim().isEmpty()) {
            message = getVolleyErrorMessage(context, error);
        }
        showOKAlert(context, message, titleId, okListener);
    }

    private static int getVolleyErrorTitle(VolleyError error) {
        // The first matching class wins; any other VolleyError gets the general error title.
        if (error instanceof TimeoutError) {
            return R.string.title_error_timeout;
        } else if (error instanceof NetworkError) {
            return R.string.title_error_no_connection;
        } else if (error instanceof AuthFailureError) {
            return R.string.title_error_authentication;
        } else if (error instanceof ServerError || error instanceof ParseError) {
            return R.string.title_error_server;
        }
        return R.string.dialog_error_title;
    }

    private static String getVolleyErrorMessage(Context context, VolleyError error) {
        if (error instanceof TimeoutError) {
            return context.getString(R.string.msg_error_timeout);
        } else if (error instanceof NetworkError) {
            return context.getString(R.string.error_volley_error);
        } else if (error instanceof AuthFailureError) {
            return context.getString(R.string.msg_error_authentication);
        } else if (error instanceof ServerError && error.networkResponse != null) {
            return context.getString(R.string.msg_error_server_status, error.networkResponse.statusCode);
        } else if (error instanceof ParseError) {
            return context.getString(R.string.msg_error_unreadable_response);
        }
        // Unmatched errors, and a ServerError without a response, get the same text as a
        // NetworkError.
        return context.getString(R.string.error_volley_error);
    }

    /**
     * Tells why a card was not accepted.
     */
    public static void showCreditCardErrorDialog(Context context, CreditCardValidationResult result,
                                                 DialogInterface.OnClickListener okListener) {
        int messageId;
        // Switching on a null result throws NullPointerException; any value not listed shows the
        // general not-accepted message.
        switch (result) {
            case BAD_SWIPE:
                messageId = R.string.msg_cc_error_bad_swipe;
                break;
            case BAD_READ:
                messageId = R.string.msg_cc_error_bad_read;
                break;
            case DECLINED:
                messageId = R.string.msg_cc_error_declined;
                break;
            case UNKNOWN_TYPE:
                messageId = R.string.msg_cc_error_unknown_type;
                break;
            case INVALID_CARD:
                messageId = R.string.msg_cc_error_invalid_card;
                break;
            case TEST_CARD:
                messageId = R.string.msg_cc_error_test_card;
                break;
            case EXPIRED:
                messageId = R.string.msg_cc_error_expired;
                break;
            case MALFORMED_EXPIRATION_DATE:
                messageId = R.string.msg_cc_error_malformed_expiration_date;
                break;
            case MALFORMED_SERVICE_CODE:
                messageId = R.string.msg_cc_error_malformed_service_code;
                break;
            case ONLINE_ONLY_CARD:
                messageId = R.string.msg_cc_error_online_only_card;
                break;
            case PIN_REQUIRED:
                messageId = R.string.msg_cc_error_pin_required;
                break;
            case ATM_CARD:
                messageId = R.string.msg_cc_error_atm_card;
                break;
            case CASH_ONLY_CARD:
                messageId = R.string.msg_cc_error_cash_only_card;
                break;
            default:
                messageId = R.string.msg_cc_error_not_accepted;
                break;
        }
        // Every card failure uses the same title; only the message changes.
        showOKAlert(context, messageId, R.string.dlg_title_card_error, okListener);
    }

    /**
     * Tells which printing failed and why, with Retry and Cancel.
     */
    public static void showPrinterErrorDialog(Context context, ProcessPrintingJobResult result,
                                              DialogInterface.OnClickListener retryListener,
                                              DialogInterface.OnClickListener cancelListener) {
        // Extra lines are added under the general message in a fixed order: kitchen, then bar,
        // then the detail. With both printers failing and no detail, the message has three lines.
        StringBuilder message = new StringBuilder(context.getString(R.string.dlg_msg_printer_error));
        if (result.isPrintKitchenFailed()) {
            message.append('\n').append(context.getString(R.string.dlg_msg_printer_error_kitchen));
        }
        if (result.isPrintBarFailed()) {
            message.append('\n').append(context.getString(R.string.dlg_msg_printer_error_bar));
        }
        // A null or blank detail is left out, so no empty detail line appears.
        if (result.getMessage() != null && !result.getMessage().trim().isEmpty()) {
            message.append('\n').append(context.getString(R.string.dlg_msg_printer_error_detail, result.getMessage()));
        }
        showAlertDialog(context, message.toString(), R.string.dlg_title_printer_error,
                retryListener, R.string.btn_retry, cancelListener, R.string.btn_cancel);
    }

    /**
     * The tablet's stored data needed for the order is missing or inconsistent.
     */
    public static void showDataIntegrityErrorDialog(Context context) {
        // An OK-only alert with no listener, so OK just closes it.
        showOKAlert(context, R.string.dlg_msg_data_integrity_error, R.string.dlg_title_data_integrity_error);
    }
    //endregion

    private static void show(Context context, String title, String message,
                             DialogInterface.OnClickListener positiveListener, int positiveTextId,
                             DialogInterface.OnClickListener neutralListener, int neutralTextId,
                             DialogInterface.OnClickListener negativeListener, int negativeTextId) {
        // When the alert is skipped no button exists, so none of the given listeners will run;
        // only a warning with the message is logged.
        if (!canShow(context)) {
            Log.w(TAG, "Alert not shown, the screen is closing: " + message);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(getSpannableForDialog(context, message))
                .setCancelable(false);
        if (title != null) {
            builder.setTitle(title);
        }
        // A button with text id 0 is left out, and any listener passed with it is ignored.
        if (positiveTextId != 0) {
            builder.setPositiveButton(positiveTextId, positiveListener);
        }
        if (neutralTextId != 0) {
            builder.setNeutralButton(neutralTextId, neutralListener);
        }
        if (negativeTextId != 0) {
            builder.setNegativeButton(negativeTextId, negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A dialog needs a live activity window; a finishing or destroyed activity would make show()
     * throw.
     */
    private static boolean canShow(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // Any other context passes when it is not null; a null context gives false.
        return context != null;
    }
}
