/*
 * Contract for screens that register and unregister a broadcast receiver, set it up at creation
 * and handle each received intent.
 */
package com.fenvozo.scadamessupport.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface NotificationHandler
{
    public void unregisterIntentReceiver();

    public void registerIntentReceiver();

    public void onInitNotificationActivity(Bundle inBundle);

    public void onReceiveNotification(Context context, Intent intent);
}
