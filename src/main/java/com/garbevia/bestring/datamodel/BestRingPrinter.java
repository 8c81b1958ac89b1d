/*
 * Prints receipts on a network receipt printer through the Epson ePOS print library and turns its
 * status bits and error codes into readable text. One shared instance holds the printer address,
 * model name, Android context and two one-element arrays that every sendData call fills with
 * status and battery results. printReceipt builds the whole receipt in a Builder, then calls
 * getPrinterStatus to probe the printer. It opens a connection and sends the job only when the
 * decoded status text lacks "OFF LINE". Problems come back as a message string instead of an
 * exception, and null means none was recorded.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.FCSLogger;

import java.io.File;

public class BestRingPrinter {
	private FCSLogger logger = null;
    private Context context = null;
	private String ipAddress = null;
	private String printerName = null;
	private String printerStatusString = null;

	/**
	 * sendData writes its status and battery results into element 0 of these arrays. getStatus and
	 * getBattery return these same arrays, so callers see whatever the latest send wrote.
	 */
	private int [] status = null;
	private int [] battery = null;
	/**
	 * Passed to every Builder this class creates; nothing here changes it from 0.
	 */
	private int language = 0;
    /**
     * Number of bits in an int, scanned one by one by getEposStatusText.
     */
    private static final int BITCNT_INT = 32;
    /**
     * Created lazily by getInstance and reused after that.
     */
    private static BestRingPrinter bestRingPrinter = null;

	/**
	 * The arrays are allocated once here, so every later sendData call writes into the same
	 * storage.
	 */
	private BestRingPrinter(){
		this.logger = FCSLogger.getInstance();
		this.status = new int[1];
		this.battery = new int[1];
	}

	public static BestRingPrinter getInstance(){
		if(BestRingPrinter.bestRingPrinter == null){
            BestRingPrinter.bestRingPrinter = new BestRingPrinter();
		}
        return BestRingPrinter.bestRingPrinter;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public int [] getStatus(){
		return this.status;
	}

	public int [] getBattery(){
		return this.battery;
	}

    /**
     * printReceipt builds logo paths from this context's files directory and passes it to
     * ExceptionReport, so set it before printing.
     */
    public void setContext(Context context){
        this.context = context;
    }

	/**
	 * Probes the printer and keeps the decoded text in printerStatusString instead of returning
	 * it. It opens a TCP connection with a 1000 ms timeout and sends an empty Builder with timeout
	 * 0, only so that status[0] is filled in.
	 */
	public void getPrinterStatus(String addr){
		Print openedPrinter = null;
		try{
			logger.method_entry_trace();
			Print printer = new Print();
			printer.openPrinter(Print.DEVTYPE_TCP, addr, Print.FALSE, 1000);
			// Non-null only while a connection is open that the finally block must still close.
			openedPrinter = printer;
            Builder builder = new Builder(printerName, language);
            printer.sendData(builder, 0, this.status, this.battery);
            printerStatusString = this.getEposStatusText(this.status[0]);
            logger.debug(null, "Printer Status : " + printerStatusString);
            // Cleared before the normal close, so the finally block does not close twice, even if
            // this close throws.
            openedPrinter = null;
            printer.closePrinter();
		}catch(EposException epe){
			// On a library error, printerStatusString is not updated and keeps the text from any
			// earlier probe.
			String msg = this.getEposExceptionText(epe.getErrorStatus());
            logger.exception(msg, epe);
		} catch (Exception e) {
            logger.exception(null, e);
            // Any other failure is also sent as a report, with placeholder clerk and client codes
            // filled in where the report has none.
            ExceptionReport er = new ExceptionReport(e, this.context);
            if(er.getClientTable() == null){
                er.setClientTable(this.getClass().getSimpleName());
            }

            if(er.getClerkCode() == null){
                er.setClerkCode("00000");
            }

            if(er.getClientCode() == null){
                er.setClientCode("0000");
            }

            er.sendReport();
        } finally {
            if(openedPrinter != null){
                try {
                    openedPrinter.closePrinter();
                } catch (EposException ce) {
                    logger.exception(this.getEposExceptionText(ce.getErrorStatus()), ce);
                }
            }
        }
	}

	/**
	 * Returns null when no step recorded a problem. Otherwise it returns the last message set, so
	 * a later failure replaces an earlier one.
	 */
	public String printReceipt(BestRingTransaction brt){
		String exceptionReport = null;
		// Set only after openPrinter succeeds, so the close further down runs only for a real
		// connection.
		Boolean printerOpened = false;
		try{
			logger.method_entry_trace();
			// A missing model name falls back to this default, and the default is kept for later
			// calls.
			if(this.printerName == null){
				this.printerName = "TM-T88V";
			}
			Builder builder = new Builder(printerName, this.language);
			builder.addTextFont(2);
			builder.addTextAlign(1);
            ClientProducts cp = ClientProducts.getInstance();
            Print printer = new Print();

            String logoName = cp.getReceiptLogo();
            // The client logo and the powered-by image are both read from receipt_logos under the
            // app's files directory, and only when a logo name is configured.
            if(logoName != null) {
                String logoFileName = this.context.getFilesDir().getPath() + File.separator + "receipt_logos" + File.separator + logoName;
                String poweredByFileName = this.context.getFilesDir().getPath() + File.separator + "receipt_logos" + File.separator + "bestringpos_receipt_logo.png";
                Bitmap b = BitmapFactory.decodeFile(logoFileName);
                Bitmap p = BitmapFactory.decodeFile(poweredByFileName);
                try {
                    // Only the leftmost 512 pixel columns are sent, so an 800-wide logo becomes
                    // 512 wide. If decodeFile returned null for a missing or unreadable file,
                    // getWidth throws, the error is caught here, and the receipt still prints
                    // without the image.
                    builder.addImage(b, 0, 0, Math.min(512, b.getWidth()), b.getHeight(), 1, 1, 0, 1.0);
                } catch (Exception e) {
                    logger.exception(null, e);
                    exceptionReport = e.getMessage();
                    ExceptionReport er = new ExceptionReport(e, this.context);
                    if (er.getClientTable() == null) {
                        er.setClientTable(this.getClass().getSimpleName());
                    }

                    if (er.getClerkCode() == null) {
                        er.setClerkCode("00000");
                    }

                    if (er.getClientCode() == null) {
                        er.setClientCode("0000");
                    }

                    er.sendReport();
                }
                builder.addFeedLine(1);
                builder.addText("Powered By:\n");
                try {
                    builder.addImage(p, 0, 0, Math.min(512, p.getWidth()), p.getHeight(), 1, 1, 0, 1.0);
                } catch (Exception e) {
                    logger.exception(null, e);
                    exceptionReport = e.getMessage();
                    ExceptionReport er = new ExceptionReport(e, this.context);
                    if (er.getClientTable() == null) {
                        er.setClientTable(this.getClass().getSimpleName());
                    }

                    if (er.getClerkCode() == null) {
                        er.setClerkCode("00000");
                    }

                    if (er.getClientCode() == null) {
                        er.setClientCode("0000");
                    }

                    er.sendReport();
                }
            }

			// Each optional header line is skipped when its value is null.
			String receiptHeader = cp.getReceiptHeader();
			if(receiptHeader != null){
				builder.addFeedLine(1);
				builder.addText(receiptHeader);
				builder.addFeedLine(1);
			}
            String addr1 = cp.getReceiptAddress1();
            if(addr1 != null){
                builder.addFeedLine(1);
                builder.addText(addr1);
            }

            String addr2 = cp.getReceiptAddress2();
            if(addr2 != null){
                builder.addFeedLine(1);
                builder.addText(addr2);
            }

            String phone = cp.getReceiptPhone();
            if(phone != null){
                builder.addFeedLine(1);
                builder.addText(phone);
            }

			builder.addFeedLine(2);

			// BestRingReceipt appends the transaction lines to the same builder, between the
			// header and the footer.
			BestRingReceipt brr = new BestRingReceipt();
			brr.buildPrintedReceipt(brt, builder);

			builder.addFeedLine(2);
            String receiptFooter = cp.getReceiptFooter();
            if(receiptFooter != null){
                builder.addTextAlign(1);
                builder.addText(receiptFooter);
                builder.addFeedLine(3);
            }
			// Everything so far is only queued in the builder; nothing reaches the printer until
			// sendData.
			builder.addCut(1);
			try{
				// The probe runs first because the branch below decides from its text. If the
				// probe fails, the text left from an earlier call is used.
				this.getPrinterStatus(this.ipAddress);
				// Null only when no probe has ever succeeded. An empty string keeps indexOf from
				// failing and falls through to sending.
				if(this.printerStatusString == null){
					this.printerStatusString = "";
				}
                // Status text such as "\tOFF LINE\n\tPAPER OUT" yields "PRINTER OFF LINE, PAPER
                // OUT". When both paper bits are set, only PAPER OUT is added.
                if(this.printerStatusString.indexOf("OFF LINE") > -1) {
					exceptionReport = "PRINTER OFF LINE";
					if(printerStatusString.indexOf("PAPER LOW") > -1 && printerStatusString.indexOf("PAPER OUT") > -1){
						exceptionReport = exceptionReport.concat(", PAPER OUT");
					}
					if(printerStatusString.indexOf("PAPER LOW") > -1 && printerStatusString.indexOf("PAPER OUT") == -1){
						exceptionReport = exceptionReport.concat(", PAPER LOW");
					}
					if(printerStatusString.indexOf("PAPER LOW") == -1 && printerStatusString.indexOf("PAPER OUT") > -1){
						exceptionReport = exceptionReport.concat(", PAPER OUT");
					}
					if(printerStatusString.indexOf("COVER OPEN") > -1){
						exceptionReport = exceptionReport.concat(", COVER OPEN");
					}
				}else {
					// Opened without an explicit timeout, and the job is given up to 30000 ms to
					// send.
					printer.openPrinter(Print.DEVTYPE_TCP, this.ipAddress);
					printerOpened = true;
					printer.sendData(builder, 30000, this.status, this.battery);
				}
			}catch(EposException epe){
				int errorStatus = epe.getErrorStatus();
				String exception = this.getEposExceptionText(errorStatus);
				logger.exception(exception, epe);
				// Open and send errors are handled the same way as an off-line status. The extra
				// paper and cover notes come from the last probe's text, which is non-null by this
				// point.
				if(exception.indexOf("OFF LINE") > -1){
					exceptionReport = "PRINTER OFF LINE";
					if(printerStatusString.indexOf("PAPER LOW") > -1 && printerStatusString.indexOf("PAPER OUT") > -1){
						exceptionReport = exceptionReport.concat(", PAPER OUT");
					}
					if(printerStatusString.indexOf("PAPER LOW") > -1 && printerStatusString.indexOf("PAPER OUT") == -1){
						exceptionReport = exceptionReport.concat(", PAPER LOW");
					}
					if(printerStatusString.indexOf("PAPER LOW") == -1 && printerStatusString.indexOf("PAPER OUT") > -1){
						exceptionReport = exceptionReport.concat(", PAPER OUT");
					}
					if(printerStatusString.indexOf("COVER OPEN") > -1){
						exceptionReport = exceptionReport.concat(", COVER OPEN");
					}
				}else {
					// Other send errors combine the error text with the probe text, for example
					// "TIMEOUT : PRINTER BUSY, " followed by the status lines.
					exceptionReport = exception + ", " + printerStatusString;
				}
			}
			// Reached even after a send failure, because the inner catch does not rethrow, so an
			// opened connection is still closed.
			if (printerOpened) {
				printer.closePrinter();
			}
		}catch(EposException epe){
			int errorStatus = epe.getErrorStatus();
			String msg = this.getEposExceptionText(errorStatus);
			logger.exception(msg, epe);
			// If the failure happened before any probe, printerStatusString may still be null and
			// is appended as "null".
			exceptionReport = msg + ", " + printerStatusString;

		} catch (Exception e) {
			logger.exception(null, e);
            exceptionReport = e.getMessage();
            ExceptionReport er = new ExceptionReport(e, this.context);
            if(er.getClientTable() == null){
                er.setClientTable(this.getClass().getSimpleName());
            }

            if(er.getClerkCode() == null){
                er.setClerkCode("00000");
            }

            if(er.getClientCode() == null){
                er.setClientCode("0000");
            }

            er.sendReport();
		}
		return exceptionReport;
	}

	/**
	 * Maps an ePOS error code to a fixed message, and unknown codes to their decimal text. The
	 * "OFF LINE" in ERR_OFF_LINE's text is what printReceipt matches on.
	 */
	private String getEposExceptionText(int state){
		String return_text = "";

		switch(state){
			case EposException.SUCCESS:
				return_text =  "SUCCESS";
				break;
			case EposException.ERR_PARAM:
				return_text = "PROGRAMMING ERROR : PARAM";
				break;
			case EposException.ERR_OPEN:
				return_text =  "UNABLE TO OPEN PRINTER";
				break;
			case EposException.ERR_CONNECT:
				return_text =  "UNABLE TO CONNECT TO PRINTER";
				break;
			case EposException.ERR_TIMEOUT:
				return_text =  "TIMEOUT : PRINTER BUSY";
				break;
			case EposException.ERR_MEMORY:
				return_text =  "PRINTER MEMORY ERROR";
				break;
			case EposException.ERR_ILLEGAL:
				return_text =  "PROGRAMMING ERROR : ILLEGAL";
				break;
			case EposException.ERR_PROCESSING:
				return_text =  "PRINTER PROCESSING ERROR";
				break;
			case EposException.ERR_UNSUPPORTED:
				return_text =  "PROGRAMMING ERROR : UNSUPPORTED";
				break;
			case EposException.ERR_OFF_LINE:
				return_text =  "PRINTER OFF LINE";
				break;
			case EposException.ERR_FAILURE:
				return_text =  "PRINTER FAILURE";
				break;
			default:
				return_text = String.format("%d", state);
				break;
		}
		return return_text;
	}

	// Builds one tab-indented line per status bit that is set
	private String getEposStatusText(int status){
		String return_text = "";
		String msg = "";
		// Bits are tested from lowest to highest, so messages appear in bit order. For example, a
		// status with the off-line and receipt-end bits set gives "\tOFF LINE\n\tPAPER OUT".
		for(int n = 0; n < BITCNT_INT; n++) {
			// At n = 31 the mask is negative, but it still tests only the top bit.
			int bit = 1 << n;
			if((bit & status) != 0) {
				msg = "";
				switch(bit) {
					case Print.ASB_NO_RESPONSE:
						msg = "NO RESPONSE FROM PRINTER";
						break;
					case Print.ASB_PRINT_SUCCESS:
						msg = "PRINT SUCCESS";
						break;
					case Print.ASB_DRAWER_KICK:
						msg = "DRAWER KICK";
						break;
					case Print.ASB_OFF_LINE:
						msg = "OFF LINE";
						break;
					case Print.ASB_COVER_OPEN:
						msg = "COVER OPEN";
						break;
					case Print.ASB_PAPER_FEED:
						msg = "PAPER FEED";
						break;
					case Print.ASB_WAIT_ON_LINE:
						msg = "WAIT ON LINE";
						break;
					case Print.ASB_PANEL_SWITCH:
						msg = "PANEL SWITCH";
						break;
					case Print.ASB_MECHANICAL_ERR:
						msg = "MECHANICAL ERROR";
						break;
					case Print.ASB_AUTOCUTTER_ERR:
						msg = "AUTOCUTTER ERROR";
						break;
					case Print.ASB_UNRECOVER_ERR:
						msg = "UNRECOVERABLE ERROR";
						break;
					case Print.ASB_AUTORECOVER_ERR:
						msg = "AUTORECOVER ERROR";
						break;
					case Print.ASB_RECEIPT_NEAR_END:
						msg = "PAPER LOW";
						break;
					case Print.ASB_RECEIPT_END:
						msg = "PAPER OUT";
						break;
					case 16777216:
						// this bit is not reported
						break;
					default:
						// Set bits with no named case are listed by their decimal value, for
						// example "4096".
						msg = String.format("%d", bit);
						break;
				}
				// Blank messages are dropped, and a newline is added only between entries, never
				// at the end.
				if(!msg.isEmpty()) {
					if(!return_text.isEmpty()) {
						return_text = return_text.concat("\n");
					}
					return_text = return_text.concat("\t" + msg);
				}
			}
		}
		return return_text;
	}

}
