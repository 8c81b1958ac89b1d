package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.asynctask.CloudTabActionTask;
import com.garbevia.bestring.datamodel.BestRingPrinter;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.CloudTabActionResponse;
import com.garbevia.bestring.datamodel.CloudTabCommandAndData;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.OpenTabs;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.CloudTabActionTaskListener;
import com.garbevia.bestring.interfaces.ConnectionListener;
import com.garbevia.bestring.interfaces.ShoppingCartListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.IDeclinedCardList;
import com.garbevia.bestring.services.IRFIDTagService;
import com.garbevia.bestring.services.ITransactionService;
import com.garbevia.bestring.services.ITransactionServiceCallback;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.services.TransactionHandlerService;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionHandler;
import com.garbevia.bestring.userinterface.ProductButton;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.containers.ButtonRepository;
import com.garbevia.bestring.userinterface.containers.CategoryButtonManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.NetworkPrinterUtilities;

import java.io.File;
import java.util.Date;

public class ProductMenuActivity extends BestRingActivity implements
		View.OnClickListener, ShoppingCartListener, ConnectionListener,
		CloudTabActionTaskListener, SingleFieldEntryDialogListener

{

	private FCSLogger logger = null;
	private boolean testTransGenerated = false;
	private Date lastDCLRequest = null;

	private Button payButton = null;
	private Button tabHomeButton = null;
	private Button settingsButton = null;

	private TextView batchedTextView = null;

	private ClientProducts clientProducts = null;
	private CategoryButtonManager cbManager = null;
	private Button clearButton = null;
	private ShoppingCart shoppingCart = null;

	private LoginInfo loginInfo = null;

	private CloudTabCommandAndData ctcad = null;
	private CloudTabActionResponse ctar = null;
	private CloudTabActionTask ctat = null;
	private OpenBestRingTabs openBestRingTabs = null;
	
	private Context context = null;

	private BestRingPrinter brPrinter = null;
	private NetworkPrinterUtilities npu = null;
	private ProgressIndicatorDialog pidPrint = null;
	private ProgressIndicatorDialog pidTab = null;

	private Intent serviceIntent = null;
	private Intent serviceIntent2 = null;
	private Intent serviceIntent3 = null;

	private ITransactionService transService = null;
	private IRFIDTagService rfidTagService = null;
	private IDeclinedCardList declinedCardService = null;

	private static final int POKE_MSG = 1;

	private String productsFileName = null;

	private SingleFieldEntryDialog sfed = null;
	
	private boolean rfidEnabled = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			try {
				logger.method_entry_trace();
				transService = ITransactionService.Stub.asInterface(service);
				transService.registerCallback(mCallback);
				transService.setClerkID(loginInfo.getClerkID());
				transService.setClientCode(loginInfo.getClientCode());
				transService.setClientTable(loginInfo.getClientName());
				int numBatched = transService.getNumberOfBatchedTransactions();
				batchedTextView.setText("# Batched Trans: " + numBatched);
			} catch (Exception e) {
				logger.exception(null, e);
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			transService = null;
		}

	};

	private ServiceConnection mConnection2 = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			try {
				logger.method_entry_trace();

				declinedCardService = IDeclinedCardList.Stub
						.asInterface(service);
				// The file name buildMenu loaded, taken before it replaced the client name: lower
				// case, spaces become underscores, e.g. "Main Bar" gives "main_bar.xml".
				String ctFileName = productsFileName;
				declinedCardService.setClientProductsFilename(ctFileName);

			} catch (Exception e) {
				logger.exception(null, e);
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			declinedCardService = null;
		}

	};
	
	private ServiceConnection mConnection3 = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			try {
				logger.method_entry_trace();

				rfidTagService = IRFIDTagService.Stub
						.asInterface(service);

			} catch (Exception e) {
				logger.exception(null, e);
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			rfidTagService = null;
		}

	};

	/**
	 * The service calls this on a binder thread, so the count is forwarded through mHandler and
	 * the TextView is only updated on the thread that owns the views.
	 */
	private ITransactionServiceCallback mCallback = new ITransactionServiceCallback.Stub() {

		public void numRemainingTransactions(int numTrans) {
			// calls back from transaction service
			mHandler.sendMessage(mHandler.obtainMessage(POKE_MSG, numTrans, 0));
		}

	};

	/**
	 * Built without a Looper argument, so it uses the looper of the thread that constructs the
	 * activity; arg1 carries the batched count, and every message is reported as handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case POKE_MSG:
				logger.debug(null, "Received from service: " + msg.arg1);
				batchedTextView.setText("# Batched Trans: " + msg.arg1);
				break;
			default:
				break;
			}

			return true;
		}

	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned first because every catch block below uses the logger.
		logger = FCSLogger.getInstance();
		try {
			logger.method_entry_trace();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_product_menu);
			
			context = this;
			
			loginInfo = LoginInfo.getInstance();
			
			rfidEnabled = getIntent().getBooleanExtra("rfidEnabled",false);
			
			logger.debug(null, loginInfo.getClientName());
			logger.debug(null, loginInfo.getClerkID());
			// Creates the transactions folder in the app's private files directory; mkdir does
			// nothing if it already exists.
			File transFilesDir = getFileStreamPath("transactions");
			transFilesDir.mkdir();

			batchedTextView = (TextView) findViewById(R.id.batchedTextView);

			serviceIntent = new Intent(this, TransactionHandlerService.class);
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

			serviceIntent2 = new Intent(this, DeclinedCardListService.class);
			bindService(serviceIntent2, mConnection2, Context.BIND_AUTO_CREATE);

			Button clientListButton = (Button) findViewById(R.id.clientListButton);
			clientListButton.setOnClickListener(this);
			payButton = (Button) findViewById(R.id.payButton);
			payButton.setOnClickListener(this);
			payButton.setEnabled(false);
			clearButton = (Button) findViewById(R.id.clearButton);
			clearButton.setOnClickListener(this);
			tabHomeButton = (Button) findViewById(R.id.tabHomeButton);
			tabHomeButton.setOnClickListener(this);
			settingsButton = (Button) findViewById(R.id.settingsButton);
			settingsButton.setOnClickListener(this);

			shoppingCart = ShoppingCart.getInstance();
			shoppingCart.addListener(this);

			// Must run before the RFID bind below, because the table name is taken from
			// clientProducts. If buildMenu fails it finishes the activity and clientProducts may
			// stay null, so that line then throws into the catch.
			buildMenu();
			
			if (rfidEnabled)
			{
				// The table name is "rfid_" plus the event name in lower case with spaces as
				// underscores, e.g. "Summer Fest" gives "rfid_summer_fest".
				serviceIntent = new Intent(this, RFIDTagListService.class);
				// pass along the table name of the database table to look into (specific to the event)
	    		serviceIntent.putExtra("tableName", "rfid_" + clientProducts.getEventName().toLowerCase().replaceAll(" ","_"));
				bindService(serviceIntent, mConnection3, Context.BIND_AUTO_CREATE);
			}

			lastDCLRequest = new Date(0);

		} catch (Exception e) {
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}

	}

	@Override
	public void onResume() {
		try {
			logger.method_entry_trace();
			super.onResume();
			// Local tabs are counted synchronously; cloud tabs are counted by an async task whose
			// result arrives in CloudTabActionComplete, where the command must still read
			// "getcount".
			if (clientProducts.areTabsAllowed()) {
				if (!clientProducts.cloudTabsAllowed()) {
					openBestRingTabs = OpenBestRingTabs.getInstance();
					openBestRingTabs.setContext(this);
					openBestRingTabs.getTabs(true);
					String tabText = "# TABS :"
							+ openBestRingTabs.getOpenTabCount();
					tabHomeButton.setText(tabText);

				} else {
					ctcad = new CloudTabCommandAndData();
					ctcad.setCommand(CloudTabCommandAndData.GETCOUNT);

					ctcad.setClientTable(loginInfo.getClientName());
					ctcad.setClerkCode(loginInfo.getClerkID());
					ctcad.setClientCode(loginInfo.getClientCode());
					ctat = new CloudTabActionTask(context, ctcad);
					ctat.setListener(this);
					ctat.execute(new String[] { "GetCount" });
				}
			}

			// transService is null until mConnection connects; the first resume may run before
			// that, and onServiceConnected then sets the count itself.
			if (transService != null) {
				int numBatched = transService.getNumberOfBatchedTransactions();
				batchedTextView.setText("# Batched Trans: " + numBatched);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			logger.method_entry_trace();
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {

			logger.method_entry_trace();

			// The callback is unregistered while the binder is still held, before unbinding.
			if (transService != null) {
				transService.unregisterCallback(mCallback);
			}
			unbindService(mConnection);

			unbindService(mConnection2);

			// the RFID service is only bound when RFID is enabled
			if (rfidEnabled) {
				unbindService(mConnection3);
			}

			if (npu != null) {
				npu.stopFinding();
			}

			clientProducts = null;
			cbManager = null;
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	protected void onPause() {
		try {
			logger.method_entry_trace();
			super.onPause();
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Super is not called, so the activity's default key handling is skipped and the key is
	 * reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.method_entry_trace();
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		logger.method_entry_trace();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		logger.method_entry_trace();
		return false;
	}

	@Override
	public void onClick(View v) {
		try {

			logger.method_entry_trace();
			// Every registered listener is a Button; the cast runs before the id checks, so any
			// other view would throw into the catch.
			Button b = (Button) v;
			if (v.getId() == R.id.clientListButton) {
				new AlertDialog.Builder(this)
						.setTitle("Really Exit ?")
						.setMessage("Are you sure you want to exit ?")
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface arg0,
											int arg1) {
										try {
											logger.method_entry_trace();
											// Clears the product, button, cart and open-tab
											// singletons before leaving, so the next client does
											// not inherit this menu. REORDER_TO_FRONT brings an
											// existing ClientMenuActivity forward instead of
											// stacking a new one.
											voidMenu();
											finish();

											Intent i = new Intent(
													ProductMenuActivity.this,ClientMenuActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											startActivity(i);

										} catch (Exception e) {
											logger.exception(null, e);
										}
									}
								}).create().show();

			} else if (v.getId() == R.id.clearButton) {
				shoppingCart.emptyCart();
				cbManager.clearButtons();

			} else if (v.getId() == R.id.payButton) {
				Intent i = new Intent(this, PaymentActivity.class);
				startActivity(i);
			} else if (v.getId() == R.id.tabHomeButton) {
				Intent i = new Intent(this, TabHomeActivity.class);
				startActivityForResult(i, 1);
			} else if (v.getId() == R.id.settingsButton) {
				// Settings open only after an admin code is entered; the check is in
				// sfedPositiveButtonClicked.
				sfed = new SingleFieldEntryDialog(context,"PLEASE ENTER THE ADMIN CODE", "");
				sfed.setAdminCodeField(true, false);
				sfed.setWidth(200);
				sfed.setListener(this);
				sfed.show();

			}

			else {
				logger.warning(null, "Unknown Button with Text :" + b.getText());
			}
		} catch (Exception e) {
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();

		}
	}

	@Override
	public void cartModified() {
		try {
			String summary = shoppingCart.getCartSummary();
			payButton.setText("ORDER :" + summary);
			// Pay is enabled only while the cart has items, matching the disabled state set in
			// onCreate.
			if (shoppingCart.isEmpty()) {
				payButton.setEnabled(false);
			} else {
				payButton.setEnabled(true);
				payButton.requestFocus();

			}
		} catch (Exception e) {
			logger.exception(null, e);
		}

	}

	@Override
	public void connectionStatus(int status) {
		// Status 3 shows nothing; an odd status other than 3 (e.g. 1) reports the internet down; 0
		// reports wifi down; 2 or any other even value shows no alert.
		try {
			logger.method_entry_trace();

			// 3: both wifi and internet are connected
			if (status == 3) {
			} else {

				if ((status & 1) == 1) {
					GeneralUtilities.showOKAlert(context, "INTERNET CONNECTION DOWN", 
							"NETWORK ERROR");
				} else if (status == 0) {
					GeneralUtilities.showOKAlert(context, "WIFI CONNECTION DOWN", 
							"NETWORK ERROR");
				}
			}

		} catch (Exception e) {
			logger.exception(null, e);
		}

	}

	public void CloudTabActionComplete(CloudTabActionResponse ctar) {
		try {
			logger.method_entry_trace();

			// Only a successful getcount reply updates the label; any other command or status
			// leaves the previous text.
			if ((ctar.getCommand().compareTo(CloudTabCommandAndData.GETCOUNT) == 0)
					&& (ctar.getStatus().compareTo("OK") == 0)) {
				// populate the tab button
				String tabText = "# TABS :" + ctar.getResponse();
				tabHomeButton.setText(tabText);
			}

		} catch (Exception e) {
			logger.exception(null, e);
		}

	}

	private void buildMenu() {
		logger.method_entry_trace();
		try {

			clientProducts = ClientProducts.getInstance();
			String ctFileName = loginInfo.getClientName().toLowerCase()
					.replaceAll(" ", "_") + ".xml";
			productsFileName = ctFileName;
			File localFile = getFileStreamPath(ctFileName);
			localFile.exists();

			// The XML is parsed only while the singleton has no table name, so coming back to this
			// screen reuses the menu already loaded.
			if (clientProducts.getTableName() == null) {
				clientProducts
						.parseFromXMLFile(this, ctFileName);
			}

			// Without tabs the tab button is hidden and the pay button widened to 950 px, spanning
			// three columns starting at column 1.
			if (!clientProducts.areTabsAllowed()) {
				tabHomeButton.setVisibility(View.INVISIBLE);
				GridLayout.LayoutParams lp = (GridLayout.LayoutParams) payButton.getLayoutParams();
				lp.width = 950;
				lp.columnSpec = GridLayout.spec(1, 3);
				payButton.setLayoutParams(lp);

			}

			// The displayed client name is replaced by the name from the product file; the file
			// name above was derived from the previous value.
			loginInfo.setClientName(clientProducts.getName());
			TextView clientTV = (TextView) findViewById(R.id.clientText);
			if (clientTV != null) {
				String name = loginInfo.getClientName() + " - "
						+ loginInfo.getClerkID();
				clientTV.setText(name);
				// Fits the name into 690 px using a text size between 10 and 30.
				float tSize = GeneralUtilities.getFittingTextSize(this, name,
						690f, 10f, 30f);
				clientTV.setTextSize(tSize);
			}

			GridLayout gl = (GridLayout) findViewById(R.id.menuGL);
			GridLayout gl2 = (GridLayout) findViewById(R.id.scrollViewGridLayout);
			cbManager = CategoryButtonManager.getInstance();
			cbManager.popluateCategoryButtonManager(clientProducts);
			cbManager.setContext(this);
			cbManager.setGridLayout(gl);
			cbManager.setScrollViewGridLayout(gl2);
			cbManager.displayCategoryButtons();

			// Opens on the first page of the first category. An empty category or page list throws
			// here, and the catch finishes with RESULT_CANCELED and the exception class name under
			// "exception".
			String catName = clientProducts.getCategories().get(0).getName();
			String pageName = clientProducts.getCategories().get(0).getPages()
					.get(0).getName();
			cbManager.displayCatPage(catName, pageName);
			cbManager.setSelectedCategoryButton(catName);

		} catch (Exception e) {
			logger.exception(null, e);
			Intent i = new Intent().putExtra("exception", e.getClass()
					.toString());
			setResult(RESULT_CANCELED, i);
			finish();
		}
	}

	private void voidMenu() {
		try {
			logger.method_entry_trace();
			if (clientProducts != null) {
				clientProducts.wipeout();
			}
			clientProducts = null;
			if (cbManager != null) {
				cbManager.wipeout();
			}
			cbManager = null;
			ButtonRepository.getInstance().wipeout();
			if (shoppingCart != null) {
				shoppingCart.emptyCart();
			}
			OpenTabs.getInstance().removeAll();
			GridLayout gl = (GridLayout) findViewById(R.id.menuGL);
			if (gl != null) {
				if (gl.getChildCount() > 0) {
					gl.removeAllViews();
				}
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}

	}

	@Override
	public void sfedPositiveButtonClicked(String fieldContents,SingleFieldEntryDialog dialog) {

		String adminCode  = fieldContents;
		ClientProducts clientProducts = ClientProducts.getInstance();

		if (adminCode != null) {

			// Either the modify code or the remove code grants access; a wrong code leaves the
			// dialog open and does nothing.
			if (adminCode.compareTo(clientProducts.getModifyCode()) == 0
					|| adminCode.compareTo(clientProducts.getRemoveCode()) == 0) {

				sfed.dismiss();
				Intent i = new Intent(this, SettingsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);

			}

		}
	}	
		
	@Override
	public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {

		try {
			logger.method_entry_trace();
			if (sfed != null) {
				sfed.cancel();
			}

			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state rather than forcing it hidden.
			imm.toggleSoftInput(0, 0);

		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	
	// this is used for testing
	private void generateTestTransactions() {
		// Builds 500 cash transactions, each from three increments of random product buttons; a
		// button without an increment button is skipped, so a transaction may hold fewer than
		// three items.
		try {
			logger.method_entry_trace();
			ButtonRepository br = ButtonRepository.getInstance();
			TransactionHandler transHandler = TransactionHandler.getInstance();
			transHandler.setContext(this);
			for (int i = 0; i < 500; i++) {
				for (int j = 0; j < 3; j++) {
					ProductButton pb = br.getRandomButton();
					Button incBtn = pb.getIncrementButton();
					if (incBtn != null) {
						pb.onClick(incBtn);
					} else {
						logger.debug(null, "NULL INC BUTTON :" + j);
					}
				}
				BestRingTransaction brt = new BestRingTransaction();

				brt.setClientCode(loginInfo.getClientCode());
				brt.setClientName(loginInfo.getClientName());
				brt.setClerkID(loginInfo.getClerkID());
				brt.setCash(true);
				brt.setEmployeeDiscountPercentage(clientProducts
						.getEmployeeDiscountPercentage());
				brt.addItems(shoppingCart.getItems());

				DeviceInfo devInfo = new DeviceInfo(this);
				brt.setDeviceInfo(devInfo);
				// ID is client code, device serial and timestamp in ms, e.g. "C01-ABC-1000".
				brt.setTransactionID(loginInfo.getClientCode() + "-"
						+ devInfo.getSerialNumber() + "-"
						+ brt.getTransactionOccuranceTimeStamp().getTime());
				brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));

				transHandler.handleTransaction(brt, transService);

				// Emptied after each transaction so items do not carry over into the next one.
				shoppingCart.emptyCart();
			}

			testTransGenerated = true;
		} catch (Exception e) {
			logger.exception(null, e);
		}

	}
}
