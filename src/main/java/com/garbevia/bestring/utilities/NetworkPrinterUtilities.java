/*
 * Finds network receipt printers, asks each one for its model name and status, and shows them in a
 * selection dialog. findPrinters shows a progress dialog and starts an UpdatePrinterListTask. The
 * task hands its addresses to printerListUpdate, which stops discovery, then for each address
 * calls getPrinterName (a raw TCP query whose reply is parsed by receiveResponse and
 * analyzeResponse) and getPrinterStatus (an ePOS status read decoded by getEposStatusText). The
 * fields printerName, fontName and status carry results between these calls, so the work for each
 * address must run in order, one address at a time. Cancelling the progress dialog stops discovery
 * and cancels the task; errors are logged, and in most methods they are also sent as an
 * ExceptionReport.
 */
package com.garbevia.bestring.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.epson.epsonio.EpsonIo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.garbevia.bestring.R;
import com.garbevia.bestring.asynctask.UpdatePrinterListTask;
import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.UpdatePrinterListTaskListener;
import com.garbevia.bestring.userinterface.PrinterSelectionDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class NetworkPrinterUtilities implements UpdatePrinterListTaskListener, DialogInterface.OnCancelListener, ProgressIndicatorDialogListener{
	/**
	 * Each reply segment read by analyzeResponse must start with this byte and end at
	 * RESPONSE_TERMINAL; the reply holds two such segments.
	 */
	private static final int RESPONSE_HEADER = 0x5F;
	/**
	 * Size of the reply buffer; receiveResponse stops reading once this many bytes have arrived.
	 */
	private static final int RESPONSE_MAXBYTE = 128;
	private static final int RESPONSE_TERMINAL = 0x00;

	/**
	 * Number of status bits scanned by getEposStatusText: 32, one for each bit of an int.
	 */
	private static final int BITCNT_INT = Integer.SIZE;

	/**
	 * Milliseconds allowed for the query write, and the total time allowed for reading the whole
	 * reply rather than for each read.
	 */
	private static final int SEND_RESPONSE_TIMEOUT = 2000;

	/**
	 * Query bytes that getPrinterName writes to the port; the reply is parsed by analyzeResponse.
	 */
	private static final byte CMD_ESDPOS[] = { 0x1b, 0x3d, 0x01, 0x1d, 0x49, 0x45, 0x1d, 0x49, 0x43, };

	private FCSLogger logger = null;
	private String fontName = null;
	/**
	 * Shared model name: analyzeResponse sets it, getPrinterName returns it, getPrinterStatus
	 * builds its Builder with it, and printerListUpdate resets it for each address.
	 */
	private String printerName = null;
	/**
	 * Language passed to the Builder; nothing in this class changes it from 0.
	 */
	private int language = 0;

	/**
	 * One-element arrays, because sendData writes its results into element 0 of the arrays it is
	 * given.
	 */
	private int[] status = null;
	private int[] battery = null;

	private Context context = null;

	/**
	 * Both dialog references are kept so that onCancel can tell, by reference, which dialog was
	 * cancelled.
	 */
	private ProgressIndicatorDialog pid = null;
	private PrinterSelectionDialog psd = null;
	
	private UpdatePrinterListTask uplTask = null;
	
	
	public NetworkPrinterUtilities (Context context){
		logger = FCSLogger.getInstance();

		this.context = context;
		this.status= new int[1];
		this.battery = new int[1];
	}

	/**
	 * Results arrive later in printerListUpdate, which dismisses this progress dialog. If setup
	 * fails, the exception is logged and reported, with default table, clerk and client values
	 * filled in only where the report left them null.
	 */
	public void findPrinters(){
		try{
			logger.method_entry_trace();
			
			pid = new ProgressIndicatorDialog(context);
			TextView pidDescript = (TextView)pid.findViewById(R.id.progressIndicatorDescript) ;
			pidDescript.setText("Looking For Printers");
			pid.setProgressIndicatorDialogListener(this);
			pid.setCanceledOnTouchOutside(true);
			pid.setOnCancelListener(this);
			pid.show();
			
			uplTask = new UpdatePrinterListTask (context);
			uplTask.setListener(this);
			uplTask.execute(new String[]{"printers"});
			
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e,context);
			if ((er.getClientTable() == null)){ //Check to see if the developer sent in a client table.
				er.setClientTable(this.getClass().getSimpleName()); //Didn't have a client table, use This java file name.
			}
			if (er.getClerkCode() == null)
				er.setClerkCode("00000");
			if (er.getClientCode() == null)
				er.setClientCode("0000");

			er.sendReport();
		}
}
		
	/**
	 * Can run more than once per search, both after results arrive and on cancel. An ERR_ILLEGAL
	 * status is dropped without logging; any other EpsonIoException is logged with its status name
	 * as the tag.
	 */
	public void stopFinding () {
		try{
			logger.method_entry_trace();
			Finder.stop();
		} catch (EpsonIoException eie) {
			int epsonExCode = eie.getStatus();
			String epsonEx = getEpsonIoExceptionText (epsonExCode);
			if (eie.getStatus() != EpsonIoException.ERR_ILLEGAL)
				logger.exception(epsonEx, eie);			
		} catch(Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e,context);
			if ((er.getClientTable() == null)){ //Check to see if the developer sent in a client table.
				er.setClientTable(this.getClass().getSimpleName()); //Didn't have a client table, use This java file name.
			}
			if (er.getClerkCode() == null)
				er.setClerkCode("00000");
			if (er.getClientCode() == null)
				er.setClientCode("0000");

			er.sendReport();
		}
	}
	
	/**
	 * Does nothing when findPrinters has never run; otherwise it cancels the task with
	 * interruption allowed.
	 */
	public void cancelUpdateList(){
		try{
			logger.method_entry_trace();
			if (uplTask != null)
				uplTask.cancel(true);
		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e,context);
			if ((er.getClientTable() == null)){ //Check to see if the developer sent in a client table.
				er.setClientTable(this.getClass().getSimpleName()); //Didn't have a client table, use This java file name.
			}
			if (er.getClerkCode() == null)
				er.setClerkCode("00000");
			if (er.getClientCode() == null)
				er.setClientCode("0000");

			er.sendReport();
		}
		
	}

	/**
	 * Returns the printerName field rather than a local value, so when the reply times out or
	 * cannot be parsed, the result is whatever the field held before; printerListUpdate clears the
	 * field first for that reason.
	 */
	public String getPrinterName (String address)
	{
		try {
			logger.method_entry_trace();

			logger.debug(null, "Address :"+address);

			EpsonIo port = new EpsonIo();

			// 257 selects the TCP device type
			port.open(257, address, null);
			port.write(CMD_ESDPOS, 0, CMD_ESDPOS.length, SEND_RESPONSE_TIMEOUT );

			// A read timeout returns here quietly, leaving printerName unchanged; only other I/O
			// errors reach the catch.
			receiveResponse(port);

			port.close();

		} catch (Exception e) {
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e,context);
			if ((er.getClientTable() == null)){ //Check to see if the developer sent in a client table.
				er.setClientTable(this.getClass().getSimpleName()); //Didn't have a client table, use This java file name.
			}
			if (er.getClerkCode() == null)
				er.setClerkCode("00000");
			if (er.getClientCode() == null)
				er.setClientCode("0000");

			er.sendReport();
		}


		return printerName;


	}
	
	/**
	 * Returns the decoded status text, or the exception name or message on failure. As a side
	 * effect it stores the fallback model name in printerName when that field is null.
	 */
	public String getPrinterStatus (String addr) {
		String rc = null;
		try{
			logger.method_entry_trace();

			if (printerName == null){
				printerName = "TM-T88V";
			}
			Print printer = new Print();
			Builder builder = new Builder(printerName, language);
			
			// Reset so that a failed open leaves 0, which decodes to an empty string, instead of
			// the previous printer's status.
			status[0] = 0;
			try{
				printer.openPrinter(Print.DEVTYPE_TCP, addr, Print.FALSE, 1000);
				// An empty builder is sent; only the status and battery results it fills in are
				// used.
				printer.sendData(builder, 0,status,battery);
			} catch (EposException epe){
				int eposExCode = epe.getErrorStatus();
				String eposEx = getEposExceptionText (eposExCode);
				logger.exception(eposEx, epe);
			}
			rc = getEposStatusText(status[0]);
			logger.debug(null, "Printer Status : "+rc);
			// An EposException here goes to the outer catch, which replaces rc with the exception
			// name.
			printer.closePrinter();

		} catch (EposException epe){
			int eposExCode = epe.getErrorStatus();
			String eposEx = getEposExceptionText (eposExCode);
			rc = eposEx;
			logger.exception(eposEx, epe);
		}catch (Exception e){
			logger.exception(null, e);
			rc = e.getMessage();
			ExceptionReport er = new ExceptionReport(e,context);
			if ((er.getClientTable() == null)){ //Check to see if the developer sent in a client table.
				er.setClientTable(this.getClass().getSimpleName()); //Didn't have a client table, use This java file name.
			}
			if (er.getClerkCode() == null)
				er.setClerkCode("00000");
			if (er.getClientCode() == null)
				er.setClientCode("0000");

			er.sendReport();
		}
		return rc;
	}


	/**
	 * A null address array shows no dialog, while an empty array shows an empty selection list.
	 * Status text is mapped by substring: for example, a pStat of DRAWER_KICK plus
	 * RECEIPT_NEAR_END gives "READY, PAPER LOW". When no flag matches, the printer's status stays
	 * null.
	 */
	@Override
	public void printerListUpdate(String[] printerAddrs) {
		try{
			logger.method_entry_trace();
			pid.dismiss();
			stopFinding();
			
			if (printerAddrs != null){
				ArrayList<ReceiptPrinter> rpList = new ArrayList<ReceiptPrinter>();
				for (String addr : printerAddrs){
					// Cleared so that a printer whose reply is not parsed does not inherit the
					// previous address's name.
					printerName = null;
					getPrinterName (addr);
					if (printerName == null){
						printerName = "TM-T88V";
					}
					logger.debug(null,"PRINTER NAME : "+printerName);
					String pStat = getPrinterStatus(addr);

					String dispStat = null;
					// Matching is by substring on getEposStatusText output. OFF_LINE is checked
					// after DRAWER_KICK and replaces it. Later checks append to the text set here, or
					// start it when neither set it.
					if (pStat.indexOf("DRAWER_KICK") > -1){
						dispStat = "READY";
					}
					if (pStat.indexOf("OFF_LINE") > -1){
						dispStat = "PRINTER OFF LINE";
					}
					if ((pStat.indexOf("RECEIPT_NEAR_END") > -1) && (pStat.indexOf("RECEIPT_END") > -1)){
						dispStat = (dispStat == null) ? "PAPER OUT" : dispStat.concat(", PAPER OUT");
					}
					if ((pStat.indexOf("RECEIPT_NEAR_END") > -1) && (pStat.indexOf("RECEIPT_END") == -1)){
						dispStat = (dispStat == null) ? "PAPER LOW" : dispStat.concat(", PAPER LOW");
					}
					if ((pStat.indexOf("RECEIPT_NEAR_END") == -1) && (pStat.indexOf("RECEIPT_END") > -1)){
						dispStat = (dispStat == null) ? "PAPER OUT" : dispStat.concat(", PAPER OUT");
					}
					if (pStat.indexOf("COVER_OPEN") > -1){
						dispStat = (dispStat == null) ? "COVER OPEN" : dispStat.concat(", COVER OPEN");
					}
					logger.debug(null,"PRINTER STATUS : "+pStat);
					ReceiptPrinter rp = new ReceiptPrinter();
					rp.setIpAddress(addr);
					rp.setPrinterModel(new String (printerName));
					rp.setPrinterStatus(dispStat);
					rpList.add(rp);
				}
				psd = new PrinterSelectionDialog(context, rpList);
				psd.setOnCancelListener(this);
				psd.show();
			}



		}catch (Exception e){
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e,context);
			if ((er.getClientTable() == null)){ //Check to see if the developer sent in a client table.
				er.setClientTable(this.getClass().getSimpleName()); //Didn't have a client table, use This java file name.
			}
			if (er.getClerkCode() == null)
				er.setClerkCode("00000");
			if (er.getClientCode() == null)
				er.setClientCode("0000");

			er.sendReport();
		}


	}

	/**
	 * Cancelling the selection dialog only logs a message; cancelling the progress dialog also
	 * stops discovery and the task.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		try{
			logger.method_entry_trace();
			
			if (dialog == psd){
				logger.debug(null,"PRINTER SELECTION CANCELLED");
			}
			if (dialog == pid){
				stopFinding();
				cancelUpdateList();
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
		
	}

	/**
	 * Reads until the buffer is full, the 2000 ms budget runs out, or analyzeResponse finds both
	 * segments. Each read gets the remaining time as its timeout: for example, after 1500 ms have
	 * passed, the next read waits at most 500 ms.
	 */
	private void receiveResponse(EpsonIo port) throws EpsonIoException {
		byte[] receiveBuffer = new byte[RESPONSE_MAXBYTE];
		int receiveCurrent = 0;
		long starttime = System.currentTimeMillis();

		while (receiveCurrent < receiveBuffer.length) {
			long readTimeout = SEND_RESPONSE_TIMEOUT
					- (System.currentTimeMillis() - starttime);

			if (readTimeout < 0) {
				// Timeout
				break;
			}

			int sizeRead = 0;

			try {
				sizeRead = port.read(receiveBuffer, receiveCurrent,
						receiveBuffer.length - receiveCurrent, (int) readTimeout);
			} catch (EpsonIoException e) {
				if (e.getStatus() == EpsonIoException.ERR_TIMEOUT) {
					break;
				} else {
					throw e;
				}
			}

			receiveCurrent += sizeRead;

			if (analyzeResponse(receiveBuffer, receiveCurrent)) {
				break;
			}
		}

		return;
	}

	/**
	 * Parses from offset 0 each time it is called, expecting header, ASCII text, terminator, twice
	 * in a row. For example, 5F 'A' 00 5F 'B' 'C' 00 gives font "A" and printer "BC". A partial
	 * reply returns false so that more bytes are read. Both fields are written only when both
	 * segments are found, and they are trimmed.
	 */
	private boolean analyzeResponse(byte[] buffer, int bufferlen) {
		String responseFontName = null;
		String responsePrinterName = null;

		int currentPos = 0;

		while ((responseFontName == null || responsePrinterName == null)) {
			if (buffer[currentPos] != RESPONSE_HEADER) {
				return false;
			}

			int endPos;
			for (endPos = currentPos + 1; endPos < bufferlen; endPos++) {
				if (buffer[endPos] == RESPONSE_TERMINAL) {
					break;
				}
			}
			if (endPos >= bufferlen) {
				return false;
			}

			String responseString;
			try {
				responseString = new String(buffer, currentPos + 1, endPos
						- currentPos - 1, "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				return false;
			}

			if (responseFontName == null) {
				responseFontName = responseString;
			} else {
				responsePrinterName = responseString;
			}

			currentPos = endPos + 1;
		}

		fontName = responseFontName.trim();
		printerName = responsePrinterName.trim();

		return true;
	}


	/**
	 * Maps an EpsonIoException status to its constant name; unknown codes come back as their
	 * decimal value.
	 */
	private static String getEpsonIoExceptionText (int state) {
		String msg = "";

		switch (state) {
		case EpsonIoException.SUCCESS:
			msg = "SUCCESS";
			break;
		case EpsonIoException.ERR_PARAM:
			msg = "ERR_PARAM";
			break;
		case EpsonIoException.ERR_OPEN:
			msg = "ERR_OPEN";
			break;
		case EpsonIoException.ERR_CONNECT:
			msg = "ERR_CONNECT";
			break;
		case EpsonIoException.ERR_TIMEOUT:
			msg = "ERR_TIMEOUT";
			break;
		case EpsonIoException.ERR_MEMORY:
			msg = "ERR_MEMORY";
			break;
		case EpsonIoException.ERR_ILLEGAL:
			msg = "ERR_ILLEGAL";
			break;
		case EpsonIoException.ERR_PROCESSING:
			msg = "ERR_PROCESSING";
			break;
		case EpsonIoException.ERR_FAILURE:
			msg = "ERR_FAILURE";
			break;
		default:
			msg = String.format("%d", state);
			break;
		}

		return msg;

	}

	/**
	 * Names each set bit, from low to high, as a tab-prefixed line, and joins the lines with
	 * newlines; 0 gives an empty string. printerListUpdate matches these names as substrings, so
	 * they must not change.
	 */
	private static String getEposStatusText(int status) {
		String text = "";

		for (int num = 0; num < BITCNT_INT; ++num) {
			// At num 31 the shift gives Integer.MIN_VALUE; it is still tested as a bit, and if it
			// has no case it prints as a negative number.
			int bit = 0x01 << num;

			if ((status & bit) != 0) {
				String msg = "";

				switch (bit) {
				case Print.ASB_NO_RESPONSE:
					msg = "NO_RESPONSE";
					break;
				case Print.ASB_PRINT_SUCCESS:
					msg = "PRINT_SUCCESS";
					break;
				case Print.ASB_DRAWER_KICK:
					msg = "DRAWER_KICK";
					break;
				case Print.ASB_OFF_LINE:
					msg = "OFF_LINE";
					break;
				case Print.ASB_COVER_OPEN:
					msg = "COVER_OPEN";
					break;
				case Print.ASB_PAPER_FEED:
					msg = "PAPER_FEED";
					break;
				case Print.ASB_WAIT_ON_LINE:
					msg = "WAIT_ON_LINE";
					break;
				case Print.ASB_PANEL_SWITCH:
					msg = "PANEL_SWITCH";
					break;
				case Print.ASB_MECHANICAL_ERR:
					msg = "MECHANICAL_ERR";
					break;
				case Print.ASB_AUTOCUTTER_ERR:
					msg = "AUTOCUTTER_ERR";
					break;
				case Print.ASB_UNRECOVER_ERR:
					msg = "UNRECOVER_ERR";
					break;
				case Print.ASB_AUTORECOVER_ERR:
					msg = "AUTORECOVER_ERR";
					break;
				case Print.ASB_RECEIPT_NEAR_END:
					msg = "RECEIPT_NEAR_END";
					break;
				case Print.ASB_RECEIPT_END:
					msg = "RECEIPT_END";
					break;
				case 16777216:
					// This status bit is not reported
					msg = "";
					break;

				default:
					msg = String.format("%d", bit);
					break;
				}

				if (!msg.isEmpty()) {
					if (!text.isEmpty()) {
						text += "\n";
					}

					text += "\t" + msg;
				}
			}
		}

		return text;
	}

	/**
	 * Maps an EposException status to its constant name; unknown codes come back as their decimal
	 * value.
	 */
	private static String getEposExceptionText(int state) {
		String msg = "";

		switch (state) {
		case EposException.SUCCESS:
			msg = "SUCCESS";
			break;
		case EposException.ERR_PARAM:
			msg = "ERR_PARAM";
			break;
		case EposException.ERR_OPEN:
			msg = "ERR_OPEN";
			break;
		case EposException.ERR_CONNECT:
			msg = "ERR_CONNECT";
			break;
		case EposException.ERR_TIMEOUT:
			msg = "ERR_TIMEOUT";
			break;
		case EposException.ERR_MEMORY:
			msg = "ERR_MEMORY";
			break;
		case EposException.ERR_ILLEGAL:
			msg = "ERR_ILLEGAL";
			break;
		case EposException.ERR_PROCESSING:
			msg = "ERR_PROCESSING";
			break;
		case EposException.ERR_UNSUPPORTED:
			msg = "ERR_UNSUPPORTED";
			break;
		case EposException.ERR_OFF_LINE:
			msg = "ERR_OFF_LINE";
			break;
		case EposException.ERR_FAILURE:
			msg = "ERR_FAILURE";
			break;
		default:
			msg = String.format("%d", state);
			break;
		}

		return msg;
	}

	/**
	 * The cancel button path: it stops discovery, cancels the task and closes the progress dialog.
	 */
	@Override
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
		try{
			logger.method_entry_trace();
			stopFinding();
			cancelUpdateList();
			pid.dismiss();
		}catch (Exception e){
			logger.exception(null, e);
		}
		
	}

}
