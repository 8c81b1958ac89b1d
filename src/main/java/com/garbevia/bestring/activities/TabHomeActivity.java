/*
 * Shows the open tabs and lets a clerk create, pay, add the cart to, merge, comp, spill, discount
 * or delete them, keeping tabs either locally in the shared OpenBestRingTabs list or on the
 * CloudTab server. onCreate binds three services and wires the buttons, and onResume fills the
 * list either straight from OpenBestRingTabs or by sending a GETTABS command. Tab clicks keep
 * selectedTabs, one flag per tab, which sets which buttons are enabled. Each action either changes
 * a local tab at once or builds a CloudTabCommandAndData and runs a CloudTabActionTask, whose
 * reply arrives in CloudTabActionComplete and may start the next command (TABCOMP or TABSPILL,
 * then PROCESS, then CLOSE). Card swipes come from the swiper service callback or as keystrokes
 * buffered by onKey, and both end in processCardData.
 */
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.OpenBestRingTabsListItemAdapter;
import com.garbevia.bestring.asynctask.CloudTabActionTask;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.CloudTabActionResponse;
import com.garbevia.bestring.datamodel.CloudTabCommandAndData;
import com.garbevia.bestring.datamodel.CloudTabInfo;
import com.garbevia.bestring.datamodel.CloudTabMergeRequest;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.MagtekSwiper;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.CloudTabActionTaskListener;
import com.garbevia.bestring.interfaces.DuelFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TabMergeDestinationDialogListener;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.IDeclinedCardList;
import com.garbevia.bestring.services.ISwiperService;
import com.garbevia.bestring.services.ISwiperServiceCallback;
import com.garbevia.bestring.services.ITransactionService;
import com.garbevia.bestring.services.SwiperHandlerService;
import com.garbevia.bestring.services.TransactionHandlerService;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionHandler;
import com.garbevia.bestring.userinterface.DuelFieldEntryDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TabMergeDestinationDialog;
import com.garbevia.bestring.userinterface.TabModificationDialog;
import com.garbevia.bestring.userinterface.containers.CategoryButtonManager;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.util.ArrayList;

