package com.solletor.scriptures;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The base of the screens that download content: they are told when a download ends, and can
 * offer to mail the debug log to support.
 */
public class ScripturesBaseActivity extends BaseActivity {

	public void sendDebugLog() {
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Intent intent = new Intent(this, EmailSupportActivity.class);
		intent.putExtra("deviceType", Build.MODEL);
		intent.putExtra("carrier", telephonyMgr.getNetworkOperatorName());
		intent.putExtra("releaseVersion", Build.VERSION.RELEASE);
		intent.putExtra("messageBody", ((ScripturesApplication) getApplication()).getDebugLog());
		startActivityForResult(intent, 0);
	}

	public void onDownloadTaskCompleted() {
	}
}
