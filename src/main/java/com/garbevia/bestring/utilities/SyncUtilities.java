/*
 * Copies each raw resource once into the app's private files directory, naming it after its
 * resource field plus ".properties" for "config" and "runtime" or ".xml" otherwise. Files already
 * present are skipped, and new copies get a modification time of epoch zero.
 */
package com.garbevia.bestring.utilities;

import android.content.Context;

import com.garbevia.bestring.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Date;

public class SyncUtilities {
	private static FCSLogger logger;

	public static void copyRawFilesToAppDir(Context context) {
		logger = FCSLogger.getInstance();
		// Each public field of R.raw holds one raw resource id, read below with getInt.
		Field[] fields =  R.raw.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			logger.debug(null, "Raw Asset: " + fields[i].getName());
			int fieldId = -1;
			try {
				fieldId = fields[i].getInt(fields[i]);
			} catch (Exception e) {
				logger.error(null, e.getMessage());
			}
			// We're going to create an InputStream to suck over our configuration files.
			String extension = ".xml";
			// Exact name match, so "config" becomes "config.properties".
			if (fields[i].getName().compareTo("config") == 0) {
				extension = ".properties";
			}
			if (fields[i].getName().compareTo("runtime") == 0) {
				extension = ".properties";
			}
			String filename = fields[i].getName() + extension;
			InputStreamReader input = new InputStreamReader(context.getResources().openRawResource(fieldId));
			BufferedReader reader = new BufferedReader(input);
			BufferedWriter writer = null;
			File comp = null;
			try {
				comp = new File(context.getFilesDir(), filename);
				// Copying only when absent keeps any existing file on later runs.
				if (!comp.exists()) {
					writer = new BufferedWriter(new FileWriter(comp));
					while (true) {
						String line = reader.readLine();
						if (line == null) break;
						// Line-by-line copy rewrites each line ending with the platform separator
						// from newLine.
						writer.write(line);
						writer.newLine();
					}
					reader.close();
					comp.setLastModified((new Date(0)).getTime());
					logger.debug(null, "Copied to :" + comp.getAbsolutePath());
				}

			} catch (IOException e) {
				logger.error(null,e.getMessage());
			} finally {
				if (writer != null) {
					try {
						writer.close();
						// Reset again after close, because close flushes buffered text and can
						// change the modification time.
						comp.setLastModified((new Date(0)).getTime());
					} catch (IOException ee) {
						logger.error(null,ee.getMessage());
					}
				}
			}
		}
	}
}