// ********************************************************************************************************
// TabHomeActivity
//
// Activity class that displays tab management choices and interoperates with TabPaymentActivity
//
// *******************************************************************************************************
public class TabHomeActivity extends BestRingActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener, DialogInterface.OnDismissListener,
																SingleFieldEntryDialogListener, DuelFieldEntryDialogListener, TabMergeDestinationDialogListener,
																ProgressIndicatorDialogListener, CloudTabActionTaskListener{
	/**
	 * Shared logger; onCreate and two service connections fetch it again, and nearly every catch
	 * block uses it.
	 */
	private FCSLogger logger = null;
	/**
	 * Index into openTabs.getTabs(false), not a list position; -1 until a tab is clicked. Payment,
	 * add, comp, spill, discount and delete all read the tab at this index.
	 */
	private int selectedTabIndex = -1;
	/**
	 * Value returned by the adapter's selectItem for the last click; onItemClick treats it equal
	 * to the clicked position as "now selected". deleteTab resets it to -1.
	 */
	private int selectedItemIndex = -1;
	
	private Button checkoutButton = null;
	private Button searchButton = null;
	private Button seeAllButton = null;
	private Button createTabButton = null;
	private Button tabPaymentButton = null;
	private Button addToTabButton = null;
	private Button mergeTabButton = null;
	private Button compTabButton = null;
	private Button spillTabButton = null;
	private Button discountTabButton = null;
	private Button deleteTabButton = null;
	private Button refreshTabsButton = null;
	/**
	 * Last button clicked; dfedPositiveButtonClicked acts only when this is the discount button.
	 */
	private Button clickedButton = null;
	
	/**
	 * Search field for tab IDs; it also owns the key listener that buffers card-reader keystrokes
	 * in onKey.
	 */
	private EditText lastName = null;
	/**
	 * Search field matched against the card type of a tab's payment data.
	 */
	private EditText cardType = null;
	
	private ListView listView = null;
	
	/**
	 * Tab from the most recent list click, re-pointed at the last selected tab. After a PROCESS
	 * reply it names the tab to CLOSE, so it must still hold the comped or spilled tab then;
	 * updateTabList sets it to null.
	 */
	private BestRingTab selectedBRTab = null;
	
	/**
	 * Process-wide tab list; every index in displayedTabs, selectedTabs and selectedTabIndex
	 * refers to its getTabs(false) order.
	 */
	private OpenBestRingTabs openTabs = null;
	/**
	 * Characters from key events gathered until Enter hands them to processCardData; a new empty
	 * builder replaces it after each Enter.
	 */
	private StringBuilder cardDataBuilder = null;
	private LoginInfo loginInfo = null;
	
	private ClientProducts clientProducts = null;
	private ShoppingCart shoppingCart = null;
	
	/**
	 * Tab modification dialog; gotoTabPayment, tabModCancelled and deleteTab dismiss or cancel it
	 * and then set it to null.
	 */
	private TabModificationDialog tmd = null;
	/**
	 * The four single-field dialogs are kept so sfedPositiveButtonClicked can tell by identity
	 * which one answered.
	 */
	private SingleFieldEntryDialog newTabDialog = null;
	private SingleFieldEntryDialog compTabDialog = null;
	private SingleFieldEntryDialog spillTabDialog = null;
	private SingleFieldEntryDialog deleteTabDialog = null;
	/**
	 * Two-field dialog for the discount: admin code and discount percentage.
	 */
	private DuelFieldEntryDialog dfed = null;
	/**
	 * Dialog for choosing the merge destination among the selected tabs.
	 */
	private TabMergeDestinationDialog tmdd = null;
	/**
	 * Command sent last; each cloud action builds a new one before starting a task.
	 */
	private CloudTabCommandAndData ctcad = null;
	/**
	 * Running CloudTab task; pidCancelButtonClicked cancels it and CloudTabActionComplete clears
	 * it after each reply.
	 */
	private CloudTabActionTask ctat = null;
	/**
	 * Progress dialog shown only while a cloud tab is created; any CloudTab reply dismisses it.
	 */
	private ProgressIndicatorDialog pid = null;
	/**
	 * The cloud tab whose "create" waits for its reply; taken off the list again if it is refused.
	 */
	private BestRingTab createdCloudTab = null;
	
	/**
	 * List adapter; its selectItem decides whether a click selects or deselects an item.
	 */
	private OpenBestRingTabsListItemAdapter otliAdapter = null;
	/**
	 * Maps ListView positions to indexes in openTabs. Example: a search matching tabs 1 and 4
	 * gives [1, 4], so a click at position 1 picks tab 4.
	 */
	private ArrayList<Integer> displayedTabs = null;
	/**
	 * One flag per tab in openTabs order; updateTabList rebuilds it all false. The merge dialog
	 * and the merge request both read it by index, so it must stay the same length and order as
	 * the tab list.
	 */
	private ArrayList<Boolean> selectedTabs = null;
	/**
	 * Receives the result of getTabs calls, but updateTabList reads the tab list again itself and
	 * overwrites it.
	 */
	ArrayList<BestRingTab> brList = null;
	
	/**
	 * Singleton that logs the zero-amount transactions made by local comps and spills.
	 */
	private TransactionHandler transHandler = null;

	/**
	 * Intents for the transaction, swiper and declined-card services; serviceIntent2 stays null
	 * when no swiper device is found.
	 */
	private Intent serviceIntent = null;
	private Intent serviceIntent2 = null;
	private Intent serviceIntent3 = null;
	/**
	 * Service interfaces are null until their connection callback runs and again after a
	 * disconnect or an unbind here; code that calls them checks for null first, except for the
	 * declined-card check.
	 */
	private ITransactionService transService = null;
	private ISwiperService swiperService = null;
	private IDeclinedCardList declinedCardService = null;

	/**
	 * Swiper singleton; onCreate binds the swiper service only when it reports a device.
	 */
	private MagtekSwiper mtSwiper = null;
	
	
	/**
	 * Message code for swiped track data; mHandler ignores every other code.
	 */
	private static final int SWIPE_MSG = 1;
	
	/**
	 * Receives track data from the swiper service and posts it to mHandler, so processCardData
	 * runs on the thread whose Looper mHandler was built with.
	 */
	private ISwiperServiceCallback swiperCallback = new ISwiperServiceCallback.Stub() {
		
		@Override
		public void swipedData(String trackData) {
			// The track string travels as the message's obj; null is allowed and is filtered in
			// handleMessage.
			mHandler.sendMessage(mHandler.obtainMessage(SWIPE_MSG, trackData));
		}
	};
	
	/**
	 * Created in a field initializer without a Looper argument, so it uses the Looper of the
	 * thread that builds the activity.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			String trackData;
			
			// Returning true below marks every message as handled, including unknown codes.
			logger.method_entry_trace();
			switch (msg.what) {
				case SWIPE_MSG:
					trackData = (String)msg.obj;
					// Only the length is logged, never the track contents.
					logger.debug(null, "Received from service: " + (trackData != null ? trackData.length() : 0) + " chars");
					if (trackData != null) {
						processCardData(trackData);
					}
					break;
			}

			return true;
		}
	});

	/**
	 * Connection to the transaction service; transService is passed to the transaction handler by
	 * logZeroTransaction.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logger.method_entry_trace();
				// asInterface wraps the binder as ITransactionService; from here on
				// logZeroTransaction has a live service to pass.
				transService = ITransactionService.Stub.asInterface(service);
			}
			catch (Exception e) {
				logger.exception(null, e);
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			transService = null;
		}
	};
	
	/**
	 * Connection to the swiper service; bound only when a swiper device exists.
	 */
	private ServiceConnection mConnection2 = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logger = FCSLogger.getInstance();
				logger.method_entry_trace();
				swiperService = ISwiperService.Stub.asInterface(service);
				if (swiperService != null) {
					// Registering here starts the flow of swipes into swiperCallback; paths that
					// leave the activity unregister before unbinding.
					swiperService.registerCallback(swiperCallback);
				}
			}
			catch (Exception e) {
				logger.exception(null, e);
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			swiperService = null;
		}
	};
	
	/**
	 * Connection to the declined-card service; processCardData calls it for every good, unexpired
	 * card read.
	 */
	private ServiceConnection mConnection3 = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logger = FCSLogger.getInstance();
				logger.method_entry_trace();
				declinedCardService = IDeclinedCardList.Stub.asInterface(service);
			}
			catch (Exception e) {
				logger.exception(null, e);
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			declinedCardService = null;
		}
	};
	
	// ****************************************************************************************************
	// onCreate
	//
	// Called on creation of the activity.
	// Define the main layout and set up the data
	// ****************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The logger is fetched first because the catch block below uses it.
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			
			super.onCreate(savedInstanceState);
			// Views are looked up only after the layout is set; findViewById before this would
			// return null.
			setContentView(R.layout.activity_tabhome2);
			
			serviceIntent = new Intent(this, TransactionHandlerService.class);
			// Binding is asynchronous: transService stays null until mConnection reports the
			// connection.
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			
			mtSwiper = MagtekSwiper.getInstance(this);
			// Without a swiper device the swiper service is not bound, and card data can only
			// arrive as keystrokes through onKey.
			if (mtSwiper.getDevice() != null) {
				serviceIntent2 = new Intent(this, SwiperHandlerService.class);
				bindService(serviceIntent2, mConnection2, Context.BIND_AUTO_CREATE);
			}
			
			serviceIntent3 = new Intent(this, DeclinedCardListService.class);
			// The declined-card service is always bound; processCardData cannot finish its checks
			// until this connects.
			bindService(serviceIntent3, mConnection3, Context.BIND_AUTO_CREATE);
			
			transHandler = TransactionHandler.getInstance();
			// The handler gets this activity as its context before any transaction is logged.
			transHandler.setContext(TabHomeActivity.this);
			
			loginInfo = LoginInfo.getInstance();
			
			clientProducts = ClientProducts.getInstance();
			shoppingCart = ShoppingCart.getInstance();
			
			checkoutButton = (Button)findViewById(R.id.BestRingTabMenuButton);
			checkoutButton.setOnClickListener(this);
			
			refreshTabsButton = (Button)findViewById(R.id.BestRingTabRefreshButton);
			refreshTabsButton.setOnClickListener(this);
			// Hidden and disabled until onResume finds that cloud tabs are allowed.
			refreshTabsButton.setVisibility(View.INVISIBLE);
			refreshTabsButton.setEnabled(false);
			
			createTabButton = (Button)findViewById(R.id.BestRingTabCreateButton);
			createTabButton.setOnClickListener(this);
			
			tabPaymentButton = (Button)findViewById(R.id.BestRingTabPaymentButton);
			tabPaymentButton.setOnClickListener(this);
			// Actions on a tab start disabled; onItemClick enables them once a tab is selected.
			tabPaymentButton.setEnabled(false);
			
			addToTabButton = (Button)findViewById(R.id.BestRingTabAddButton);
			addToTabButton.setOnClickListener(this);
			addToTabButton.setEnabled(false);
			
			mergeTabButton = (Button)findViewById(R.id.BestRingTabMergeButton);
			mergeTabButton.setOnClickListener(this);
			mergeTabButton.setEnabled(false);
			
			compTabButton = (Button)findViewById(R.id.BestRingTabCompButton);
			compTabButton.setOnClickListener(this);
			compTabButton.setEnabled(false);
			
			spillTabButton = (Button)findViewById(R.id.BestRingTabSpillButton);
			spillTabButton.setOnClickListener(this);
			spillTabButton.setEnabled(false);
			
			discountTabButton = (Button)findViewById(R.id.BestRingTabDiscountButton);
			discountTabButton.setOnClickListener(this);
			discountTabButton.setEnabled(false);
			
			deleteTabButton = (Button)findViewById(R.id.BestRingTabDeleteButton);
			deleteTabButton.setOnClickListener(this);
			deleteTabButton.setEnabled(false);
			
			searchButton = (Button)findViewById(R.id.BestRingTabSearchButton);
			searchButton.setOnClickListener(this);
			
			seeAllButton = (Button)findViewById(R.id.BestRingTabShowAllButton);
			seeAllButton.setOnClickListener(this);
			
			setHeader();
			
			lastName = (EditText)findViewById(R.id.BestRingTabNameEntry);
			// Only the name field listens for keys, so card-reader input is caught while that
			// field has focus.
			lastName.setOnKeyListener(this);
			
			cardType = (EditText)findViewById(R.id.BestRingTabCardTypeEntry);
			
			listView = (ListView)findViewById(R.id.BestRingTabList);
			// Both parallel lists start empty and are filled by updateTabList.
			displayedTabs = new ArrayList<Integer>();
			selectedTabs = new ArrayList<Boolean>();
			openTabs = OpenBestRingTabs.getInstance();
			// The shared tab list gets this activity as its context.
			openTabs.setContext(this);
			
			listView.setItemsCanFocus(true);
			listView.setEnabled(true);
			listView.setOnItemClickListener(this);
			
			cardDataBuilder = new StringBuilder();
		}
		catch (Exception e) {
			logger.exception(null, e);
			
			// Startup failures are reported as well as logged.
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}
	
	// ****************************************************************************************************
	// onResume
	//
	// Called on resume of the activity.
	// Load the open tabs, either locally or from the CloudTab server
	// ****************************************************************************************************
	@Override
	public void onResume() {
		// super.onResume runs first, outside the try block.
		super.onResume();
		try {
			logger.method_entry_trace();
			// Without cloud tabs the list is rebuilt straight from local memory; with them a
			// GETTABS command is sent, and the list is drawn when the reply reaches
			// CloudTabActionComplete.
			if (!clientProducts.cloudTabsAllowed()) {
				
				brList = openTabs.getTabs(true);
				updateTabList();
			}
			else {
				// The refresh button is only offered when tabs live on the server.
				refreshTabsButton.setVisibility(View.VISIBLE);
				refreshTabsButton.setEnabled(true);
				
				ctcad = new CloudTabCommandAndData();
				ctcad.setCommand(CloudTabCommandAndData.GETTABS);
				ctcad.setClientTable(loginInfo.getClientName());
				ctcad.setClerkCode(loginInfo.getClerkID());
				ctcad.setClientCode(loginInfo.getClientCode());
				
				ctat = new CloudTabActionTask(this, ctcad);
				ctat.setListener(this);
				// No progress dialog is shown for GETTABS; the old list stays visible until the
				// reply arrives.
				ctat.execute("GetTabs");
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// onDestroy
	//
	// Called on destroying of the activity due to hard close
	// Unregister the swiper callback.
	// ****************************************************************************************************
	@Override
	public void onDestroy() {
		// Only the swiper callback is removed here; unbinding is done on the paths that leave the
		// activity.
		super.onDestroy();
		
		try {
			logger.method_entry_trace();
			
			if (swiperService != null) {
				swiperService.unregisterCallback(swiperCallback);
			}

		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// onBackPressed
	//
	// The Back key was pushed.
	// ****************************************************************************************************
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the Back key only logs and the activity stays.
		try {
			logger.method_entry_trace();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// onKey
	//
	// Check for Enter key presses and deal with them.
	// ****************************************************************************************************
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key events are consumed by default, so they are buffered here instead of reaching the
		// EditText.
		boolean consumeKeyPress = true;
		
		try {
			// Events with device id -1 are returned unconsumed and get the view's normal handling;
			// events from any other device are treated as card-reader input.
			if (event.getDeviceId() == -1) {
				consumeKeyPress = false;
			}
			else {
				// Only key-down events are buffered, so each key adds one character; key-up events
				// are still consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == 66) {
						// Enter key...
						logger.debug(null, "Card data length : " + cardDataBuilder.length());
						// The whole buffer goes to processCardData even when empty, and a new
						// builder is started whether or not the card was accepted.
						processCardData(cardDataBuilder.toString());
						
						cardDataBuilder = new StringBuilder();
					}
					else {
						// Key codes 59 and 60 are skipped; every other key adds the first char of
						// its Unicode value.
						if ((keyCode != 59) && (keyCode != 60)) {
							int unicodeChar = event.getUnicodeChar();
							// Character.toChars throws for values that are not valid code points;
							// the catch below logs it and the character is dropped.
							char charsArray[] = Character.toChars(unicodeChar);
							char aChar = charsArray[0];
							
							logger.debug(null, "Card data key received");
							cardDataBuilder.append(aChar);
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}

		return consumeKeyPress;
	}
	
	// ****************************************************************************************************
	// onItemClick
	//
	// Selection made on BestRing tab ListView object
	// ****************************************************************************************************
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			logger.method_entry_trace();
			// Only clicks on the tab list are handled.
			if (parent.getId() == R.id.BestRingTabList) {
				// Maps the click position to the tab's index in openTabs through displayedTabs.
				selectedTabIndex = displayedTabs.get(position);
				selectedItemIndex = otliAdapter.selectItem(position);
				
				// The position param is NOT the index of the item in the dataset.
				//  It's just the position in the ListView
				selectedBRTab = openTabs.getTabs(false).get(selectedTabIndex);
				if (selectedItemIndex == position) {
					// Item was selected
					if (!selectedBRTab.isLocked()) {
						selectedTabs.set(selectedTabIndex, true);
					}
					else {
						if (selectedBRTab.isLocked()) {
							if (selectedBRTab.getLockingClerkCode().compareTo(loginInfo.getClerkID()) == 0) {
								selectedTabs.set(selectedTabIndex, true);
							}
						}
					}
				}
				else {
					// The adapter reported the item deselected, so its flag is cleared.
					selectedTabs.set(selectedTabIndex, false);
				}
				
				// selectedBRTab now names the last selected tab (highest index), or tab 0 when
				// none is selected.
				int tabIndex = indexOfSelectedTab();
				selectedBRTab = openTabs.getTabs(false).get(tabIndex);
				logger.debug(null, selectedBRTab.getTabID());
				
				// The button states depend only on how many flags are set: none, one, or more.
				int st = numberOfSelectedTabs();
				if (st == 0) {
					// Nothing selected: only create stays enabled.
					createTabButton.setEnabled(true);
					
					tabPaymentButton.setEnabled(false);
					
					mergeTabButton.setEnabled(false);
					mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));
					
					compTabButton.setEnabled(false);
					
					spillTabButton.setEnabled(false);
					
					addToTabButton.setEnabled(false);
					addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
					
					discountTabButton.setEnabled(false);
					
					deleteTabButton.setEnabled(false);
					deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));
				}
				else {
					// Exactly one selection. Payment, comp, spill and discount need a cloud tab
					// (its items and total are on the server) or a tab with at least one item, add
					// needs a non-empty shopping cart, and merge stays off because it needs two or
					// more tabs.
					if (st == 1) {
						// With one tab selected a new tab can still be created.
						createTabButton.setEnabled(true);
						
						if (!selectedBRTab.isLocal() || ((selectedBRTab.getItems() != null) && !selectedBRTab.getItems().isEmpty())) {
							tabPaymentButton.setEnabled(true);
							
							compTabButton.setEnabled(true);
							
							spillTabButton.setEnabled(true);
							
							discountTabButton.setEnabled(true);
						}
						
						// Adding to a tab is only offered when the shopping cart holds something.
						if (shoppingCart.isEmpty()) {
							addToTabButton.setEnabled(false);
							addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
						}
						else {
							addToTabButton.setEnabled(true);
							addToTabButton.setTextColor(getResources().getColor(R.color.Black));
						}
						
						mergeTabButton.setEnabled(false);
						mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));
						
						deleteTabButton.setEnabled(true);
						deleteTabButton.setTextColor(getResources().getColor(R.color.Black));

						// Points selectedTabIndex at the one remaining selected tab. Example: tabs
						// 0 and 3 selected, clicking 3 deselects it, leaving selectedTabIndex 3
						// from the click; this resets it to 0.
						selectedTabIndex = indexOfSelectedTab();
					}
					else {
						// With two or more selected, merge is enabled when the last selected tab
						// has a non-null item list; every single-tab action, create included, is
						// disabled.
						if (selectedBRTab.getItems() != null) {
							mergeTabButton.setEnabled(true);
							mergeTabButton.setTextColor(getResources().getColor(R.color.Black));
						}
						
						createTabButton.setEnabled(false);
						createTabButton.setTextColor(getResources().getColor(R.color.FFF));
						
						tabPaymentButton.setEnabled(false);
						tabPaymentButton.setTextColor(getResources().getColor(R.color.FFF));
						
						compTabButton.setEnabled(false);
						compTabButton.setTextColor(getResources().getColor(R.color.FFF));
						
						spillTabButton.setEnabled(false);
						spillTabButton.setTextColor(getResources().getColor(R.color.FFF));
						
						discountTabButton.setEnabled(false);
						discountTabButton.setTextColor(getResources().getColor(R.color.FFF));
						
						addToTabButton.setEnabled(false);
						addToTabButton.setTextColor(getResources().getColor(R.color.FFF));
						
						deleteTabButton.setEnabled(false);
						deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));
					}
				}
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// onClick
	//
	// Handle any button clicks
	// ****************************************************************************************************
	@Override
	public void onClick(View v) {
		
		// Logged outside the try block, before the cast.
		logger.method_entry_trace();

		try {
			// Every view given this listener is a Button, so the cast holds.
			Button b = (Button)v;
			// Remembered so the discount dialog's callback can check which button opened it.
			clickedButton = b;
			if (b == checkoutButton) {
				// The swiper callback is unregistered before unbinding so the service stops
				// calling into this activity.
				if (transService != null) {
					unbindService(mConnection);
					transService = null;
				}
				if (swiperService != null) {
					swiperService.unregisterCallback(swiperCallback);
					unbindService(mConnection2);
					swiperService = null;
				}

				// The activity finishes first; REORDER_TO_FRONT brings an existing
				// ProductMenuActivity forward instead of creating another.
				finish();
				
				Intent i = new Intent(this, ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
			else {
				if (b == refreshTabsButton) {
					// Cloud mode asks the server for the tab list again; local mode clears both
					// search fields and redraws all local tabs.
					if (clientProducts.cloudTabsAllowed()) {
						ctcad = new CloudTabCommandAndData();
						ctcad.setCommand(CloudTabCommandAndData.GETTABS);
						ctcad.setClientTable(loginInfo.getClientName());
						ctcad.setClerkCode(loginInfo.getClerkID());
						ctcad.setClientCode(loginInfo.getClientCode());
						
						ctat = new CloudTabActionTask(this, ctcad);
						ctat.setListener(this);
						ctat.execute("GetTabs");
					}
					else {
						lastName.setText("");
						cardType.setText("");

						brList = openTabs.getTabs(true);
						updateTabList();
					}
				}
				else {
					if (b == createTabButton) {
						// The name typed here is handled in sfedPositiveButtonClicked.
						newTabDialog = new SingleFieldEntryDialog(this, "NEW TAB", "PLEASE ENTER TAB NAME");
						newTabDialog.setAdminCodeField(false, false);
						newTabDialog.setListener(this);
						newTabDialog.show();
					}
					else {
						if (b == tabPaymentButton) {
							// First figure out whether a tab is tabID-locked
							BestRingTab brTab = openTabs.getTabs(false).get(selectedTabIndex);

							// A cloud tab is first checked with ISLOCKED, sending this clerk's ID
							// and the cart summaries; TabPaymentActivity opens only after an OK
							// reply in CloudTabActionComplete.
							if (!brTab.isLocal()) {
								logger.debug(null, "+++++++++ CLOUD TAB ISLOCKED +++++++++");
								ctcad = new CloudTabCommandAndData();
								ctcad.setTabID(brTab.getTabID());
								ctcad.setCommand(CloudTabCommandAndData.ISLOCKED);
								ctcad.setClientTable(brTab.getClientTable());
								ctcad.setClerkCode(brTab.getClerkCode());
								ctcad.setClientCode(brTab.getClientCode());
								ctcad.setCommandData(loginInfo.getClerkID());
								ctcad.setItemList(shoppingCart.getItemSummaries());

								ctat = new CloudTabActionTask(this, ctcad);
								ctat.setListener(this);
								ctat.execute("CloudTabAction: ISLOCKED");
							}
							else {
								// A local tab goes to payment at once: services are released, the
								// activity finishes, and the "tabindex" extra carries the index
								// into openTabs.
								if (transService != null) {
									unbindService(mConnection);
									transService = null;
								}
								if (swiperService != null) {
									swiperService.unregisterCallback(swiperCallback);
									unbindService(mConnection2);
									swiperService = null;
								}

								finish();
								
								Intent i = new Intent(this, TabPaymentActivity.class);
								i.putExtra("tabindex", selectedTabIndex);
								
								startActivityForResult(i, 1);
							}
						}
						else {
							if (b == addToTabButton) {
								// Uses the tab at selectedTabIndex, which onItemClick keeps on the
								// single selected tab.
								BestRingTab brTab = openTabs.getTabs(false).get(selectedTabIndex);
								
								if (brTab != null) {
									if (brTab.isLocal()) {
										// For a local tab the cart moves into it at once, then the
										// cart and the category buttons are cleared.
										brTab.addCart();
										
										shoppingCart.emptyCart();
										
										CategoryButtonManager cbManager = CategoryButtonManager.getInstance();
										cbManager.clearButtons();
									}
									else {
										logger.debug(null, "+++++++++ CLOUD TAB ADD +++++++++");
										// For a cloud tab the cart's item summaries are sent with
										// ADD; the cart is emptied only when the OK reply reaches
										// CloudTabActionComplete.
										ctcad = new CloudTabCommandAndData();
										ctcad.setTabID(brTab.getTabID());
										ctcad.setCommand(CloudTabCommandAndData.ADD);
										ctcad.setClientTable(brTab.getClientTable());
										ctcad.setClerkCode(brTab.getClerkCode());
										ctcad.setClientCode(brTab.getClientCode());
										ctcad.setItemList(shoppingCart.getItemSummaries());
		
										ctat = new CloudTabActionTask(this, ctcad);
										ctat.setListener(this);
										ctat.execute("CloudTabAction: ADD");
									}
								}
									
								// Both kinds of tab leave for the product menu right away, without
								// waiting for an ADD reply.
								if (transService != null) {
									unbindService(mConnection);
									transService = null;
								}
								if (swiperService != null) {
									swiperService.unregisterCallback(swiperCallback);
									unbindService(mConnection2);
									swiperService = null;
								}

								finish();

								Intent i = new Intent(this, ProductMenuActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								
								startActivity(i);
							}
							else {
								if (b == mergeTabButton) {
									// The dialog receives the selection flags so it can list the
									// tabs that may be the destination.
									tmdd = new TabMergeDestinationDialog(this, selectedTabs);
									tmdd.setListener(this);
									tmdd.show();
								}
								else {
									if (b == compTabButton) {
										// Comp, spill and delete each ask for an admin code; the
										// answer comes back in sfedPositiveButtonClicked.
										compTabDialog = new SingleFieldEntryDialog(this, "COMP ENTIRE TAB", "PLEASE ENTER ADMIN CODE");
										compTabDialog.setAdminCodeField(true, false);
										compTabDialog.setListener(this);
										compTabDialog.show();
									}
									else {
										if (b == spillTabButton) {
											spillTabDialog = new SingleFieldEntryDialog(this, "SPILL ENTIRE TAB", "PLEASE ENTER ADMIN CODE");
											spillTabDialog.setAdminCodeField(true, false);
											spillTabDialog.setListener(this);
											spillTabDialog.show();
										}
										else {
											if (b == discountTabButton) {
												// The second field holds the discount percentage,
												// parsed in dfedPositiveButtonClicked.
												dfed = new DuelFieldEntryDialog(this, "DISCOUNT ENTIRE TAB", "ADMIN CODE", "DISCOUNT %");
												dfed.setAdminCodeField(1, false);
												dfed.setListener(this);
												dfed.show();
											}
											else {
												if (b == deleteTabButton) {
													deleteTabDialog = new SingleFieldEntryDialog(this, "DELETE TAB", "PLEASE ENTER ADMIN CODE");
													deleteTabDialog.setAdminCodeField(true, true);
													deleteTabDialog.setListener(this);
													deleteTabDialog.show();
												}
												else {
													if (b == seeAllButton) {
														// Shows every tab: both search fields are cleared
														// and displayedTabs becomes 0..n-1. selectedTabs is
														// left as it was.
														lastName.setText("");
														cardType.setText("");
														
														if (openTabs.getTabs(false) != null) {
															displayedTabs.clear();
															
															for (int i = 0; i < openTabs.getTabs(false).size(); i++) {
																displayedTabs.add(i);
															}
															
															listView.removeAllViewsInLayout();
															// This adapter is created without
															// allowMultipleSelection, unlike the one built in
															// updateTabList.
															otliAdapter = new OpenBestRingTabsListItemAdapter(this, R.layout.opentabs_gridlistitem, displayedTabs);
															listView.setAdapter(otliAdapter);
														}
													}
									 				else {
									 					if (b == searchButton) {
															// The soft keyboard is toggled before filtering by
															// the two search fields.
															InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
															vkManager.toggleSoftInput(0, 0);
															searchTabs();
									 					}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
			
			// Click failures are reported as well as logged.
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}
	
	// ****************************************************************************************************
	// onDismiss
	//
	// A dialog was dismissed. Nothing to do.
	// ****************************************************************************************************
	@Override
	public void onDismiss(DialogInterface arg0) {
		try {
			logger.method_entry_trace();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}

	// ****************************************************************************************************
	// gotoTabPayment
	//
	// Start TabPaymentActivity and use BestRingTab selected by user
	// ****************************************************************************************************
	public void gotoTabPayment() {
		try {
			logger.method_entry_trace();
			// The modification dialog is closed before the payment screen starts.
			tmd.dismiss();
			tmd = null;
			
			Intent i = new Intent(this, TabPaymentActivity.class);
			// The payment screen gets the index of the tab in openTabs, not its list position.
			i.putExtra("tabindex", selectedTabIndex);
			
			startActivity(i);
			
			// Services are released after startActivity and before finish.
			if (transService != null) {
				unbindService(mConnection);
				transService = null;
			}
			if (swiperService != null) {
				swiperService.unregisterCallback(swiperCallback);
				unbindService(mConnection2);
				swiperService = null;
			}

			finish();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// tabModCancelled
	//
	// Cancel tab modification
	// ****************************************************************************************************
	public void tabModCancelled() {
		try {
			logger.method_entry_trace();

			InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard opened for the dialog's entry field.
			vkManager.toggleSoftInput(0, 0);
			
			tmd.cancel();
			tmd = null;
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// deleteTab
	//
	// Delete the selected tab
	// ****************************************************************************************************
	public void deleteTab() {
		try {
			logger.method_entry_trace();

			InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			vkManager.toggleSoftInput(0, 0);
			
			// The tab is taken out of the shared list before the list of displayed indexes is
			// rebuilt over the shorter list.
			BestRingTab barTab = openTabs.getTabs(false).get(selectedTabIndex);
			openTabs.removeFromTabs(barTab);
			
			displayedTabs.clear();
			// Every remaining tab is shown again; selectedTabs keeps its old length.
			for (int i = 0; i < openTabs.getTabs(false).size(); i++) {
				displayedTabs.add(i);
			}
			
			selectedItemIndex = -1;
			// The tab's own data is deleted after it has left the list.
			barTab.deleteTab();
			tmd.dismiss();
			tmd = null;
			
			listView.removeAllViewsInLayout();
			if (openTabs.getTabs(false) != null) {
				// This rebuild uses the opentabs_listitem layout, unlike the grid layout used
				// elsewhere.
				OpenBestRingTabsListItemAdapter adapter = new OpenBestRingTabsListItemAdapter(this, R.layout.opentabs_listitem, displayedTabs);
				listView.setAdapter(adapter);
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
			
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}
	
	// *****************************************************************************************************
	// sfedPositiveButtonClicked
	//
	// The positive button in a SingleFieldEntryDialog was clicked.
	// Create, comp, spill or delete a tab depending on which dialog it was
	// *****************************************************************************************************
	public void sfedPositiveButtonClicked(String fieldContents, SingleFieldEntryDialog dialog) {
		
		try {
			logger.method_entry_trace();
			// Dialogs are told apart by object identity against the fields set when each one was
			// opened.
			if (dialog == newTabDialog) {
				// NEW TAB
				if (!clientProducts.cloudTabsAllowed()) {
					// A local tab's name must be unused; getTab(name) returning a tab shows the
					// "already exists" popup instead.
					BestRingTab brTab = openTabs.getTab(fieldContents);
					if (brTab == null) {
						BestRingTab brTab1 = new BestRingTab(TabHomeActivity.this, fieldContents, true, true);
						openTabs.addToTabs(brTab1);
						
						// addCart copies the current cart into the new tab; the cart is emptied
						// only after that.
						if (brTab1 != null) brTab1.addCart();
						
						newTabDialog.dismiss();
						
						InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						vkManager.toggleSoftInput(0, 0);
						
						shoppingCart.emptyCart();
						
						CategoryButtonManager cbManager = CategoryButtonManager.getInstance();
						cbManager.clearButtons();

						// After creating a local tab the activity releases its services and
						// returns to the product menu.
						if (transService != null) {
							unbindService(mConnection);
							transService = null;
						}
						if (swiperService != null) {
							swiperService.unregisterCallback(swiperCallback);
							unbindService(mConnection2);
							swiperService = null;
						}

						finish();
						
						Intent i = new Intent(this, ProductMenuActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);
					}
					else {
						tabAlreadyExistsPopup();
					}
				}
				else {
					// Cloud creation shows a progress dialog that CloudTabActionComplete dismisses
					// when the reply comes, whatever its status.
					pid = new ProgressIndicatorDialog(TabHomeActivity.this);
					((TextView)pid.findViewById(R.id.progressIndicatorDescript)).setText("Creating Tab");
					pid.setProgressIndicatorDialogListener(this);
					pid.show();
					
					// The cloud tab is added to the local list before the server answers. Whether
					// it really exists on the server is only known from the "create" reply; a
					// refused create takes it off the list again.
					BestRingTab brTab = new BestRingTab(TabHomeActivity.this, fieldContents, false, false);
					if (brTab != null) brTab.addCart();
					// Client code, clerk ID and client name from the login are stamped on the tab
					// before it is serialized.
					brTab.setClientCode(loginInfo.getClientCode());
					brTab.setClerkCode(loginInfo.getClerkID());
					brTab.setClientTable(loginInfo.getClientName());
					
					openTabs.addToTabs(brTab);
					// Remembered so a DUPLICATE or non-OK reply can take this tab off the list
					// again.
					createdCloudTab = brTab;
					ctcad = new CloudTabCommandAndData();
					ctcad.setTabID(brTab.getTabID());
					ctcad.setCommand(CloudTabCommandAndData.CREATE);
					ctcad.setClientTable(brTab.getClientTable());
					ctcad.setClerkCode(brTab.getClerkCode());
					ctcad.setClientCode(brTab.getClientCode());
					// The whole tab, cart items included, goes to the server as XML in the command
					// data.
					ctcad.setCommandData(brTab.toXMLString());
					
					ctat = new CloudTabActionTask(TabHomeActivity.this, ctcad);
					ctat.setListener(this);
					ctat.execute("CloudTabAction");
				}
			}
			else {
				// Comp, spill and delete all act on the tab at selectedTabIndex.
				InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				vkManager.toggleSoftInput(0, 0);
				
				BestRingTab brTab = openTabs.getTabs(false).get(selectedTabIndex);
				if (dialog == compTabDialog) {
					compTabDialog.dismiss();
					if (brTab != null) {
						if (brTab.isLocal()) {
							// A local comp is finished here: logZeroTransaction logs it and
							// removes and wipes the tab, then the tab is deleted and the list
							// redrawn.
							brTab.compTab();
							
							logZeroTransaction(brTab);
							
							brTab.deleteTab();
							
							brList = openTabs.getTabs(true);
							updateTabList();
						}
						else {
							// A cloud comp sends TABCOMP; its reply holds the tab, which
							// CloudTabActionComplete turns into a transaction and sends with
							// PROCESS.
							ctcad = new CloudTabCommandAndData();
							ctcad.setTabID(brTab.getTabID());
							ctcad.setCommand(CloudTabCommandAndData.TABCOMP);
							ctcad.setClientTable(brTab.getClientTable());
							ctcad.setClerkCode(brTab.getClerkCode());
							ctcad.setClientCode(brTab.getClientCode());
							
							ctat = new CloudTabActionTask(this, ctcad);
							ctat.setListener(this);
							ctat.execute("CloudTabAction:TAB COMP");
						}
					}
				}
				else {
					if (dialog == spillTabDialog) {
						spillTabDialog.dismiss();
						if (brTab != null) {
							if (brTab.isLocal()) {
								// Spill follows the same path as comp: local tabs are logged,
								// removed and deleted here, and cloud tabs go through TABSPILL,
								// then PROCESS, then CLOSE.
								brTab.spillTab();
								
								logZeroTransaction(brTab);
								brTab.deleteTab();
								
								brList = openTabs.getTabs(true);
								updateTabList();
							}
							else {
								ctcad = new CloudTabCommandAndData();
								ctcad.setTabID(brTab.getTabID());
								ctcad.setCommand(CloudTabCommandAndData.TABSPILL);
								ctcad.setClientTable(brTab.getClientTable());
								ctcad.setClerkCode(brTab.getClerkCode());
								ctcad.setClientCode(brTab.getClientCode());
	
								ctat = new CloudTabActionTask(this, ctcad);
								ctat.setListener(this);
								ctat.execute("CloudTabAction:TAB SPILL");
							}
						}
					}
					else {
						if (dialog == deleteTabDialog) {
							deleteTabDialog.dismiss();
							if (brTab != null) {
								// For a cloud tab the DELETE command is sent, but the tab is
								// removed locally at once whatever the server answers.
								if (!brTab.isLocal()) {
									ctcad = new CloudTabCommandAndData();
									ctcad.setTabID(brTab.getTabID());
									ctcad.setCommand(CloudTabCommandAndData.DELETE);
									ctcad.setClientTable(brTab.getClientTable());
									ctcad.setClerkCode(brTab.getClerkCode());
									ctcad.setClientCode(brTab.getClientCode());
		
									ctat = new CloudTabActionTask(this, ctcad);
									ctat.setListener(this);
									ctat.execute("CloudTabAction:DELETE");
								}
								
								openTabs.removeFromTabs(brTab);
								brTab.deleteTab();
								
								// The list is redrawn now; for a cloud tab the DELETE reply
								// redraws it again from the server's list.
								updateTabList();
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// *****************************************************************************************************
	// sfedNegativeButtonClicked
	//
	// The negative button in a SingleFieldEntryDialog was clicked. No further action needed
	// *****************************************************************************************************
	public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
		
		try {
			logger.method_entry_trace();
			
			// The dialog is cancelled before the keyboard is toggled.
			dialog.cancel();
			
			InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			vkManager.toggleSoftInput(0, 0);
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// *****************************************************************************************************
	// dfedPositiveButtonClicked
	//
	// The positive button in the Discount dialog was clicked
	// *****************************************************************************************************
	public void dfedPositiveButtonClicked(String fieldContents1, String fieldContents2) {
		
		try {
			logger.method_entry_trace();
			// The dialog is dismissed before the input is parsed, so a bad value leaves no dialog
			// open.
			dfed.dismiss();
			
			InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			vkManager.toggleSoftInput(0, 0);
			
			BestRingTab brTab = openTabs.getTabs(false).get(selectedTabIndex);
			// Only the discount button opens this dialog, so this check skips the action when
			// another button was clicked last.
			if (clickedButton == discountTabButton) {
				if (brTab != null) {
					if (brTab.isLocal()) {
						// Float.valueOf throws NumberFormatException on text such as "10%"; the
						// catch only logs it. "15" gives a 15.0 percent discount.
						brTab.discountTab(Float.valueOf(fieldContents2));
						brList = openTabs.getTabs(true);
						updateTabList();
					}
					else {
						// A cloud discount sends the percentage as a Double with TABDISCOUNT; its
						// reply carries the tab list that is redrawn.
						ctcad = new CloudTabCommandAndData();
						ctcad.setTabID(brTab.getTabID());
						ctcad.setCommand(CloudTabCommandAndData.TABDISCOUNT);
						ctcad.setClientTable(brTab.getClientTable());
						ctcad.setClerkCode(brTab.getClerkCode());
						ctcad.setClientCode(brTab.getClientCode());
						ctcad.setDiscountPercentage(Double.valueOf(fieldContents2));

						ctat = new CloudTabActionTask(this, ctcad);
						ctat.setListener(this);
						ctat.execute("CloudTabAction:TAB SPILL");
					}
				}

			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// *****************************************************************************************************
	// dfedNegativeButtonClicked
	//
	// The negative button in the Discount dialog was clicked
	// *****************************************************************************************************
	public void dfedNegativeButtonClicked() {
		
		try {
			logger.method_entry_trace();
			
			dfed.cancel();
			
			InputMethodManager vkManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			vkManager.toggleSoftInput(0, 0);
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}

	// *****************************************************************************************************
	// tmddPositiveButtonClicked
	//
	// The positive button in the TabMergeDestinationDialog dialog was clicked.
	// Merge the selected tabs into the chosen destination tab
	// *****************************************************************************************************
	public void tmddPositiveButtonClicked(int selectedTabIndex) {
		
		try {
			// The parameter hides the field of the same name; here it is the destination tab's
			// index in openTabs.
			logger.method_entry_trace();
			tmdd.dismiss();
			
			if (clientProducts.cloudTabsAllowed()) {
				ctcad = new CloudTabCommandAndData();
				ctcad.setCommand(CloudTabCommandAndData.MERGE);
				ctcad.setClientTable(loginInfo.getClientName());
				ctcad.setClerkCode(loginInfo.getClerkID());
				ctcad.setClientCode(loginInfo.getClientCode());
				// Only the ID, client code and table, card type and lock fields are filled for the
				// destination; the other values passed are zero or null.
				BestRingTab destTab = openTabs.getTabs(false).get(selectedTabIndex);
				CloudTabInfo destCTI = new CloudTabInfo(destTab.getTabID(),
																  0,
																  null,
																  0.0,
																  null,
																  destTab.getClientCode(),
																  destTab.getClientTable(),
																  destTab.getAuthorizationCardType(),
																  0.0,
																  destTab.isLocked(),
																  destTab.getLockingClerkCode());
				ArrayList<CloudTabInfo> ctiList = new ArrayList<CloudTabInfo>();
				int i = 0;

				// i moves in step with the flags, so flag i names tab i. Example: flags [true,
				// false, true, true] with destination 2 send tabs 0 and 3 as sources.
				for (Boolean b : selectedTabs) {
					if (b) {
						BestRingTab tab = openTabs.getTabs(false).get(i);
						// The destination is left out of the source list by comparing tab IDs.
						if (tab.getTabID().compareTo(destTab.getTabID()) != 0) {
							ctiList.add(new CloudTabInfo(tab.getTabID(),
																  0,
																  null,
																  0.0,
																  null,
																  tab.getClientCode(),
																  tab.getClientTable(),
																  tab.getAuthorizationCardType(),
																  0.0,
																  tab.isLocked(),
																  tab.getLockingClerkCode()));
						}
					}

					i++;
				}
				// Destination and sources go to the server as one XML merge request; the MERGE
				// reply carries the new tab list.
				String ctmrXML = new CloudTabMergeRequest(destCTI, ctiList).toXMLString();
				
				ctcad.setCommandData(ctmrXML);
				ctat = new CloudTabActionTask(this, ctcad);
				ctat.setListener(this);
				ctat.execute("CloudTabAction:TAB MERGE");
			}
			else {
				// Local merging is left to OpenBestRingTabs with the same flags and destination
				// index.
				openTabs.mergeTabs(selectedTabs, selectedTabIndex);
				brList = openTabs.getTabs(true);
				updateTabList();
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// *****************************************************************************************************
	// tmddNegativeButtonClicked
	//
	// The negative button in the TabMergeDestinationDialog dialog was clicked. No further action needed
	// *****************************************************************************************************
	public void tmddNegativeButtonClicked() {
		
		try {
			logger.method_entry_trace();
			// Closes the merge dialog with no other change.
			tmdd.cancel();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ***************************************************************************
	// pidCancelButtonClicked
	//
	// The cancel button in the progress indicator dialog was clicked.
	// Cancel the dialog and any running CloudTab task.
	// ***************************************************************************
	@Override
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
		
		try {
			logger.method_entry_trace();
			
			// cancel(true) also asks the running CloudTab task to stop.
			if (pid != null) pid.cancel();
			if (ctat != null) ctat.cancel(true);
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ***************************************************************************
	// CloudTabActionComplete
	//
	// Specified CloudTab command is completed. 
	// ***************************************************************************
	@Override
	public void CloudTabActionComplete(CloudTabActionResponse ctar) {
		
		try {
			logger.debug(null, "****** CloudTabActionComplete : " + ctar.getCommand() + " ******");
			// The progress dialog is dismissed for every reply, whatever its status.
			if (pid != null) pid.dismiss();
			pid = null;
			
			String status = ctar.getStatus();
			
			// Only an exact "OK" status takes any of the command branches. Any other status shows
			// the alert below and changes no local state, but for taking a refused new cloud tab
			// off the list.
			if (status.compareTo("OK") == 0) {
				// For CREATE the status string decides: DUPLICATE takes the tab off the list and
				// shows the popup, CREATED empties the cart and leaves for the product menu, and
				// anything else changes nothing.
				if (ctar.getCommand().compareTo(CloudTabCommandAndData.CREATE) == 0) {
					String statusString = ctar.getStatusString();
					if (statusString.indexOf("DUPLICATE") > -1) {
						// CloudTab Create Failed
						openTabs.removeFromTabs(createdCloudTab);
						tabAlreadyExistsPopup();
					}
					else {
						if (statusString.indexOf("CREATED") > -1) {
							if (newTabDialog != null) newTabDialog.dismiss();
							
							shoppingCart.emptyCart();
							
							CategoryButtonManager cbManager = CategoryButtonManager.getInstance();
							cbManager.clearButtons();

							if (transService != null) {
								unbindService(mConnection);
								transService = null;
							}
							if (swiperService != null) {
								swiperService.unregisterCallback(swiperCallback);
								unbindService(mConnection2);
								swiperService = null;
							}

							finish();

							Intent i = new Intent(this, ProductMenuActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);
						}
					}
				}
				else {
					if (ctar.getCommand().compareTo(CloudTabCommandAndData.ADD) == 0) {
						// The cart was sent with ADD, so it is emptied only now that the server
						// has accepted it.
						shoppingCart.emptyCart();
						
						CategoryButtonManager cbManager = CategoryButtonManager.getInstance();
						cbManager.clearButtons();

						if (transService != null) {
							unbindService(mConnection);
							transService = null;
						}
						if (swiperService != null) {
							swiperService.unregisterCallback(swiperCallback);
							unbindService(mConnection2);
							swiperService = null;
						}

						finish();

						Intent i = new Intent(this, ProductMenuActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);
					}
					else {
						if ((ctar.getCommand().compareTo(CloudTabCommandAndData.DELETE) == 0) || 
							 (ctar.getCommand().compareTo(CloudTabCommandAndData.TABDISCOUNT) == 0) ||
							 (ctar.getCommand().compareTo(CloudTabCommandAndData.MERGE) == 0) ||
							 (ctar.getCommand().compareTo(CloudTabCommandAndData.GETTABS) == 0)) {
							// Tab(s) list...
							brList = openTabs.getTabs(ctar.getResponse());
							updateTabList();
						}
						else {
							if ((ctar.getCommand().compareTo(CloudTabCommandAndData.TABCOMP) == 0) ||
								 (ctar.getCommand().compareTo(CloudTabCommandAndData.TABSPILL) == 0)) {

								// The CloudTab returned a Tab object which we want to turn into a
								//  BestRingTransaction and send to the server
								String compedTabXML = ctar.getResponse();
								// The reply's XML is rebuilt into a tab so its card data and items
								// can form the transaction.
								BestRingTab brTab = new BestRingTab(compedTabXML, this);

								BestRingTransaction brt = createTransFromTab(brTab);
								ctcad = new CloudTabCommandAndData();
								ctcad.setTabID(brTab.getTabID());
								ctcad.setCommand(CloudTabCommandAndData.PROCESS);
								ctcad.setClientTable(brTab.getClientTable());
								ctcad.setClerkCode(brTab.getClerkCode());
								ctcad.setClientCode(brTab.getClientCode());
								// A null transaction, from a failure inside createTransFromTab, is
								// not attached; PROCESS is sent anyway.
								if (brt != null) ctcad.setBrTransaction(brt);

								ctat = new CloudTabActionTask(this, ctcad);
								ctat.setListener(this);
								ctat.execute("CloudTabAction:PROCESS");
							}
							else {
								if (ctar.getCommand().compareTo(CloudTabCommandAndData.ISLOCKED) == 0) {
									// The tab is not locked against this clerk: the payment screen
									// opens for the tab at selectedTabIndex while this activity
									// stays running and bound.
									Intent i = new Intent(this, TabPaymentActivity.class);
									i.putExtra("tabindex", selectedTabIndex);
									
									startActivityForResult(i, 1);
								}
								else {
									if (ctar.getCommand().compareTo(CloudTabCommandAndData.PROCESS) == 0) {
										// After PROCESS the tab is closed on the server and
										// removed and wiped locally at once, before the CLOSE
										// reply. If selectedBRTab is null by then, the exception
										// is caught and logged and no CLOSE is sent.
										ctcad = new CloudTabCommandAndData();
										ctcad.setTabID(selectedBRTab.getTabID());
										ctcad.setCommand(CloudTabCommandAndData.CLOSE);
										ctcad.setClientTable(selectedBRTab.getClientTable());
										ctcad.setClerkCode(selectedBRTab.getClerkCode());
										ctcad.setClientCode(selectedBRTab.getClientCode());
			
										ctat = new CloudTabActionTask(this, ctcad);
										ctat.setListener(this);
										ctat.execute("CloudTabAction:CLOSE");

										// Remove the tab from local memory
										openTabs.removeFromTabs(selectedBRTab);
										selectedBRTab.wipeout();
										selectedBRTab = null;
									}
									else {
										if (ctar.getCommand().compareTo(CloudTabCommandAndData.CLOSE) == 0) {
											// The CLOSE reply carries the tab list, which is
											// loaded and redrawn.
											brList = openTabs.getTabs(ctar.getResponse());
											updateTabList();
										}
									}
								}
							}
						}
					}
				}
			}
			else {
				if (status.compareTo("OK") != 0) {
					// A refused command also takes off the tab remembered from a cloud create; the
					// alert shows the command, status and status string.
					openTabs.removeFromTabs(createdCloudTab);
					AlertDialog ad = new AlertDialog.Builder(this)
							.setTitle("CloudTab Command :" + ctar.getCommand())
							.setMessage(ctar.getStatus() + " : " + ctar.getStatusString())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}})
							.create();
					ad.show();
				}
			}

			// Both fields are cleared after each handled reply, so a later reply cannot remove the
			// same created tab again.
			ctat = null;
			createdCloudTab = null;
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}

	// ****************************************************************************************************
	// processCardData
	//
	// Validate card and process if valid.
	// Alert user of any problems
	// ****************************************************************************************************
	private void processCardData(String cardData) {
		try {
			// The raw card data is parsed into encrypted payment data, then checked in turn: bad
			// read, expired, declined, unusable for payment, not a bank card, unusable card. The
			// first failed check shows its alert and stops.
			EncryptedPaymentData epd = new EncryptedPaymentData(cardData);
			
			if (!epd.goodCardRead()) {
				GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR");
			}
			else {
				// Check for expired card...
				if (epd.hasCardExpired()) {
					GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + "/" + epd.getExpirationYear(),
																		 "CARD ERROR");
				}
				else {
					// Check for declined card
					if (declinedCardService.isEPDDeclined(epd.toXMLString())) {
						GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + epd.getDisplayNumber() + "\n" +
																				  epd.getExpirationMonth() + "/" + epd.getExpirationYear(),
																			  "CARD DECLINED");
					}
					else {
						if (!epd.canUsePaymentData() || !epd.isBankCard()) {
							GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR");
						}
						else {
							if (epd.unusableCard()) {
								GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR");
							}
							else {
								if (epd.canUsePaymentData()) {
									// Is there a tab with this card number???
									//  If so, add the shopping cart to it
									//  If not and the cart is not empty, add the shopping cart as a new tab
									//   with this card number
									//  Then go to the ProductMenuActivity
									if (!clientProducts.cloudTabsAllowed()) {
										// This local variable hides the field but reads the same
										// shared singleton.
										OpenBestRingTabs openTabs = OpenBestRingTabs.getInstance();
										BestRingTab brTab = openTabs.getTab(epd);
										// A tab already linked to this card receives the cart;
										// with no such tab a new one is made only when the cart
										// holds items. An empty cart with no matching tab creates
										// nothing, yet the activity still leaves.
										if (brTab == null) {
											ShoppingCart sc = ShoppingCart.getInstance();
											if (!sc.isEmpty()) {
												brTab = new BestRingTab(epd, TabHomeActivity.this, true);
												brTab.addCart();
												openTabs.addToTabs(brTab);
											}
										}
										else {
											brTab.addCart();
										}

										// The cart and category buttons are cleared and the
										// activity returns to the product menu, as after a local
										// new tab.
										shoppingCart.emptyCart();
										
										CategoryButtonManager cbManager = CategoryButtonManager.getInstance();
										cbManager.clearButtons();

										if (transService != null) {
											unbindService(mConnection);
											transService = null;
										}
										if (swiperService != null) {
											swiperService.unregisterCallback(swiperCallback);
											unbindService(mConnection2);
											swiperService = null;
										}

										finish();

										Intent i = new Intent(this, ProductMenuActivity.class);
										i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										startActivity(i);
									}
									else {
										// In cloud mode a new tab is always created for the card,
										// with no search for an existing one; the server's
										// DUPLICATE reply is handled as for a named tab.
										pid = new ProgressIndicatorDialog(TabHomeActivity.this);
										((TextView)pid.findViewById(R.id.progressIndicatorDescript)).setText("Creating Tab");
										pid.setProgressIndicatorDialogListener(this);
										pid.show();
										
										BestRingTab brTab = new BestRingTab(epd, this, false);
										if (brTab != null) brTab.addCart();
										brTab.setClientCode(loginInfo.getClientCode());
										brTab.setClerkCode(loginInfo.getClerkID());
										brTab.setClientTable(loginInfo.getClientName());

										openTabs.addToTabs(brTab);
										// Remembered so a DUPLICATE or non-OK reply removes this
										// tab again.
										createdCloudTab = brTab;
										ctcad = new CloudTabCommandAndData();
										ctcad.setTabID(brTab.getTabID());
										ctcad.setCommand(CloudTabCommandAndData.CREATE);
										ctcad.setClientTable(brTab.getClientTable());
										ctcad.setClerkCode(brTab.getClerkCode());
										ctcad.setClientCode(brTab.getClientCode());
										ctcad.setCommandData(brTab.toXMLString());
										
										ctat = new CloudTabActionTask(TabHomeActivity.this, ctcad);
										ctat.setListener(this);
										ctat.execute("CloudTabAction");
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
			
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}
	
	// ****************************************************************************************************
	// setHeader
	//
	// Create the header for the main page
	// ****************************************************************************************************
	private void setHeader() {
		try {
			// Login info is fetched again; onCreate calls this after setting loginInfo itself.
			loginInfo = LoginInfo.getInstance();
			
			TextView tv = (TextView)findViewById(R.id.BestRingTabHeaderText);
			if (tv != null) {
				// The header reads as the client name and clerk ID joined by " - ".
				String name = loginInfo.getClientName() + " - " + loginInfo.getClerkID();
				tv.setText(name);
				
				// The text size comes from GeneralUtilities with fixed bounds so the header fits
				// its space.
				float tSize = GeneralUtilities.getFittingTextSize(this, name, 690, 10, 30);
				tv.setTextSize(tSize);
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// searchTabs
	//
	// Create the list of tabs based on the entered search criteria.
	// Set the adapter
	// ****************************************************************************************************
	private void searchTabs() {
	
		try {
			logger.method_entry_trace();
			if (openTabs != null) {
				if (openTabs.getTabs(false) != null) {
					if (openTabs.getTabs(false).size() > 0) {
						// The displayed list is rebuilt from scratch; selectedTabs is left
						// unchanged.
						displayedTabs.clear();
						
						// Both criteria are lowercased, and tab IDs and card types are lowercased
						// below, so matching is case-insensitive substring matching.
						String searchName = lastName.getText().toString().toLowerCase();
						String searchType = cardType.getText().toString().toLowerCase();
		
						logger.debug(null, "Search Name :" + searchName + ", Search Type :" + searchType);
						if ((searchName != null) || (searchType != null)) {
							BestRingTab brTab = null;
							ArrayList<BestRingTab> tabArrayList = new ArrayList<BestRingTab>();
							int i = 0;
							boolean done = false;
		
							// The loop runs at least once, which is safe only because the list
							// size was checked above to be greater than zero.
							while (!done) {
								brTab = openTabs.getTabs(false).get(i);
								if (brTab != null) {
									String tabName = brTab.getTabID().toLowerCase();
									
									// With a name, the tab ID must contain it, and when a type is
									// also given the card type must contain that too. Example:
									// "smi" matches tab "Smith", but with type "visa" only if its
									// card type contains "visa".
									if (searchName.length() > 0) {
										if (tabName.indexOf(searchName) > -1) {
											if (searchType.length() > 0) {
												if (brTab.getEpd() != null) {
													if (brTab.getEpd().getCardType().toLowerCase().indexOf(searchType) > -1) {
														displayedTabs.add(i);
													}
												}
											}
											else {
												displayedTabs.add(i);
											}
										}
									}
									else {
										// With only a type, tabs without payment data never match;
										// with both fields empty no tab matches and the list ends
										// up empty.
										if ((searchName.length() == 0) && (searchType.length() > 0)) {
											if (brTab.getEpd() != null) {
												if (brTab.getEpd().getCardType().toLowerCase().indexOf(searchType) > -1) {
													displayedTabs.add(i);
												}
											}
										}
									}
								}
								
								i++;
								if (i >= openTabs.getTabs(false).size()) done = true;
							}
							
							listView.removeAllViewsInLayout();
							if (displayedTabs.size() > 0) {
								otliAdapter = new OpenBestRingTabsListItemAdapter(this, R.layout.opentabs_gridlistitem, displayedTabs);
								listView.setAdapter(otliAdapter);
							}
							else {
								// No match clears the adapter, so the list shows nothing.
								listView.setAdapter(null);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.exception(null, e);
			
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}
	
	// ****************************************************************************************************
	// numberOfSelectedTabs
	//
	// Count number of selected tabs in list of selected tabs
	// Return number
	// ****************************************************************************************************
	private int numberOfSelectedTabs() {
		// Counts set flags in selectedTabs; null entries are skipped.
		int num = 0;
		
		try {
			logger.method_entry_trace();
			for (Boolean selBool : selectedTabs) {
				if (selBool != null) {
					if (selBool) {
						num++;
					}
				}
			}
			
			logger.debug(null, "Number of Selected Tabs :" + num);
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
		
		return num;
	}
	
	// ****************************************************************************************************
	// indexOfSelectedTab
	//
	// Find the last selected tab in list of selected tabs
	// Return its index (0 if none is selected)
	// ****************************************************************************************************
	private int indexOfSelectedTab() {
		// Returns the index of the last set flag. Example: [false, true, true] gives 2. With no
		// flag set it returns 0, the same as when only tab 0 is selected.
		int index = 0;
		int num = 0;
		
		try {
			logger.method_entry_trace();
			
			for (Boolean selBool : selectedTabs) {
				if (selBool != null) {
					if (selBool) {
						index = num;
					}
				}
				
				num++;
			}
			
			logger.debug(null, "Index of Selected Tab :" + index);
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
		
		return index;
	}

	// ****************************************************************************************************
	// updateTabList
	//
	// Rebuild the list of all open tabs, clear the selection and reset the buttons.
	// Set the adapter
	// ****************************************************************************************************
	private void updateTabList() {
		try {
			logger.method_caller_trace();

			// The ListView is looked up again by ID and rewired with the same settings as in
			// onCreate.
			listView.removeAllViewsInLayout();
			listView = null;
			listView = (ListView)findViewById(R.id.BestRingTabList);

			listView.setItemsCanFocus(true);
			listView.setEnabled(true);
			listView.setOnItemClickListener(this);

			// Clearing selectedBRTab here means a later PROCESS reply finds no tab to close.
			selectedBRTab = null;

			if (otliAdapter != null) otliAdapter.clear();
			otliAdapter = null;

			// The list is always read from getTabs(false), whatever the caller put in brList.
			brList = openTabs.getTabs(false);

			if ((brList != null) && (brList.size() > 0)) {
				// Both parallel lists get one entry per tab, all unselected. With no tabs, both
				// keep their old contents and no new adapter is set.
				displayedTabs.clear();
				selectedTabs.clear();

				int brSize = brList.size();
				for (int i = 0; i < brSize; i++) {
					displayedTabs.add(i);
					selectedTabs.add(false);
				}

				otliAdapter = new OpenBestRingTabsListItemAdapter(this, R.layout.opentabs_gridlistitem, displayedTabs);
				// Multiple selection lets several tabs be picked for a merge.
				otliAdapter.allowMultipleSelection(true);
				listView.setAdapter(otliAdapter);
			}

			// Buttons are reset to the state for no selection, matching the cleared flags.
			createTabButton.setEnabled(true);

			tabPaymentButton.setEnabled(false);

			mergeTabButton.setEnabled(false);
			mergeTabButton.setTextColor(getResources().getColor(R.color.FFF));

			compTabButton.setEnabled(false);

			spillTabButton.setEnabled(false);

			addToTabButton.setEnabled(false);
			addToTabButton.setTextColor(getResources().getColor(R.color.FFF));

			discountTabButton.setEnabled(false);

			deleteTabButton.setEnabled(false);
			deleteTabButton.setTextColor(getResources().getColor(R.color.FFF));
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// ****************************************************************************************************
	// createTransFromTab
	//
	// A compTab or spillTab was done so create a BestRingTransaction from the tab and return it
	// ****************************************************************************************************
	private BestRingTransaction createTransFromTab(BestRingTab brTab) {
		// Builds the card (not cash) transaction for a comped or spilled cloud tab, taken from the
		// tab the server returned.
		BestRingTransaction brt = null;
		
		try {
			logger.method_entry_trace();
			brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			// Card data and items come from the tab, the employee discount from client products,
			// and the identity fields from the login.
			brt.setEpd(brTab.getEpd());
			
			brt.setCash(false);
			
			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			brt.addSummarizedItems(brTab.getItems());
			brt.setTab(true);
			
			DeviceInfo devInfo = new DeviceInfo(TabHomeActivity.this);
			brt.setDeviceInfo(devInfo);
			// The ID joins the client code, the device serial number and the occurrence time in
			// milliseconds with hyphens.
			brt.setTransactionID(loginInfo.getClientCode() + "-" + devInfo.getSerialNumber() + "-" +
										brt.getTransactionOccuranceTimeStamp().getTime());
			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(TabHomeActivity.this));
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
		
		// A failure inside the try block returns a partly filled transaction, or null if the
		// constructor itself failed.
		return brt;
	}
	
	// *******************************************************************************************************************************
	// logZeroTransaction
	//
	// compTab or spillTab was completed so create a new transaction with zero amount and hand it to the transaction handler
	// After creating and logging that transaction, remove the BestRingTab
	// *******************************************************************************************************************************
	private void logZeroTransaction(BestRingTab brTab) {
		try {
			// Logs a local comp or spill as a cash transaction through the transaction handler,
			// then takes the tab out of memory.
			logger.method_caller_trace();

			BestRingTransaction brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			brt.setEpd(brTab.getEpd());
			
			brt.setCash(true);

			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			brt.addSummarizedItems(brTab.getItems());
			brt.setTab(true);
			// Tips are removed before the total is recalculated from the tab's items.
			brt.removeTips();
			brt.recalculateTotal();
			
			DeviceInfo devInfo = new DeviceInfo(TabHomeActivity.this);
			brt.setDeviceInfo(devInfo);
			brt.setTransactionID(loginInfo.getClientCode() + "-" + devInfo.getSerialNumber() + "-" + 
										brt.getTransactionOccuranceTimeStamp().getTime());
			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(TabHomeActivity.this));
			
			// The transaction service may still be null if its connection has not been made; the
			// handler receives it as it is.
			transHandler.handleTransaction(brt, transService);
			// The tab is removed and wiped here; the caller then also calls deleteTab on it.
			openTabs.removeFromTabs(brTab);
			brTab.wipeout();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	// *****************************************************************************************************
	// tabAlreadyExistsPopup
	//
	// The tab name entered in NEW TAB dialog already exists.
	// *****************************************************************************************************
	private void tabAlreadyExistsPopup() {
		try {
			logger.method_entry_trace();
			
			// The OK button only logs; the dialog closes and the entry dialog stays open for a new
			// name.
			AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle("A Tab With This Name Already Exists")
					.setMessage("Please Enter Another Name")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									logger.method_entry_trace();
								}
								catch (Exception e) {
									logger.exception(null, e);
								}
							}})
					.create();
			ad.show();
		}
		catch (Exception e) {
			logger.exception(null, e);
		}
	}
}
