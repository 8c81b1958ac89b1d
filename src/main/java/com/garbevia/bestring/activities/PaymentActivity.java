/*
 * Runs the checkout screen for the shared shopping cart. It lists the cart and gathers card data
 * from a keyboard-style swipe reader, a bound swiper service, a manual-entry dialog or an NFC tag
 * on the smart card reader, then closes the sale as cash, fast cash, credit, tab or RFID payment.
 * Each payment path builds a BestRingTransaction from login info, client settings and cart
 * contents and hands it to the TransactionHandler singleton with the bound transaction service;
 * some paths wait until receipts have printed. The fields epd, brt and tag carry the current card,
 * transaction and NFC tag between the many listener callbacks. Services are bound in onCreate, but
 * their interfaces arrive later through ServiceConnections, so those fields stay null until
 * connected. A finished sale empties the cart, unbinds the transaction and swiper services,
 * finishes this activity and brings the product menu to the front.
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

import com.acs.smartcard.Reader;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartListItemAdapter;
import com.garbevia.bestring.asynctask.GetNFCTagTypeTask;
import com.garbevia.bestring.asynctask.GetNFCUidTask;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.MagtekSwiper;
import com.garbevia.bestring.datamodel.NFCReaderInfo;
import com.garbevia.bestring.datamodel.NFCTag;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.RFIDWristbandInfo;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;
import com.garbevia.bestring.interfaces.CreditConfirmationDialogListener;
import com.garbevia.bestring.interfaces.GetNFCTagTypeTaskListener;
import com.garbevia.bestring.interfaces.GetNFCUidTaskListener;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.PrintTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SaleConfirmationDialogListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.UploadTransactionTaskListener;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.IDeclinedCardList;
import com.garbevia.bestring.services.IRFIDTagService;
import com.garbevia.bestring.services.ISwiperService;
import com.garbevia.bestring.services.ISwiperServiceCallback;
import com.garbevia.bestring.services.ITransactionService;
import com.garbevia.bestring.services.RFIDTagListService;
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
import com.garbevia.bestring.userinterface.VerifyRFIDDialog;
import com.garbevia.bestring.userinterface.containers.CategoryButtonManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is itself the listener for its buttons, cart list, card number field, every dialog
 * it opens and the background tasks it starts. The interface methods below are the entry points
 * through which each of those reports back.
 */
public class PaymentActivity extends BestRingActivity
		implements
			AdapterView.OnItemClickListener,
			View.OnClickListener,
			View.OnKeyListener,
			View.OnFocusChangeListener,
			View.OnTouchListener,
			DialogInterface.OnDismissListener,
			DialogInterface.OnClickListener,
			SaleConfirmationDialogListener,
			CreditConfirmationDialogListener,
			ManualCardEntryListener,
			UploadTransactionTaskListener,
			PrintTaskListener,
			TextWatcher,
			ChangeCalculatorDialogListener,
			SingleFieldEntryDialogListener,
			PrintStarPrinterReceiptTaskListener,
			ProgressIndicatorDialogListener,
			GetNFCTagTypeTaskListener,
			GetNFCUidTaskListener,
			VerifyRFIDDialogListener


