/*
 * Binds ReceiptPrinter entries to list rows, writing each printer's name, IP address and status
 * into fixed view ids of the supplied row layout. getView inflates the layout only when no
 * recycled row is given, and item lookup and ids are inherited from ArrayAdapter.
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
import com.garbevia.bestring.datamodel.ReceiptPrinter;

import java.util.ArrayList;

public class PrinterListItemAdapter extends ArrayAdapter<ReceiptPrinter> {
    private Context context;
    private int layoutResourceId;

    private ArrayList<ReceiptPrinter> rpList;
	
	public PrinterListItemAdapter(Context context, int resource, ArrayList<ReceiptPrinter> rpl) {
		super(context, resource, rpl);
        rpList=rpl;
        this.context = context;
        this.layoutResourceId = resource;
	}

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // The context passed to the constructor must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }
        ReceiptPrinter rp = rpList.get(position);
        if(rp != null)
        {
	        // Any of these three views missing from the layout is skipped; a null printer entry
	        // leaves the row as inflated or as last bound.
	        TextView name = (TextView)v.findViewById(R.id.printerName);
	        TextView address = (TextView)v.findViewById(R.id.printerAddress);
	        TextView status = (TextView)v.findViewById(R.id.printerStatus);

	        if(name != null){
	        	name.setText(rp.getPrinterName());
	        }
	        if(address != null){
	        	address.setText(rp.getIpAddress());
	        }
	        if(status != null){
	        	status.setText(rp.getPrinterStatus());
	        }
        }
        return v;
    }
}
