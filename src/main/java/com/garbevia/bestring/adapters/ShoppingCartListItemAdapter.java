/*
 * Shows cart entries as rows with a description and an amount, and makes the first row
 * non-clickable. getView inflates the supplied layout when no recycled row is given and chooses
 * the text by whether the entry's product item is a tax line. Any exception while binding is
 * logged and the row is returned as far as it was filled.
 */
package com.garbevia.bestring.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ShoppingCartListItemAdapter extends ArrayAdapter<ProductItemSummary> {
    private Context context;
    private int layoutResourceId;
    private ArrayList<ProductItemSummary> scrList;
    private FCSLogger logger = null;
	
	public ShoppingCartListItemAdapter(Context context, int resource, ArrayList<ProductItemSummary> scr) {
		super(context, resource, scr);
        scrList=scr;
        this.context = context;
        this.layoutResourceId = resource;

        logger = FCSLogger.getInstance();
	}

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try
        {
            logger.method_caller_trace();
            if (v == null) {
                // The cast requires the context passed to the constructor to be an Activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(layoutResourceId, parent, false);
            }
            ProductItemSummary scr = scrList.get(position);
            if (scr != null) {
                TextView descript = (TextView) v.findViewById(R.id.scr_descript);
                TextView total = (TextView) v.findViewById(R.id.scr_total);
                // Tax lines show the product's own description and sale price; other lines show
                // the summary's description and subtotal, prefixed with the product's state
                // string. A subtotal of 1234.5 formats as "$1,234.50" followed by two spaces.
                if (scr.getProductItem().isTax()) {
                    if (descript != null) {
                        descript.setText(scr.getProductItem().getDescription());
                    }
                    if (total != null) {
                        NumberFormat formatter = new DecimalFormat("##,##0.00");
                        String s = formatter.format(scr.getProductItem().getSalePrice());
                        total.setText(" $" + s + "  ");
                    }
                } else {
                    if (descript != null) {
                        descript.setText(scr.getDescription());
                    }
                    if (total != null) {
                        NumberFormat formatter = new DecimalFormat("##,##0.00");
                        String s = formatter.format(scr.getSubTotal());
                        total.setText(scr.getProductItem().getStateString() + " $" + s + "  ");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            logger.exception(null, ex);
        }
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = true;

        // Row 0 is disabled whatever entry it holds, so the list ignores clicks on it.
        if(position == 0) {
            enabled = false;
        }

        return enabled;
    }
}
