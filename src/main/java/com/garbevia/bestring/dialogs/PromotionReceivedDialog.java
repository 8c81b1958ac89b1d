/*
 * newInstance keeps the image address and the message in the fragment's arguments. onCreateDialog
 * inflates the layout and binds the views, then hides whichever of the two values is null or
 * empty. It then wraps the view in an AlertDialog that has a title and no builder buttons. The OK
 * button inside the layout is wired through the binding to onOKClick, which dismisses the dialog.
 */
package com.garbevia.bestring.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.squareup.picasso.Picasso;

/**
 * Tells the customer a promotion was applied: the promotion's image and its message. OK, back or
 * a tap outside closes it; nothing else depends on it.
 */
public class PromotionReceivedDialog extends DialogFragment {

    private static final String ARG_IMAGE_URI = "image_uri";
    private static final String ARG_MESSAGE = "message";

    @BindView(R.id.promotion_image)
    ImageView imageView;
    @BindView(R.id.promotion_message)
    TextView messageView;

    public static PromotionReceivedDialog newInstance(String imageUri, String message) {
        PromotionReceivedDialog dialog = new PromotionReceivedDialog();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URI, imageUri);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The framework recreates the fragment through this no-argument constructor. Both values come
     * back from the arguments, not from constructor parameters.
     */
    public PromotionReceivedDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_promotion_received, null);
        // Must run before the views are used below, because it is what sets imageView and
        // messageView and hooks btn_ok to onOKClick.
        ButterKnife.bind(this, view);

        String imageUri = getArguments().getString(ARG_IMAGE_URI);
        // With no address the image view is removed from the layout. When the address does not
        // load, Picasso shows the placeholder drawable instead.
        if (imageUri != null && !imageUri.isEmpty()) {
            Picasso.get().load(imageUri).error(R.drawable.placeholder_image_product).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        String message = getArguments().getString(ARG_MESSAGE);
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // No positive or negative button is added here. OK is part of the inflated layout and
        // reaches onOKClick through the binding.
        builder.setTitle(R.string.promotion_received_title)
                .setView(view);
        return builder.create();
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        dismiss();
    }
}
