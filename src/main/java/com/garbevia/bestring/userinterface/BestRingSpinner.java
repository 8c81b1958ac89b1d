/*
 * Shows a title and a list inside a fixed-size dialog that opens when a chosen button is clicked,
 * taking the place of a spinner. The constructor builds the dialog from the spinner_dialog layout.
 * Callers then attach the trigger with setButton, supply the list contents and item handling
 * through setAdapter and setDropDownListener, and close the dialog with dismissDropDown.
 */
package com.garbevia.bestring.userinterface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;

public class BestRingSpinner extends Activity implements View.OnClickListener
{
    private Context context = null;

    private Button spinnerButton = null;
    private Dialog spinnerDialog = null;
    private String title = null;
    private ListView listview = null;
    private TextView titleTextView = null;
    
    View view = null;
	private View.OnClickListener listener = null;
	
    /**
     * The context must be an Activity, because the layout inflater is taken from it by a cast.
     */
    public BestRingSpinner(Context context, String title)
    {
		this.context = context;
		this.title = title;
		
		spinnerDialog = new Dialog(context);
        spinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinnerDialog.getWindow().setLayout(500, 500);
		// The inflated view is kept in a field, and the title and list views are looked up inside
		// it before it becomes the dialog's content.
		view = ((Activity)context).getLayoutInflater().inflate(R.layout.spinner_dialog, null);
		titleTextView = (TextView) view.findViewById(R.id.spinner_dialog_title);
		titleTextView.setText(title);
		listview = (ListView) view.findViewById(R.id.spinner_listview);
		listview.setItemsCanFocus(true);
		spinnerDialog.setContentView(view);
    }
    
    /**
     * Must be called before setText, which writes to this button's label.
     */
    public void setButton (Button button)
    {
    	spinnerButton = button;
    	spinnerButton.setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) 
	{
		spinnerDialog.show();		
	}

	public void dismissDropDown()
	{
		spinnerDialog.dismiss();
	}

	public void setText(String value)
	{
		spinnerButton.setText(value);
	}

	public void setDropDownListener(AdapterView.OnItemClickListener listener)
	{
		listview.setOnItemClickListener(listener);
	}

	public void setAdapter(ArrayAdapter adapter)
	{
		listview.setAdapter(adapter);
	}

	public void setTitle(String value)
	{
		this.title = value;
	}

	/**
	 * Window.setLayout takes width first, so the arguments are passed in the reverse of this
	 * method's order.
	 */
	public void setSize(int height, int width)
	{
		spinnerDialog.getWindow().setLayout(width, height);
	}
}
