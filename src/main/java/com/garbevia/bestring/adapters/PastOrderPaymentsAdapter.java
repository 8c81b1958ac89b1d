/*
 * Turns HistoricalOrderPayment records into cards in a RecyclerView. onBindViewHolder picks the
 * heading, formats the amount in the cart singleton's currency, and builds a multi-line details
 * text with appendLine, hiding that view when nothing was added. The context passed in is used
 * both for inflating and for string resources.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.models.HistoricalOrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.util.List;

/**
 * Shows the payments of a past order as cards: the tender (or the sponsor for sponsor loaded
 * funds), the amount, and what identifies the payer (card last four and name, tag uid, email).
 */
public class PastOrderPaymentsAdapter extends RecyclerView.Adapter<PastOrderPaymentsAdapter.ViewHolder> {

    private final Context context;
    private final List<HistoricalOrderPayment> payments;

    public PastOrderPaymentsAdapter(Context context, List<HistoricalOrderPayment> payments) {
        this.context = context;
        this.payments = payments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_past_order_payment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoricalOrderPayment payment = payments.get(position);
        // A non-empty sponsor name takes the heading ahead of the payment type; a null type leaves
        // the heading blank.
        if (payment.getSponsorName() != null && !payment.getSponsorName().isEmpty()) {
            holder.type.setText(payment.getSponsorName());
        } else {
            holder.type.setText(payment.getType() != null ? payment.getType().getDisplayName() : "");
        }
        // A null amount shows as blank rather than a formatted zero.
        holder.amount.setText(payment.getAmount() != null
                ? DisplayPriceFormatter.format(payment.getAmount(), ShoppingCart.getInstance().getShoppingCartCurrency())
                : "");

        StringBuilder details = new StringBuilder();
        // The card line goes first, so it is appended directly to the still-empty builder with no
        // leading newline.
        if (payment.getCreditCardLastFour() != null && !payment.getCreditCardLastFour().isEmpty()) {
            details.append(context.getString(R.string.past_order_payment_card, payment.getCreditCardLastFour()));
        }
        // The name is trimmed, and a name of only spaces adds no line.
        if (payment.getCreditCardName() != null && !payment.getCreditCardName().trim().isEmpty()) {
            appendLine(details, payment.getCreditCardName().trim());
        }
        if (payment.getUid() != null && !payment.getUid().isEmpty()) {
            appendLine(details, context.getString(R.string.past_order_payment_uid, payment.getUid()));
        }
        if (payment.getEmail() != null && !payment.getEmail().isEmpty()) {
            appendLine(details, payment.getEmail());
        }
        holder.details.setText(details.toString());
        // With no card, name, uid or email, the empty details view is removed from the layout, so
        // the card keeps no blank line.
        holder.details.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    /**
     * Adds a newline only between lines, never before the first or after the last: card, name and
     * email give three lines with two breaks.
     */
    private static void appendLine(StringBuilder builder, String line) {
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(line);
    }

    /**
     * The fields are filled by ButterKnife.bind in the constructor, before any bind call uses
     * them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.payment_type)
        TextView type;
        @BindView(R.id.payment_amount)
        TextView amount;
        @BindView(R.id.payment_details)
        TextView details;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
