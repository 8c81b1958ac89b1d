/*
 * Runs a background loop that checks network status every 20 seconds and tells the listener only
 * when the status is not GOOD_NETWORK. setConnectionListener must be called before start, since
 * the loop calls the listener without a null check.
 */
package com.garbevia.bestring.utilities;

import android.content.Context;

import com.garbevia.bestring.asynctask.ConnectivityCheckTask;
import com.garbevia.bestring.interfaces.ConnectionListener;

/**
 * Periodically checks the connection in its own thread and reports the
 * status to the connection listener.
 */
public class ConnectionHandler extends Thread
{
    private ConnectionListener                  connListener        = null;
    private Context                             context             = null;
    private FCSLogger                           logger              = null;
    /*****************************************************************************/



    /**
     * Constructor
     */
    public ConnectionHandler(Context context)
    {
        logger = FCSLogger.getInstance();
        this.context = context;
    }//====================================================================
    /*****************************************************************************/



    @Override
    public void run()
    {
        try
        {
            logger.method_entry_trace();
            // Interrupting the thread while it sleeps throws InterruptedException, which the catch
            // below logs and which ends the loop; an interrupt between checks is caught by this
            // test.
            while (!isInterrupted())
            {
                int online = checkConnection();
                if(online != ConnectivityCheckTask.GOOD_NETWORK)
                {
                    // Good results are not reported, so the listener hears only of problems, once
                    // per 20 second cycle while they last.
                    connListener.connectionStatus(online);
                }//IF
                Thread.sleep(20000);
            }//WHILE
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }//====================================================================
    /*****************************************************************************/



    public void setConnectionListener(ConnectionListener listener)
    {
        connListener = listener;
    }//====================================================================
    /*****************************************************************************/



    private int checkConnection()
    {
        // The status code comes from GeneralUtilities.isOnline and is compared with
        // ConnectivityCheckTask.GOOD_NETWORK in run.
        return GeneralUtilities.isOnline(context);
    }//====================================================================
    /*****************************************************************************/


}
