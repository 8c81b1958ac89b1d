/*
 * Holds runtime settings for the app as Properties in "runtime.properties" under the app's files
 * directory, through one shared instance. setContext must be called first: it loads the file,
 * after which getProperty and setProperty work in memory and saveRuntimeData writes the settings
 * back. Every error is caught and logged, and none is thrown to the caller.
 */
package com.garbevia.bestring.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RuntimeDataManager {

	// RUNTIME PROPERTY CONSTANTS
	
	private static final String runtimeDataFileName = "runtime.properties";

	
	// VARIABLES
	private FCSLogger logger = null;
	private Properties rdmProperties = null;
	private Context context = null;
	
	private static RuntimeDataManager rdmInstance;
	
	private RuntimeDataManager (){
		try{
			logger =  FCSLogger.getInstance();
			logger.method_entry_trace();
		}catch(Exception e){
			logger.exception(null, e);
		}
	}

  public static RuntimeDataManager getInstance(){
    if (RuntimeDataManager.rdmInstance == null){
      RuntimeDataManager.rdmInstance = new RuntimeDataManager();
    }
    return RuntimeDataManager.rdmInstance;
  }
	
	public void setContext (Context _context){
		try{
			logger.method_entry_trace();
			this.context = _context;
			loadRuntimeData ();
		}catch(Exception e){
			logger.exception(null, e);
		}
	}
	
	
	/**
	 * Each call replaces the properties. If the file cannot be opened, the stream fails before a
	 * new Properties is made, so rdmProperties keeps its old value, which is null at first; later
	 * get and set calls then fail inside their catch blocks, and getProperty returns null.
	 */
	private void loadRuntimeData (){
		try{
			logger.method_entry_trace();
			File localFile = new File (context.getFilesDir(),runtimeDataFileName);
			FileInputStream inputStream = new FileInputStream(localFile);
			this.rdmProperties = new Properties ();
			logger.debug(null,"InputStream is: "+inputStream);
			this.rdmProperties.load(inputStream);
		}catch (Exception e){
			logger.exception(null, e);
		}
	}

	/**
	 * A null or empty name returns null without a lookup.
	 */
	public String getProperty (String propName){
		String propValue = null;
		try{
			logger.method_entry_trace();
			if ((propName != null) && (propName.length() > 0)){
				propValue = rdmProperties.getProperty(propName);
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
		return propValue;
	}
	
	public void setProperty (String propName, String propValue){
		try{
			logger.method_entry_trace();
			if ((propName != null) && (propValue != null)){
				rdmProperties.setProperty(propName, propValue);
			}
		}catch (Exception e){
			logger.exception(null, e);
		}
		
	}
	
	/**
	 * Replaces the whole file with all current properties, written under an empty header comment.
	 */
	public void saveRuntimeData (){
		try{
			logger.method_entry_trace();
			File localFile = new File (context.getFilesDir(),runtimeDataFileName);
			FileOutputStream outputStream = new FileOutputStream(localFile);
			logger.debug(null,"OutputStream is: "+outputStream);
			rdmProperties.save(outputStream,"");
		}catch (Exception e){
			logger.exception(null, e);
		}
	}
}
