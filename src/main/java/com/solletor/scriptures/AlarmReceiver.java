/*
 * Handles an alarm broadcast. It creates the shared ScripturesPersistence if it is missing, then,
 * unless sIsSyncing is set, takes the WakefulIntentService static lock and starts
 * ScripturesServices. Any exception is printed and swallowed.
 */
package com.solletor.scriptures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solletor.scriptures.util.ScripturesPersistence;

public class AlarmReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
	    	// check if we have a persistence object
			if (ScripturesConstants.sPersistence == null) {
				ScripturesConstants.sPersistence = new ScripturesPersistence(context.getApplicationContext());
			}
	
			if (!ScripturesConstants.sIsSyncing) {
				WakefulIntentService.acquireStaticLock(context);
				context.startService(new Intent(context, ScripturesServices.class));
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }    
}
