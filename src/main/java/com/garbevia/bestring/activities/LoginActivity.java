/*
 * Runs the login screen: the user enters a client code and a clerk ID, a server sync starts as
 * soon as the screen is created, and an attached USB smart-card reader is opened if one is found.
 * onCreate sets up the shared singletons, views and listeners, then calls setupNFCReader and
 * syncWithServer. syncWithServer disables the inputs, and SyncTaskComplete or
 * pidCancelButtonClicked turns them back on. afterTextChanged turns the login button on or off
 * from the field lengths, and onClick checks the clerk ID before starting ClientMenuActivity with
 * request code 1, whose result onActivityResult handles. brdcstReceiver handles the USB permission
 * reply and device detach, opening or closing the reader through background tasks.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.R;
import com.garbevia.bestring.asynctask.CloseNFCReaderTask;
import com.garbevia.bestring.asynctask.OpenNFCReaderTask;
import com.garbevia.bestring.asynctask.SyncTask;
import com.garbevia.bestring.datamodel.ClerkIDs;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.MagtekSwiper;
import com.garbevia.bestring.datamodel.NFCReaderInfo;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SyncTaskListener;
import com.garbevia.bestring.services.IRFIDTagService;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.utilities.ConfigurationManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.RuntimeDataManager;
import com.garbevia.bestring.utilities.SyncUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LoginActivity extends BestRingActivity implements View.OnClickListener,View.OnKeyListener,SyncTaskListener,
ProgressIndicatorDialogListener,TextWatcher
{
	/**
	 * Used both for the PendingIntent and for the receiver's filter, so the permission reply comes
	 * back to brdcstReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Tracks whether the field contents allow login; sync turns the button off, and the completion
	 * and cancel handlers turn it back on only when this is true.
	 */
	private boolean loginEnabled = false;
	/**
	 * Set in setupNFCReader as soon as a supported device is found, even while permission is still
	 * pending; passed to ClientMenuActivity as the "rfidEnabled" extra.
	 */
	private boolean rfidReaderConnected = false;
	
	private String  clientCode             = null;
	private String  clerkID                = null;
	
	private EditText clientCodeField       = null;
	private EditText clerkIDField          = null;

	private Button   loginButton           = null;
	private Button   syncButton            = null;
	private TextView titleTextView         = null;	
	private TextView lastSyncTextView      = null;
	private TextView swiperCfgTextView     = null;
	private LoginInfo loginInfo            = null;
	
	private ClerkIDs       clerkIDs        = null;
	
	/**
	 * Kept so that the progress dialog's cancel callback can cancel the running sync.
	 */
	private SyncTask                  st   = null;
	private ProgressIndicatorDialog   spd  = null;
	private ConfigurationManager       cm  = null;
	private RuntimeDataManager        rdm  = null;
	private MagtekSwiper            swiper = null;
	private FCSLogger logger               = null;
	
	private IRFIDTagService rfidTagService = null;
	private Intent          serviceIntent  = null;

	private  UsbManager usbManager;
	private PendingIntent mPermissionIntent;
	
	NFCReaderInfo nfcReaderInfo = null;
	/**
	 * The same Reader is stored in NFCReaderInfo and is used by the open and close tasks and by
	 * the detach check in brdcstReceiver.
	 */
	Reader acsReader = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			GeneralUtilities.setContext(this);
			
			logger = FCSLogger.getInstance();
			logger.setLevel(56);
			
			if(GeneralUtilities.developmentMode() > 0)
				logger.setLevel(63);
			
			logger.method_entry_trace();
			
			
			cm = ConfigurationManager.getInstance();
			cm.setContext(this);
			SyncUtilities.copyRawFilesToAppDir(this);
			
			
			rdm = RuntimeDataManager.getInstance();
			rdm.setContext(this);

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_login);
			
			//SET FESTIVAL WALLPAPER IF SET
			if(GeneralUtilities.festivalMode() == 1)
			{
				GridLayout gv = (GridLayout)findViewById(R.id.activityGridLayout);
				gv.setBackgroundResource(R.drawable.brfestwallpaper);
				
			}
			
			// LOGIN BUTTON
			loginButton = (Button)findViewById(R.id.loginButton);
			loginButton.setOnClickListener(this);
			// Login stays off until afterTextChanged sees fields of valid length.
			loginButton.setEnabled(false);
			
			// SYNC BUTTON
			syncButton = (Button)findViewById(R.id.syncButton);
			syncButton.setOnClickListener(this);
			
			// CLIENT CODE FIELD
			clientCodeField = (EditText)findViewById(R.id.loginClientCode);
			clientCodeField.addTextChangedListener(this);
			
			// CLERK ID FIELD
			clerkIDField = (EditText)findViewById(R.id.loginClerkID);
			clerkIDField.addTextChangedListener(this);
			
			titleTextView = (TextView)findViewById(R.id.titleTextView);
			String version = cm.getProperty("version");
			
			if(GeneralUtilities.festivalMode() == 1)
				version = "FESTIVAL " + version;
			
			titleTextView.setText(version);
			
			// With version "2.1", festival mode 1 and development mode 2, the title reads
			// "FESTIVAL 2.1, TEST"; development modes other than 1 or 2 leave it as "FESTIVAL
			// 2.1".
			if(GeneralUtilities.developmentMode() ==  1)
				titleTextView.setText(version + ", DEBUG");
			else if(GeneralUtilities.developmentMode() ==  2)
				titleTextView.setText(version + ", TEST");
			
			lastSyncTextView = (TextView)findViewById(R.id.lastSyncTextView);
			String lastSyncText = rdm.getProperty("lastsync");
			// When no sync has been recorded, the value falls back to 0, so the label shows the
			// epoch start.
			if(lastSyncText == null)
				lastSyncText = "0";
				
			// The stored value is in milliseconds, as written by SyncTaskComplete; a non-numeric
			// value makes Long.valueOf throw, and the catch below logs it, skipping the rest of
			// onCreate, including reader setup and the auto sync.
			Date lastSyncDate = new Date(Long.valueOf(lastSyncText));
			DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy, HH:mm:ss",Locale.US);
			lastSyncTextView.setText("Last Sync :"+dateFormatter.format(lastSyncDate));
			
			swiperCfgTextView = (TextView)findViewById(R.id.swiperCfgTextView);
			
			loginInfo         = LoginInfo.getInstance();
			
			clerkIDs = ClerkIDs.getInstance();
			clerkIDs.init(this);
			
			
			spd = new ProgressIndicatorDialog(this);
			spd.setProgressIndicatorDialogListener(this);

			
			swiper = MagtekSwiper.getInstance(this);
			// Permission is requested and HID mode is shown only when a swiper device is present.
			if(swiper.getDevice() != null)
			{
				swiper.getPermission();
				swiperCfgTextView.setText("Swiper Mode: HID");
			}
			
			// Reader setup and the automatic sync come last because both use views and spd, which
			// are created above.
			setupNFCReader();
			
			//Auto Sync
			syncWithServer();
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	
	
	private void setupNFCReader()
	{
		// The intent is targeted at this package and the receiver is registered as not exported,
		// so only this app's broadcast reaches it; FLAG_MUTABLE lets the system add the device and
		// the grant result as extras.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		
		registerReceiver(brdcstReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		acsReader = new Reader(usbManager);
		nfcReaderInfo = NFCReaderInfo.getInstance();
		nfcReaderInfo.setReader(acsReader);			
		
		
		String readerDevice = null;
		UsbDevice readerUSBDevice = null;
		
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // The last supported device in the list is used as the reader
        for (UsbDevice device : deviceList.values()) 
        {
        	if (acsReader.isSupported(device)) 
        	{
        		readerDevice = device.getDeviceName();
        	}
        }
		
		
        if(readerDevice != null)
        {
        	// The list is fetched again to get the UsbDevice object by name; if the device has
        	// gone by then, readerUSBDevice stays null and rfidReaderConnected stays false.
        	HashMap<String, UsbDevice> deviceList2 = usbManager.getDeviceList();
        	for (UsbDevice device : deviceList2.values())
        	{
        		logger.debug(null, device.getDeviceName());
        		if(readerDevice.equals(device.getDeviceName()))
        		{
        			readerUSBDevice = device;
        			break;
        		}
        	}
        }
        
        if(readerUSBDevice != null)
        {
        	rfidReaderConnected = true;
        	
        	// If permission is already held, the reader opens now; otherwise it opens in
        	// brdcstReceiver after the user grants permission.
        	if (usbManager.hasPermission(readerUSBDevice)) 
        	{
        		new OpenNFCReaderTask(acsReader).execute(readerUSBDevice);
        	} 
        	else  
        	{
        		usbManager.requestPermission(readerUSBDevice, mPermissionIntent);
        	}
        }
	}
     
	@Override
	public void onDestroy()
	{
		try
		{
	        // Unregister receiver
	        unregisterReceiver(brdcstReceiver);

	        // If unregistering throws, the close is skipped, but the finally block still runs
	        // super.onDestroy.
	        new CloseNFCReaderTask(acsReader).execute();			
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
		finally
		{
			super.onDestroy();
		}
	}
	
	@Override
	public void onResume()
	{
		try
		{
			logger.method_entry_trace();
			super.onResume();
			
			// Each return to the foreground, such as after ClientMenuActivity ends, clears both
			// fields; each setText also triggers afterTextChanged, which turns login off again.
			clientCodeField.setText("");
			clerkIDField.setText("");
			loginButton.setEnabled(false);
			loginEnabled = false;

			clientCodeField.requestFocus();			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(clientCodeField, 0);
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
		
	}
	
	@Override
	public void finish()
	{
		try {
			
			logger.method_entry_trace();
			super.finish();
			
			// Dismissing here keeps the progress dialog from outliving the finishing activity.
			if(spd != null)
				spd.dismiss();
			
			spd = null;
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	@Override
    public void onBackPressed(){
        // Only the Yes button finishes the activity; No just closes the dialog.
        new AlertDialog.Builder(this)
        .setTitle("Really Exit ?")
        .setMessage("Are you sure you want to exit ?")
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            	LoginActivity.this.finish();
            }
       }).create().show();
    }

	@Override
	public void onClick(View v)
	{
		logger.method_entry_trace();
		try
		{
			switch(v.getId())
			{
			
				case R.id.loginButton:
				{
					clientCode = clientCodeField.getText().toString();
					clerkID = clerkIDField.getText().toString();
					
					// An empty clerk ID becomes "0000", which logs in only if ClerkIDs accepts
					// that value.
					if(clerkID == null)
						clerkID = "0000";
					if(clerkID.length() == 0)
						clerkID = "0000";
					
					// CHECK THE CLERK ID HERE
					if(clerkIDs.isClerkIDValid(clerkID))
					{
						loginInfo.setClientCode(clientCode);
						loginInfo.setClerkID(clerkID);
						
						Intent i = new Intent(this, ClientMenuActivity.class);
						// Request code 1 matches the check in onActivityResult.
						i.putExtra("rfidEnabled", rfidReaderConnected);
						startActivityForResult(i,1);
					}
					else
					{
						// Clearing the clerk field also runs afterTextChanged, which keeps login
						// off until a new ID is typed.
						clerkIDField.setText("");
						loginButton.setEnabled(false);
						GeneralUtilities.showOKAlert(this, "INVALID CLERK ID", "LOGIN ERROR");						
					}
					break;
				}
				
				case R.id.syncButton:
				{
					syncWithServer();
					break;
				}
				
				default:
					logger.error(null,"Unknown Button ID");
			
			}
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}

	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Stays false, so the key event still reaches the view's normal handling.
		boolean consumeKeypress = false;
		try
		{
			String clientCode = clientCodeField.getText().toString();
			String clerkID = clerkIDField.getText().toString();
			
			if(clientCode != null && clerkID != null)
			{
				int clerkIDLength = clerkIDs.getIDLength();
				// Enables login when the client code has more than three characters and the clerk
				// ID has at least the configured length.
				if( clientCode.length() > 3  &&
					clerkID.length()    >= clerkIDLength)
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
			logger.exception(null, e);
		}
		return(consumeKeypress);
	}
	

	@Override
	public void afterTextChanged(Editable s)
	{
		try
		{
			logger.method_entry_trace();
			
			String clientCode = clientCodeField.getText().toString();
			String clerkID = clerkIDField.getText().toString();
			
			// toString never returns null, so this check always passes and the length test alone
			// decides.
			if(clientCode != null && clerkID != null)
			{
				int clerkIDLength = clerkIDs.getIDLength();
				// With an ID length of 4, client code "1234" and clerk ID "0001" turn login on; a
				// fifth character in the client code turns it off again.
				if( clientCode.length() == 4  &&
					clerkID.length()    >= clerkIDLength)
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
			logger.exception(null, e);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after)
	{
		try
		{
			logger.method_entry_trace();
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		try
		{
			logger.method_entry_trace();
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	@Override
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid)
	{
		try
		{
			logger.method_entry_trace();
			// st is null only if no sync has been started; cancel(true) allows the task's thread
			// to be interrupted.
			if(st != null)
				st.cancel(true);
			
			spd.dismiss();
			syncButton.setEnabled(true);
			if(loginEnabled)
				loginButton.setEnabled(true);
			
			clientCodeField.setEnabled(true);
			clerkIDField.setEnabled(true);
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
	}

	@Override
	public void SyncTaskComplete(Long returnCode, String returnMessage)
	{
		try
		{
			logger.method_entry_trace();
			
			// A returnCode of 0 means success and records the sync time; a positive code shows
			// returnMessage in an alert; a negative code only turns the controls back on. A null
			// code would throw when unboxed and be logged.
			spd.dismiss();
			if(returnCode == 0)
			{
				Date now = new Date();
				// Stored as a millisecond string, the form onCreate parses.
				rdm.setProperty("lastsync", Long.valueOf(now.getTime()).toString());
				rdm.saveRuntimeData();
				
				// UPDATE LASTSYNC TEXTVIEW
				DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy, HH:mm:ss",Locale.US);
				lastSyncTextView.setText("Last Sync :"+dateFormatter.format(now));
			}
			
			syncButton.setEnabled(true);
			if(loginEnabled)
				loginButton.setEnabled(true);
			
			clientCodeField.setEnabled(true);
			clerkIDField.setEnabled(true);
			
			if(returnCode > 0)
			{
				new AlertDialog.Builder(this)
			    .setTitle("SYNC ERROR")
			    .setMessage(returnMessage)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface arg0, int arg1) {
			        }
			   }).create().show();
			}
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logger.method_entry_trace();
		if(requestCode == 1)
		{
			// FROM CLIENT MENU
			
			try
			{
				logger.debug(null,"Result Code :"+resultCode);
				if(resultCode == RESULT_OK)
				{
					// Nothing to do here; onResume clears the fields when this screen returns.
					;
				}
				else if(resultCode == RESULT_CANCELED)
				{
					if(data != null)
					{
						if(data.hasExtra("exception"))
						{
							String ex = data.getStringExtra("exception");
							// An exception text containing "FileNotFoundException" is reported as
							// an unauthorized client code; any other text is reported as a product
							// file error.
							if(ex.indexOf("FileNotFoundException") > -1)
								GeneralUtilities.showOKAlert(this, "UNAUTHORIZED CLIENT CODE", "Login Error");
							else
								GeneralUtilities.showOKAlert(this, "Check Product File, UNKNOWN ERROR.", "Error Launching Client List");
						}
					}
				}
			}
			catch(Exception e)
			{
				logger.exception(null, e);
			}
		}
	}
	
	private void syncWithServer()
	{
		try
		{
			logger.method_entry_trace();
			// All inputs stay off until SyncTaskComplete or pidCancelButtonClicked turns them back
			// on.
			syncButton.setEnabled(false);
			loginButton.setEnabled(false);
			clientCodeField.setEnabled(false);
			clerkIDField.setEnabled(false);

			st = new SyncTask(this);
			st.setListener(this);
			spd.setCanceledOnTouchOutside(true);
			spd.show();			
			st.execute("sync");
		}
		catch(Exception e)
		{
			logger.exception(null, e);
		}
	}
	
	// Broadcast receiver USB device
    private final BroadcastReceiver brdcstReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    // The permission reply carries the device; the reader opens only when
                    // permission was granted and the device is present.
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if (device != null)
                        {
                            // Open reader
                        	new OpenNFCReaderTask(acsReader).execute(device);
                        }
                    }
                }
            } 
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null)
                    {
                        // Only detaching the reader's own device closes it; other USB devices,
                        // such as the swiper, are ignored.
                        if (device.equals(acsReader.getDevice()))
                        {
	        	       			new CloseNFCReaderTask(acsReader).execute();
	        	    	}
                    }// end if reader device
                }
            }// end if detached
        }// end onReceive
    };// end brdcstReceiver	
}
