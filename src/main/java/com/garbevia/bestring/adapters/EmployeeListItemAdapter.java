/*
 * Binds a list of Employee records to list rows, each row showing the employee as last name,
 * comma, first name in the TextView whose id the caller supplies. getView inflates the supplied
 * row layout only when no recycled row is passed in, and getItem and getItemId read directly from
 * the list given to the constructor.
 */
package com.garbevia.bestring.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.datamodel.Employee;

import java.util.ArrayList;

public class EmployeeListItemAdapter extends ArrayAdapter<Employee> {

    private int tvResId;
    private Context context;
    private int layoutResourceId;

    private ArrayList<Employee> empList;
	
	public EmployeeListItemAdapter(Context context, int resource, int textViewResourceId, ArrayList<Employee> e) {
		super(context, resource, e);
		this.context = context;
        layoutResourceId = resource;
        tvResId = textViewResourceId;
        empList=e; 
	}

    /**
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // The cast requires the context passed to the constructor to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResourceId, parent, false);
        }
        Employee emp = empList.get(position);
        // Concatenation never yields null: a last name of Smith and a first name of Ann give
        // "Smith, Ann", and a null first name shows as "Smith, null".
        String item = emp.getLastName() + ", " + emp.getFirstName();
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
    public Employee getItem(int position) {
        return empList.get(position);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
