package com.garbevia.bestring.utilities;

import android.util.Log;

/**
 *
 * The FCSLogger is a signleton class used for logging messages
 * <p>
 * To use the class you must get an isntance of the class then set the desired logging level.
 * If no level of logging has been set the class will not output any messages.
 * <p>
 * Example:<br>
 * <pre>
 * FCSLogger fl = FCSLogger.getInstance();
 * fl.setLevel(FCSLogger.DEBUG | FCSLogger.INFO);
 * fl.debug("MY TAG", "This is a test");  or  fl.debug(null, "This is a test");
 * </pre>
 *
 */
public class FCSLogger {
	
	/**
	 * No Logging
	 */
	public static final int NONE = 0;

	/**
	 * Method tracing Logging level
	 */
	public static final int METHOD_TRACING = 1;

	/**
	 * Debug Logging level
	 */
	public static final int DEBUG = 2;

	/**
	 * Informational Logging level
	 */
	public static final int INFO = 4;

	/**
	 * Warning Logging level
	 */
	public static final int WARNING = 8;

	/**
	 * Error Logging level
	 */
	public static final int ERROR = 16;

	/**
	 * Exception Logging level
	 */
	public static final int EXCEPTION = 32;

	/**
	 * Verbose Logging level. Includes all logging levels
	 */
	public static final int VERBOSE = 63; // Include Method Tracing
	
	/**
	 * The release logging level. Excludes method tracing, debug and info levels. 
	 * It is recomended that this level only be used in "Release" code.
	 */
	public static final int RELEASE = 56; // Warning, error and exception only
	
	
	/**
	 * Created on the first getInstance call and shared after that, so a level set anywhere applies
	 * to every caller.
	 */
	private static FCSLogger loggerInstance = null;
	/**
	 * A bitmask of the constants above. It starts at NONE (0), so nothing is logged until setLevel
	 * is called.
	 */
	private int level = NONE;

	private FCSLogger(){
		
	}
	
	/**
	 * Method to get an instance of the FCSLogger class
	 * @return
	 * 		FCSLogger instance.
	 */
	public static FCSLogger getInstance(){
		if (loggerInstance == null){
			loggerInstance = new FCSLogger();
		}
		return loggerInstance;
	}
	
	/**
	 * Method to set the logging level. The parameter is an integer that must be 
	 * one of the static final members of this class.
	 * 
	 * @param level The level that the logger should operate at.
	 */
	public void setLevel(int level){
		// Any int is accepted. Each bit is tested on its own, so DEBUG | INFO (2 + 4 = 6) enables
		// exactly those two levels. Bits above EXCEPTION (32) are never tested.
		this.level = level;
	}

	/**
	 * Method to get the current logging level that is in use. The value returned will be 
	 * one of the static final members of this class.
	 * 
	 * @return The FCSLogger logging level that is in use.
	 */
	public int getLevel(){
		return level;
	}

	/**
	 * Method to send a message to the logging at error level.
	 * <p>
	 * The tag used is the application log tag, followed by " : " and the supplied tag if one is given.
	 * 
	 * @param tag
	 *            The String to use to tag the logged message.
	 * @param msg
	 *            The String containing the message that is to be logged.
	 */
	public void error(String tag, String msg){
		// Only the ERROR bit is checked. RELEASE (56 = 8 + 16 + 32) passes here, but DEBUG (2)
		// alone does not.
		if ((level & ERROR) == ERROR){
			// The final tag is the application tag, or "<app tag> : <tag>" when a tag is given.
			String fqTag = GeneralUtilities.getLogTag();
			if (tag != null)
				fqTag = fqTag +" : "+tag;

			if (msg != null)
				Log.e(fqTag, msg);
			else{
				// In a newly created Exception, frame [0] is this method and frame [1] is its
				// caller. The log line therefore names the code that passed the null message.
				Exception ex = new Exception();
				Log.e(fqTag,"NUll Message from:"+ex.getStackTrace()[1].toString());
			}
		}
	}

	/**
	 * Method to send a message to the logging at warning level.
	 * <p>
	 * The tag used is the application log tag, followed by " : " and the supplied tag if one is given.
	 * 
	 * @param tag
	 *            The String to use to tag the logged message.
	 * @param msg
	 *            The String containing the message that is to be logged.
	 */
	public void warning(String tag, String msg){
		if ((level & WARNING) == WARNING){
			String fqTag = GeneralUtilities.getLogTag();
			if (tag != null)
				fqTag = fqTag +" : "+tag;

			if (msg != null)
				Log.w(fqTag, msg);
			else{
				Exception ex = new Exception();
				Log.w(fqTag,"NUll Message from:"+ex.getStackTrace()[1].toString());
			}
		}
	}

	/**
	 * Method to send a message to the logging at info level.
	 * <p>
	 * The tag used is the application log tag, followed by " : " and the supplied tag if one is given.
	 * 
	 * @param tag
	 *            The String to use to tag the logged message.
	 * @param msg
	 *            The String containing the message that is to be logged.
	 */
	public void info(String tag, String msg){
		if ((level & INFO) == INFO){
			String fqTag = GeneralUtilities.getLogTag();
			if (tag != null)
				fqTag = fqTag +" : "+tag;

			if (msg != null)
				Log.i(fqTag, msg);
			else{
				Exception ex = new Exception();
				Log.w(fqTag,"NUll Message from:"+ex.getStackTrace()[1].toString());
			}
		}
	}

