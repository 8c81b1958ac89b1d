/*
 * Runs the payment screen for one open bar tab. It loads the tab from the local open-tab list or
 * through cloud tab commands, and lets the clerk attach a card by swipe, manual entry or typed
 * fields. It also adds tips, authorizes an amount and settles the tab by cash or credit. Swiped
 * card data comes from the swiper service callback or from raw key events into processCardData,
 * which checks it and stores it on barTab. Settling builds a BestRingTransaction in brt from
 * loginInfo, clientProducts and the tab; it then prints first, hands brt to transHandler with the
 * bound transaction service, or for a cloud tab sends a process command whose response triggers a
 * close command. Dialog and task results arrive through the listener interfaces, so state such as
 * brt, barTab, ctcad and the dialog fields is shared across these callbacks.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartListItemAdapter;
import com.garbevia.bestring.asynctask.CloudTabActionTask;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.asynctask.PrintTask;
import com.garbevia.bestring.datamodel.AuthorizationRequest;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.CloudTabActionResponse;
import com.garbevia.bestring.datamodel.CloudTabCommandAndData;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.MagtekSwiper;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;
import com.garbevia.bestring.interfaces.CloudTabActionTaskListener;
import com.garbevia.bestring.interfaces.CreditConfirmationDialogListener;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.PrintTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SaleConfirmationDialogListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.UploadTransactionTaskListener;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.IDeclinedCardList;
import com.garbevia.bestring.services.ISwiperService;
import com.garbevia.bestring.services.ISwiperServiceCallback;
import com.garbevia.bestring.services.ITransactionService;
import com.garbevia.bestring.services.SwiperHandlerService;
import com.garbevia.bestring.services.TransactionHandlerService;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionCounter;
import com.garbevia.bestring.transaction.TransactionHandler;
import com.garbevia.bestring.userinterface.CashPaymentChangeCalculatorDialog;
import com.garbevia.bestring.userinterface.CreditConfirmationDialog;
import com.garbevia.bestring.userinterface.ItemModificationDialog;
import com.garbevia.bestring.userinterface.ManualCardEntryDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SaleConfirmationDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.containers.CategoryButtonManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one activity instance is the listener for every button, the list, the key and touch events,
 * each dialog and each background task. Handlers pick their branch by reference identity, such as
 * b == menuButton or dialog == authDialog, so each dialog and button field must keep holding the
 * object that was shown.
 */
public class TabPaymentActivity extends BestRingActivity implements AdapterView.OnItemClickListener,
	View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener, View.OnTouchListener, DialogInterface.OnDismissListener,
