/*
 * Fills a list row for each multi-product discount promotion with its name, a counter button and a
 * clickable area that reports the row's item to a listener. getView reuses a recycled row when one
 * is passed in, recovering the view holder kept in the row's tag, and then sets the views from the
 * item at that position. Whether the counter is hidden at zero depends on the portrait_only
 * boolean resource.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.listeners.OnMultiProductDiscountPromotionClickListener;
import com.garbevia.bestring.models.DisplayMultiProductDiscountPromotion;

import java.util.List;

public class MultiProductDiscountPromotionAdapter extends ArrayAdapter<DisplayMultiProductDiscountPromotion> {

    /**
     * Layout inflated for each new row; the same ID is also handed to the superclass.
     */
    private int resourceId;
    private OnMultiProductDiscountPromotionClickListener onMultiProductDiscountPromotionClickListener;

    public MultiProductDiscountPromotionAdapter(Context context, int resourceId, List<DisplayMultiProductDiscountPromotion> displayMultiProductDiscountPromotions, OnMultiProductDiscountPromotionClickListener onMultiProductDiscountPromotionClickListener) {
        super(context, resourceId, displayMultiProductDiscountPromotions);
        this.resourceId = resourceId;
        this.onMultiProductDiscountPromotionClickListener = onMultiProductDiscountPromotionClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when no recycled view is given, and the holder is stored as its
        // tag so a later reuse gets its views back without another lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DisplayMultiProductDiscountPromotion displayMultiProductDiscountPromotion = getItem(position);
        // Rows with no item or no promotion are returned unchanged, so a recycled row keeps
        // whatever its previous binding showed.
        if(displayMultiProductDiscountPromotion != null && displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion() != null) {

            viewHolder.multiProductDiscountPromotionLayout.setVisibility(View.VISIBLE);
            viewHolder.multiProductDiscountPromotionName.setText(displayMultiProductDiscountPromotion.getMultiProductDiscountPromotion().getName());
            viewHolder.multiProductDiscountPromotionName.setGravity(Gravity.CENTER);
            // The counter's text and enabled state follow the count: with 3 the button shows 3 and
            // is enabled, and with 0 it shows 0 and is disabled.
            viewHolder.btnGroupCount.setText(String.valueOf(displayMultiProductDiscountPromotion.getCounter()));
            viewHolder.btnGroupCount.setEnabled(displayMultiProductDiscountPromotion.getCounter() > 0);

            // The size comes from a dimension resource already converted to pixels, so it is
            // applied with the pixel unit rather than being scaled again.
            if (this.getContext().getResources().getBoolean(R.bool.portrait_only)) {
                //Portrait mode set text size for counter
                final float counterTextSizePx = this.getContext().getResources().getDimension(R.dimen.multi_product_discount_promotion_counter_text_size);
                viewHolder.btnGroupCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, counterTextSizePx);
            }

            // With portrait_only set, a zero counter is removed from the layout; otherwise the
            // counter stays visible even while disabled at zero.
            if (this.getContext().getResources().getBoolean(R.bool.portrait_only)) {
                if (displayMultiProductDiscountPromotion.getCounter() > 0) {
                    viewHolder.btnGroupCount.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.btnGroupCount.setVisibility(View.GONE);
                }
            }

            else {
                viewHolder.btnGroupCount.setVisibility(View.VISIBLE);
            }
            // The listener is replaced on every bind, so a reused row reports the item it
            // currently shows.
            viewHolder.btnMultiProductDiscountPromotion.setOnClickListener(view -> onMultiProductDiscountPromotionClickListener.onMultiProductDiscountPromotionClick(displayMultiProductDiscountPromotion));

        }
        return convertView;
    }

    class ViewHolder {
        @BindView(R.id.multi_product_discount_promotion_layout)
        LinearLayout multiProductDiscountPromotionLayout;
        @BindView(R.id.multi_product_discount_promotion_name)
        TextView multiProductDiscountPromotionName;
        @BindView(R.id.group_count)
        Button btnGroupCount;
        @BindView(R.id.btn_multi_product_discount_promotion)
        LinearLayout btnMultiProductDiscountPromotion;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
