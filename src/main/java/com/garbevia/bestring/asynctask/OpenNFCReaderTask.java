/*
 * Opens the given Reader off the UI thread: doInBackground opens it on the first USB device and,
 * only on success, registers it with the NFCReaderInfo singleton. Any failure is returned as the
 * result, and onPostExecute, on the UI thread, logs either that exception or the reader's name.
 */
package com.garbevia.bestring.asynctask;

import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.datamodel.NFCReaderInfo;
import com.garbevia.bestring.utilities.FCSLogger;

/**
 * This class is to open the NFC reader on the USB device it was found on, on a task that is
 * not going to be executed on the UI thread. Once open, the reader is the one NFCReaderInfo hands
 * to the payment screen.
 * */
public class OpenNFCReaderTask extends AsyncTask<UsbDevice, Void, Exception>
{
	/**
	 * The reader passed to the constructor; the same object is opened and registered.
	 */
	Reader 		nfcReader	= null;
	FCSLogger	logger 		= null;

    /**
     * 
     * @param Reader 	reader		the NFC reader
     */
	public OpenNFCReaderTask(Reader reader)
	{
		nfcReader 	= reader;
		logger 		= FCSLogger.getInstance();
	}

	/**
	 * Opens the reader on the first device given. A failure, such as a device that is not a
	 * supported reader or has no permission, is returned rather than thrown.
	 */
	@Override
	protected Exception doInBackground(UsbDevice... devices)
	{
		Exception result = null;

		try
		{
			logger.method_entry_trace();
			// Only the first device is used; with none, the index error is caught below and
			// returned like any other failure.
			nfcReader.open(devices[0]);
			// Reached only when open did not throw, so NFCReaderInfo is never handed a reader
			// whose open failed.
			NFCReaderInfo.getInstance().setReader(nfcReader);
		}
		catch(Exception e)
		{
			// Every exception, including one from the logger or from setReader, becomes the task's
			// result instead of propagating.
			result = e;
		}

		return result;
	}

	/**
	 * The outcome is only logged; the screens find out from the reader itself whether it is open.
	 */
	@Override
	protected void onPostExecute(Exception result)
	{
		if (result != null)
		{
			logger.exception(null, result);
		}
		else
		{
			// getReaderName is read from the reader that has just been opened.
			logger.debug(null, "NFC reader opened: " + nfcReader.getReaderName());
		}
	}
}