DialogInterface.OnClickListener, TextWatcher, SaleConfirmationDialogListener,
ChangeCalculatorDialogListener, CreditConfirmationDialogListener, ManualCardEntryListener,
UploadTransactionTaskListener, PrintTaskListener, PrintStarPrinterReceiptTaskListener,
SingleFieldEntryDialogListener, CloudTabActionTaskListener, ProgressIndicatorDialogListener {
	/**
	 * Fetched again in onCreate and in every service connection callback, so logging works
	 * whichever of them runs first.
	 */
	private FCSLogger logger = null;
	/**
	 * Set true when the credit confirmation dialog opens and false when a cash payment starts or a
	 * payment finishes.
	 */
	private boolean creditTrans = false;
	/**
	 * Read only when a cloud CLOSE response arrives: when false that response finishes the screen.
	 * Credit sets it true because its screen closes from the approval alert instead, and cash sets
	 * it false.
	 */
	private boolean closeNoClose = false;
	private Context context = null;

	private Button menuButton = null;
	private Button tabButton = null;
	private Button tip1Button = null;
	private Button tip5Button = null;
	private Button tip10Button = null;
	private Button cashButton = null;
	private Button creditButton = null;
	private Button authTabButton = null;
	private Button fastCashButton = null;
	private Button manualCCButton = null;
	private Button payWithRFIDButton = null;
	private Button clickedButton = null;

	private TextView cartSummary = null;
	private TextView tipText = null;
	private TextView cardName = null;
	private TextView cardExpiryMonth = null;
	private TextView cardExpiryYear = null;
	private TextView expirySlash = null;
	private EditText cardNumber = null;
	private ImageView ccIcon = null;

	private ListView listView = null;

	/**
	 * Collects characters from swipe-reader key events until ENTER arrives, then is replaced with
	 * a new empty builder.
	 */
	private StringBuilder cardDataBuilder = null;

	private BestRingTab barTab = null;
	private OpenBestRingTabs openTabs = null;
	private ShoppingCart shoppingCart = null;
	private LoginInfo loginInfo = null;
	private ClientProducts clientProducts = null;
	/**
	 * Transaction under construction or awaiting a print or upload result. Set to null once it has
	 * been handed to transHandler.
	 */
	private BestRingTransaction brt = null;
	private TransactionHandler transHandler = null;
	private TransactionCounter transCounter = null;
	/**
	 * Backing list of the current list adapter, so a clicked row position in onItemClick indexes
	 * the same item shown on screen.
	 */
	private ArrayList<ProductItemSummary> scrList = null;

	/**
	 * Last cloud command sent. It is kept in a field because the AUTH response reads the requested
	 * amount back from it.
	 */
	private CloudTabCommandAndData ctcad = null;
	/**
	 * Task for the last cloud command. pidCancelButtonClicked cancels it, and it is cleared when
	 * its response has been handled.
	 */
	private CloudTabActionTask ctat = null;

	private ProgressDialog mProgressDialog = null;
	/**
	 * Progress dialog shown during printing, authorization and cloud processing, and dismissed by
	 * the matching completion callback.
	 */
	private ProgressIndicatorDialog pid = null;
	private SaleConfirmationDialog scd = null;
	private CashPaymentChangeCalculatorDialog cpcd = null;
	private CreditConfirmationDialog ccd = null;
	private ManualCardEntryDialog mce = null;
	private SingleFieldEntryDialog authDialog = null;
	private SingleFieldEntryDialog emailAddressDialog = null;
	private SingleFieldEntryDialog adminCodeDialog = null;
	private ReceiptPrinter printer = null;
	private PrintStarPrinterReceiptTask pt = null;

	private EncryptionUtilities eu = null;

	private Intent serviceIntent = null; 
	private Intent serviceIntent2 = null;
	private Intent serviceIntent3 = null;
	private ITransactionService transService = null;
	private ISwiperService swiperService = null;
	/**
	 * Second reference to the swiper service that the unbind paths do not clear. onDestroy can
	 * therefore still unregister the callback after swiperService has been set to null.
	 */
	private ISwiperService callbackSwiperService = null;
	private IDeclinedCardList declinedCardService = null;
	private MagtekSwiper mtSwiper = null;
	/**
	 * Hold the cash-drawer counts and change between the three-argument calculator callback and
	 * the email dialog's positive button, which passes them to the four-argument overload.
	 */
	private HashMap<String, Integer> denominationCount = null;
	private double changeDue = 0d;

	/**
	 * what code for messages carrying swiped track data from the service callback to mHandler.
	 */
	private static final int SWIPE_MSG = 1;

	/**
	 * Called by the swiper service, not necessarily on the main thread, so it only forwards the
	 * track string as a SWIPE_MSG message and does no view work itself.
	 */
	private  ISwiperServiceCallback swiperCallback = new ISwiperServiceCallback.Stub() {

		@Override
		public void swipedData(String trackData) {
			mHandler.sendMessage(mHandler.obtainMessage(SWIPE_MSG, trackData));

		}
	};

	/**
	 * Created by a field initializer when the activity object is constructed, so it uses that
	 * thread's looper. processCardData therefore runs on the thread that owns the views.
	 */
	private Handler mHandler = new Handler (new Handler.Callback() {         
		@Override
		public boolean handleMessage(Message msg) {
			logger.method_entry_trace();
			boolean messageHandled = true;
			switch(msg.what){
			case SWIPE_MSG:
			{
				String trackData = (String) msg.obj;
				logger.debug(null, "Received swipe data from service");
				
				// A message without track data is dropped. It still counts as handled, because
				// messageHandled stays true.
				if (trackData != null){
					processCardData(trackData);
				}
				break;
			}
			default:
				break;

			}
			return messageHandled;
		}
	});

	/**
	 * Connection to the transaction service. transService stays null until onServiceConnected
	 * runs, and transHandler is given whatever value it holds at payment time.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logger = FCSLogger.getInstance();
				logger.method_entry_trace();
				transService = ITransactionService.Stub.asInterface(service);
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
				logger = FCSLogger.getInstance();
				logger.method_entry_trace();
				swiperService = ISwiperService.Stub.asInterface(service);
				// asInterface returns null for a null binder, in which case the callback is never
				// registered and callbackSwiperService stays null.
				if (swiperService != null){
					swiperService.registerCallback(swiperCallback);
					callbackSwiperService = swiperService;
				}
			} catch (Exception e) {
				logger.exception(null, e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			swiperService = null;
		}
	};
	
	/**
	 * Connection to the declined-card list service that the card checks query through
	 * declinedCardService. It is bound in onCreate, and no path in this class unbinds it.
	 */
	private ServiceConnection mConnection4 = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				logger = FCSLogger.getInstance();
				logger.method_entry_trace();
				declinedCardService = IDeclinedCardList.Stub.asInterface(service);
			} catch (Exception e) {
				logger.exception(null, e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			logger.method_entry_trace();
			declinedCardService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_tabpayment);
			context = this;

			// The three binds are asynchronous: the service fields stay null until their
			// connection callbacks run, after onCreate returns.
			serviceIntent = new Intent(this, TransactionHandlerService.class);
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

			mtSwiper = MagtekSwiper.getInstance(this);
			// The swiper service is bound only when the swiper singleton reports a device. Without
			// one, cards come only through key events, manual entry or typed fields.
			if (mtSwiper.getDevice() != null){
				serviceIntent2 = new Intent(this, SwiperHandlerService.class);
				bindService(serviceIntent2, mConnection2, Context.BIND_AUTO_CREATE);
			}

			serviceIntent3 = new Intent(this, DeclinedCardListService.class);
			bindService(serviceIntent3, mConnection4, Context.BIND_AUTO_CREATE);

			shoppingCart = ShoppingCart.getInstance();
			loginInfo = LoginInfo.getInstance();
			clientProducts = ClientProducts.getInstance();

			mProgressDialog = new ProgressDialog(this); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			//Setup the transaction handler singleton.
			transHandler = TransactionHandler.getInstance();
			// The transaction handler singleton is pointed at this activity before any payment can
			// be handed to it.
			transHandler.setContext(this);

			menuButton = (Button) findViewById(R.id.tabPaymentMenuButton);
			menuButton.setOnClickListener(this);

			tabButton = (Button) findViewById(R.id.tabPaymentTabButton);
			tabButton.setOnClickListener(this);

			tip1Button = (Button) findViewById(R.id.tabPaymentDollarTipButton);
			tip1Button.setOnClickListener(this);
			// Tip, credit, authorization and pay-with-RFID buttons start hidden. Card-handling
			// paths such as processCardData, mcePositiveButtonClicked and fillInData make them
			// visible once a usable card is on the tab.
			tip1Button.setVisibility(View.INVISIBLE);

			tip5Button = (Button) findViewById(R.id.tabPaymentFinTipButton);
			tip5Button.setOnClickListener(this);
			tip5Button.setVisibility(View.INVISIBLE);

			tip10Button = (Button) findViewById(R.id.tabPaymentTenTipButton);
			tip10Button.setOnClickListener(this);
			tip10Button.setVisibility(View.INVISIBLE);

			cashButton = (Button) findViewById(R.id.tabPaymentCashButton);
			cashButton.setOnClickListener(this);

			creditButton = (Button) findViewById(R.id.tabPaymentCreditButton);
			creditButton.setOnClickListener(this);
			creditButton.setVisibility(View.INVISIBLE);

			authTabButton = (Button) findViewById(R.id.tabPaymentAddToTabButton);
			authTabButton.setOnClickListener(this);
			authTabButton.setVisibility(View.INVISIBLE);

			payWithRFIDButton = (Button) findViewById(R.id.tabPaymentPayWithRFIDButton);
			payWithRFIDButton.setOnClickListener(this);
			payWithRFIDButton.setVisibility(View.INVISIBLE);

			fastCashButton = (Button) findViewById(R.id.tabPaymentFastCashButton);
			// This button gets no click listener here; the card paths only set its visibility.
			fastCashButton.setVisibility(View.INVISIBLE);

			manualCCButton = (Button) findViewById(R.id.tabPaymentManEntry);
			manualCCButton.setOnClickListener(this);
			manualCCButton.setVisibility(View.VISIBLE);

			cartSummary = (TextView) findViewById(R.id.tabPaymentCartSummaryText);
			cartSummary.setText("ORDER :" + shoppingCart.getCartSummary());

			tipText = (TextView) findViewById(R.id.tabPaymentTipText);
			tipText.setVisibility(View.INVISIBLE);

			ccIcon = (ImageView) findViewById(R.id.tabPaymentCCIcon);
			ccIcon.setVisibility(View.INVISIBLE);

			listView = (ListView) findViewById(R.id.tabPaymentCartList);
			// Single-choice list whose row clicks go to onItemClick, which opens the item
			// modification dialog for that row.
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setEnabled(true);
			listView.setOnItemClickListener(this);


			cardNumber = (EditText) findViewById(R.id.tabPaymentCreditNumber);
			// Key events on the card number field carry the swipe reader's keystrokes into onKey,
			// and onTouch consumes every touch on this field.
			cardNumber.setOnKeyListener(this);
			cardNumber.setOnTouchListener(this);
			cardName = (TextView) findViewById(R.id.tabPaymentName);
			cardExpiryMonth = (TextView) findViewById(R.id.tabPaymentExpiryMonth);
			cardExpiryYear = (TextView) findViewById(R.id.tabPaymentExpiryYear);
			expirySlash = (TextView) findViewById(R.id.tabPaymentSlash);

			cardDataBuilder = new StringBuilder();

			setHeader();

			clearPaymentFields();

			// A missing extra yields -1, which loads no tab, leaving barTab null. Otherwise the
			// index selects an entry of the open-tabs list: filled in at once for local tabs, or
			// fetched from the cloud when cloud tabs are allowed.
			int tabIndex = getIntent().getIntExtra("tabindex", -1);
			if (tabIndex > -1){
				if (!clientProducts.cloudTabsAllowed()){
					fillInData(tabIndex, null);
				}else{
					getTabFromCloud(tabIndex);
				}
			}

			// These are set after the tab load starts. A cloud load only sends a request here, and
			// its response arrives later through CloudTabActionComplete.
			eu = new EncryptionUtilities();
			transCounter = TransactionCounter.getInstance(this);
			printer = StarPrinterUtilities.getPrinterInfo(context);
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	@Override
	public void onResume(){
		try {
			logger.method_entry_trace();
			super.onResume();
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	@Override
	public void onDestroy(){
		// Unregisters the swipe callback through the reference that the unbind paths leave intact.
		// super.onDestroy runs first, outside the try block.
		super.onDestroy();
		try{
			logger.method_entry_trace();
			if (callbackSwiperService != null){
				callbackSwiperService.unregisterCallback(swiperCallback);
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * super.onBackPressed is not called, so the back key only logs a trace and the screen stays
	 * open. Leaving happens through the menu or tab buttons or a finished payment.
	 */
	public void onBackPressed() {
		try{
			logger.method_entry_trace();
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Returns true for every key on the card number field, so no keystroke reaches the field's own
	 * handling. Only key-down events from the swipe reader build up card data.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event){
		boolean consumeKeypress = true;
		try{
			logger.method_entry_trace();

			// -1 is the platform's virtual keyboard device id. Soft keyboard keys are skipped
			// before getDevice is called.
			if (event.getDeviceId() != -1){
				if (event.getDevice().getName().compareTo("Mag-Tek USB Swipe Reader") == 0){
					if (event.getAction() == KeyEvent.ACTION_DOWN){
						switch (keyCode){
						case KeyEvent.KEYCODE_SHIFT_LEFT:
							break;
						case KeyEvent.KEYCODE_SHIFT_RIGHT:
							break;
						// ENTER ends one swipe: the collected track text is processed and the
						// builder starts fresh for the next card.
						case KeyEvent.KEYCODE_ENTER:
						{
							logger.debug(null, "Card swipe received");
							processCardData(cardDataBuilder.toString());
							cardDataBuilder = new StringBuilder();
							break;
						}
						default:
						{
							// Each other key adds the character from getUnicodeChar. For example,
							// three key-downs producing '%', 'B' and '4' append "%B4".
							char ch = Character.toChars(event.getUnicodeChar())[0];
							cardDataBuilder.append(ch);
						}
						}
					}
				}
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
		return consumeKeypress;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			logger.method_entry_trace();
			if (parent.getId() == R.id.tabPaymentCartList){
				// position indexes scrList, which refreshItemList or fillInData last bound to the
				// list. The dialog edits that item on barTab, and its dismissal triggers
				// refreshItemList through onDismiss.
				ProductItemSummary pis = scrList.get(position);
				ProductItem pi = pis.getProductItem();
				ItemModificationDialog imd = new ItemModificationDialog(this, pi, barTab);
				imd.setOnDismissListener(this);
				imd.show();

			}
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	public void onClick(View v) {
		logger.method_entry_trace();
		try{
			// Only buttons are registered with this listener, so the cast holds for every caller.
			// clickedButton is recorded for every click.
			Button b = (Button)v;
			clickedButton = b;

			if (b == menuButton){
				// Before leaving, a cloud tab's current contents are pushed with an update
				// command; local tabs need no push. The transaction and swiper services are then
				// unbound and their fields cleared.
				if (!barTab.isLocal()){
					updateTabInCloud(barTab);
				}

				if (transService != null){
					unbindService(mConnection);
					transService = null;
				}
				
				if (swiperService != null){
					unbindService(mConnection2);
					swiperService = null;
				}
				
				clearPaymentFields();

				finish();
				Intent i=new Intent(this, ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				startActivity(i);
			}else if (b==tabButton){
				if (!barTab.isLocal()){
					updateTabInCloud(barTab);
				}
				
				if (transService != null){
					unbindService(mConnection);
					transService = null;
				}
				
				if (swiperService != null){
					unbindService(mConnection2);
					swiperService = null;
				}

				clearPaymentFields();

				finish();
				Intent i=new Intent(this, TabHomeActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				startActivity(i);
			}else if (b==tip1Button){
				// A tip is a product item whose regular and sale prices both equal the amount,
				// with type "Tip" and no employee discount. For example, this one adds 1.0 to the
				// total.
				ProductItem tipItem = new ProductItem();
				tipItem.setDescription("$1 Tip");
				tipItem.setRegularPrice(1d);
				tipItem.setSalePrice(1d);
				tipItem.setSKU(99900001L);
				tipItem.setType("Tip");
				tipItem.setEmployeeDiscountPercentage(0d);

				// With an empty shopping cart the tip goes onto the tab and a local tab is saved
				// to disk. Otherwise it joins the pending cart order. refreshItemList then shows
				// whichever list was changed.
				if (shoppingCart.isEmpty()){
					barTab.addItem(tipItem);
					if (barTab.isLocal()){
						barTab.writeTabToDisk();
					}
				}else{
					shoppingCart.addToCart(tipItem);
				}
				refreshItemList();
			}else if (b==tip5Button){
				ProductItem tipItem = new ProductItem();
				tipItem.setDescription("$5 Tip");
				tipItem.setRegularPrice(5d);
				tipItem.setSalePrice(5d);
				tipItem.setSKU(99900005L);
				tipItem.setType("Tip");
				tipItem.setEmployeeDiscountPercentage(0d);
				if (shoppingCart.isEmpty()){
					barTab.addItem(tipItem);
					if (barTab.isLocal()){
						barTab.writeTabToDisk();
					}
				}else{
					shoppingCart.addToCart(tipItem);
				}
				refreshItemList();

			}else if (b==tip10Button){
				ProductItem tipItem = new ProductItem();
				tipItem.setDescription("$10 Tip");
				tipItem.setRegularPrice(10d);
				tipItem.setSalePrice(10d);
				tipItem.setSKU(99900010L);
				tipItem.setType("Tip");
				tipItem.setEmployeeDiscountPercentage(0d);

				if (shoppingCart.isEmpty()){
					barTab.addItem(tipItem);
					if (barTab.isLocal()){
						barTab.writeTabToDisk();
					}
				}else{
					shoppingCart.addToCart(tipItem);
				}
				refreshItemList();
			}else if (b==creditButton){
				boolean useFieldData = false;
				// The typed fields are used when the tab has no payment data, or has data that was
				// not from a card swipe. A swiped card on the tab is charged as it is.
				if (barTab.getEpd() == null){
					useFieldData = true;				
				}
				if (barTab.getEpd() != null){
					if (!barTab.getEpd().cardPresent()){
						useFieldData = true;
					}
				}
				if (useFieldData){
					EncryptedPaymentData typedEPD = new EncryptedPaymentData(cardNumber.getText().toString(),
							cardName.getText().toString(), cardExpiryMonth.getText().toString(), 
							cardExpiryYear.getText().toString());

					// Checks run in order: bank card, expiry, the declined-card list, then
					// usability. The first one that fails shows its alert, and barTab keeps its
					// previous payment data.
					if (!typedEPD.isBankCard()){
						GeneralUtilities.showOKAlert(this, "NON BANK CARD.", "CARD ERROR");
					}else if (typedEPD.hasCardExpired()){
						GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + typedEPD.getExpirationMonth() + 
								"/" + typedEPD.getExpirationYear(), "CARD ERROR");
					}else if (declinedCardService.isEPDDeclined(typedEPD.toXMLString())){
						GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + typedEPD.getDisplayNumber() +
								"\n" + typedEPD.getExpirationMonth() + "/" + typedEPD.getExpirationYear(), "CARD DECLINED");
					}else if (!typedEPD.canUsePaymentData()){
						GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR");
					}else if (typedEPD.canUsePaymentData()){
						if (ccIcon != null){
							String cardType = typedEPD.getCardType();
							if (cardType.compareTo(EncryptedPaymentData.AMEX_CARD) == 0){
								ccIcon.setImageResource(R.drawable.amex_icon);
							}else if (cardType.compareTo(EncryptedPaymentData.DISCOVER_CARD) == 0){
								ccIcon.setImageResource(R.drawable.discover_icon);
							}else if (cardType.compareTo(EncryptedPaymentData.MASTER_CARD) == 0){
								ccIcon.setImageResource(R.drawable.mc_icon);
							}else if (cardType.compareTo(EncryptedPaymentData.VISA_CARD) == 0){
								ccIcon.setImageResource(R.drawable.visa_icon);
							}
							ccIcon.setVisibility(View.VISIBLE);
						}
						barTab.setEpd(typedEPD);
					}
				}
				// The confirmation dialog opens whenever the tab holds payment data, whether set
				// just now or earlier. ccdPositiveButtonClicked then builds the credit
				// transaction.
				if (barTab.getEpd() != null){
					creditTrans = true;
					ccd = new CreditConfirmationDialog(this, clientProducts.getDefaultReceiptMode());
					ccd.setCreditConfirmationDialogListener(this);
					ccd.show();
				}
			}else if (b==cashButton){
				// Cash settlement is gated by an admin code. sfedPositiveButtonClicked checks it
				// and opens the change calculator.
				adminCodeDialog = new SingleFieldEntryDialog(this, 
						"CASH OUT THIS TAB?", "PLEASE ENTER ADMIN CODE");
				adminCodeDialog.setAdminCodeField(true, false);
				adminCodeDialog.setListener(this);
				adminCodeDialog.show();
			}else if (b==authTabButton){
				// The amount field accepts decimal numbers. On OK, sfedPositiveButtonClicked sends
				// an AUTH command with the tab's payment data and that amount.
				authDialog = new SingleFieldEntryDialog(this, "CREDIT CARD AUTHORIZATION", "PLEASE ENTER AMOUNT");
				authDialog.setAdminCodeField(false, false);
				authDialog.setListener(this);
				authDialog.setFieldEntryType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);
				authDialog.show();
			}else if (b==manualCCButton){
				mce = new ManualCardEntryDialog(this);
				mce.setManualCardEntryListener(this);
				mce.show();
			}
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	/**
	 * Positive button of the alert from showPaymentActivityAlert. The screen closes only when brt
	 * was processed successfully or was a cash sale; otherwise the alert just closes and brt stays
	 * for another attempt.
	 */
	public void onClick(DialogInterface dialog, int id) {
		try{
			logger.method_entry_trace();
			dialog.cancel();
			if ((brt.wasProcessedSuccessfully()) || (brt.isCash())){
				brt = null;
				creditTrans = false;
				clearPaymentFields();
				openTabs.removeFromTabs(barTab);
				barTab.wipeout();
				CategoryButtonManager.getInstance().clearButtons();
				
				if (transService != null){
					unbindService(mConnection);
					transService = null;
				}
				
				if (swiperService != null){
					unbindService(mConnection2);
					swiperService = null;
				}

				finish();
				Intent i = new Intent(this, ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				startActivity(i);
			}
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	public void onDismiss(DialogInterface dialog){
		try {
			logger.method_entry_trace();
			// Only the item modification dialog triggers work here: the soft keyboard is toggled
			// and the list is rebuilt to show the edited item.
			if (dialog.getClass() == ItemModificationDialog.class){
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0);
				refreshItemList();
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	public void onFocusChange(View v, boolean focused) {
		logger.method_entry_trace();

		// The only listed id has an empty case, so a focus change only logs a trace.
		if (focused){
			switch (v.getId()){
			case R.id.tabPaymentCreditNumber:
				break;
			}
		}
	}

	/**
	 * Returns true, which consumes every touch on the card number field, so touching it does not
	 * pass the touch on to the field.
	 */
	public boolean onTouch (View v, MotionEvent event){
		logger.method_entry_trace();
		return true;
	}

	// ++ CreditCard Number Listener Method Definitions
	public void afterTextChanged(Editable s) {
		try{
			logger.method_entry_trace();
			// More than two characters are enough to pick the card icon from the leading digits.
			if (cardNumber.getText().length() > 2){					
				//Set the card icon image
				setCCIcon(cardNumber.getText().toString());							
			}
			// Full card entry needs a number longer than 11 characters, a non-empty name and
			// two-character month and year. For example, 12 digits, "SMITH", "07" and "29"
			// qualify, while a one-digit month does not.
			if (cardNumber.getText().length() > 11 && cardName.getText().length() > 0 && 
					cardExpiryMonth.getText().length() == 2 && cardExpiryYear.getText().length() == 2){
				EncryptedPaymentData epd = new EncryptedPaymentData(cardNumber.getText().toString(),
						cardName.getText().toString(), cardExpiryMonth.getText().toString(), 
						cardExpiryYear.getText().toString());
				// With usable data the tip controls appear, cash is hidden, and credit appears
				// only when the tab total is above zero. Unusable or incomplete data reverses
				// this, and an expired card also raises an alert.
				if (epd.canUsePaymentData()){
					tip1Button.setVisibility(View.VISIBLE);
					tip5Button.setVisibility(View.VISIBLE);
					tip10Button.setVisibility(View.VISIBLE);
					tipText.setVisibility(View.VISIBLE);
					if (barTab != null){
						if (barTab.getTotal() > 0d){
							creditButton.setVisibility(View.VISIBLE);
						}
					}
					cashButton.setVisibility(View.INVISIBLE);
					fastCashButton.setVisibility(View.INVISIBLE);

					getWindow().setSoftInputMode(6);

					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}else{
					if (epd.hasCardExpired()){
						GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + 
								"/" + epd.getExpirationYear(), "CARD ERROR");
					}
					tip1Button.setVisibility(View.INVISIBLE);
					tip5Button.setVisibility(View.INVISIBLE);
					tip10Button.setVisibility(View.INVISIBLE);
					tipText.setVisibility(View.INVISIBLE);
					creditButton.setVisibility(View.INVISIBLE);
					cashButton.setVisibility(View.VISIBLE);							
				}
			}else{
				creditButton.setVisibility(View.INVISIBLE);
				tip1Button.setVisibility(View.INVISIBLE);
				tip5Button.setVisibility(View.INVISIBLE);
				tip10Button.setVisibility(View.INVISIBLE);
				tipText.setVisibility(View.INVISIBLE);
				cashButton.setVisibility(View.VISIBLE);								
			}

			//Reset card present to false if the data no longer matches
			if (barTab != null){
				if (barTab.getEpd() != null){
					if (barTab.getEpd().cardPresent()){
						if (cardNumber.getText().length() > 11 && 
								cardName.getText().length() == 0 && 
								cardExpiryMonth.getText().length() == 2 &&
								cardExpiryYear.getText().length() == 2){
							barTab.getEpd().setCardNotPresent();
						}
					}
				}
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		try{
			logger.method_entry_trace();
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try{
			logger.method_entry_trace();
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	// ++ Methods used to implement Change Calculator Dialog listener
	public void cpcdPositiveButtonClicked(boolean printReceipt, String emailAddress, 
			HashMap<String, Integer> denominationCount, double changeDue) {
		// Builds and completes a cash payment of the whole tab. With printReceipt, a local tab's
		// transaction is handed to transHandler only after printReceiptComplete reports SUCCESS.
		// Otherwise a local tab is handed over here and the screen closes at once; a cloud tab is
		// sent with "process", unprinted.
		try{
			logger.method_entry_trace();

			// A fresh transaction replaces any earlier brt. The tab name is copied only for
			// manually created tabs.
			brt = null;
			brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			if (barTab.isManuallyCreated()){
				brt.setTabName(barTab.getTabName());
			}

			brt.setCash(true);
			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			brt.addSummarizedItems(barTab.getItems());
			brt.setTax(barTab.getTaxes());
			brt.recalculateTotal();
			brt.setTab(true);

			DeviceInfo devInfo = new DeviceInfo(this);
			brt.setDeviceInfo(devInfo);
			// The transaction id joins client code, device serial and the timestamp's milliseconds
			// with hyphens. For example, "C1", "SN9" and 1234 give "C1-SN9-1234".
			brt.setTransactionID(loginInfo.getClientCode() + "-" + devInfo.getSerialNumber() +
					"-" + brt.getTransactionOccuranceTimeStamp().getTime());

			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
			brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));

			// Counts are read from the calculator's map under fixed keys, from "d$100Count" down
			// to "pennyCount". The map must contain every key the calculator fills.
			brt.setD$100Count(denominationCount.get("d$100Count"));
			brt.setD$50Count(denominationCount.get("d$50Count"));
			brt.setD$20Count(denominationCount.get("d$20Count"));
			brt.setD$10Count(denominationCount.get("d$10Count"));
			brt.setD$5Count(denominationCount.get("d$5Count"));
			brt.setD$1Count(denominationCount.get("d$1Count"));
			brt.setQtrCount(denominationCount.get("qtrCount"));
			brt.setDimeCount(denominationCount.get("dimeCount"));
			brt.setNickelCount(denominationCount.get("nickelCount"));
			brt.setPennyCount(denominationCount.get("pennyCount"));

			// A non-empty email address becomes the receipt address. The null and empty checks
			// mean an empty string is treated like no address.
			if (emailAddress != null){
				if (emailAddress.length() > 0){
					brt.setReceiptAddress(emailAddress);
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}
			}
			// Printing is done only for local tabs, before the transaction is handed over. A cloud
			// tab with printReceipt true goes to the else branch and is processed without
			// printing.
			if (printReceipt && barTab.isLocal()){
				brt.setReceiptStatus(BestRingTransaction.RECEIPT_PRINTED);
				pid = new ProgressIndicatorDialog(this);
				pid.setProgressIndicatorDialogListener(this);
				TextView dialogLabel = (TextView) pid.findViewById(R.id.progressIndicatorDescript);
				dialogLabel.setText("Printing Receipt" + "\n" + "On Printer:" + printer.getPrinterName());
				pid.show();

				// The logo file is read from the receipt_logos folder under the app's files
				// directory. BitmapFactory returns null for an unreadable file, so the receipt may
				// print without an image.
				String logo = clientProducts.getReceiptLogo();
				Bitmap image = null;
				if (logo != null){
					String logoPath = context.getFilesDir().getPath() + File.separator + "receipt_logos" + 
							File.separator + logo;
					image = BitmapFactory.decodeFile(logoPath);
				}

				// Merchant and customer copies are built from the same transaction and change
				// amount. The print task sends both to the printer address, and
				// printReceiptComplete finishes the sale.
				ArrayList<String> printData = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.MERCHANT_COPY, brt, changeDue);
				ArrayList<String> printData2 = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.CUSTOMER_COPY, brt, changeDue);

				pt = new PrintStarPrinterReceiptTask(this, printer.getIpAddress(), printData, printData2, image);
				pt.setListener(this);
				pt.execute("PRINT");
			}else{
				if (cpcd != null){
					cpcd.dismiss();
				}
				cpcd = null;

				// Cloud tabs are sent with "process" and closed when that response arrives.
				if (!barTab.isLocal()){
					clearPaymentFields();
					closeNoClose = false;
					processTabInCloud("Processing Tab");
					return;
				}

				// For a local tab, the transaction is handed over with the transaction service as
				// currently bound. The tab is then removed from the open tabs and wiped, and the
				// category buttons are cleared before returning to the product menu.
				transHandler.handleTransaction(brt, transService);

				brt = null;
				creditTrans = false;
				clearPaymentFields();
				openTabs.removeFromTabs(barTab);
				barTab.wipeout();
				CategoryButtonManager.getInstance().clearButtons();

				if (transService != null){
					unbindService(mConnection);
					transService = null;
				}
				
				if (swiperService != null){
					unbindService(mConnection2);
					swiperService = null;
				}

				finish();
				Intent i = new Intent(this, ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				startActivity(i);
			}
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}
	
	/**
	 * Shorter overload used when the calculator asks for an emailed receipt. Its values are parked
	 * in fields, and the email dialog's OK passes them to the four-argument overload with
	 * printReceipt false. With emailReceipt false it does nothing.
	 */
	public void cpcdPositiveButtonClicked(boolean emailReceipt, HashMap<String, 
			Integer> denominationCount, double changeDue) {
		if (emailReceipt){
			this.denominationCount = denominationCount;
			this.changeDue = changeDue;
			emailAddressDialog = new SingleFieldEntryDialog(context, 
					"PLEASE ENTER THE EMAIL ADDRESS", "");
			emailAddressDialog.setAdminCodeField(false, false);
			emailAddressDialog.setWidth(380);
			emailAddressDialog.setListener(this);
			emailAddressDialog.show();
		}
	}

	public void cpcdNegativeButtonClicked() {
		logger.method_entry_trace();
		// Cancelling the calculator leaves brt and the tab unchanged, so the clerk can start the
		// cash payment again.
		if (cpcd != null){
			cpcd.cancel();
		}
		cpcd = null;
	}
	// -- Methods used to implement Change Calculator Dialog listener

	// ++ Methods used to implement Sale Confirmation Dialog Listener
	public void scdPositiveButtonClicked(boolean printReceipt, String emailAddress) {
		// The tab's tax row replaces the shopping cart tax set first. Tips are removed and the
		// total is recalculated before the transaction is sent.
		try{
			logger.method_entry_trace();

			// Builds a cash sale of the tab's items with the shopping cart's tax.
			brt = null;
			brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			brt.setCash(true);
			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			// The tax is set before items are added, and recalculateTotal runs after removeTips,
			// so the total excludes any tip items.
			brt.setTax(shoppingCart.getTotalTax());
			brt.addSummarizedItems(barTab.getItems());
			brt.setTab(true);
			brt.removeTips();
			brt.recalculateTotal();

			DeviceInfo devInfo = new DeviceInfo(this);
			brt.setDeviceInfo(devInfo);
			brt.setTransactionID(loginInfo.getClientCode() + "-" + devInfo.getSerialNumber() +
					"-" + brt.getTransactionOccuranceTimeStamp().getTime());

			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
			brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));


			// Emailing and printing are exclusive here: an address, even an empty one, skips the
			// print branch, and printing happens only with a null address on a local tab.
			if (emailAddress != null){
				if (emailAddress.length() > 0){
					brt.setReceiptAddress(emailAddress);
					// For an email receipt the tab's payment data must be non-null, since the
					// address is also stored on it; an exception lands in the catch below.
					barTab.getEpd().setEmailAddress(emailAddress);
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}				
			}else{
				if (printReceipt && (barTab.isLocal())){
					brt.setReceiptStatus(BestRingTransaction.RECEIPT_PRINTED);
					pid = new ProgressIndicatorDialog(this);
					TextView dialogLabel = (TextView) pid.findViewById(R.id.progressIndicatorDescript);
					dialogLabel.setText("Printing Receipt" + "\n" + "On Printer:" + printer.getPrinterName());
					pid.show();

					// This print path reports through postPrinting rather than
					// printReceiptComplete.
					PrintTask pt = new PrintTask(this, brt);
					pt.setPrintTaskListener(this);
					pt.execute("PRINT");
				}
			}
			if (scd != null){
				scd.dismiss();
			}
			scd = null;

			// A local tab is handed over and closed immediately. A cloud tab is sent with the
			// process command instead, and the CLOSE response later finishes the screen because
			// closeNoClose is false.
			if (barTab.isLocal()){
				transHandler.handleTransaction(brt, transService);

				brt = null;
				creditTrans = false;
				clearPaymentFields();
				openTabs.removeFromTabs(barTab);
				barTab.wipeout();
				CategoryButtonManager.getInstance().clearButtons();

				if (transService != null){
					unbindService(mConnection);
					transService = null;
				}
				
				if (swiperService != null){
					unbindService(mConnection2);
					swiperService = null;
				}

				finish();
				Intent i = new Intent(this, ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				startActivity(i);
			}else{
				clearPaymentFields();

				closeNoClose = false;
				processTabInCloud("Processing Tab");

			}
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	/**
	 * Sends the tab with "process" to the cloud tab server, with the transaction when there is one,
	 * and shows progressText until the response arrives.
	 */
	private void processTabInCloud(String progressText) {
		ctcad = new CloudTabCommandAndData();
		ctcad.setTabID(barTab.getTabID());
		ctcad.setCommand(CloudTabCommandAndData.PROCESS);
		ctcad.setClientTable(loginInfo.getClientName());
		ctcad.setClerkCode(loginInfo.getClerkID());
		ctcad.setClientCode(loginInfo.getClientCode());
		// A null brt sends the process command without a transaction.
		if (brt != null){
			ctcad.setBrTransaction(brt);
		}

		ctat = new CloudTabActionTask(this, ctcad);
		ctat.setListener(this);
		ctat.execute("CloudTabAction");
		// The progress dialog's cancel button reaches pidCancelButtonClicked, which cancels the
		// ctat task started just above.
		pid = new ProgressIndicatorDialog(this);
		TextView dialogLabel = (TextView) pid.findViewById(R.id.progressIndicatorDescript);
		dialogLabel.setText(progressText);
		pid.setProgressIndicatorDialogListener(this);
		pid.show();
	}

	public void scdNegativeButtonClicked() {
		logger.method_entry_trace();
		// Declining the sale confirmation leaves brt and the tab untouched.
		if (scd != null){
			scd.cancel();
		}
		scd = null;
	}
	// -- Methods used to implement Sale Confirmation Dialog Listener

	// ++ Methods used to implement Credit Card Confirmation Dialog Listener
	public void ccdPositiveButtonClicked(boolean printReceipt, String emailAddress) {
		try{
			logger.method_entry_trace();
			// Builds a credit sale using the tab's payment data, with tax taken from the tab and
			// not from the shopping cart.
			brt = null;
			brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			brt.setEpd(barTab.getEpd());
			brt.setCash(false);
			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			brt.addSummarizedItems(barTab.getItems());
			brt.setTax(barTab.getTaxes());
			brt.recalculateTotal();
			brt.setTab(true);

			DeviceInfo devInfo = new DeviceInfo(this);
			brt.setDeviceInfo(devInfo);
			brt.setTransactionID(loginInfo.getClientCode() + "-" + devInfo.getSerialNumber() +
					"-" + brt.getTransactionOccuranceTimeStamp().getTime());

			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
			brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));

			//Add the payment gateway logins for card present/not-present
			brt.setCardPresentLoginID(clientProducts.getCpLoginID());
			// Both card-present and card-not-present gateway credentials are copied from
			// clientProducts, so either kind of card data can be processed.
			brt.setCardPresentTransactionKey(clientProducts.getCpTransKey());
			brt.setCardNotPresentLoginID(clientProducts.getCnpLoginID());
			brt.setCardNotPresentTransactionKey(clientProducts.getCnpTransKey());
			if (emailAddress != null){
				if (emailAddress.length() > 0){
					brt.setReceiptAddress(emailAddress);
					barTab.getEpd().setEmailAddress(emailAddress);
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}
			}
			// For a local tab with printing, the transaction is handed over only after
			// printReceiptComplete reports SUCCESS. The change amount on both receipt copies is
			// zero for credit.
			if (printReceipt && barTab.isLocal()){
				if (barTab.isLocal()){
					brt.setReceiptStatus(BestRingTransaction.RECEIPT_PRINTED);
					pid = new ProgressIndicatorDialog(this);
					pid.setProgressIndicatorDialogListener(this);
					TextView dialogLabel = (TextView) pid.findViewById(R.id.progressIndicatorDescript);
					dialogLabel.setText("Printing Receipt" + "\n" + "On Printer:" + printer.getPrinterName());
					pid.show();

					String logo = clientProducts.getReceiptLogo();
					Bitmap image = null;
					if (logo != null){
						String logoPath = context.getFilesDir().getPath() + File.separator + "receipt_logos" + 
								File.separator + logo;
						image = BitmapFactory.decodeFile(logoPath);
					}

					ArrayList<String> printData = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.MERCHANT_COPY, brt, 0d);
					ArrayList<String> printData2 = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.CUSTOMER_COPY, brt, 0d);

					pt = new PrintStarPrinterReceiptTask(this, printer.getIpAddress(), printData, printData2, image);
					pt.setListener(this);
					pt.execute("PRINT");
				}
			}else{
				if (ccd != null){
					ccd.dismiss();
				}
				ccd = null;

				if (barTab.isLocal()){
					transHandler.handleTransaction(brt, transService);

					brt = null;
					creditTrans = false;
					clearPaymentFields();
					openTabs.removeFromTabs(barTab);
					barTab.wipeout();
					CategoryButtonManager.getInstance().clearButtons();

					if (transService != null){
						unbindService(mConnection);
						transService = null;
					}
					
					if (swiperService != null){
						unbindService(mConnection2);
						swiperService = null;
					}

					finish();
					Intent i = new Intent(this, ProductMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
					startActivity(i);
				}else{
					// closeNoClose is true so the later CLOSE response does not finish the screen.
					// The screen closes when the clerk confirms the "APPROVED" result alert.
					closeNoClose = true;
					processTabInCloud("Processing Credit");
				}
			}
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	public void ccdNegativeButtonClicked() {
		logger.method_entry_trace();
		// Cancelling leaves brt unchanged; creditTrans stays true until another payment starts.
		if (ccd != null){
			ccd.cancel();
		}
		ccd = null;
	}
	// -- Methods used to implement Credit Card Confirmation Dialog Listener

	//++ Methods used to implement UploadTransactionTaskListener Listener
	public void UploadTransactionTaskComplete(String message){
		try{
			logger.method_entry_trace();
			// mProgressDialog is dismissed first. A non-null message is shown in an alert whose OK
			// routes to onClick(DialogInterface, int).
			mProgressDialog.dismiss();
			if (message != null){
				showPaymentActivityAlert(context, message, "TRANSACTION RESULT");
			}else{
				// With no message, a cash sale closes the tab and the screen right away. A credit
				// sale shows its transaction result, and the alert's OK decides whether to close.
				if (brt.isCash()){
					brt = null;
					creditTrans = false;
					clearPaymentFields();
					openTabs.removeFromTabs(barTab);
					barTab.wipeout();
					CategoryButtonManager.getInstance().clearButtons();
					
					if (transService != null){
						unbindService(mConnection);
						transService = null;
					}
					
					if (swiperService != null){
						unbindService(mConnection2);
						swiperService = null;
					}

					finish();
					Intent i = new Intent(this, ProductMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
					startActivity(i);
				}else{
					showPaymentActivityAlert(context, brt.
							getTransactionResult(), "TRANSACTION RESULT");
				}
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}
	//-- Methods used to implement UploadTransactionTaskListener Listener

	//++ Print Task Listener methods	
	public void postPrinting(String message) {
		try {
			logger.method_entry_trace();
			// Reports the result of the PrintTask started by the sale confirmation. A non-null
			// message is a printer error: the alert is shown, and brt and the open dialogs are
			// left as they are.
			if (pid != null){
				pid.dismiss();
			}
			pid = null;

			if (message != null){
				new AlertDialog.Builder(context).setTitle("PRINTER ERROR")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
					}

				}).create().show();
			}else{
				if (scd != null){
					scd.dismiss();
				}
				scd = null;

				if (ccd != null){
					ccd.dismiss();
				}
				ccd = null;


				// After a successful print the transaction is handed over and the tab removed, the
				// same closing steps as the non-printing path.
				transHandler.handleTransaction(brt, transService);

				brt = null;
				creditTrans = false;
				clearPaymentFields();
				openTabs.removeFromTabs(barTab);
				barTab.wipeout();
				CategoryButtonManager.getInstance().clearButtons();

				if (transService != null){
					unbindService(mConnection);
					transService = null;
				}
				
				if (swiperService != null){
					unbindService(mConnection2);
					swiperService = null;
				}

				finish();
				Intent i = new Intent(this, ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				startActivity(i);

			}
		} catch (Exception e) {
			logger.exception(null, e);
		}

	}
	//-- Print Task Listener methods	

	//++ Single Field Entry Dialog Listener methods

	public void sfedPositiveButtonClicked(String fieldData, SingleFieldEntryDialog dialog) {
		try {
			logger.method_entry_trace();
			// Each dialog is matched by reference to the field that still holds it.
			if (dialog == authDialog){
				if (authDialog != null){
					authDialog.dismiss();
				}
				authDialog = null;

				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0);

				if (barTab != null){
					pid = new ProgressIndicatorDialog(this);
					TextView dialogLabel = (TextView) pid.findViewById(R.id.progressIndicatorDescript);
					dialogLabel.setText("Authorizing Card");
					pid.setProgressIndicatorDialogListener(this);
					pid.show();

					// Double.valueOf throws on text that is not a number. The exception goes to
					// the catch below, which logs and reports it, and no AUTH command is sent.
					double amount = Double.valueOf(fieldData);

					ctcad = new CloudTabCommandAndData();
					ctcad.setTabID(barTab.getTabID());
					ctcad.setCommand(CloudTabCommandAndData.AUTH);
					ctcad.setClientTable(loginInfo.getClientName());
					ctcad.setClerkCode(loginInfo.getClerkID());
					ctcad.setClientCode(loginInfo.getClientCode());

					// The authorization request pairs the tab's payment data with the entered
					// amount. ctcad keeps it so the response handler can record the amount.
					AuthorizationRequest aReq = new AuthorizationRequest(barTab.getEpd(), amount);
					ctcad.setAuthRequest(aReq);

					ctat = new CloudTabActionTask(this, ctcad);
					ctat.setListener(this);
					ctat.execute("CloudTabAction");
				}
			}else if (dialog == emailAddressDialog){
				if (emailAddressDialog != null){
					emailAddressDialog.dismiss();
				}
				emailAddressDialog = null;
				String emailAddress = fieldData;
				// Continues the cash payment with the values parked by the three-argument
				// overload. printReceipt is false, so an emailed cash receipt is never also
				// printed.
				cpcdPositiveButtonClicked(false, emailAddress, denominationCount, changeDue);
			}else if (dialog == adminCodeDialog){
				String adminCode = fieldData;
				ClientProducts clientProducts = ClientProducts.getInstance();

				if (adminCode != null){
					// Either the modify code or the remove code opens the change calculator for
					// the tab total. Any other code, or null, leaves the dialog open and does
					// nothing.
					if ((adminCode.compareTo(clientProducts.getModifyCode()) == 0) ||
							(adminCode.compareTo(clientProducts.getRemoveCode()) == 0)){
						if (adminCodeDialog != null){
							adminCodeDialog.dismiss();
						}
						creditTrans = false;
						cpcd = new CashPaymentChangeCalculatorDialog(this, 
								printer, clientProducts.getDefaultReceiptMode(),
								barTab.getTotal(), 0d);
						cpcd.setChangeCalculatorDialogListener(this);
						cpcd.show();
					}
				}
			}
		} catch (Exception e) {
			logger.exception(null, e);
			new ExceptionReport(e, this).sendReport();
		}
	}

	public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
		try {
			logger.method_entry_trace();
			// Cancelling any of the three dialogs also toggles the soft keyboard after the
			// matching dialog is closed.
			if (dialog == authDialog){
				if (authDialog != null){
					authDialog.cancel();
				}
				authDialog = null;
			}else if (dialog == emailAddressDialog){
				if (emailAddressDialog != null){
					emailAddressDialog.cancel();
				}
				emailAddressDialog = null;
			}else if (dialog == adminCodeDialog){
				if (adminCodeDialog != null){
					adminCodeDialog.cancel();
				}
				adminCodeDialog = null;
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 0);
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	//-- Single Field Entry Dialog Listener methods

	//++ Cloud Tab Action Task Listener methods
	public void CloudTabActionComplete(CloudTabActionResponse ctar) {
		try{
			logger.method_entry_trace();
			// Any cloud command response first closes the progress dialog, then branches on the
			// command that was sent.
			if (pid != null){
				pid.dismiss();
			}
			pid = null;

			if (ctar.getCommand().compareTo(CloudTabCommandAndData.AUTH) == 0){
				final String response = ctar.getResponse();
				new AlertDialog.Builder(this)
				.setTitle("Credit Card Authorization")
				.setMessage(response)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).create().show(); 
				// An AUTH response containing "APPROVED" anywhere records the requested amount,
				// the full response text as the authorization code and the card type on the tab. A
				// cloud tab is then pushed again with an update command.
				if (response.indexOf("APPROVED") > -1){
					barTab.setAuthAmount(ctcad.getAuthRequest().getAmount());
					barTab.setAuthorizationCode(response);
					barTab.setAuthorizationCardType(barTab.getEpd().getCardType());
					if (!barTab.isLocal()){
						updateTabInCloud(barTab);
					}
				}
			}else if (ctar.getCommand().compareTo(CloudTabCommandAndData.PROCESS) == 0){
				String message = null;
				final String status = ctar.getStatus();
				final String response = ctar.getResponse();
				ctar.getStatusString();
				// A PROCESS response with status "OK" whose text contains "APPROVED" or "CASH"
				// clears the screen's card fields, sends CLOSE for the tab and removes the tab
				// locally. Any other status becomes the message "status : status text".
				if (status.compareTo("OK") == 0){
					message = response;
					if ((response.indexOf("APPROVED") > -1) || (response.indexOf("CASH") > -1)){
						brt = null;
						creditTrans = false;
						clearPaymentFields();

						ctcad = new CloudTabCommandAndData();
						ctcad.setTabID(barTab.getTabID());
						ctcad.setCommand(CloudTabCommandAndData.CLOSE);
						ctcad.setClientTable(barTab.getClientTable());
						ctcad.setClerkCode(barTab.getClerkCode());
						ctcad.setClientCode(barTab.getClientCode());						

						ctat = new CloudTabActionTask(this, ctcad);
						ctat.setListener(this);
						ctat.execute("CloudTabAction:CLOSE");
						openTabs.removeFromTabs(barTab);
						barTab.wipeout();
						CategoryButtonManager.getInstance().clearButtons();
					}
				}else{
					message = ctar.getStatus() + " : " + ctar.getStatusString();
				}
				// Cash results contain "CASH", so they show no alert, and the CLOSE response then
				// ends the screen. Credit results show this alert, and its OK closes the screen
				// only for an "OK" status with "APPROVED".
				if (message.indexOf("CASH") == -1){
					new AlertDialog.Builder(this).setTitle("Credit Processing Result")
					.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								logger.method_entry_trace();
								if (status.compareTo("OK") == 0){
									if (response.indexOf("APPROVED") > -1){
										if (transService != null){
											unbindService(mConnection);
											transService = null;
										}
										
										if (swiperService != null){
											unbindService(mConnection2);
											swiperService = null;
										}

										finish();
										Intent i = new Intent(TabPaymentActivity.this, ProductMenuActivity.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
										startActivity(i);
									}
								}
							} catch (Exception e) {
								logger.exception(null, e);
							}
						}
					}).create().show(); 
				}

			}else if ((ctar.getCommand().compareTo(CloudTabCommandAndData.GETCONTENT) == 0) ||
					(ctar.getCommand().compareTo(CloudTabCommandAndData.DELETE) == 0)){
				// Content fetched with GETCONTENT, or returned by DELETE, rebuilds barTab from its
				// XML and refills the screen, then locks the tab on the server under this clerk's
				// code. A null response leaves barTab and the screen as they are.
				String tabXML = ctar.getResponse();
				if (tabXML != null){
					barTab = new BestRingTab(tabXML, this);
					fillInData(-1, barTab);
					ctcad = new CloudTabCommandAndData();
					ctcad.setTabID(barTab.getTabID());
					ctcad.setCommand(CloudTabCommandAndData.LOCKTAB);
					ctcad.setClientTable(barTab.getClientTable());
					ctcad.setClerkCode(loginInfo.getClerkID());
					ctcad.setClientCode(barTab.getClientCode());
					ctat = new CloudTabActionTask(this, ctcad);
					ctat.setListener(this);
					ctat.execute("CloudTabAction:LOCK TAB");
				}
			}else if (ctar.getCommand().compareTo(CloudTabCommandAndData.UPDATECONTENT) == 0){
				// The response to an update command triggers the matching unlock command for the
				// tab.
				ctcad = new CloudTabCommandAndData();
				ctcad.setTabID(barTab.getTabID());
				ctcad.setCommand(CloudTabCommandAndData.UNLOCKTAB);
				ctcad.setClientTable(barTab.getClientTable());
				ctcad.setClerkCode(loginInfo.getClerkID());
				ctcad.setClientCode(barTab.getClientCode());
				ctat = new CloudTabActionTask(this, ctcad);
				ctat.setListener(this);
				ctat.execute("CloudTabAction:LOCK TAB");
			}else if (ctar.getCommand().compareTo(CloudTabCommandAndData.CLOSE) == 0){
				// The CLOSE response leaves the screen only for cash, since closeNoClose is true
				// on the credit path.
				if (!closeNoClose){
					CategoryButtonManager.getInstance().clearButtons();
					
					if (transService != null){
						unbindService(mConnection);
						transService = null;
					}
					
					if (swiperService != null){
						unbindService(mConnection2);
						swiperService = null;
					}

					finish();
					Intent i = new Intent(this, ProductMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
					startActivity(i);
				}
			}
			// Any command whose status is not "OK" also gets a generic alert with the command
			// name, status and status text.
			if (ctar.getStatus().compareTo("OK") != 0){
				new AlertDialog.Builder(this).setTitle("CloudTab Command :" +  ctar.getCommand())
				.setMessage(ctar.getStatus() + " : " + ctar.getStatusString())
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).create().show(); 
			}
			ctat = null;
		}catch (Exception e){
			logger.exception(null, e);
		}
	}
	//-- Cloud Tab Action Task Listener methods

	//++ ProgressIndicatorDialogListener methods
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid){
		try{
			logger.method_entry_trace();
			// ctat is null after a response has been handled, so a cancel then throws. The
			// exception is caught and logged.
			ctat.cancel(true);
		}catch (Exception e){
			logger.exception(null, e);
		}
	}
	//-- ProgressIndicatorDialogListener methods

	//++ Star Printer Listener Methods
	public void printReceiptComplete(String result) {
		pid.dismiss();
		// Only the exact string "SUCCESS" completes the sale. Any other result is shown as a print
		// failure, and brt and the open dialogs stay for another attempt.
		if (!result.equals("SUCCESS")){
			AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(context);
			printerErrorDialog.setTitle("PRINT FAILED");
			printerErrorDialog.setMessage(result);
			printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			printerErrorDialog.show();
		}else{
			// All three confirmation dialogs are closed, because this callback serves the cash,
			// sale and credit print paths.
			if (scd != null){
				scd.dismiss();
			}
			scd = null;

			if (ccd != null){
				ccd.dismiss();
			}
			ccd = null;

			if (cpcd != null){
				cpcd.dismiss();
			}
			cpcd = null;


			transHandler.handleTransaction(brt, transService);

			brt = null;
			creditTrans = false;
			clearPaymentFields();
			openTabs.removeFromTabs(barTab);
			barTab.wipeout();
			CategoryButtonManager.getInstance().clearButtons();

			if (transService != null){
				unbindService(mConnection);
				transService = null;
			}
			
			if (swiperService != null){
				unbindService(mConnection2);
				swiperService = null;
			}

			finish();
			Intent i = new Intent(this, ProductMenuActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			startActivity(i);
		}
	}
	//-- Star Printer Listener Methods

	//++ ++ Manual Credit Card Dialog Listener
	public void mcePositiveButtonClicked(EncryptedPaymentData epd) {
		try{
			logger.method_entry_trace();
			boolean updateCCDisplay = true;

			// Manual entries are checked in order: expiry, the declined-card list, usable bank
			// card, then cards flagged as unusable. Each failure shows its own alert and leaves
			// the dialog open.
			if (epd.hasCardExpired()){
				GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + 
						"/" + epd.getExpirationYear(), "CARD ERROR");
			}else if (declinedCardService.isEPDDeclined(epd.toXMLString())){
				GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + epd.getDisplayNumber() +
						"\n" + epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD DECLINED");
			}else if (!epd.canUsePaymentData() || (!epd.isBankCard())){
				GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR");
			}else if (epd.unusableCard()){
				GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER",
						"CARD ERROR");
			}else if (epd.canUsePaymentData()){
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				mce.dismiss();
				//Assign the payment data to the tab
				if (epd != null){
					// A new card differing from the tab's current one replaces it only if no other
					// open tab already uses the new card. For a local tab, the open-tab list is
					// reloaded first so the check sees saved tabs.
					EncryptedPaymentData tabEPD = barTab.getEpd();
					if (tabEPD != null){
						if (!tabEPD.equals(epd)){
							if (barTab.isLocal()){
								openTabs.getTabs(true);
								if (openTabs.getTab(epd) == null){
									barTab.setEpd(epd);

									// After a local swap, the saved tab found under the old card's
									// data is deleted, so the card change does not leave a second
									// stored copy.
									BestRingTab brTab = openTabs.getTab(tabEPD);
									if (brTab != null){
										brTab.deleteTab();
									}

								}else{
									// When another tab already holds the card, the display keeps
									// the old values and an error alert is shown.
									updateCCDisplay = false;
									GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS",
											"TAB ERROR");
								}
							}else{
								// Cloud tabs send the new card with "updatepaymentdata". barTab
								// takes the new card as well.
								barTab.setEpd(epd);
								updateTabPaymentDataInCloud(barTab, epd);
							}
						}
					}else{
						if (barTab.isLocal()){
							openTabs.getTabs(true);
							if (openTabs.getTab(epd) == null){
								barTab.setEpd(epd);
							}else{
								updateCCDisplay = false;
								GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS",
										"TAB ERROR");
							}
						}else{
							barTab.setEpd(epd);
							updateTabPaymentDataInCloud(barTab, epd);
						}
					}
				}
				//Update the display
				if (updateCCDisplay){
					// Shows the entered card and makes credit and tip controls visible. Unlike the
					// swipe path, credit appears here without checking the tab total.
					cardNumber.setText(epd.getDisplayNumber());
					cardName.setText(epd.getLastName());
					cardExpiryMonth.setText(epd.getExpirationMonth());
					cardExpiryYear.setText(epd.getExpirationYear());										
					expirySlash.setVisibility(View.VISIBLE);

					//Set the card icon image
					if (ccIcon != null){
						String cardType = epd.getCardType();
						if (cardType.compareTo(EncryptedPaymentData.AMEX_CARD) == 0){
							ccIcon.setImageResource(R.drawable.amex_icon);
						}else if (cardType.compareTo(EncryptedPaymentData.DISCOVER_CARD) == 0){
							ccIcon.setImageResource(R.drawable.discover_icon);
						}else if (cardType.compareTo(EncryptedPaymentData.MASTER_CARD) == 0){
							ccIcon.setImageResource(R.drawable.mc_icon);
						}else if (cardType.compareTo(EncryptedPaymentData.VISA_CARD) == 0){
							ccIcon.setImageResource(R.drawable.visa_icon);
						}
						ccIcon.setVisibility(View.VISIBLE);
					}
					creditButton.setVisibility(View.VISIBLE);
					tip1Button.setVisibility(View.VISIBLE);
					tip5Button.setVisibility(View.VISIBLE);
					tip10Button.setVisibility(View.VISIBLE);
					tipText.setVisibility(View.VISIBLE);
					cashButton.setVisibility(View.INVISIBLE);
					fastCashButton.setVisibility(View.INVISIBLE);
				}
			}else{
				if (epd.hasCardExpired()){
					new AlertDialog.Builder(context).setTitle("EXPIRED CARD")
					.setMessage("This Card Has Expired.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
						}

					}).create().show();
				}else{
					new AlertDialog.Builder(context).setTitle("CHECK CARD INFO")
					.setMessage("Check Card Name and Number.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
						}

					}).create().show();
				}
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	public void mceNegativeButtonClicked() {
		try{
			logger.method_entry_trace();
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			mce.dismiss();
		}catch (Exception e){
			logger.exception(null, e);
		}
	}
	//-- -- Manual Credit Card Dialog Listener

	// ++ Private Methods
	private void processCardData(String cardData){
		// Checks run in order: readable swipe, expiry, declined list, usable bank card, then the
		// unusable-card flag. A card passing all of them is attached to the tab with the same
		// duplicate-card rules as manual entry.
		try{
			logger.method_caller_trace();
			boolean updateCCDisplay = true;

			EncryptedPaymentData epd = new EncryptedPaymentData(cardData);	

			if (!epd.goodCardRead()){
				GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR");	
			}else if (epd.hasCardExpired()){
				GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + 
						"/" + epd.getExpirationYear(), "CARD ERROR");
			}else if (declinedCardService.isEPDDeclined(epd.toXMLString())){
				GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + epd.getDisplayNumber() +
						"\n" + epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD DECLINED");
			}else if (epd.canUsePaymentData() && epd.isBankCard()){
				if (epd.unusableCard()){
					GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER",
							"CARD ERROR");
				}else if (epd.canUsePaymentData()){
					//Assign the payment data to the tab
					if (epd != null){
						EncryptedPaymentData tabEPD = barTab.getEpd();
						if (tabEPD != null){
							// A swipe differing from the tab's existing card updates barTab but
							// not the on-screen fields, because updateCCDisplay becomes false for
							// every case inside this block.
							if (!tabEPD.equals(epd)){
								if (barTab.isLocal()){
									openTabs.getTabs(true);
									if (openTabs.getTab(epd) == null){
										barTab.setEpd(epd);

										BestRingTab brTab = openTabs.getTab(tabEPD);
										if (brTab != null){
											brTab.deleteTab();
										}

									}else{
										GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS",
												"TAB ERROR");
									}
								}else{
									barTab.setEpd(epd);
									updateTabPaymentDataInCloud(barTab, epd);
								}
								updateCCDisplay = false;
							}
						}else{
							if (barTab.isLocal()){
								openTabs.getTabs(true);
								if (openTabs.getTab(epd) == null){
									barTab.setEpd(epd);
								}else{
									updateCCDisplay = false;
									GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS",
											"TAB ERROR");
								}
							}else{
								barTab.setEpd(epd);
								updateTabPaymentDataInCloud(barTab, epd);
							}
						}
					}
					//Update the display
					if (updateCCDisplay){
						// The credit button appears only when the tab total is above zero. The
						// tips and card fields are shown regardless.
						if (barTab != null){
							if (barTab.getTotal() > 0d){
								creditButton.setVisibility(View.VISIBLE);
							}
						}
						expirySlash.setVisibility(View.VISIBLE);
						tip1Button.setVisibility(View.VISIBLE);
						tip5Button.setVisibility(View.VISIBLE);
						tip10Button.setVisibility(View.VISIBLE);
						tipText.setVisibility(View.VISIBLE);

						//Set the card icon image
						if (ccIcon != null){
							String cardType = epd.getCardType();
							if (cardType.compareTo(EncryptedPaymentData.AMEX_CARD) == 0){
								ccIcon.setImageResource(R.drawable.amex_icon);
							}else if (cardType.compareTo(EncryptedPaymentData.DISCOVER_CARD) == 0){
								ccIcon.setImageResource(R.drawable.discover_icon);
							}else if (cardType.compareTo(EncryptedPaymentData.MASTER_CARD) == 0){
								ccIcon.setImageResource(R.drawable.mc_icon);
							}else if (cardType.compareTo(EncryptedPaymentData.VISA_CARD) == 0){
								ccIcon.setImageResource(R.drawable.visa_icon);
							}
							ccIcon.setVisibility(View.VISIBLE);
						}
						// The name is shown as "last, first". For example, "SMITH" and "ANN" show
						// "SMITH, ANN".
						cardNumber.setText(new String(epd.getDisplayNumber()));
						cardName.setText(new String(epd.getLastName() + ", " + epd.getFirstName()));
						cardExpiryYear.setText(new String(epd.getExpirationYear()));
						cardExpiryMonth.setText(new String(epd.getExpirationMonth()));
						logger.debug(null, "EPD :" + epd.getLastName() + ", " + epd.getFirstName());
						logger.debug(null, "EPD :" + epd.getDisplayNumber());
						logger.debug(null, "EPD :" + epd.getExpirationMonth() + " / " + epd.getExpirationYear());
						Thread.sleep(200);
					}
				}
			}else{
				GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR");
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	private void refreshItemList(){
		try{
			logger.method_entry_trace();

			// An empty shopping cart shows the tab's items and summary; otherwise the pending cart
			// order is shown. scrList follows the choice so row clicks match.
			if (shoppingCart.isEmpty()){
				cartSummary.setText("TAB SUMMARY :" + barTab.getTabSummary(true));
				scrList = barTab.getItems();
				if (scrList != null){
					ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this,
							R.layout.shoppingcart_listitem, scrList);
					listView.setAdapter(adapter);
				}else{
					listView.setAdapter(null);
				}
			}else{
				cartSummary.setText("ORDER :" + shoppingCart.getCartSummary());

				scrList = shoppingCart.getItemSummaries();
				listView.removeAllViewsInLayout();
				if (scrList != null){
					ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this,
							R.layout.shoppingcart_listitem, scrList);
					listView.setAdapter(adapter);
				}else{
					listView.setAdapter(null);
				}
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	private void clearPaymentFields(){
		try{
			// Clears the typed card fields and hides credit, tips, icon and the expiry slash. The
			// cash button's visibility is left as it was.
			cardNumber.setText("");
			cardName.setText("");
			cardExpiryMonth.setText("");
			cardExpiryYear.setText("");
			creditButton.setVisibility(View.INVISIBLE);
			tip1Button.setVisibility(View.INVISIBLE);
			tip5Button.setVisibility(View.INVISIBLE);
			tip10Button.setVisibility(View.INVISIBLE);
			tipText.setVisibility(View.INVISIBLE);
			ccIcon.setVisibility(View.INVISIBLE);
			expirySlash.setVisibility(View.INVISIBLE);
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	private void setCCIcon(String cardData){
		try{
			// The icon is chosen from the leading digits: "4" picks visa_icon, "5" picks mc_icon,
			// "37" picks amex_icon and "60" picks discover_icon. Any other start, such as "34",
			// hides the icon.
			ccIcon.setVisibility(View.VISIBLE);
			if (cardData.indexOf("4") == 0){//Visa
				ccIcon.setImageResource(R.drawable.visa_icon);
			}else if (cardData.indexOf("5") == 0){//MasterCard
				ccIcon.setImageResource(R.drawable.mc_icon);
			}else if (cardData.indexOf("37") == 0){//AMEX
				ccIcon.setImageResource(R.drawable.amex_icon);
			}else if (cardData.indexOf("60") == 0){//Discover
				ccIcon.setImageResource(R.drawable.discover_icon);
			}else{
				ccIcon.setVisibility(View.INVISIBLE);
			}
		}catch (Exception e){
			logger.exception(null, e);
		}

	}

	private void fillInData(int index, BestRingTab brt){
		try{
			logger.method_entry_trace();
			// A passed tab wins. Otherwise index selects from the open-tab list without reloading
			// it, and openTabs is set here for later removal.
			if (brt != null){
				barTab = brt;
			}else{
				openTabs = OpenBestRingTabs.getInstance();
				barTab = openTabs.getTabs(false).get(index);
			}

			if (barTab != null){
				if (barTab.getEpd() != null){
					cardNumber.setText(barTab.getEpd().getDisplayNumber());
					String name = barTab.getEpd().getLastName();
					// The first name is appended unless it is null or a single space. For example,
					// "SMITH" with " " stays "SMITH".
					if ((barTab.getEpd().getFirstName() != null) && (barTab.getEpd().getFirstName().compareTo(" ") != 0)){
						name += ", " + barTab.getEpd().getFirstName();
					}
					cardName.setText(name);
					cardExpiryMonth.setText(barTab.getEpd().getExpirationMonth());
					cardExpiryYear.setText(barTab.getEpd().getExpirationYear());
					expirySlash.setVisibility(View.VISIBLE);

					if (ccIcon != null){
						String cardType = barTab.getEpd().getCardType();
						if (cardType.compareTo(EncryptedPaymentData.AMEX_CARD) == 0){
							ccIcon.setImageResource(R.drawable.amex_icon);
						}else if (cardType.compareTo(EncryptedPaymentData.DISCOVER_CARD) == 0){
							ccIcon.setImageResource(R.drawable.discover_icon);
						}else if (cardType.compareTo(EncryptedPaymentData.MASTER_CARD) == 0){
							ccIcon.setImageResource(R.drawable.mc_icon);
						}else if (cardType.compareTo(EncryptedPaymentData.VISA_CARD) == 0){
							ccIcon.setImageResource(R.drawable.visa_icon);
						}
						ccIcon.setVisibility(View.VISIBLE);
					}
					// The icon is then recomputed from the displayed number, so the leading-digit
					// rule overrides the card-type icon chosen just above.
					setCCIcon(cardNumber.getText().toString());
					tip1Button.setVisibility(View.VISIBLE);
					tip5Button.setVisibility(View.VISIBLE);
					tip10Button.setVisibility(View.VISIBLE);
					tipText.setVisibility(View.VISIBLE);
					if (barTab != null){
						if (barTab.getTotal() > 0d){
							creditButton.setVisibility(View.VISIBLE);
						}

					}
				}
				// The cash button is shown for any loaded tab, with or without card data.
				cashButton.setVisibility(View.VISIBLE);
				cartSummary.setText("SUMMARY :" + barTab.getTabSummary(false));
				scrList = barTab.getItems();
				if (scrList != null){
					ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this,
							R.layout.shoppingcart_listitem, scrList);
					listView.setAdapter(adapter);
				}
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	private void setHeader(){
		try{
			logger.method_entry_trace();
			TextView tv = (TextView) findViewById(R.id.tabPaymentHeaderText);
			if (tv != null){
				String name = loginInfo.getClientName() + " - " + loginInfo.getClerkID();
				tv.setText(name);
				// The header shows "client name - clerk id" at a text size GeneralUtilities
				// computes for that string.
				float tSize = GeneralUtilities.getFittingTextSize(this, name, 690f, 10f, 30f);
				tv.setTextSize(tSize);
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	private void showPaymentActivityAlert(Context context, String message, String title){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		// The alert cannot be cancelled, so the only way out is OK, which routes to this
		// activity's onClick(DialogInterface, int).
		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK", this);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();						
	}

	private void getTabFromCloud(int tabIndex){
		try{
			logger.method_entry_trace();
			openTabs = OpenBestRingTabs.getInstance();
			// The tab's ids come from the local open-tab entry. CloudTabActionComplete replaces
			// barTab with the fetched content and then locks it.
			barTab = openTabs.getTabs(false).get(tabIndex);
			if (barTab != null){
				ctcad = new CloudTabCommandAndData();
				ctcad.setTabID(barTab.getTabID());
				ctcad.setCommand(CloudTabCommandAndData.GETCONTENT);
				ctcad.setClientTable(barTab.getClientTable());
				ctcad.setClerkCode(barTab.getClerkCode());
				ctcad.setClientCode(barTab.getClientCode());
				ctat = new CloudTabActionTask(this, ctcad);
				ctat.setListener(this);
				ctat.execute("CloudTabAction:TAB CONTENTS");
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	private void updateTabInCloud(BestRingTab brTab){
		try{
			logger.method_entry_trace();
			if (brTab != null){
				ctcad = new CloudTabCommandAndData();
				ctcad.setTabID(brTab.getTabID());
				ctcad.setCommand(CloudTabCommandAndData.UPDATECONTENT);
				ctcad.setClientTable(brTab.getClientTable());
				ctcad.setClerkCode(brTab.getClerkCode());
				ctcad.setClientCode(brTab.getClientCode());
				// The whole tab is sent as XML. The response leads CloudTabActionComplete to send
				// the unlock command.
				ctcad.setCommandData(brTab.toXMLString());
				ctat = new CloudTabActionTask(this, ctcad);
				ctat.setListener(this);
				ctat.execute("CloudTabAction:TAB CONTENTS");
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	private void updateTabPaymentDataInCloud(BestRingTab brTab, EncryptedPaymentData epd){
		try{
			logger.method_entry_trace();
			if (brTab != null){
				ctcad = new CloudTabCommandAndData();
				ctcad.setTabID(brTab.getTabID());
				ctcad.setCommand(CloudTabCommandAndData.UPDATEPAYMENTDATA);
				ctcad.setClientTable(brTab.getClientTable());
				ctcad.setClerkCode(brTab.getClerkCode());
				ctcad.setClientCode(brTab.getClientCode());
				// Only the card's XML is sent. CloudTabActionComplete has no branch for this
				// command, so its response shows just the generic alert when the status is not
				// "OK".
				ctcad.setCommandData(epd.toXMLString());
				ctat = new CloudTabActionTask(this, ctcad);
				ctat.setListener(this);
				ctat.execute("CloudTabAction:TAB PAYMENT UPDATE");
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	// -- Private Methods

}
