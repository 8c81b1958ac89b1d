/*
 * Binds a list of ClientInfo records to list rows, showing each client's name in the TextView
 * whose id the caller supplies. getView inflates the supplied row layout only when no recycled row
 * is passed in, while getItem and getItemId read directly from the list given to the constructor.
 */
package com.garbevia.bestring.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.datamodel.ClientInfo;

import java.util.ArrayList;

public class ClientListItemAdapter extends ArrayAdapter<ClientInfo>  {

    private int tvResId;
    private Context context;
    private int layoutResourceId;

    private ArrayList<ClientInfo> cList;
	
	/**
	 * The context must be an Activity because getView casts it to get a LayoutInflater; c is kept
	 * as cList, which getView and getItem index by position.
	 */
	public ClientListItemAdapter(Context context, int resource, int textViewResourceId, ArrayList<ClientInfo> c) {
		super(context, resource, c);
        this.context = context;
        layoutResourceId = resource;
        tvResId = textViewResourceId;
        cList=c;
	}

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }
        ClientInfo client = cList.get(position);
        String item = client.getClientName();
        if (item != null) {
            TextView itemText = (TextView) v.findViewById(tvResId);
            if(itemText != null) {
                itemText.setText(item);
            }
        }
        return v;
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public ClientInfo getItem(int position) {
        return cList.get(position);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it is not tied to a client and shifts if the list is
        // reordered.
        return position;
    }
}
