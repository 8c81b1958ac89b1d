/*
 * Reacts to the boot-completed broadcast by posting one of two launch tasks to a Handler, chosen
 * by the static CompanyLoginActivity.appStarting flag. The start task opens
 * AppInitializationActivity in a fresh task, but only while BestRingApp.isAppInitialized is false.
 * The foreground task always opens it, reusing an instance already on top. Both tasks read the
 * Context that onReceive stores in appContext, so onReceive must run before either task.
 */
package com.garbevia.bestring.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.garbevia.bestring.BestRingApp;
import com.garbevia.bestring.activities.AppInitializationActivity;
import com.garbevia.bestring.activities.CompanyLoginActivity;

/**
 * Handles android.intent.action.BOOT_COMPLETED: starts the app if it is still starting up,
 * otherwise brings it to the foreground.
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedBroadcastReceiver.class.getName();
    Context appContext;
    /**
     * Created with no Looper argument, so its tasks run on the Looper of the thread that builds
     * this receiver.
     */
    private Handler mHandler = new Handler ();

    @Override
    public void onReceive(Context context, Intent intent) {
        this.appContext = context;

        String action = intent.getAction();
        Log.d(TAG, "@@@@@@@@@@@@@@@@ BootCompletedBroadcastReceiver.onReceive: action=" + action + ", appStarting=" + CompanyLoginActivity.appStarting);
        if (action != null && action.equals (Intent.ACTION_BOOT_COMPLETED) && CompanyLoginActivity.appStarting) {
            // Start the app, except if it has already been initialized.
            Log.d(TAG, "@@@@@@@@@@@@@@@@ Starting app mStartApplicationTask");
            // Removing the task before posting it keeps at most one copy queued if the broadcast
            // arrives again before the task runs.
            mHandler.removeCallbacks (mStartApplicationTask);
            mHandler.post (mStartApplicationTask);
        }
        else if (action != null && action.equals (Intent.ACTION_BOOT_COMPLETED)) {
            // Bring app to foreground.
            Log.d(TAG, "@@@@@@@@@@@@@@@@ Starting app mBringAppToForegroundTask");
            mHandler.removeCallbacks(mBringAppToForegroundTask);
            mHandler.post(mBringAppToForegroundTask);
        }
    }

    private Runnable mStartApplicationTask = new Runnable() {
        public void run() {
            try {
                mHandler.removeCallbacks(mStartApplicationTask);
                mHandler = null;
                if (!BestRingApp.isAppInitialized) {
                    Intent intent = new Intent(appContext, AppInitializationActivity.class);
                    // NEW_TASK is needed to start an activity from a receiver's Context, and
                    // CLEAR_TASK drops any activities already in that task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("source", "mStartApplicationTask");
                    appContext.startActivity (intent);
                }
            }
            catch (Exception ex) {
                Log.d ("BootReceiver", "Unable to start CompanyLoginActivity");
            }
        }
    };

    private Runnable mBringAppToForegroundTask = new Runnable() {
        public void run() {
            try {
                mHandler.removeCallbacks (mStartApplicationTask);
                mHandler = null;
                Intent intent =  new Intent(appContext, AppInitializationActivity.class);
                // The source extra tells AppInitializationActivity which of the two tasks launched
                // it.
                intent.putExtra ("source", "mBringAppToForegroundTask");
                // SINGLE_TOP reuses the activity if it is already on top of the task instead of
                // stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appContext.startActivity (intent);
            }
            catch (Exception e) {
                Log.d ("BootReceiver", "Unable to start CompanyLoginActivity");
            }
        }
    };
}
