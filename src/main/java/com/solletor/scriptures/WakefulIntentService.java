package com.solletor.scriptures;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, taken by the caller before the
 * service is started (acquireStaticLock) and released when the work is done.
 */
public abstract class WakefulIntentService extends IntentService {

	private static PowerManager.WakeLock sLock;

	public WakefulIntentService() {
		super("WakefulIntentService");
	}

	abstract void doWakefulWork(Intent intent);

	public static synchronized void acquireStaticLock(Context context) {
		if (sLock == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			sLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "scriptures:sync");
			sLock.setReferenceCounted(true);
		}
		sLock.acquire();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			synchronized (WakefulIntentService.class) {
				if (sLock != null && sLock.isHeld()) {
					sLock.release();
				}
			}
		}
	}
}
