/*
 * Renders past orders in a ListView, one row per HistoricalOrder, showing its id, timestamp, total
 * in the shopping cart's currency and the payment types used. Rows are recycled through a
 * ViewHolder kept in each view's tag. Each row's background marks the list's checked position or
 * an order that carries an error.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.HistoricalOrderPayment;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DisplayPriceFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PastOrdersAdapter extends ArrayAdapter<HistoricalOrder> implements Filterable {

    private int resourceId;
    /**
     * Holds the same list handed to the superclass; getView indexes this list directly instead of
     * calling getItem.
     */
    private List<HistoricalOrder> ordersList;

    public PastOrdersAdapter(Context context, int resource, List<HistoricalOrder> objects) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.ordersList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoricalOrder order = ordersList.get(position);
        holder.orderId.setText(getContext().getString(R.string.label_order_id_value, order.getOrderId()));

        // The timestamp is read as epoch milliseconds and shown in the device's locale and default
        // time zone, with a new formatter built for each row.
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date(order.getTimestamp());
        holder.timestamp.setText(formatter.format(date));

        holder.total.setText(getContext().getString(R.string.label_total_value, DisplayPriceFormatter.format(order.getTotal(), ShoppingCart.getInstance().getShoppingCartCurrency())));

        // Each payment type except NO_PAYMENT_NEEDED is appended with a trailing separator, so
        // types X and Y give "X, Y, ", which the next step trims to "X, Y". With no remaining
        // payments the text stays empty and is not trimmed.
        String paymentsString = "";
        for (HistoricalOrderPayment p : order.getPayments()) {
            if (p.getType() != TenderType.NO_PAYMENT_NEEDED) {
                paymentsString += p.getType().getDisplayName() + ", ";
            }
        }
        if (paymentsString.length() > 2) {
            paymentsString = paymentsString.substring(0, paymentsString.length() - 2);
        }
        holder.paymentTypes.setText(paymentsString);

        // The parent must be a ListView or this cast fails. The checked row gets the selector
        // drawable even if its order has an error; other rows are light red on error and
        // transparent otherwise. A background is set in each case so a recycled row drops its
        // earlier one.
        if (((ListView) parent).getCheckedItemPosition() == position) {
            convertView.setBackgroundResource(android.R.drawable.list_selector_background);
        } else {
            if (order.getErrorType() != null) {
                convertView.setBackgroundColor(Color.parseColor("#FFCCCC"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return convertView;
    }

    class ViewHolder {
        @BindView(R.id.order_id)
        TextView orderId;
        @BindView(R.id.timestamp)
        TextView timestamp;
        @BindView(R.id.total)
        TextView total;
        @BindView(R.id.payment_types)
        TextView paymentTypes;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
