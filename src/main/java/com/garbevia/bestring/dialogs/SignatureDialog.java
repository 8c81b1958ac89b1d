/*
 * newInstance puts the amount in the arguments. onCreateDialog inflates and binds the layout,
 * shows that amount formatted in the shopping cart's currency and fills the pad holder with a new
 * SignaturePadView. The pad builds one Path from touch events and reports its first finished
 * stroke, which enables OK; Clear empties the path and disables OK again. On OK the path is
 * redrawn into a fresh bitmap, encode turns it into a string, and the listener receives it
 * together with this dialog. signaturePad and okButton are set in onCreateDialog, and the click
 * handlers depend on both.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

/**
 * Shows the amount being paid and lets the customer sign with a finger on a pad. OK, enabled once
 * something is drawn, hands the drawn signature to the listener as a Base64 PNG; Clear starts
 * again and Cancel refuses to sign. The listener is the host activity unless one is set with
 * setSignatureDialogListener (a dialog that collects a signature for its own payment). The
 * listener dismisses this dialog.
 */
public class SignatureDialog extends DialogFragment {

    private static final String ARG_AMOUNT = "amount";
    /**
     * Wider drawings are scaled down to this width before they are encoded.
     */
    private static final int MAX_SIGNATURE_WIDTH = 600;

    @BindView(R.id.signature_amount)
    TextView amountView;
    @BindView(R.id.signature_pad)
    FrameLayout signaturePadHolder;
    @BindView(R.id.btn_ok)
    Button okButton;

    private SignaturePadView signaturePad;
    private SignatureDialogListener mListener;

    public static SignatureDialog newInstance(BigDecimal amount) {
        SignatureDialog dialog = new SignatureDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_AMOUNT, amount);
        dialog.setArguments(args);
        // Only OK with a signature or Cancel close it, so the listener always hears how it ended.
        dialog.setCancelable(false);
        return dialog;
    }

    public SignatureDialog() {

    }

    public void setSignatureDialogListener(SignatureDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener set before showing wins over the host activity.
        if (mListener == null) {
            // The cast throws a ClassCastException when no listener was set and the host activity
            // does not implement SignatureDialogListener.
            mListener = (SignatureDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_signature, null);
        ButterKnife.bind(this, view);

        // A missing amount is shown as zero rather than failing.
        BigDecimal amount = (BigDecimal) getArguments().getSerializable(ARG_AMOUNT);
        amountView.setText(getString(R.string.signature_amount,
                DisplayPriceFormatter.format(amount != null ? amount : BigDecimal.ZERO, ShoppingCart.getInstance().getShoppingCartCurrency())));

        signaturePad = new SignaturePadView(getActivity());
        // Runs only when the pad goes from empty to signed, so OK is enabled once per drawing.
        signaturePad.setOnSignedListener(() -> okButton.setEnabled(true));
        signaturePadHolder.addView(signaturePad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        okButton.setEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.signature_title)
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        // The pad, not the button state, decides: an empty pad sends nothing and leaves the dialog
        // open.
        if (signaturePad.isEmpty()) {
            return;
        }
        mListener.onSignatureEntered(this, encode(signaturePad.getSignatureBitmap()));
    }

    @OnClick(R.id.btn_clear)
    void onClearClick() {
        signaturePad.clear();
        // The pad's callback only fires on the next first stroke, so OK has to be disabled here by
        // hand.
        okButton.setEnabled(false);
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        mListener.onSignatureCancelled(this);
    }

    /**
     * PNG of the drawing, Base64 without line breaks.
     */
    static String encode(Bitmap signature) {
        Bitmap bitmap = signature;
        if (bitmap.getWidth() > MAX_SIGNATURE_WIDTH) {
            // Keeps the aspect ratio with integer math, multiplying first: a 1200 x 400 drawing
            // becomes 600 x (400*600/1200) = 600 x 200. A 2000 x 2 strip would give 0, which
            // Math.max lifts to 1 because a bitmap needs a height of at least one.
            int height = Math.max(1, bitmap.getHeight() * MAX_SIGNATURE_WIDTH / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, MAX_SIGNATURE_WIDTH, height, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Pad the signature is drawn on: black strokes following the finger on a white ground.
     */
    static class SignaturePadView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * True until the first stroke is lifted, and again after clear; drives both isEmpty and
         * the one-time signed callback.
         */
        private boolean empty = true;
        private Runnable onSignedListener;

        SignaturePadView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Four density-independent pixels, e.g. 8 px on a screen with density 2, so the line
            // looks equally thick on every screen.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.WHITE);
        }

        void setOnSignedListener(Runnable onSignedListener) {
            this.onSignedListener = onSignedListener;
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        Bitmap getSignatureBitmap() {
            // createBitmap rejects zero sizes, which getWidth and getHeight return before layout;
            // the minimum of 1 avoids that.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view's white background is not part of the path, so it is painted here;
            // otherwise the ARGB bitmap would be transparent behind the strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    // A dot counts as drawing too.
                    path.lineTo(x + 0.1f, y + 0.1f);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are batched between frames; drawing through the historical points
                    // keeps a fast curve from turning into straight chords.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    // The pad counts as signed only when a finger lifts, so the callback fires
                    // after the first completed stroke, not while it is still being drawn.
                    if (empty) {
                        empty = false;
                        if (onSignedListener != null) {
                            onSignedListener.run();
                        }
                    }
                    break;
                default:
                    // Other actions, such as a second finger or a cancel, draw nothing and are
                    // reported as unhandled.
                    return false;
            }
            invalidate();
            return true;
        }
    }

    public interface SignatureDialogListener {
        /**
         * @param signature the drawn signature, a Base64 PNG
         */
        void onSignatureEntered(DialogFragment dialog, String signature);

        void onSignatureCancelled(DialogFragment dialog);
    }
}
