/*
 * Shows a menu of buttons, one per client name read from a per-client XML file in the app's
 * private files, under a header of client code and clerk ID. Pressing a name stores it as the
 * client name in the shared LoginInfo and opens ProductMenuActivity, passing on the rfidEnabled
 * flag this activity received. The logout button closes this screen and brings LoginActivity
 * forward. A failure while building the menu finishes this activity with RESULT_CANCELED and the
 * exception class in an exception extra, the same convention onActivityResult decodes when
 * ProductMenuActivity fails.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ClientMenuActivity extends BestRingActivity implements View.OnClickListener 
{

	private FCSLogger logger				= null;
	private LoginInfo loginInfo         	= null;  
	/**
	 * Read from the starting intent, false when absent, and only passed on to ProductMenuActivity.
	 */
	private boolean rfidEnabled         	= false;
       
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
         logger = FCSLogger.getInstance();
   	     logger.method_entry_trace();
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_menulist);
         // setHeader and buildMenuList both read LoginInfo, so it must be fetched before either
         // runs.
         loginInfo = LoginInfo.getInstance();
         // Check to see if RFID has already been enabled 
	     rfidEnabled = getIntent().getBooleanExtra("rfidEnabled", false);
	     Button logoutButton = (Button) findViewById(R.id.logoutButton);
	     logoutButton.setOnClickListener(this);
	     setHeader();
	     buildMenuList();
    }
	
	@Override
    public void onBackPressed()
    {
    	 // Back is swallowed: without super.onBackPressed this screen only traces the call,
    	 // leaving logout as the way out.
    	 try 
    	 {
    		 // NOP     		 
    		 logger.method_entry_trace();
    	 }
    	 catch (Exception e)
    	 {
    		 logger.exception(null, e);
    	 }
    }

private void buildMenuList()
	{
		logger.method_entry_trace();
		BufferedReader lineReader= null;
		// The file name depends on the client code, so code 4242 reads menulist_4242.xml from the
		// private files directory; a missing file throws FileNotFoundException into the catch
		// below.
		File localFile    = getFileStreamPath("menulist_"+loginInfo.getClientCode()+".xml");
		logger.debug(null, localFile.getAbsolutePath());
		       	try  
		       	{
		             String mlString   = null;
		             String line 	   = null;
		             StringBuilder mlSB= new StringBuilder();
		             lineReader 	   = new BufferedReader(new FileReader(localFile));
		             
		       		// Lines are joined with newlines so the parser gets the whole document as one
		       		// string.
		       		while ((line = lineReader.readLine()) != null) 
		       		{
		         		mlSB.append(line+"\n");
		       		}
		       		mlString = mlSB.toString();
		       	 	
		       		// Build one button per client listed in the menu file
		       		XMLParser parser = XMLParser.getInstance();
		       		// Client values are taken only from inside the ClientList element, and each
		       		// becomes one button in the grid, in document order.
		       		String cListString = parser.getTagValue("ClientList", mlString, true);
		       		ArrayList<String> cList= parser.getTagValues("Client", cListString, true);
		       		GridLayout gl = (GridLayout) this.findViewById(R.id.menulistGL);
		       		Iterator<String> it = cList.iterator();
		       		while (it.hasNext())
		       		{
		       			String name = it.next();
		       			Button testButton = new Button(this);
		       			testButton.setText(name);
		       			// The text size comes from getFittingTextSize for each name, so it can
		       			// differ from button to button.
		       			float tSize = GeneralUtilities.getFittingTextSize(this, name, 265, 10, 22);
		       			testButton.setTextSize(tSize);
		       			testButton.setBackgroundResource(R.drawable.btn_grey);
		       			testButton.setHeight(70);
		       			GridLayout.LayoutParams glLP = new GridLayout.LayoutParams();
		       			glLP.width = 310;
		       			glLP.setMargins(5, 5, 5, 5);
		       			testButton.setLayoutParams(glLP);
		       			testButton.setOnClickListener(this);
		       			gl.addView(testButton);
		       		}
		 		 } // try
		       	 	catch (Exception e) 
		       	 	{
		       	 		logger.exception(null, e);
		       		 	// getClass().toString() sends text such as class
		       		 	// java.io.FileNotFoundException, which is why receivers match it by
		       		 	// substring.
		       		 	Intent i = new Intent().putExtra("exception", e.getClass().toString());
						setResult(RESULT_CANCELED, i);
						finish();
		       	 	} // catch
		    	finally
		    	{
		    		// The reader is closed whether parsing succeeded or not; a failure to close is
		    		// only logged.
		    		if (lineReader != null)
		    		{
		    			try 
		    			{
		    				lineReader.close();
		    			} 
		    			catch (IOException ex) 
		    			{
		    				logger.error(null, ex.getMessage());
		    			}
		    		}
		    	} // finally
		    	
		
	}

