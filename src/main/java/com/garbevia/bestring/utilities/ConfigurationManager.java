/*
 * Loads the application settings from the raw resource appconfig into a Properties table and
 * answers key lookups. One shared instance is used; setContext must be called first, since it
 * stores the context and loads the file, and getProperty only reads the table already loaded.
 * Errors are logged, never thrown.
 */
package com.garbevia.bestring.utilities;

import android.content.Context;

import com.garbevia.bestring.R;

import java.io.InputStream;
import java.util.Properties;

/** 
 * Handles all of the configuration settings for the application
 */
public class ConfigurationManager
{
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ConfigurationManager     cmInstance = null;  
    private FCSLogger                       logger = null;
    private Properties                      cmProperties = null;
    private Context                         context = null;
    /*****************************************************************************/



    /**
     * Constructor
     */
    private ConfigurationManager()
    {
        try
        {
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();
        }
        catch(Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



    /**
     * Returns Instance
     *
     * @return instance - ConfigurationManager
     */
    public static ConfigurationManager getInstance()
    {
        if(cmInstance == null)
        {
            cmInstance = new ConfigurationManager();   
        }//IF
        return cmInstance;
    }//====================================================================
    /*****************************************************************************/



    /**
     * Sets the context and loads the configuration
     *
     * @param _context - Context
     */
    public void setContext(Context _context)
    {
        try
        {
            logger.method_entry_trace();
            context = _context;
            // Calling setContext again reloads the file into a new table.
            loadConfig();
        }
        catch(Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



    /**
     * Loads the configuration file
     */
    private void loadConfig()
    {
        try
        {
            logger.method_entry_trace();
            // get input stream
            InputStream inputStream = context.getResources().openRawResource(R.raw.appconfig);
            // The table is replaced before loading, so a failed load leaves a new table holding
            // only what was read before the error.
            cmProperties = new Properties();
            cmProperties.load(inputStream);
        }
        catch(Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



    /**
     * Returns requested property
     *
     * @param key - String
     *
     * @return String - requested property value
     */
    public String getProperty(String key)
    {
        String property = null;
        try
        {
            logger.method_caller_trace();
            // A null or empty key returns null without a lookup; an unknown key also gives null,
            // and so does any key before setContext, when the null table throws and the exception
            // is logged.
            if ((key != null) && (key.length() > 0))
            {
                property = cmProperties.getProperty(key);
            }//IF
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
        return property;
    }//====================================================================
    /*****************************************************************************/
}
