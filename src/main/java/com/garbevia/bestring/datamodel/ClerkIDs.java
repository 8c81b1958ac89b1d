package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * ClerkIDs ~ singleton class that holds the clerk id list and validates
 * clerk ids.
 *
 */
public class ClerkIDs
{
	private static ClerkIDs clerkIDsInstance = null;
	
	private ArrayList<String> clerkIDList = null;
	
	private Context context = null;
	
	private FCSLogger logger = null;
	
	/**
	 * Default constructor.
	 */
	private ClerkIDs()
	{
		logger = FCSLogger.getInstance();	
	}
	
	/**
	 * Instance creation/access method.
	 * 
	 * @return Instance reference to this object.
	 */
	public static ClerkIDs getInstance()
	{
		// The first call creates the instance. Later calls return the same object.
		if (clerkIDsInstance == null)
		{
			clerkIDsInstance = new ClerkIDs();
		}
		
		return clerkIDsInstance;
	}
	
	/**
	 * Initialize object with android context.
	 * 
	 * @param newContext Android application context.
	 */
	public void init(Context newContext)
	{
		// Must be called before parseFromXMLFile, which needs the context to find the file.
		context = newContext;
	}
	
	/**
	 * Check if a clerk id is valid.  Valid means that it follows these rules.
	 * 
	 * 1) Length is getIDLength()
	 * 2) Characters 2-3 (bar code) are a number between 1 and 99 inclusive.
	 * 3) Characters 4-5 (clerk code) are a number between 1 and 99 inclusive.
	 *
	 * @param cid Clerk id to check.
	 * @return True if the clerk id is valid.
	 */
	public boolean isClerkIDValid(String cid)
	{
		boolean valid = false;
		
		try
		{
			// The first character is never checked. For example, "A0512" gives bar code 5 and
			// clerk code 12, so it is valid.
			if (cid.length() == getIDLength())
			{
				String barCode = cid.substring(1, 3);
				String clerkCode = cid.substring(3, 5);

				// Non-numeric digits throw. A null cid also throws. The exception is logged and
				// the method returns false.
				int barCodeVal = Integer.valueOf(barCode);
				int clerkCodeVal = Integer.valueOf(clerkCode);
				
				// "00" parses to 0 and fails this check.
				if (barCodeVal > 0 && barCodeVal < 100)
				{
					if (clerkCodeVal > 0 && clerkCodeVal < 100)
					{
						valid = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.exception(null, e);
		}
		
		
		return valid;
	}
	
	/**
	 * Get ID length.
	 * 
	 * @return ID length.
	 */
	public int getIDLength()
	{
		return 5;
	}
	
	/*
	 * Parse values from local xml file.
	 */
	private void parseFromXMLFile()
	{
		try
		{
			// getFileStreamPath resolves clerk_ids.xml in the app's private files directory.
			File localFile = context.getFileStreamPath("clerk_ids.xml");
			
			// Print the local clerk id file path for debug purposes.
			
			logger.debug(null, localFile.getAbsolutePath());
			
			StringBuilder mlSB = new StringBuilder();
			
			BufferedReader reader = new BufferedReader(new FileReader(localFile));
			
			String line = null;
			boolean done = false;
			
			while (!done)
			{
				line = reader.readLine();
				
				if (line != null)
				{
					// readLine strips line endings, so a newline is put back after each line.
					mlSB.append(line + "\n");
				}
				else
				{
					done = true;
				}
			}
			
			reader.close();
			
			String mlString = mlSB.toString();
			
			XMLParser parser = XMLParser.getInstance();
			
			// ClerkID values are read only from inside the ClerkIDs element.
			String clerkList = parser.getTagValue("ClerkIDs", mlString, true);
			
			clerkIDList = parser.getTagValues("ClerkID", clerkList, true);
		}
		catch (Exception e)
		{
			// On any failure, clerkIDList keeps its previous value.
			logger.exception(null, e);
		}
	}
}