public void onClick(View v)
{
  	logger.method_entry_trace();
  	try
    {
   		// Every view routed here is a Button: either the logout button or one that buildMenuList
   		// added.
   		Button b = (Button) v;
		if (v.getId() == R.id.logoutButton)
		{
			finish();
			Intent i = new Intent(this, LoginActivity.class);
			// REORDER_TO_FRONT brings an existing LoginActivity instance forward instead of
			// stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
		else
		{
			logger.debug(null, b.getText().toString());
			Intent i = new Intent(this, ProductMenuActivity.class);
			i.putExtra("rfidEnabled", rfidEnabled);
			// The button text is the client name, written into LoginInfo before
			// ProductMenuActivity starts with request code 1.
			loginInfo.setClientName(b.getText().toString());
			startActivityForResult(i, 1);
		}
   	}
   	catch (Exception e)
   	{
   		logger.exception(null, e);
   	}
}

/**
 * Handles the result of the ProductMenuActivity.
 * It will be based the RESULT_OK and RESULT_CANCELED
 */
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{
	logger.method_entry_trace();
    if (requestCode == 1) 
    {
    	try 
        {
	      	logger.debug(null,"Result Code :"+resultCode);
	       	if (resultCode == RESULT_OK) 
	       	{
	       		// Nothing to do on success
	       	}
	       	else if (resultCode == RESULT_CANCELED) 
	       	{
	       		if (data != null)
	       		{
	       			String exceptionClassName = data.getStringExtra("exception");
	       			// The extra holds text like class java.lang.NumberFormatException, hence
	       			// indexOf; a result with no such extra leaves exceptionClassName null, and the
	       			// exception that follows is only logged.
	       			if (exceptionClassName.indexOf("NumberFormatException") > -1)
	       			{
	       				// Some of the products in the Product XML file have invalid values
	       				// Possibly the SKU numbers aren't numbers
	       				GeneralUtilities.showOKAlert(this, "Product XML File has missing SKUs", "Error Launching Product Menu");
	       			}
	       			else if (exceptionClassName.indexOf("FileNotFoundException") > -1)
	       			{
	       				// The product file has not been created yet
	       				GeneralUtilities.showOKAlert(this, "Product FILE NOT FOUND.", "Error Launching Product Menu");
	       			}
	       			else if (exceptionClassName.indexOf("NullPointerException") > -1)
	       			{
	       				// The product file can be missing some information - duplicate SKU - Give a generic message for any thing else
		       			GeneralUtilities.showOKAlert(this, "Check Product File, something is missing or duplicated.", "Error Launching Product Menu");
	       			}
	       			else
	       			{
	       				logger.debug(null,exceptionClassName);
		       			GeneralUtilities.showOKAlert(this, "Check Product File, UNKNOWN ERROR.", "Error Launching Product Menu");
	       			}
	       		}
	       	}
   	 	}
   	 	catch (Exception e)
   	 	{
   	 		logger.exception(null, e);
   	 	}
    }
}

private void setHeader()
{
	try
	{
		logger.method_entry_trace();
		TextView tv = (TextView) findViewById(R.id.menuHeader);
		// The header reads the client code, a dash, then the clerk ID; any failure here is only
		// logged.
		tv.setText(loginInfo.getClientCode()+" - "+loginInfo.getClerkID());
	}
	
	catch (Exception e)
	{
		logger.exception(null, e);
		
	}
	
	
}
	
}
