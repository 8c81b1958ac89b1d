/*
 * Drives the client login screen: onCreate sets up logging, configuration and runtime data, fills
 * the client chooser from a fixed list, shows the version and last sync time, and then starts a
 * background sync. A sync runs through syncWithServer, which disables the inputs and shows a
 * progress dialog. SyncTaskComplete or pidCancelButtonClicked enables them again, and uses
 * loginEnabled so the login button only comes back when the password is long enough. onItemClick
 * keeps the chosen client in client, and the login button copies it into the shared LoginInfo
 * before opening the home page.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ClientListItemAdapter;
import com.garbevia.bestring.asynctask.SyncTask;
import com.garbevia.bestring.datamodel.ClerkIDs;
import com.garbevia.bestring.datamodel.ClientInfo;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.Password;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SyncTaskListener;
import com.garbevia.bestring.userinterface.BestRingSpinner;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.RuntimeDataManager;
import com.garbevia.bestring.utilities.SyncUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ClientLoginActivity extends BestRingActivity implements View.OnClickListener, SyncTaskListener, ProgressIndicatorDialogListener, TextWatcher, AdapterView.OnItemClickListener
{
	   private FCSLogger logger  					= null; 
	   private TextView titleTextView 				= null;
	   private TextView lastSyncTextView			= null;
	   private Context  context						= null;
	   /**
	    * Tracks whether the password has at least six characters; kept apart from the button state
	    * because the sync and cancel paths disable the login button and must know whether to
	    * enable it again.
	    */
	   private boolean loginEnabled					= false;
	   private LoginInfo loginInfo      				= null;
	   private ClerkIDs clerkIDs        				= null;
	   /**
	    * The latest sync task, replaced on every syncWithServer call and cancelled through this
	    * field when the progress dialog's Cancel is pressed.
	    */
	   private SyncTask st              				= null;
   	   /**
   	    * Progress dialog shown while a sync runs; created once in onCreate and set to null in
   	    * finish.
   	    */
   	   private ProgressIndicatorDialog spd  			= null;
       private Button loginButton       				= null;
       private Button syncButton        				= null;
       EditText passwordField 							= null;
       BestRingSpinner spinner 							= null;
       Button spinnerButton 								= null;
       /**
        * Client picked in the chooser; stays null until onItemClick runs, and login is refused
        * while it is null.
        */
       ClientInfo client								= null;
       private ConfigurationManager cm                  = null;
       private RuntimeDataManager   rdm                 = null;


       public void onCreate(Bundle savedInstanceState) 
       {
   		try 
		{
   			// The logger is fetched before anything else because the catch block at the end relies
   			// on it to record any later setup failure.
   			GeneralUtilities.setContext(this);
   			// Set up the LOG behaviour based on the Debug Development Mode
   			logger = FCSLogger.getInstance();
   			// A non-zero developmentMode switches the logger to level 63 instead of 56.
   			logger.setLevel(56);
   			if (GeneralUtilities.developmentMode() > 0)
   				logger.setLevel(63);
   			logger.method_entry_trace();
			
			// Load the configuration parameters for the system
			cm = ConfigurationManager.getInstance();
			cm.setContext(this);
			// Raw files are copied into the app directory before the runtime data manager is set
			// up and before the launch sync below.
			SyncUtilities.copyRawFilesToAppDir(this);
			rdm = RuntimeDataManager.getInstance();
			rdm.setContext(this);
			
               super.onCreate(savedInstanceState);
               context =  this;
               setContentView(R.layout.activity_client_login);
               // Setup forthe spinner pattern
               spinnerButton = (Button) findViewById(R.id.spinnerButton);
               // The chooser button takes the initial focus, not the password field.
               spinnerButton.setFocusableInTouchMode(true);
               spinnerButton.requestFocus();
               
               // The chooser is filled from a fixed list built here; every entry gets the same
               // password and client code, so only the name tells them apart.
               ArrayList<ClientInfo> clientList = new ArrayList<ClientInfo>();
               final String  pwd  = "CHANGE_ME";
               final String code = "4242";
               ClientInfo client1 = new ClientInfo();
               client1.setClientName("client-one");
               client1.setPassword(pwd);
               client1.setClientCode(code);
               ClientInfo client2 = new ClientInfo();
               client2.setClientName("client-two");
               client2.setPassword(pwd);
               client2.setClientCode(code);
               ClientInfo client3 = new ClientInfo();
               client3.setClientName("client-three");
               client3.setClientCode(code);
               client3.setPassword(pwd);
               ClientInfo client4 = new ClientInfo();
               client4.setClientName("client-four");
               client4.setPassword(pwd);
               client4.setClientCode(code);
               ClientInfo client5 = new ClientInfo();
               client5.setClientName("client-five");
               client5.setPassword(pwd);
               client5.setClientCode(code);
               ClientInfo client6 = new ClientInfo();
               client6.setClientName("client-six");
               client6.setPassword(pwd);
               client6.setClientCode(code);
               ClientInfo client7 = new ClientInfo();
               client7.setClientName("client-seven");
               client7.setPassword(pwd);
               client7.setClientCode(code);
               ClientInfo client8 = new ClientInfo();
               client8.setClientName("client-eight");
               client8.setPassword(pwd);
               client8.setClientCode(code);
               ClientInfo client9 = new ClientInfo();
               client9.setClientName("client-eight");
               client9.setPassword(pwd);
               client9.setClientCode(code);
               ClientInfo client10 = new ClientInfo();
               client10.setClientName("client-nine");
               client10.setPassword(pwd);
               client10.setClientCode(code);
               
               clientList.add(client1);
               clientList.add(client2);
               clientList.add(client3);
               clientList.add(client4);
               clientList.add(client5);
               clientList.add(client6);
               clientList.add(client7);
               clientList.add(client8);
               clientList.add(client9);
               clientList.add(client10);
               // Each ClientInfo becomes a spinner_row item, and the drop-down listener routes a
               // selection to onItemClick on this activity.
               ClientListItemAdapter adapter = new ClientListItemAdapter(this, R.layout.spinner_row, R.id.spinner_listitem, clientList);
               spinner = new BestRingSpinner(this, "Choose client");
               spinner.setButton(spinnerButton);
          	  	spinner.setDropDownListener(this);
          	  	spinner.setAdapter(adapter);
          	  	
               loginButton = (Button) findViewById(R.id.loginButton);
               loginButton.setOnClickListener(this);
               syncButton = (Button) findViewById(R.id.syncButton);
               syncButton.setOnClickListener(this);
               passwordField = (EditText) findViewById(R.id.loginClientPwd);
               passwordField.addTextChangedListener(this);
               
               // Set the version on Title - for debugging purposes
               titleTextView = (TextView) findViewById(R.id.titleTextView);
       			// The title shows the configured version, with DEBUG appended in development mode
       			// 1 or TEST in mode 2; any other mode leaves the plain version.
       			String version = cm.getProperty("version");
       			titleTextView.setText(version);
       			if (GeneralUtilities.developmentMode() == 1)
       				titleTextView.setText(version+", DEBUG");
       			else if (GeneralUtilities.developmentMode() == 2)
       				titleTextView.setText(version+", TEST");
       			// Set the Last Sync time stamp. 
				lastSyncTextView = (TextView) findViewById(R.id.lastSyncTextView);
				// lastsync holds milliseconds since the epoch as text, written by
				// SyncTaskComplete; if it was never written it falls back to 0, so the label shows
				// the epoch instant in the device time zone. A value that is not a number throws
				// here and ends in the catch block.
				String lastSyncText = rdm.getProperty("lastsync");
				if (lastSyncText == null)
					lastSyncText = "0";
				Date lastSyncDate = new Date(Long.valueOf(lastSyncText).longValue());
				DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US);
				lastSyncTextView.setText("Last Sync :"+dateFormatter.format(lastSyncDate));

               // LoginInfo is shared; the login button writes the chosen client into it for the
               // screens that follow.
               loginInfo = LoginInfo.getInstance(); 
               // Must exist before the launch sync below because syncWithServer shows it; its
               // Cancel button calls back into pidCancelButtonClicked.
               spd = new ProgressIndicatorDialog(this);
               spd.setProgressIndicatorDialogListener(this);

               // Sync the Master Data on launch
               syncWithServer();
		}

       	catch (Exception e)
       	{
       		// A setup failure is logged and sent as an ExceptionReport; any field the report could
       		// not fill gets this class name or a fixed all-zero code, so the report can still go
       		// out.
       		logger.exception(null, e);
    	   	ExceptionReport er = new ExceptionReport(e, this);
    	   	if (er.getClientTable() == null)
    	   		er.setClientTable(this.getClass().getSimpleName());
    	   	if (er.getClerkCode() == null)
    	   		er.setClerkCode("00000");
    	   	if(er.getClientCode() == null)
    	   		er.setClientCode("0000");
    	   	er.sendReport();

		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The adapter item at the clicked position is the ClientInfo itself; the spinner then
		// closes and shows that client's name.
		client = (ClientInfo) adapterView.getAdapter().getItem(position);
		if (spinner != null)
		{
			spinner.dismissDropDown();
			spinner.setText(client.getClientName());
		}
	}	
	

	public void onClick(View v)
	{
	  	logger.method_entry_trace();
				switch (v.getId())
				{

				   case R.id.loginButton:
					   		// Password.validate runs before the client check, so an invalid
					   		// password is reported even when no client is chosen.
					   		Password pswd = new Password();
                       	    String pswdString = passwordField.getText().toString();
                       	    pswd.setPswd(pswdString);
                       	    boolean valid = pswd.validate();
                       	    if (valid)
                       	    {
                       	    	// Check to see if they've selected a client
                       	    	if(client != null)
                       	    	{
                       	    		// The client's name and code go into the shared LoginInfo
                       	    		// before HomepageActivity starts; its result returns with
                       	    		// request code 1 to onActivityResult, which does nothing with
                       	    		// it.
                       	    		loginInfo.setClientName(client.getClientName());
                       	    		loginInfo.setClientCode(client.getClientCode());
                       	    		Intent i = new Intent(this, HomepageActivity.class);
										startActivityForResult(i, 1);
                       	    	}
                       	    	else
                       	    		GeneralUtilities.showOKAlert(this,"Please select a client","INVALID CLIENT");
                       	    }
                       	    else
                       	    {
                       	    	GeneralUtilities.showOKAlert(this,
                       	    							"Password should be alpha-numeric, contain atleast one upper case character and one special character",
                       	    							"INVALID PASSWORD"
                       	    							);
                       	    }
						break;

				   // The same sync as at launch, started by hand; the inputs stay disabled until
				   // it completes or is cancelled.
				   case R.id.syncButton:
					   // Allow the user to manually synchronize the contents of Station table
						syncWithServer();
						break;

				   default:
				} // switch

	}

	/**
	 * Results from HomepageActivity are received here but not acted on.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{

	}

	@Override
	public void finish()
	{
		try 
		{
			logger.method_entry_trace();
			// super.finish runs first, then the progress dialog is dismissed and dropped so it
			// does not stay on screen for a closing activity; a second call finds spd null and
			// skips the dismiss.
			super.finish();
			if (spd != null)
				spd.dismiss();
			spd = null;
		}

		catch (Exception e)
		{
			logger.exception(null, e);
		}
	}
	   
	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation first: Yes calls finish, while No has no listener and only
		// closes the dialog.
		new AlertDialog.Builder(this)
        .setTitle("Really Exit ?")
        .setMessage("Are you sure you want to exit ?")
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface arg0, int arg1) 
            {
           	 finish();
            }
        }).create().show();

	}
	
	// Enables the login button once the password has at least 6 characters
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
       // Always returns false, so the key event still reaches the field.
       boolean consumeKeypress = false;
       try  
       {
            String password = passwordField.getText().toString();
            if (password != null)
            {
                 if(password.length() >= 6 )
                 {
                	 loginButton.setEnabled(true);
                	 loginEnabled = true;
                 }
                 else
                 {
                	 loginButton.setEnabled(false);
                	 loginEnabled = false;
                 }
            }
       }
       catch (Exception e) 
       {
             logger.exception(null, e);
       }
       return consumeKeypress;
    }
	   
	// Enables the login button once the password has at least 6 characters
	@Override
	public void afterTextChanged(Editable s)
	{
   	 logger.method_entry_trace();
   	 try 
   	 {
            String password = passwordField.getText().toString();
            if (password != null)
            {
                 // Example: typing a sixth character makes the length 6 and enables login;
                 // deleting back to 5 disables it again, and loginEnabled records which state the
                 // sync paths must restore.
                 if(password.length() >= 6 )
                 {
                	 loginButton.setEnabled(true);
                	 loginEnabled = true;
                 }
                 else
                 {
                	 loginButton.setEnabled(false);
                	 loginEnabled = false;
                 }
            }
   	 }
   	 catch(Exception e)
   	 {
   		 logger.exception(null,e);
   	 }
	}
	   
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
        try 
        {
               // Only traces the call; the length check waits for afterTextChanged, once the edit
               // has been applied.
               logger.method_entry_trace();
        }

        catch (Exception e)
        {
             logger.exception(null, e);
        }
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
        try 
        {
               // Only traces the call, like beforeTextChanged.
               logger.method_entry_trace();
        }

        catch (Exception e)
        {
             logger.exception(null, e);
        }
	}

	/**
 	* Event handle for what happens when the Cancel button on ProgressIndicatorDialog is clicked
 	*/
	@Override
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid)
	{
		try
		{
			// Cancels the running task with interruption allowed, then re-enables what
			// syncWithServer disabled; the login button returns only if loginEnabled says the
			// password is long enough.
			logger.method_entry_trace();
			if (st != null)
				st.cancel(true);
			spd.dismiss();
			syncButton.setEnabled(true);
			if (loginEnabled)
				loginButton.setEnabled(true);
			passwordField.setEnabled(true);
		}
		catch (Exception e)
		{
			logger.exception(null,e);
		}
	}

	@Override
	public void SyncTaskComplete(Long rc, String message)
	{
		try
		{
			logger.method_entry_trace();
			// The dialog closes for every outcome, before rc is examined.
			spd.dismiss();
			// If the Sync is successful, update the sync timer
			if (rc == 0L)
			{
				// Only an rc of 0 counts as success: the current time in milliseconds is stored
				// under lastsync and saved at once, so the label onCreate builds on the next
				// launch shows it too.
				Date now = new Date();
				rdm.setProperty("lastsync", Long.valueOf(now.getTime()).toString());
				rdm.saveRuntimeData();
				DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US);
				lastSyncTextView.setText("Last Sync :"+dateFormatter.format(now));
			}
			// Inputs are enabled again for every outcome, with the login button still gated by
			// loginEnabled.
			syncButton.setEnabled(true);
			if (loginEnabled)
				loginButton.setEnabled(true);
			passwordField.setEnabled(true);
			// A positive rc shows the task's message in an alert whose OK only closes it; a
			// negative rc shows nothing and leaves the last sync time unchanged.
			if (rc > 0)
			{
				  new AlertDialog.Builder(this)
			        .setTitle("SYNC ERROR")
			        .setMessage(message)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface arg0, int arg1) 
			            {
			           	 	
			            }
			        }).create().show();
			}
		}

		catch (Exception e)
		{
			logger.exception(null,e);
		}
	}

	private void syncWithServer()
	{
		try
		{
			// Inputs are disabled before the task starts so no login or second sync can begin
			// while this one runs; SyncTaskComplete or pidCancelButtonClicked enables them again.
			logger.method_entry_trace();
			// setup the user interface to show
			syncButton.setEnabled(false);
			loginButton.setEnabled(false);
			passwordField.setEnabled(false);
		   	// A new SyncTask is built on each call and kept in st so Cancel can reach it; this
		   	// activity receives its completion callback.
		   	st = new SyncTask(this);
        	st.setListener(this);
        	// The progress dialog can also be cancelled by touching outside it.
        	spd.setCanceledOnTouchOutside(true);
        	spd.show();
        	st.execute("sync");
		}
		
		catch (Exception e)
		{
			logger.exception(null, e);
		}

	}

}
