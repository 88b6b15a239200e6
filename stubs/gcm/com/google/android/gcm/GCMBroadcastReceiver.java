/*
 * Stand-in for the push client's receiver: hands each push intent on to the app's
 * GCMIntentService, which is found by name in the app's package.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// Unlike the library, no wake lock is held.
		context.startService(intent);
	}
}
