/*
 * Writes a transaction to an app-private file and reports whether that worked, and also offers a
 * battery-level helper. One lazily created shared instance holds the logger, the encryption helper
 * and a Context. setContext must supply that Context before handleTransaction runs, because
 * writeTransactionToFile builds its path from it. handleTransaction delegates to
 * writeTransactionToFile, which serializes the transaction to XML, encrypts it and appends the
 * result to a file. Failures are logged and sent as an ExceptionReport instead of being thrown.
 */
package com.garbevia.bestring.transaction;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.garbevia.bestring.datamodel.ExceptionReport;
import com.garbevia.bestring.services.ITransactionService;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;

import java.io.File;
import java.io.FileOutputStream;

public class TransactionHandler 
{
	private static TransactionHandler transHandlerInstance = null;
	private FCSLogger logger = null;
	
	private Context context = null;
	private EncryptionUtilities eu =null;
	private BestRingTransaction brt = null;
	
	private TransactionHandler()
	{
		logger = FCSLogger.getInstance();
		eu = new EncryptionUtilities ();
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static TransactionHandler getInstance()
	{
		if (transHandlerInstance == null)
		{
			transHandlerInstance = new TransactionHandler ();
		}
		return transHandlerInstance;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public boolean handleTransaction(BestRingTransaction tr, ITransactionService transService)
	{
		boolean rc = false;
		
		try 
		{
			logger.method_entry_trace();
			// Uses the stored context, not a parameter. Success is judged only by a non-null
			// return, which is the XML that was written.
			String str = writeTransactionToFile(this.context, tr);
			
			if (str != null) 
			{
				rc = true;
			}
		} 
		catch (Exception e) 
		{
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this.context);
			er.sendReport();
		}
		
		return rc;
	}
	
    public void transactionHandled(String str)
    {
    }
    
    public double getBatteryLevel(Context context) 
    {
        double fraction = -1.0; // indicates unknown

        try {
            // Registering a null receiver for the battery broadcast returns its last sticky Intent
            // without subscribing to later ones.
            Intent intent = context.getApplicationContext().registerReceiver(null, 
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // Reading scale into a double makes the division fractional, so level 45 with scale
            // 100 gives 0.45 instead of integer 0.
            double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // A missing extra yields -1, so the fraction stays -1.0 unless both values are usable.
            // Requiring a positive scale also avoids dividing by zero.
            if ((level >= 0) && (scale > 0))
                fraction = level / scale;

            logger.debug(null, "Battery Status : " + fraction);
        } catch (Exception e) {
            logger.exception(null, e);
        }

        return fraction;
    }
	
	/**
	 * Returns the unencrypted XML, not the encrypted text. The result is null when
	 * toXMLString returns null or throws, or when the file cannot be written.
	 */
	public String writeTransactionToFile(Context context, BestRingTransaction t)
	{
		String trEncryptedString = null;
		String trXML = null;
		try 
		{
			trXML = t.toXMLString();
			if (trXML != null)
			{
				File transDir = context.getFileStreamPath ("transactions");
				// Files are named id_type.xml. Opening with append set to true means a second
				// write for the same id and type adds to the existing file instead of replacing
				// it.
				File localFile = new File (transDir, t.getTransactionID()+"_"+t.getTransactionType()+".xml");
				logger.debug(null, "App Trans File : " + localFile);
				FileOutputStream fos = new FileOutputStream (localFile, true);
				trEncryptedString = eu.encrypt(trXML, 2);
				logger.debug(null, "Transaction String Length : " + trEncryptedString.length());
				byte[] transBytes = new String (trEncryptedString).getBytes("UTF8");
				fos.write(transBytes);
				fos.flush();
				fos.close();
			}
		} 
		catch (Exception e) 
		{
			// Clearing trXML makes any failure after serialization, such as in encryption or file
			// I/O, return null to the caller.
			trXML = null;
			logger.exception(null, e);
			ExceptionReport er = new ExceptionReport(e, this.context);
			er.sendReport();
		}
		
		return trXML;
	}
	
}