{

	/**
	 * Code the swiper callback puts on its message; mHandler acts only on this code and ignores
	 * any other.
	 */
	private final static int SWIPE_MSG = 1;
	
	/**
	 * Set first thing in onCreate and set again by the transaction and swiper connections. The
	 * RFID list and declined-card connections and most methods use it as is, so it must be set
	 * before they run.
	 */
	private FCSLogger logger = null;
	/**
	 * True from the credit button press until the sale ends. ccdPositiveButtonClicked records the
	 * sale as cash when it is false, and the paths that finish a sale reset it.
	 */
	private boolean creditTrans = false;
	private boolean creditEntryActive = false;
    private Context			context = null;
	private Button 			menuButton = null;
	private Button 			tabButton = null;
	private Button 			tip1Button = null;
	private Button 			tip5Button = null;
	private Button 			tip10Button = null;
	private Button 			cashButton = null;
    private Button			fastCashButton = null;
	private Button 			creditButton = null;
	private Button 			authTabButton = null;
	private Button 			createTabButton = null;
	private Button 			payWithRFIDButton = null;
	private Button 			manualCCButton = null;
	/**
	 * Holds the denomination counts from the change calculator while the email dialog is open, so
	 * sfedPositiveButtonClicked can pass them on with the typed address.
	 */
	private HashMap<String, Integer> displayedDenominationCount = null;
	private TextView		cartSummary = null;
	private TextView		tipText = null;
	private TextView		cardName = null;
	private TextView		cardExpiryMonth = null;
	private TextView		cardExpiryYear = null;
	private TextView		expirySlash = null;
	private EditText		cardNumber = null;
	private ImageView		ccIcon = null;
	private ListView		listView = null;
    /**
     * Change amount passed to receipt building in the sale and credit print paths and to the cash
     * callback after email entry. The cash print path uses its own changeDue argument instead.
     */
    private double changeDueReturn = 0;
	/**
	 * Collects the characters typed by the swipe reader in onKey until Enter ends the swipe.
	 */
	private StringBuilder cardDataBuilder = null;
	private ShoppingCart	shoppingCart = null;
	/**
	 * Rows shown in listView. onCreate may put a made-up tax row at index 0, which is why
	 * onItemClick never opens position 0.
	 */
	private ArrayList<ProductItemSummary> scrList = null;
	private SaleConfirmationDialog scd = null;
	private CashPaymentChangeCalculatorDialog cpcd = null;
	private CreditConfirmationDialog ccd = null;
	private SingleFieldEntryDialog sfed = null;
	private ManualCardEntryDialog mce = null;
	/**
	 * Card currently on screen, or null when there is none. It is set by processCardData,
	 * mcePositiveButtonClicked and afterTextChanged and cleared by clearPaymentFields. The credit
	 * and tab buttons act only while it is set.
	 */
	private EncryptedPaymentData epd = null;
	private OpenBestRingTabs openTabs = null;
	private LoginInfo loginInfo = null;
	private ClientProducts clientProducts = null;
	private CategoryButtonManager cbManager = null;
	/**
	 * Transaction being paid. Each payment path replaces it with a fresh one and the finishing
	 * paths null it. The print callbacks, the alert's OK button and UploadTransactionTaskComplete
	 * read it later, so it must stay set until those have run.
	 */
	private BestRingTransaction brt = null;
	private TransactionHandler transHandler = null;
	private ProgressDialog mProgressDialog = null;
	private ProgressIndicatorDialog pid = null;
	private EncryptionUtilities eu = null;
	private TransactionCounter transCounter = null;
	private ReceiptPrinter printer = null;
	/**
	 * One binding intent per service. The swiper intent is used only when a swipe device exists,
	 * and the RFID list intent only when the NFC reader reports a name.
	 */
	private Intent serviceIntent = null;
	private Intent serviceIntent2 = null;
	private Intent serviceIntent3 = null;
	private Intent serviceIntent4 = null;
	/**
	 * Service interfaces filled in by the ServiceConnections below. Each stays null until its
	 * binder arrives and goes back to null on disconnect or on unbind by this activity.
	 */
	private ITransactionService transService = null;
    private ISwiperService swiperService = null;
    /**
     * Keeps the swiper service the callback was registered with after swiperService is nulled on
     * unbind, so onDestroy can still unregister the callback.
     */
    private ISwiperService callbackSwiperService = null;
    private IRFIDTagService rfidTagService = null;
    private IDeclinedCardList declinedCardService = null;
	/**
	 * Receipt print tasks; pidCancelButtonClicked cancels whichever of them is set.
	 */
	private PrintStarPrinterReceiptTask pt = null;
	private PrintStarPrinterReceiptTask pt2 = null;
    private int printReceiptCopy = 1;
    /**
     * Receipt logo decoded by the credit and cash print paths. The cash-sale print path decodes
     * into a local variable and leaves this field alone.
     */
    private Bitmap          image = null;
    /**
     * Its getDevice result decides in onCreate whether the swiper service is bound at all.
     */
    private MagtekSwiper mtSwiper = null;

    //Card DataReferences
    NFCTag tag = null;
    /**
     * Reader singleton state: the reader, its power level, its protocol and the slot number used
     * for UID reads all come from here.
     */
    NFCReaderInfo nfcReaderInfo = null;
    Reader acsReader = null;
    /**
     * Kept so onDismiss can tell this dialog's dismissal apart from that of the item modification
     * dialog and skip the list refresh.
     */
    VerifyRFIDDialog verifyDialog = null;


    /**
     * Binder stub the swiper service calls with track data. It does not touch views itself; it
     * posts the data to mHandler.
     */
    private ISwiperServiceCallback swiperCallback = new ISwiperServiceCallback.Stub(){
        public void swipedData(String trackData){
            mHandler.sendMessage(mHandler.obtainMessage(SWIPE_MSG,trackData));
        }
    };



    /**
     * Created while the activity is constructed, so it runs on the main thread's looper, and that
     * is where processCardData, which updates views, runs for service swipes. Every message is
     * reported as handled, but only SWIPE_MSG with non-null data does anything.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            logger.method_entry_trace();
            switch (msg.what) {
                case SWIPE_MSG:
                    String trackData = (String)msg.obj;
                    logger.debug(null,"Received card data from service");
                    if(trackData != null){
                        processCardData(trackData);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Connection to the transaction service; its interface becomes transService, which the payment
     * paths pass to the TransactionHandler.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try{
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();
            // asInterface wraps the raw binder. Until this runs, transService is null, and any
            // payment path that passes it hands null to the handler.
            transService = ITransactionService.Stub.asInterface(service);

            }catch(Exception e){
                logger.exception(null, e);
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            logger.method_entry_trace();
            transService = null;
        }
    };

    /**
     * Connection to the swiper service. On connect it registers swiperCallback, so swipes from the
     * service reach processCardData through mHandler.
     */
    private ServiceConnection mConnection2 = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try{
                logger = FCSLogger.getInstance();
                logger.method_entry_trace();
                swiperService = ISwiperService.Stub.asInterface(service);

                if(swiperService != null){
                    swiperService.registerCallback(swiperCallback);
                    // Set only after registerCallback returns. If that call throws, the exception
                    // is only logged and onDestroy has nothing to unregister.
                    callbackSwiperService = swiperService;
                }

            }catch(Exception e){
                logger.exception(null, e);
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            logger.method_entry_trace();
            swiperService = null;
        }
    };

    /**
     * Connection to the RFID tag list service, bound only when the reader has a name;
     * getUIDComplete looks up wristband records through it.
     */
    private ServiceConnection mConnection3 = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try{
                logger.method_entry_trace();
                rfidTagService = IRFIDTagService.Stub.asInterface(service);

            }catch(Exception e){
                logger.exception(null, e);
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            logger.method_entry_trace();
            rfidTagService = null;
        }
    };

    /**
     * Connection to the declined-card list service, which processCardData and
     * mcePositiveButtonClicked query before accepting a card.
     */
    private ServiceConnection mConnection4 = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try{
                logger.method_entry_trace();
                declinedCardService = IDeclinedCardList.Stub.asInterface(service);

            }catch(Exception e){
                logger.exception(null, e);
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            logger.method_entry_trace();
            declinedCardService = null;
        }
    };

	/**
	 * Sets up the screen in a fixed order: bind services, fetch singletons, wire the views, fill
	 * the cart list, clear the card fields, then hook reader state changes. An exception anywhere
	 * stops the rest of the setup; it is logged and sent as an exception report, and later fields
	 * stay null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try{
			// Fetched before anything else because the catch block below logs through it.
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_tabpayment);
			context   = this;
            eu = new EncryptionUtilities();


            serviceIntent = new Intent(this, TransactionHandlerService.class);
            // Binding is asynchronous, so transService stays null until onServiceConnected runs.
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

            mtSwiper = MagtekSwiper.getInstance(this);

            // Without a swipe device this service is not bound, and swipes can then arrive only as
            // key events in onKey.
            if(mtSwiper.getDevice() != null){
                serviceIntent2 = new Intent(this, SwiperHandlerService.class);
                bindService(serviceIntent2, mConnection2, Context.BIND_AUTO_CREATE);
            }

            serviceIntent4 = new Intent(this, DeclinedCardListService.class);
            bindService(serviceIntent4, mConnection4, Context.BIND_AUTO_CREATE);

			// Spinner dialog that UploadTransactionTaskComplete dismisses.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			shoppingCart    = ShoppingCart.getInstance();
			clientProducts = ClientProducts.getInstance();
			transHandler = TransactionHandler.getInstance();
			transHandler.setContext(this);
			loginInfo = LoginInfo.getInstance();
			cbManager = CategoryButtonManager.getInstance();


			menuButton = (Button)findViewById(R.id.tabPaymentMenuButton);
			menuButton.setOnClickListener(this);


			tabButton = (Button)findViewById(R.id.tabPaymentTabButton);
			tabButton.setOnClickListener(this);


			manualCCButton = (Button)findViewById(R.id.tabPaymentManEntry);
			manualCCButton.setOnClickListener(this);


			tip1Button = (Button)findViewById(R.id.tabPaymentDollarTipButton);
			tip1Button.setOnClickListener(this);
			// The tip, credit, tab and RFID buttons start hidden and are shown only once a usable
			// card or tag is on screen.
			tip1Button.setVisibility(View.INVISIBLE);

			tip5Button = (Button)findViewById(R.id.tabPaymentFinTipButton);
			tip5Button.setOnClickListener(this);
			tip5Button.setVisibility(View.INVISIBLE);

			tip10Button = (Button)findViewById(R.id.tabPaymentTenTipButton);
			tip10Button.setOnClickListener(this);
			tip10Button.setVisibility(View.INVISIBLE);

			cashButton = (Button)findViewById(R.id.tabPaymentCashButton);
			cashButton.setOnClickListener(this);

            fastCashButton = (Button)findViewById(R.id.tabPaymentFastCashButton);
            // With fast cash enabled, the cash button gets a fixed height of 100 so it shares
            // space with the fast cash button. Otherwise fast cash stays hidden and gets no click
            // listener.
            if(clientProducts.isFastCashEnabled()) {
                cashButton.getLayoutParams().height = 100;
                fastCashButton.setOnClickListener(this);
                fastCashButton.setVisibility(View.VISIBLE);
            }else{
                fastCashButton.setVisibility(View.INVISIBLE);
            }

			creditButton = (Button)findViewById(R.id.tabPaymentCreditButton);
			creditButton.setOnClickListener(this);
			creditButton.setVisibility(View.INVISIBLE);


			authTabButton = (Button)findViewById(R.id.tabPaymentAddToTabButton);
			authTabButton.setOnClickListener(this);
			authTabButton.setVisibility(View.INVISIBLE);


			// Its label is set when a usable card appears and names either a new tab for the card
			// holder or the id of the existing tab.
			createTabButton = (Button)findViewById(R.id.tabPaymentAddToTabButton);
			createTabButton.setOnClickListener(this);
			createTabButton.setVisibility(View.INVISIBLE);

            payWithRFIDButton = (Button)findViewById(R.id.tabPaymentPayWithRFIDButton);
            payWithRFIDButton.setOnClickListener(this);
            payWithRFIDButton.setVisibility(View.INVISIBLE);


			// When the client does not allow tabs, both tab controls are hidden.
			// mcePositiveButtonClicked and processCardData check the same setting before showing
			// the tab button again.
			if(!clientProducts.areTabsAllowed()){
				tabButton.setVisibility(View.INVISIBLE);
				createTabButton.setVisibility(View.INVISIBLE);
			}


			cartSummary = (TextView)findViewById(R.id.tabPaymentCartSummaryText);
			cartSummary.setText("ORDER :" + shoppingCart.getCartSummary());


			tipText  = (TextView)findViewById(R.id.tabPaymentTipText);
			tipText.setVisibility(View.INVISIBLE);


			ccIcon = (ImageView)findViewById(R.id.tabPaymentCCIcon);
			ccIcon.setVisibility(View.INVISIBLE);


			listView = (ListView)findViewById(R.id.tabPaymentCartList);
			// If the first summary is not a tax item, a tax row with only a description and type
			// goes in at index 0, so the list starts with a tax line.
			scrList = shoppingCart.getItemSummaries();
			// A null summary list leaves the list view without an adapter.
			if(scrList != null){
				if(!scrList.get(0).getProductItem().isTax()){
					ProductItem prodItem = new  ProductItem();
					prodItem.setDescription("Total Tax: ");
					prodItem.setType("Tax");
					ProductItemSummary taxItem = new ProductItemSummary(prodItem);
					scrList.add(0,taxItem);
				}
				ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this,R.layout.shoppingcart_listitem,scrList);
				listView.setAdapter(adapter);
			}
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setEnabled(true);
			listView.setOnItemClickListener(this);


			cardNumber  = (EditText)findViewById(R.id.tabPaymentCreditNumber);
			// Key events from the keyboard-style swipe reader arrive through this listener.
			cardNumber.setOnKeyListener(this);
			// onTouch returns true, so touches on this field are consumed and do not reach the
			// field itself.
			cardNumber.setOnTouchListener(this);


			cardName  = (TextView)findViewById(R.id.tabPaymentName);
			cardExpiryMonth  = (TextView)findViewById(R.id.tabPaymentExpiryMonth);
			cardExpiryYear  = (TextView)findViewById(R.id.tabPaymentExpiryYear);
			expirySlash = (TextView)findViewById(R.id.tabPaymentSlash);

			setHeader();
			// Starts with epd null, every card field empty and the card buttons hidden.
			clearPaymentFields();
			cardDataBuilder = new StringBuilder();
			transCounter = TransactionCounter.getInstance(this);
			eu = new EncryptionUtilities();
			// Printer details are read once. The print paths use the printer's name in the
			// progress text and its IP address for the print task.
			printer = StarPrinterUtilities.getPrinterInfo(context);
            nfcReaderInfo    = NFCReaderInfo.getInstance();
            // The reader's name decides, further down, whether the RFID list service is bound.
            acsReader = nfcReaderInfo.getReader();
            String readerName = acsReader.getReaderName();

            // Only a change into CARD_PRESENT acts. The slot is powered and its protocol set, then
            // a background task reads the tag type and reports to getTypeComplete. Power and
            // protocol are applied to the slot before the task reads from it.
            acsReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {

                public void onStateChange(int slotNum, int prevState, int currState) {

                    if (currState == Reader.CARD_PRESENT) {
                        try {

                            logger.method_entry_trace();
                            acsReader.power(slotNum, nfcReaderInfo.getPowerlevel());

                            // Set active protocol
                            acsReader.setProtocol(slotNum, nfcReaderInfo.getProtocol());
                            GetNFCTagTypeTask getTagTask = new GetNFCTagTypeTask(acsReader, slotNum);
                            getTagTask.setListener(PaymentActivity.this);
                            getTagTask.execute("GET_TYPE");

                        } catch (Exception e) {
                            logger.exception(null, e);
                        }
                    }
                }

            });

            if(readerName != null){
                serviceIntent3 = new Intent(this, RFIDTagListService.class);
                // The table name is "rfid_" plus the event name in lower case with spaces turned
                // into underscores; an event named "Summer Fest" gives "rfid_summer_fest".
                // getUIDComplete builds the same name for its lookups.
                serviceIntent3.putExtra("tableName", "rfid_" + clientProducts.getEventName().toLowerCase().replaceAll(" ", "_"));
                bindService(serviceIntent3, mConnection3, Context.BIND_AUTO_CREATE);
            }

		}catch(Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	@Override
	public void onResume(){
		try{
			logger.method_entry_trace();
			super.onResume();
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Does not call the superclass, so the back key leaves the screen as it is. Leaving happens
	 * only through the menu, tab and payment paths.
	 */
	@Override
	public void onBackPressed(){
		try{
			logger.method_entry_trace();
		}catch(Exception e){
			logger.exception(null, e);
		}
	}



	/**
	 * Calls super first, then unregisters the swiper callback and unbinds the RFID and
	 * declined-card services if they connected. The transaction and swiper connections are not
	 * unbound here; the menu, tab and finishing paths unbind them.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			logger.method_entry_trace();
            if(callbackSwiperService != null){
                callbackSwiperService.unregisterCallback(swiperCallback);
            }

            if(rfidTagService != null){
                unbindService(mConnection3);
                rfidTagService = null;
            }

            if(declinedCardService != null){
                unbindService(mConnection4);
                declinedCardService = null;
            }

		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Returns true, consuming the key, unless the key came from device id -1 on the card number
	 * field. Every swipe reader key is therefore consumed. Swipe reader keys build up in
	 * cardDataBuilder on key down, and Enter hands the gathered text to processCardData, so keys
	 * A, B and then Enter give processCardData("AB").
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event){
		boolean consumeKeypress = true;
		try{
			logger.method_entry_trace();

			if(event.getDeviceId() == -1){
				if(v == (EditText)findViewById(R.id.tabPaymentCreditNumber)){
					consumeKeypress = false;
				}
			}

			if(event.getDeviceId() != -1){
				// The source device is matched by its exact name. Keys from any other device are
				// consumed and ignored.
				if(event.getDevice().getName().compareTo("Mag-Tek USB Swipe Reader") == 0){
					if(event.getAction() == KeyEvent.ACTION_DOWN){
						switch (keyCode){

							case KeyEvent.KEYCODE_ENTER:
								logger.debug(null, "Card swipe received");
                                processCardData(cardDataBuilder.toString());
								// A fresh builder, so the next swipe starts empty.
								cardDataBuilder = new StringBuilder();
								break;
							// Shift keys add nothing: getUnicodeChar applies the event's shift
							// state to the next key, so the shifted character arrives with that
							// key.
							case KeyEvent.KEYCODE_SHIFT_LEFT:
								break;
							case KeyEvent.KEYCODE_SHIFT_RIGHT:
								break;
							default:
								// Keys with no character mapping give 0 here, which is appended as
								// a NUL character.
								char ch = Character.toChars(event.getUnicodeChar())[0];
								cardDataBuilder.append(ch);
								break;
						}
					}
				}
			}
		}catch(Exception e){
			logger.exception(null, e);
		}
		return (consumeKeypress);
	}

	/**
	 * Position 0, where onCreate puts the tax row, is skipped. Dismissing the modification dialog
	 * reaches onDismiss, which redraws the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			logger.method_entry_trace();
			if(parent.getId() ==  R.id.tabPaymentCartList){
				if(position > 0){
					ProductItem pi = scrList.get(position).getProductItem();
					// only items in state 5 open the modification dialog
					if(pi.getState() == 5){
						ItemModificationDialog imd = new ItemModificationDialog(this,pi);
						imd.setOnDismissListener(this);
						imd.show();
					}
				}
			}
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Every view registered here is a Button, so the cast holds, and each branch is picked by
	 * comparing against the button fields. Exceptions are only logged, and the screen stays as it
	 * was at the failing step.
	 */
	@Override
	public void onClick(View v) {
		logger.method_entry_trace();
		try{
			Button b = (Button)v;
			// Leaves for the product menu without paying. The transaction and swiper connections
			// are unbound first, and the cart is kept. REORDER_TO_FRONT brings an existing menu
			// activity forward instead of starting another one.
			if(b == menuButton){

				if (transService != null) {
					unbindService(mConnection);
					transService = null;
				}

                if(swiperService != null){
                    unbindService(mConnection2);
                    swiperService = null;

                }
                clearPaymentFields();
				PaymentActivity.this.finish();
				Intent i =new Intent(this,ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);

			}else if(b == tabButton){

				// Same exit as the menu button, but to the tab screen, which is started without
				// the reorder flag.
				if (transService != null) {
					unbindService(mConnection);
					transService = null;
				}
                if(swiperService != null){
                    unbindService(mConnection2);
                    swiperService = null;
                }

				clearPaymentFields();
				PaymentActivity.this.finish();
				Intent i =new Intent(this,TabHomeActivity.class);
				startActivity(i);

			}else if(b == tip1Button){
				// Each tip button adds one item with a fixed price, its own SKU and no employee
				// discount, then redraws the list so the new total shows. These buttons are
				// visible only while a usable card is on screen.
				ProductItem tipItem = new ProductItem();
				tipItem.setDescription("$1 Tip");
				tipItem.setRegularPrice(1.00);
				tipItem.setSalePrice(1.00);
				tipItem.setSKU(99900001);
				tipItem.setType("Tip");
				tipItem.setEmployeeDiscountPercentage(0);
				shoppingCart.addToCart(tipItem);
				refreshCartList();

			}else if(b == tip5Button){
				ProductItem tipItem = new ProductItem();
				tipItem.setDescription("$5 Tip");
				tipItem.setRegularPrice(5.00);
				tipItem.setSalePrice(5.00);
				tipItem.setSKU(99900005);
				tipItem.setType("Tip");
				tipItem.setEmployeeDiscountPercentage(0);
				shoppingCart.addToCart(tipItem);
				refreshCartList();

			}else if(b == tip10Button){
				ProductItem tipItem = new ProductItem();
				tipItem.setDescription("$10 Tip");
				tipItem.setRegularPrice(10.00);
				tipItem.setSalePrice(10.00);
				tipItem.setSKU(99900010);
				tipItem.setType("Tip");
				tipItem.setEmployeeDiscountPercentage(0);
				shoppingCart.addToCart(tipItem);
				refreshCartList();

			}else if(b == creditButton){

                if(epd == null){
                    //Do nothing
                }
				if(epd != null && epd.cardPresent() == false){
				}



				// Acts only with a card on screen; creditTrans tells ccdPositiveButtonClicked to
				// record a card sale.
				if(epd != null){
					creditTrans = true;
					ccd = new CreditConfirmationDialog(this,clientProducts.getDefaultReceiptMode());
					ccd.setCreditConfirmationDialogListener(this);
					ccd.show();
				}

			}else if(b == cashButton){

				creditTrans = false;
				// Opens the change calculator with the cart's subtotal and tax; its cpcd callbacks
				// record the sale.
				cpcd = new CashPaymentChangeCalculatorDialog(this,printer,clientProducts.getDefaultReceiptMode(),shoppingCart.getSubTotal(),shoppingCart.getTotalTax());
				cpcd.setChangeCalculatorDialogListener(this);
				cpcd.show();

            }else if(b == fastCashButton){
                // Records a cash sale at once, with no dialog, receipt or denomination counts. It
                // then runs the same teardown as a finished sale, whatever handleTransaction
                // returns.
                try {
                    logger.method_entry_trace();
                    brt = null;
                    brt = new BestRingTransaction();
                    brt.setClientCode(loginInfo.getClientCode());
                    brt.setClientName(loginInfo.getClientName());
                    brt.setClerkID(loginInfo.getClerkID());
                    brt.setCash(true);
                    brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
                    brt.setTax(shoppingCart.getTotalTax());
                    brt.addItems(shoppingCart.getItems());
                    DeviceInfo devInfo = new DeviceInfo(this);
                    brt.setDeviceInfo(devInfo);
                    // The transaction id joins the client code, the device serial and the
                    // occurrence time's numeric value with hyphens; client "C1", serial "S9" and
                    // time 123456 give "C1-S9-123456". The other payment paths build the id the
                    // same way.
                    brt.setTransactionID(loginInfo.getClientCode() + "-" + devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
                    brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
                    brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
                    transHandler.handleTransaction(brt, transService);
                    brt = null;
                    creditTrans = false;
                    clearPaymentFields();
                    shoppingCart.emptyCart();
                    CategoryButtonManager.getInstance().clearButtons();
                    if (transService != null) {
                        unbindService(mConnection);
                        transService = null;
                    }

                    if (swiperService != null) {
                        unbindService(mConnection2);
                        swiperService = null;
                    }
                    PaymentActivity.this.finish();
                    Intent i = new Intent(this, ProductMenuActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                }catch(Exception e){
                    logger.exception(null, e);
                    ExceptionReport er = new ExceptionReport(e, this);
                    er.sendReport();
                }
			}else if(b == createTabButton){
				// Tab handling needs a card. With no open tab for the card, a new tab is created
				// only if the cart has items; with an open tab, the cart is added to it. In both
				// cases the cart is then emptied and the screen left, so pressing it with an empty
				// cart and no tab simply leaves.
				if(epd != null){
					openTabs = OpenBestRingTabs.getInstance();
					BestRingTab brTab = openTabs.getTab(epd);
					if(brTab == null){
						ShoppingCart sc = ShoppingCart.getInstance();
						if(!sc.isEmpty()){
							brTab = new BestRingTab(epd, this,true);
							brTab.setClerkCode(loginInfo.getClerkID());
							brTab.setClientCode(loginInfo.getClientCode());
							brTab.setClientTable(loginInfo.getClientName());
							// Tabs are marked non-local when the client allows cloud tabs;
							// otherwise the constructor's setting stands.
							if(clientProducts.cloudTabsAllowed()){
								brTab.setLocal(false);
							}
							brTab.addCart();
							openTabs.addToTabs(brTab);
						}
					}else{
						brTab.addCart();
					}

					cbManager.clearButtons();
					shoppingCart.emptyCart();
					clearPaymentFields();

					if (transService != null) {
						unbindService(mConnection);
						transService = null;
					}

                    if(swiperService != null){
                        unbindService(mConnection2);
                        swiperService = null;
                    }

					PaymentActivity.this.finish();
					Intent i =new Intent(this,ProductMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}

			}else if(b == manualCCButton){

                // The manual entry dialog reports back through mcePositiveButtonClicked or
                // mceNegativeButtonClicked.
                mce = new ManualCardEntryDialog(this);
                mce.setManualCardEntryListener(this);
                mce.show();


            }else if(b == payWithRFIDButton){

                // Builds a non-cash transaction that carries the tag's UID, PIN and email address
                // when a tag has been read. The verify dialog takes it from here; this activity's
                // listener methods for it are payWithRFIDComplete and cancelRFIDMode.
                brt = null;
                brt = new BestRingTransaction();
                brt.setClientCode(loginInfo.getClientCode());
                brt.setClientName(loginInfo.getClientName());
                brt.setEventName(clientProducts.getEventName());
                brt.setEventApiKey(clientProducts.getEventApiKey());
                brt.setClerkID(loginInfo.getClerkID());
                brt.setCash(false);
               if(tag != null) {
                   brt.setRFIDTag(tag.getUid());
               }

                if(tag != null) {
                    brt.setRfidPin(tag.getPin());
                }

                if(tag != null) {
                    brt.setReceiptAddress(tag.getEmailAddress());
                }

                brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
                brt.setTax(shoppingCart.getTotalTax());
                brt.addItems(shoppingCart.getItems());
                DeviceInfo devInfo = new DeviceInfo(this);
                brt.setDeviceInfo(devInfo);
                brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
                brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
                brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));

                verifyDialog = new VerifyRFIDDialog(this,brt, transService);
                verifyDialog.setOnDismissListener(this);
                verifyDialog.setListener(this);
                verifyDialog.show();
             }
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * OK button of showPaymentActivityAlert. The sale is cleared and the menu shown only when the
	 * transaction succeeded or was cash; otherwise the alert just closes and the screen stays for
	 * another try.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		try {
			logger.method_entry_trace();
			dialog.cancel();
			if(brt.wasProcessedSuccessfully() || brt.isCash()){
				brt = null;
				epd = null;
				creditTrans = false;
				clearPaymentFields();
				shoppingCart.emptyCart();
				CategoryButtonManager.getInstance().clearButtons();
				PaymentActivity.this.finish();
				Intent i = new Intent(this, ProductMenuActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		}catch(Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	/**
	 * Redraws the cart list after any dismissed dialog except the RFID verify dialog, then toggles
	 * the soft keyboard.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		try{
			logger.method_entry_trace();
            if(dialog != verifyDialog){
                refreshCartList();
            }

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 0);
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	@Override
	public void onFocusChange(View v, boolean focused) {
		logger.method_entry_trace();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		logger.method_entry_trace();
		return true;
	}

	/**
	 * Rebuilds the payment buttons from the typed card fields. More than two characters in the
	 * number pick an icon. More than 11 characters plus a name and a two-character month and year
	 * create an EncryptedPaymentData if none exists. A usable card shows credit, tips and tab and
	 * hides cash; anything else brings cash back.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		try{
			logger.method_caller_trace();
			if(cardNumber.getText().length() > 2){
				setCCIcon(cardNumber.getText().toString());
			}
			// For example, a 16-digit number with a name and two characters each for month and
			// year passes; an 11-digit number or a one-character month does not.
			if(cardNumber.getText().length() > 11 && cardName.getText().length() > 0 && cardExpiryMonth.getText().length() == 2 && cardExpiryYear.getText().length() == 2){
				// An existing epd, from a swipe or manual entry, is kept even if the text has
				// changed since.
				if(epd == null){
					epd = new EncryptedPaymentData(cardNumber.getText().toString(),cardName.getText().toString(),cardExpiryMonth.getText().toString(),cardExpiryYear.getText().toString());
				}
				if(epd != null){
					if(epd.canUsePaymentData()){
						creditButton.setVisibility(View.VISIBLE);
						tip1Button.setVisibility(View.VISIBLE);
						tip5Button.setVisibility(View.VISIBLE);
						tip10Button.setVisibility(View.VISIBLE);
						tipText.setVisibility(View.VISIBLE);
						createTabButton.setVisibility(View.VISIBLE);
						cashButton.setVisibility(View.INVISIBLE);
                        fastCashButton.setVisibility(View.INVISIBLE);

						openTabs = OpenBestRingTabs.getInstance();
						BestRingTab brTab = openTabs.getTab(epd);
						// The label depends on whether a tab is already open for this card.
						if(brTab == null){
							createTabButton.setText("CREATE TAB FOR [" + epd.getLastName() + ", " + epd.getFirstName() + ", " + epd.getLastFour() +"]");
						}else{
							createTabButton.setText("ADD TO TAB FOR [" + brTab.getTabID() + "]");
						}

						getWindow().setSoftInputMode(6);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}else{
                        // Expired cards get an alert; other unusable cards only lose the card
                        // buttons.
                        if(epd.hasCardExpired() ){
                            GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + "/" + epd.getExpirationYear(),"CARD ERROR");
                        }
						creditButton.setVisibility(View.INVISIBLE);
						tip1Button.setVisibility(View.INVISIBLE);
						tip5Button.setVisibility(View.INVISIBLE);
						tip10Button.setVisibility(View.INVISIBLE);
						tipText.setVisibility(View.INVISIBLE);
						cashButton.setVisibility(View.VISIBLE);
                        if(clientProducts.isFastCashEnabled()) {
                            fastCashButton.setVisibility(View.VISIBLE);
                        }
					}
				}
			}else{
				creditButton.setVisibility(View.INVISIBLE);
				tip1Button.setVisibility(View.INVISIBLE);
				tip5Button.setVisibility(View.INVISIBLE);
				tip10Button.setVisibility(View.INVISIBLE);
				tipText.setVisibility(View.INVISIBLE);
				cashButton.setVisibility(View.VISIBLE);
                if(clientProducts.isFastCashEnabled()) {
                    fastCashButton.setVisibility(View.VISIBLE);
                }
			}
			// A card with a number and expiry but an empty name is marked as not present.
			if(epd != null && epd.cardPresent() && cardNumber.getText().length() > 11 && cardName.getText().length() == 0 && cardExpiryMonth.getText().length() == 2 && cardExpiryYear.getText().length() == 2){
				epd.setCardNotPresent();
			}
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		try{
			logger.method_entry_trace();
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try{
			logger.method_entry_trace();
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Cash sale confirmation. With printing chosen, the transaction is handed over only after the
	 * print task reports success in printReceiptComplete or postPrinting. Otherwise it is handed
	 * over now and the screen is left, whatever handleTransaction returns.
	 */
	@Override
	public void scdPositiveButtonClicked(boolean printReceipt, String emailAddress) {

		try{
			logger.method_entry_trace();
			brt = null;
			brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			brt.setCash(true);
			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			brt.setTax(shoppingCart.getTotalTax());
			brt.addItems(shoppingCart.getItems());
			DeviceInfo devInfo = new DeviceInfo(this);
			brt.setDeviceInfo(devInfo);
			brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
			brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
			// Only a non-empty address is stored as the receipt address.
			if(emailAddress != null){
				if(emailAddress.length() > 0){
					brt.setReceiptAddress(emailAddress);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}
			}
            if(printReceipt){

                // Marked as printed before the print data is built.
                brt.setReceiptStatus(BestRingTransaction.RECEIPT_PRINTED);

                pid = new ProgressIndicatorDialog(this);
                pid.setProgressIndicatorDialogListener(this);
                TextView dialogLabel   = (TextView)pid.findViewById(R.id.progressIndicatorDescript);

                dialogLabel.setText("Printing Receipt\nOn Printer:" + printer.getPrinterName());
                pid.show();

                // The logo is read from the app's files directory under receipt_logos; a logo
                // named "logo.png" gives filesDir/receipt_logos/logo.png. decodeFile returns null
                // when the file cannot be decoded, and that null goes on to the task.
                String logo = clientProducts.getReceiptLogo();
                Bitmap image  = null;
                if(logo != null){
                    String logoPath = context.getFilesDir().getPath() + File.separator + "receipt_logos" + File.separator + logo;
                    image =  BitmapFactory.decodeFile(logoPath);
                }
                // Merchant and customer copies are built separately, and the task prints both on
                // the printer at its IP address.
                ArrayList<String> printData = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.MERCHANT_COPY, brt, changeDueReturn);
                ArrayList<String> printData2 = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.CUSTOMER_COPY, brt, changeDueReturn);

                pt = new PrintStarPrinterReceiptTask(this, printer.getIpAddress(), printData, printData2, image);
                pt.setListener(this);
                pt.execute("PRINT");

            }else {

                if (scd != null) {
                    scd.dismiss();
                }
                scd = null;

                transHandler.handleTransaction(brt, transService);
                brt = null;
                creditTrans = false;
                clearPaymentFields();
                shoppingCart.emptyCart();
                CategoryButtonManager.getInstance().clearButtons();
                if (transService != null) {
                    unbindService(mConnection);
                    transService = null;
                }

                if(swiperService != null){
                    unbindService(mConnection2);
                    swiperService = null;

                }
                PaymentActivity.this.finish();
                Intent i = new Intent(this, ProductMenuActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
	}catch(Exception e){
		logger.exception(null, e);
		ExceptionReport er = new ExceptionReport(e, this);
		er.sendReport();
	}
	}

	@Override
	public void scdNegativeButtonClicked() {
		logger.method_entry_trace();
		if(scd != null)
			scd.cancel();
		scd = null;
		creditTrans = false;
	}

	/**
	 * Card sale confirmation after the credit button. The transaction carries the card, the event
	 * name and both the card-present and card-not-present credentials from the client settings,
	 * and it is recorded as cash if creditTrans is false. Without printing, handleTransaction's
	 * result decides between finishing and the retry alert.
	 */
	@Override
	public void ccdPositiveButtonClicked(boolean printReceipt, String emailAddress) {
		try{
			logger.method_entry_trace();
			brt = null;
			brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			brt.setEventName(clientProducts.getEventName());
			brt.setEpd(epd);
			brt.setCash(!creditTrans);
			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			brt.setTax(shoppingCart.getTotalTax());
			brt.addItems(shoppingCart.getItems());
			DeviceInfo devInfo = new DeviceInfo(this);
			brt.setDeviceInfo(devInfo);
			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
			brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
			brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
			brt.setCardPresentLoginID(clientProducts.getCpLoginID());
			brt.setCardPresentTransactionKey(clientProducts.getCpTransKey());
			brt.setCardNotPresentLoginID(clientProducts.getCnpLoginID());
			brt.setCardNotPresentTransactionKey(clientProducts.getCnpTransKey());
			if(emailAddress != null){
				if(emailAddress.length() > 0){
					brt.setReceiptAddress(emailAddress);
					// The address is also stored on the card data; epd is set here because the
					// credit button acts only with a card.
					epd.setEmailAddress(emailAddress);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}
			}
            if(printReceipt){
                brt.setReceiptStatus(BestRingTransaction.RECEIPT_PRINTED);
                pid = new ProgressIndicatorDialog(this);
                TextView dialogLabel   = (TextView)pid.findViewById(R.id.progressIndicatorDescript);

                dialogLabel.setText("Printing Receipt\nOn Printer:" + printer.getPrinterName());
                pid.show();

                String logo = clientProducts.getReceiptLogo();
                if(logo != null){
                    String logoPath = context.getFilesDir().getPath() + File.separator + "receipt_logos" + File.separator + logo;
                    image =  BitmapFactory.decodeFile(logoPath);
                }
                ArrayList<String> printData = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.MERCHANT_COPY, brt, changeDueReturn);
                ArrayList<String> printData2 = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.CUSTOMER_COPY, brt, changeDueReturn);

                pt = new PrintStarPrinterReceiptTask(this, printer.getIpAddress(), printData, printData2, image);
                pt.setListener(this);
                pt.execute("PRINT");
            }else {
                if(ccd != null) {
                    ccd.dismiss();
                }
                ccd = null;
                finishSaleOrOfferRetry(transHandler.handleTransaction(brt, transService));
            }
		}catch(Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	@Override
	public void ccdNegativeButtonClicked() {
		logger.method_entry_trace();
		ccd.cancel();
		ccd = null;
	}

	/**
	 * Cash sale from the change calculator, also reached from sfedPositiveButtonClicked after
	 * email entry. The denomination counts are copied onto the transaction before the receipt
	 * choice.
	 */
	@Override
	public void cpcdPositiveButtonClicked(boolean printReceipt, String emailAddress,
			HashMap<String, Integer> denominationCount,double changeDue) {
		try{
			logger.method_entry_trace();
			brt = null;
			brt = new BestRingTransaction();
			brt.setClientCode(loginInfo.getClientCode());
			brt.setClientName(loginInfo.getClientName());
			brt.setClerkID(loginInfo.getClerkID());
			brt.setEventName(clientProducts.getEventName());
			brt.setCash(true);
			brt.setEmployeeDiscountPercentage(clientProducts.getEmployeeDiscountPercentage());
			brt.setTax(shoppingCart.getTotalTax());
			brt.addItems(shoppingCart.getItems());
			DeviceInfo devInfo = new DeviceInfo(this);
			brt.setDeviceInfo(devInfo);
			brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
			brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
			brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
			// Every count key must be in the map. A missing key makes get return null, intValue
			// throws, and the sale is reported as an exception without being recorded.
			brt.setD$100Count(denominationCount.get("d$100Count").intValue());
			brt.setD$50Count(denominationCount.get("d$50Count").intValue());
			brt.setD$20Count(denominationCount.get("d$20Count").intValue());
			brt.setD$10Count(denominationCount.get("d$10Count").intValue());
			brt.setD$5Count(denominationCount.get("d$5Count").intValue());
			brt.setD$1Count(denominationCount.get("d$1Count").intValue());
			brt.setQtrCount(denominationCount.get("qtrCount").intValue());
			brt.setDimeCount(denominationCount.get("dimeCount").intValue());
			brt.setNickelCount(denominationCount.get("nickelCount").intValue());
			brt.setPennyCount(denominationCount.get("pennyCount").intValue());
			if(emailAddress != null){
				if(emailAddress.length() > 0){
					brt.setReceiptAddress(emailAddress);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
				}
			}
            if(printReceipt){
                brt.setReceiptStatus(BestRingTransaction.RECEIPT_PRINTED);
                pid = new ProgressIndicatorDialog(this);
                pid.setProgressIndicatorDialogListener(this);
                TextView dialogLabel   = (TextView)pid.findViewById(R.id.progressIndicatorDescript);

                dialogLabel.setText("Printing Receipt\nOn Printer:" + printer.getPrinterName());
                pid.show();

                String logo = clientProducts.getReceiptLogo();
                if(logo != null){
                    String logoPath = context.getFilesDir().getPath() + File.separator + "receipt_logos" + File.separator + logo;
                    image =  BitmapFactory.decodeFile(logoPath);
                }

                // Receipts use this call's changeDue, not changeDueReturn.
                ArrayList<String> printData = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.MERCHANT_COPY, brt, changeDue);
                ArrayList<String> printData2 = StarPrinterUtilities.buildPrintData(StarPrinterUtilities.CUSTOMER_COPY, brt, changeDue);

                pt = new PrintStarPrinterReceiptTask(this, printer.getIpAddress(), printData, printData2, image);
                pt.setListener(this);
                pt.execute("PRINT");

            }else {
                if (cpcd != null) {
                    cpcd.dismiss();
                }
                cpcd = null;

                // Handed over and the screen left, whatever handleTransaction returns.
                transHandler.handleTransaction(brt, transService);
                brt = null;
                creditTrans = false;
                clearPaymentFields();
                shoppingCart.emptyCart();
                CategoryButtonManager.getInstance().clearButtons();

                if (transService != null) {
                    unbindService(mConnection);
                    transService = null;
                }

                if (swiperService != null) {
                    unbindService(mConnection2);
                    swiperService = null;
                }
                PaymentActivity.this.finish();
                Intent i = new Intent(this, ProductMenuActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
		}catch(Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}


	/**
	 * Email-receipt variant. When an email receipt is asked for, it keeps the counts and opens an
	 * address dialog whose OK goes on to sfedPositiveButtonClicked; otherwise it does nothing. Its
	 * changeDue is not kept.
	 */
	@Override
	public void cpcdPositiveButtonClicked(boolean emailReceipt,
			HashMap<String, Integer> denominationCount, double changeDue) {
		if(emailReceipt){
			displayedDenominationCount = denominationCount;
			sfed = new SingleFieldEntryDialog(context, "PLEASE ENTER THE EMAIL ADDRESS", "");
			sfed.setAdminCodeField(false,false);
			sfed.setWidth(380);
			sfed.setListener(this);
			sfed.show();
		}
	}

	@Override
	public void cpcdNegativeButtonClicked() {
		logger.method_entry_trace();
		if(cpcd != null)
			cpcd.cancel();
		cpcd = null;
	}

	/**
	 * Continues the email-receipt cash sale without printing, using the stored counts and
	 * changeDueReturn. An empty address simply sets no receipt address.
	 */
	@Override
	public void sfedPositiveButtonClicked(String fieldContents,SingleFieldEntryDialog dialog) {
        String emailAddress = fieldContents;
		if(sfed != null)
			sfed.dismiss();
		sfed = null;
		cpcdPositiveButtonClicked(false, emailAddress, displayedDenominationCount,changeDueReturn);
	}

	@Override
	public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
		try{
			logger.method_entry_trace();
			if(sfed != null)
				sfed.cancel();
			sfed = null;
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 0);
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Checks manual card data in order: declined list, unusable card, usable card. A rejected card
	 * leaves the entry dialog open. An accepted card is copied into epd and the fields, and the
	 * card buttons replace cash.
	 */
	@Override
	public void mcePositiveButtonClicked(EncryptedPaymentData epd){
		try{
			logger.method_entry_trace();

            // The declined list is queried with the card's XML form.
            if(declinedCardService.isEPDDeclined(epd.toXMLString())){
                GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + epd.getDisplayNumber() + "\n" + epd.getExpirationMonth() + "/" + epd.getExpirationYear(),"CARD DECLINED");
            }else if(epd.unusableCard()){
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER","CARD ERROR");
            }else if(epd.canUsePaymentData()){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(2,0);
				mce.dismiss();


				this.epd = epd;
				cardNumber.setText(epd.getDisplayNumber());
				// Only the last name is shown here, whereas a swipe shows "last, first".
				cardName.setText(epd.getLastName());
				cardExpiryMonth.setText(epd.getExpirationMonth());
				cardExpiryYear.setText(epd.getExpirationYear());
				expirySlash.setVisibility(View.VISIBLE);

				if(ccIcon != null){
					String cardType = epd.getCardType();
					// A card type other than the four listed keeps the previous image but still
					// makes the icon visible.
					if (cardType.compareTo(EncryptedPaymentData.AMEX_CARD) == 0){
						ccIcon.setImageResource(R.drawable.amex_icon);
					}else  if (cardType.compareTo(EncryptedPaymentData.DISCOVER_CARD) == 0){
						ccIcon.setImageResource(R.drawable.discover_icon);
					}else  if (cardType.compareTo(EncryptedPaymentData.MASTER_CARD) == 0){
						ccIcon.setImageResource(R.drawable.mc_icon);
					}else  if (cardType.compareTo(EncryptedPaymentData.VISA_CARD) == 0){
						ccIcon.setImageResource(R.drawable.visa_icon);
					}
					ccIcon.setVisibility(View.VISIBLE);
				}

				openTabs = OpenBestRingTabs.getInstance();
				BestRingTab brTab = openTabs.getTab(epd);
				if(brTab == null){
					createTabButton.setText("CREATE TAB FOR [" + epd.getLastName() + ", " + epd.getFirstName() + ", " + epd.getLastFour() +"]");
				}else{
					createTabButton.setText("ADD TO TAB FOR [" + brTab.getTabID() + "]");
				}


				if(clientProducts.areTabsAllowed()){
					createTabButton.setVisibility(View.VISIBLE);
				}
				creditButton.setVisibility(View.VISIBLE);
				tip1Button.setVisibility(View.VISIBLE);
				tip5Button.setVisibility(View.VISIBLE);
				tip10Button.setVisibility(View.VISIBLE);
				tipText.setVisibility(View.VISIBLE);
				cashButton.setVisibility(View.INVISIBLE);
                fastCashButton.setVisibility(View.INVISIBLE);

			}else{
				// A card that is neither usable nor expired leads to the alert asking the user to
				// check the name and number.
				if(epd.hasCardExpired()){
					AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("EXPIRED CARD").setMessage("This Card Has Expired.")
							.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

								}
							}).create();
					alertDialog.show();
				}else{

					AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("CHECK CARD INFO").setMessage("Check Card Name and Number.")
							.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

								}
							}).create();
					alertDialog.show();
				}
			}
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	@Override
	public void mceNegativeButtonClicked() {
		try{
			logger.method_entry_trace();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(2,0);
			mce.dismiss();
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * A non-null message, or a null message on a card sale, shows an alert whose OK goes to
	 * onClick(DialogInterface, int). A null message on a cash sale finishes at once.
	 */
	@Override
	public void UploadTransactionTaskComplete(String message) {
		try{
			logger.method_entry_trace();
			mProgressDialog.dismiss();
			if(message != null){
				showPaymentActivityAlert(context, message, "TRANSACTION RESULT");
			}else{
				if(!brt.isCash()){
					showPaymentActivityAlert(context, brt.getTransactionResult(), "TRANSACTION RESULT");
				}else{
					brt = null;
					creditTrans = false;
					clearPaymentFields();
					shoppingCart.emptyCart();
					CategoryButtonManager.getInstance().clearButtons();
					PaymentActivity.this.finish();
					Intent i =new Intent(this,ProductMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			}
		}catch(Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this);
			er.sendReport();
		}
	}

	/**
	 * Print task callback. A non-null message is a printer error: it is shown and nothing is
	 * handed over, so the confirmation dialogs and cart stay for another try. On success the
	 * confirmation dialogs close, and handleTransaction's result decides between finishing and the
	 * retry alert.
	 */
	@Override
	public void postPrinting(String message) {
		try{
			logger.method_entry_trace();

			if(pid != null){
				pid.dismiss();
			}

			if(message != null){
				AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("PRINTER ERROR").setMessage(message)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).create();
				alertDialog.show();
			}else {
				if (scd != null) {
					scd.dismiss();
				}
				scd = null;
                if(ccd != null) {
                    ccd.dismiss();
                }
                ccd = null;
				finishSaleOrOfferRetry(transHandler.handleTransaction(brt, transService));
			}
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

    /**
     * Checks a swipe in order: readable track, not expired, not on the declined list, usable bank
     * card, and then not an unusable card. Each failure shows its own alert. Only a card that
     * passes all checks fills the fields, picks the icon and swaps the cash buttons for credit,
     * tips and tab. Any exception is only logged.
     */
    private void processCardData(String cardData) {
        try {
            logger.method_entry_trace();
            logger.debug(null, "\n********************************\n   PROCESS CARD ENTRY   \n*****************************");
            epd = new EncryptedPaymentData(cardData);

            if (!epd.goodCardRead()){
                GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP","CARD ERROR");
            }else if(epd.hasCardExpired() ){
                GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD ERROR");
            }else if(declinedCardService.isEPDDeclined(epd.toXMLString())){
                GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + epd.getDisplayNumber() + "\n" + epd.getExpirationMonth() + "/" + epd.getExpirationYear(),"CARD DECLINED");
            }else if (epd.canUsePaymentData() && epd.isBankCard()) {
                if(epd.unusableCard()){
                    GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER","CARD ERROR");
                }else if (epd.canUsePaymentData()) {
                    cardNumber.setText(new String(epd.getDisplayNumber()));
                    // The name is shown as "last, first".
                    cardName.setText(new String(epd.getLastName() + ", " + epd.getFirstName()));
                    cardExpiryYear.setText(new String(epd.getExpirationYear()));
                    cardExpiryMonth.setText(new String(epd.getExpirationMonth()));
                    expirySlash.setVisibility(View.VISIBLE);


                    openTabs = OpenBestRingTabs.getInstance();
                    BestRingTab brTab = openTabs.getTab(epd);
                    if (brTab == null) {
                        createTabButton.setText("CREATE TAB FOR [" + epd.getLastName() + ", " + epd.getFirstName() + ", " + epd.getLastFour() + "]");
                    } else {
                        createTabButton.setText("ADD TO TAB FOR [" + brTab.getTabID() + "]");
                    }


                    creditButton.setVisibility(View.VISIBLE);
                    tip1Button.setVisibility(View.VISIBLE);
                    tip5Button.setVisibility(View.VISIBLE);
                    tip10Button.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    cashButton.setVisibility(View.INVISIBLE);
                    fastCashButton.setVisibility(View.INVISIBLE);
                    // The tab button appears only when the client allows tabs.
                    if (clientProducts.areTabsAllowed()) {
                        createTabButton.setVisibility(View.VISIBLE);
                    }

                    if (ccIcon != null) {
                        String cardType = epd.getCardType();
                        if (cardType.compareTo(EncryptedPaymentData.AMEX_CARD) == 0) {
                            ccIcon.setImageResource(R.drawable.amex_icon);
                        } else if (cardType.compareTo(EncryptedPaymentData.DISCOVER_CARD) == 0) {
                            ccIcon.setImageResource(R.drawable.discover_icon);
                        } else if (cardType.compareTo(EncryptedPaymentData.MASTER_CARD) == 0) {
                            ccIcon.setImageResource(R.drawable.mc_icon);
                        } else if (cardType.compareTo(EncryptedPaymentData.VISA_CARD) == 0) {
                            ccIcon.setImageResource(R.drawable.visa_icon);
                        }
                        ccIcon.setVisibility(View.VISIBLE);
                    }



                    Thread.sleep(200);

                    logger.debug(null, "EPD :" + epd.getLastName() + ", " + epd.getFirstName());
                    logger.debug(null, "EPD :" + epd.getDisplayNumber());
                    logger.debug(null, "EPD :" + epd.getExpirationMonth() + " / " + epd.getExpirationYear());
                }
            }else{
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD","CARD ERROR");
            }
        } catch (Exception e) {
            logger.exception(null, e);
        }
    }

	/**
	 * Redraws the list from the cart's current summaries with a new adapter. A null summary list
	 * leaves the view without an adapter.
	 */
	private void refreshCartList(){
		logger.method_entry_trace();
		cartSummary.setText("ORDER :" + shoppingCart.getCartSummary());
		scrList = shoppingCart.getItemSummaries();
		listView.removeAllViewsInLayout();
		if(scrList != null){
			ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this,R.layout.shoppingcart_listitem,scrList);
			listView.setAdapter(adapter);
		}else{
			listView.setAdapter(null);
		}
	}

	/**
	 * Forgets the card and hides every card-related control. It does not show cash or fast cash
	 * again, so callers that offer cash afterwards do that themselves.
	 */
	private void clearPaymentFields(){
		try{
			epd = null;
			cardNumber.setText("");
			cardName.setText("");
			cardExpiryMonth.setText("");
			cardExpiryYear.setText("");
			createTabButton.setText("");
			createTabButton.setVisibility(View.INVISIBLE);
			creditButton.setVisibility(View.INVISIBLE);
			tip1Button.setVisibility(View.INVISIBLE);
			tip5Button.setVisibility(View.INVISIBLE);
			tip10Button.setVisibility(View.INVISIBLE);
			tipText.setVisibility(View.INVISIBLE);
			ccIcon.setVisibility(View.INVISIBLE);
			expirySlash.setVisibility(View.INVISIBLE);

		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Picks the icon from the number's first characters, testing a leading 4, then 5, then 37,
	 * then 60. For example, "4111" matches the first test, while "3456" matches none and hides the
	 * icon.
	 */
	private void setCCIcon(String cardData){
		try{
			ccIcon.setVisibility(View.VISIBLE);
			if(cardData.indexOf("4") == 0){
				ccIcon.setImageResource(R.drawable.visa_icon);
			}else if(cardData.indexOf("5") == 0){
				ccIcon.setImageResource(R.drawable.mc_icon);
			}else if(cardData.indexOf("37") == 0){
				ccIcon.setImageResource(R.drawable.amex_icon);
			}else if(cardData.indexOf("60") == 0){
				ccIcon.setImageResource(R.drawable.discover_icon);
			}else{
				ccIcon.setVisibility(View.INVISIBLE);
			}

		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * The header shows the client name and clerk id as "name - clerk", in a text size that
	 * GeneralUtilities fits to the given bounds.
	 */
	private void setHeader(){
		try{
			logger.method_entry_trace();
			TextView tv = (TextView)findViewById(R.id.tabPaymentHeaderText);
			if( tv != null){
				String name = loginInfo.getClientName() + " - " + loginInfo.getClerkID();
				tv.setText(name);
				float tSize = GeneralUtilities.getFittingTextSize(this,name,690,10,30);
				tv.setTextSize(tSize);
			}
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * Not cancelable, so the dialog ends only through OK, which goes to this activity's
	 * onClick(DialogInterface, int).
	 */
	private void showPaymentActivityAlert(Context context, String message, String title){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK",this);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * The result must equal "SUCCESS" exactly; anything else shows the message and leaves the
	 * dialogs, cart and transaction for another try. On success all three confirmation dialogs
	 * close and the transaction is handed over.
	 */
	@Override
	public void printReceiptComplete(String result) {
		pid.dismiss();
		if(!result.equals("SUCCESS")){
			AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(context);
			printerErrorDialog.setTitle("PRINT FAILED");
			printerErrorDialog.setMessage(result);
			printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			printerErrorDialog.show();
		}else {
            if (scd != null) {
                scd.dismiss();
            }
            scd = null;

            if (ccd != null) {
                ccd.dismiss();
            }
            ccd = null;

            if(cpcd != null){
                cpcd.dismiss();
            }

            cpcd = null;

            // handleTransaction runs before isCash is checked, so it is called for cash sales too.
            // A cash sale counts as recorded even if the handler returns false: false || true
            // finishes the sale.
            finishSaleOrOfferRetry(transHandler.handleTransaction(brt, transService) || brt.isCash());
        }
	}

	/**
	 * Ends the sale once the transaction is handed over: when it was recorded, the cart is emptied,
	 * the services are unbound and the product menu comes back. Otherwise the cart and screen are
	 * kept, and the alert's OK button only clears the card fields and brings back the cash buttons,
	 * so the sale can be retried or paid another way.
	 */
	private void finishSaleOrOfferRetry(boolean recorded) {
        if (recorded) {
            brt = null;
            creditTrans = false;
            clearPaymentFields();
            shoppingCart.emptyCart();
            CategoryButtonManager.getInstance().clearButtons();

            if (transService != null) {
                unbindService(mConnection);
                transService = null;
            }

            if (swiperService != null) {
                unbindService(mConnection2);
                swiperService = null;
            }
            PaymentActivity.this.finish();
            Intent i = new Intent(this, ProductMenuActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } else {
            // Built on this activity without resetting brt; the next payment attempt builds a new
            // transaction anyway.
            AlertDialog.Builder invalidDataDialog = new AlertDialog.Builder(this);
            invalidDataDialog.setMessage("Invalid Credit Card Data");
            invalidDataDialog.setTitle("INVALID DATA");
            invalidDataDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK clears the card and shows cash again, plus fast cash when it is enabled;
                    // clearPaymentFields keeps the tip and credit buttons hidden.
                    clearPaymentFields();
                    cashButton.setVisibility(View.VISIBLE);
                    if(clientProducts.isFastCashEnabled()) {
                        fastCashButton.setVisibility(View.VISIBLE);
                    }

                }
            });
            invalidDataDialog.show();
        }
	}

	/**
	 * Closes the pid field rather than the dialog passed in, and cancels the print tasks with
	 * interruption. Nothing is handed over, and the confirmation dialogs stay open.
	 */
	@Override
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
		logger.method_entry_trace();
		this.pid.dismiss();
		if(pt != null){
			pt.cancel(true);
		}

		if(pt2 != null){
			pt2.cancel(true);
		}
	}

    /**
     * Receives the UID read from a tag, where "Fail" marks a failed read. Otherwise the UID goes
     * on the tag, the tag's wristband record is looked up in the event's RFID table and copied
     * onto it, and the card fields are cleared. The pay button appears only if a record was found,
     * the tag status is non-zero and the tag is not declined.
     */
    @Override
    public void getUIDComplete(String uid) {
        logger.method_entry_trace();
        RFIDWristbandInfo rwi = null;
        try{
            if(!uid.equals("Fail")){

                if(tag != null){
                    tag.setUID(uid);
                }


                if(tag != null){
                    String tableName = clientProducts.getEventName().toLowerCase().replaceAll(" ", "_");
                    // The table name is built as in onCreate, for example "rfid_summer_fest". A
                    // null result leads to the not-found alert below.
                    String rwiXML = rfidTagService.getRFIDWristbandInfo(uid, "rfid_" + tableName);
                    if(rwiXML != null){
                        rwi = RFIDWristbandInfo.parseFromXML(rwiXML);
                        if(rwi != null){
                            tag.setPin(rwi.getPin());
                            tag.setEmailAddress(rwi.getEmailAddress());
                            tag.setEmailFrequency(rwi.getEmailFrequency());
                            // Any non-zero declined value, such as 2, marks the tag declined; only
                            // 0 leaves it usable.
                            int i = rwi.getDeclined();
                            tag.setDeclined(i==0? false:true);
                            logger.debug(null,"PIN SET FOR TAG");
                            logger.debug(null,rwi.toString());
                        }
                    }
                }


                cardNumber.setText("");
                cardName.setText("");
                cardExpiryMonth.setText("");
                cardExpiryYear.setText("");
                createTabButton.setText("");

                expirySlash.setVisibility(View.INVISIBLE);

                // Without a record, the not-found alert shows even though the UID was read.
                if(rwi != null && tag.getStatus() != 0) {

                    if(tag != null && tag.isDeclined() == false){

                        payWithRFIDButton.setVisibility(View.VISIBLE);
                        payWithRFIDButton.setText("PAY \n\nID:" + uid);
                        payWithRFIDButton.setEnabled(true);
                        cashButton.setVisibility(View.INVISIBLE);
                        fastCashButton.setVisibility(View.INVISIBLE);
                        creditButton.setVisibility(View.INVISIBLE);
                    }else{

                        AlertDialog.Builder tagDeclinedDialog = new AlertDialog.Builder(this);
                        tagDeclinedDialog.setTitle("TRANSACTION DECLINED");
                        tagDeclinedDialog.setMessage("This transaction was declined. Please use another form of payment");
                        tagDeclinedDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        tagDeclinedDialog.show();
                    }

                }else{

                    AlertDialog.Builder tagNotFoundDialog = new AlertDialog.Builder(this);
                    tagNotFoundDialog.setTitle("TAG NOT FOUND");
                    tagNotFoundDialog.setMessage("Please register the tag");
                    tagNotFoundDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    tagNotFoundDialog.show();
                }
            }else{

                AlertDialog.Builder uidFailDialog = new AlertDialog.Builder(this);
                uidFailDialog.setTitle("TAG READ FAILURE");
                uidFailDialog.setMessage("Cannot read the tag, please check tag");
                uidFailDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                uidFailDialog.show();
            }
        }catch(Exception e){
            logger.exception(null, e);
        }
    }

    /**
     * Starts a new tag for every detected card, dropping the previous one. Only the one tag type
     * compared below goes on to a UID read, which uses the reader's configured slot number and
     * reports to getUIDComplete; other types stop here. Always returns null.
     */
    @Override
    public String getTypeComplete(String type) {
        logger.method_entry_trace();
        tag = new NFCTag();
        tag.setType(type);

        if(type.equals("Mifare")){

            GetNFCUidTask getUIDTask = new GetNFCUidTask(acsReader, NFCTag.getMifareUltralightUidCommand(), nfcReaderInfo.getSlotNum());
            getUIDTask.setListener(this);
            getUIDTask.execute("GET_UID");
        }

        return null;
    }

    /**
     * Runs the same teardown as a finished sale: the cart is emptied, both connections are unbound
     * and the product menu comes to the front.
     */
    @Override
    public void payWithRFIDComplete() {
        brt = null;
        creditTrans = false;
        clearPaymentFields();
        shoppingCart.emptyCart();
        CategoryButtonManager.getInstance().clearButtons();

        if (transService != null) {
            unbindService(mConnection);
            transService = null;
        }

        if (swiperService != null) {
            unbindService(mConnection2);
            swiperService = null;
        }
        PaymentActivity.this.finish();
        Intent i = new Intent(this, ProductMenuActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);

    }

    /**
     * Cash returns, plus fast cash when it is enabled; the credit and tip buttons are left as they
     * are.
     */
    @Override
    public void cancelRFIDMode() {
        payWithRFIDButton.setVisibility(View.INVISIBLE);
        cashButton.setVisibility(View.VISIBLE);
        if(clientProducts.isFastCashEnabled()) {
            fastCashButton.setVisibility(View.VISIBLE);
        }
    }

}