	/**
	 * Method to send a message to the logging at debug level. Debug level messages should not be used in "Release" code
	 * <p>
	 * The tag used is the application log tag, followed by " : " and the supplied tag if one is given.
	 * 
	 * @param tag
	 *            The String to use to tag the logged message.
	 * @param msg
	 *            The String containing the message that is to be logged.
	 */
	public void debug(String tag, String msg){
		if ((level & DEBUG) == DEBUG){
      String fqTag = GeneralUtilities.getLogTag();
			if (tag != null)
				fqTag = fqTag +" : "+tag;

			if (msg != null)
				Log.d(fqTag, msg);
			else{
				Exception ex = new Exception();
				Log.d(fqTag,"NUll Message from:"+ex.getStackTrace()[1].toString());
			}
		}
	}

	/**
	 * Method to send an exception stacktrace to the logging at error level, when the exception logging level is enabled.
	 * <p>
	 * The tag used is the application log tag, followed by " : " and the supplied tag if one is given.
	 * 
	 * @param tag
	 *            A String to use to tag the logged exception stacktrace.
	 * @param e
	 *            An Exception thrown and caught that is to be logged.
	 */
	public void exception(String tag, Exception e){
		if ((level & EXCEPTION) == EXCEPTION){
			String fqTag = GeneralUtilities.getLogTag();
			if (tag != null)
				fqTag = fqTag +" : "+tag;
			
			// A null exception logs nothing, even when the EXCEPTION bit is set.
			if (e != null){
				StackTraceElement [] trace = e.getStackTrace();
				StringBuilder traceSB = new StringBuilder();
				// The output is the exception's toString, then one frame per line, then two blank
				// lines, all in a single Log.e entry.
				traceSB.append(e.toString()+"\n");
				for (StackTraceElement ste : trace){
					traceSB.append(ste.toString()+"\n");
				}
				traceSB.append("\n\n");
				// Written at error priority but gated by EXCEPTION, so exceptions are still logged
				// when ERROR is cleared.
				Log.e(fqTag, traceSB.toString());
			}
		}
	}
  
  /**
   * Tracing output always uses the application tag with no caller tag, and is written at debug
   * priority whenever METHOD_TRACING is set. Frame [1] is the method that called this one.
   */
  public void method_entry_trace (){
    if ((level & METHOD_TRACING) == METHOD_TRACING){
      Exception e = new Exception();
  		String fqTag = GeneralUtilities.getLogTag();
  		String message = ">>>>>>> "+e.getStackTrace()[1].getMethodName()+": "+e.getStackTrace()[1].getFileName();
			Log.d(fqTag,message);
    }
  }
    
  public void method_entry_trace (String note){
    if ((level & METHOD_TRACING) == METHOD_TRACING){
      Exception e = new Exception();
  		String fqTag = GeneralUtilities.getLogTag();
  		String message = ">>>>>>> "+e.getStackTrace()[1].getMethodName()+": "+e.getStackTrace()[1].getFileName()+", "+note;
			Log.d(fqTag,message);
    }
  }
  
  public void method_exit_trace (){
    if ((level & METHOD_TRACING) == METHOD_TRACING){
      Exception e = new Exception();
  		String fqTag = GeneralUtilities.getLogTag();
  		String message = "<<<<<<< "+e.getStackTrace()[1].getMethodName()+": "+e.getStackTrace()[1].getFileName();
			Log.d(fqTag,message);
    }
  }
  
  
  /**
   * Frame [2] is one level further up: the caller of the method that called this one.
   */
  public void method_caller_trace (){
    if ((level & METHOD_TRACING) == METHOD_TRACING){
      Exception e = new Exception();
  		String fqTag = GeneralUtilities.getLogTag();
  		String message = ">>>>>>> "+e.getStackTrace()[1].getMethodName()+": "+e.getStackTrace()[1].getFileName();
			Log.d(fqTag,message);
			message = "[[[ CALLER ]]] "+e.getStackTrace()[2].getMethodName()+": "+e.getStackTrace()[2].getFileName();
			Log.d(fqTag,message);
			
    }
  }

  /**
   * The dump starts at frame 0, which is stack_trace itself, and runs to the bottom of the
   * thread's stack.
   */
  public void stack_trace (){
    if ((level & METHOD_TRACING) == METHOD_TRACING){
      Exception e = new Exception();
  		String fqTag = GeneralUtilities.getLogTag();
      int s = e.getStackTrace().length;
  		String msg = "==================== STACK TRACE ====================";
  		Log.d(fqTag,msg);
      for (int i = 0;i<s;i++){
    		String message = ">>>>>>> "+e.getStackTrace()[i].getMethodName()+": "+e.getStackTrace()[i].getFileName();
		  	Log.d(fqTag,message);
		 }
		msg = "================== END STACK TRACE ==================";
	  	Log.d(fqTag,msg);
    }
  }

}
