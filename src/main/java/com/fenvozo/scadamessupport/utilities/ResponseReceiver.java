/*
 * Forwards every broadcast it receives, with its context and intent, to the NotificationHandler
 * given at construction. The receiver itself decides nothing about the intent.
 */
package com.fenvozo.scadamessupport.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvozo.scadamessupport.api.NotificationHandler;

public class ResponseReceiver extends BroadcastReceiver {
	
	NotificationHandler myNotificationHandler;
    public ResponseReceiver(NotificationHandler c) {
        super();
        myNotificationHandler = c;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	myNotificationHandler.onReceiveNotification(context, intent);
    }

}
