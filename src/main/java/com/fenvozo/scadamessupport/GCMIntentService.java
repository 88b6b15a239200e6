/*
 * Receives push messages through the GCM base service and turns each one into a tray notification
 * plus an in-app broadcast. onMessage hands the message extras to generateNotification, which
 * picks the ticket branch or the news branch, builds a title and body with fallbacks, and packs
 * only the ids into a fresh bundle. generateNotificationIntent posts the notification and returns
 * its random id. That id is then added to the same bundle before generateBroadcastIntent sends it.
 * Errors, registration and unregistration are only logged, and getSenderIds supplies the one
 * sender id.
 */
package com.fenvozo.scadamessupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	
	@Override
	protected void onError(Context context, String errorId) {
		// Ids are matched ignoring case; an id outside this list, or a null id, matches no branch
		// and nothing is logged.
		if("ACCOUNT_MISSING".equalsIgnoreCase(errorId)){
			Log.v(TAG,"Error Account Missing");
		}
		else if("AUTHENTICATION_FAILED".equalsIgnoreCase(errorId)){
			Log.v(TAG,"Error Authentication Failed");
		}
		else if("INVALID_PARAMETERS".equalsIgnoreCase(errorId)){
			Log.v(TAG,"Error Invalid Parameters");
		}
		else if("INVALID_SENDER".equalsIgnoreCase(errorId)){
			Log.v(TAG,"Error Invalid Sender");
		}
		else if("PHONE_REGISTRATION_ERROR".equalsIgnoreCase(errorId)){
			Log.v(TAG,"Error Phone Registration Error");
		}
		else if("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(errorId)){
			Log.v(TAG,"Error Service Not Available");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Read here only for logging; the same "Alert" extra is read again as the news title,
		// since NOTIFICATION_EXT_NEWSTITLE holds that key.
		String alert = intent.getStringExtra("Alert");
		Log.v(TAG,"Alert: "+alert);
		// getExtras can return null when the message has no extras, and generateNotification then
		// does nothing.
		Bundle bundle = intent.getExtras();	
		generateNotification(context,bundle);
	}
	
	private void generateNotification(Context context, final Bundle bundle) {
		if (bundle != null) {
			// Ticket pushes are checked first, so a payload carrying both TicketId and NewsId
			// produces only a ticket notification.
			if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_EXT_TICKETID)) {
				Log.v(TAG,GlobalDefinitions.NOTIFICATION_INT_TICKETID +": "+ bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_TICKETID));
				
				String titleString = "";
				String bodyString = "";
				// Without a title the ticket id is appended directly with no space, so id 4711
				// gives "New update for CSR4711".
				if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_EXT_TICKETTITLE))
					titleString = bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_TICKETTITLE);
				else
					titleString = "New update for CSR" + bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_TICKETID);
				
				// A missing body leaves the empty string, so the notification shows its title with
				// no text.
				if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_EXT_TICKETBODY))
					bodyString = bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_TICKETBODY);
					
				// Only ids go into this bundle, not title or body; it becomes the splash intent's
				// extras and later the broadcast's extras.
				Bundle noteBundle = new Bundle();
				noteBundle.putString(GlobalDefinitions.BUNDLE_KEY_TICKETID, bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_TICKETID));
				// NOTIFICATION_INT_EVENTID holds the same "EventId" text as
				// NOTIFICATION_EXT_EVENTID, so this reads the pushed event id.
				if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_INT_EVENTID)) {
					noteBundle.putString(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID, bundle.getString(GlobalDefinitions.NOTIFICATION_INT_EVENTID));
					Log.v(TAG,GlobalDefinitions.NOTIFICATION_INT_EVENTID +": "+ bundle.getString(GlobalDefinitions.NOTIFICATION_INT_EVENTID));
				}
				// The tray id exists only once the notification is posted, so it goes into
				// noteBundle afterwards and reaches receivers through the broadcast.
				int noteid = generateNotificationIntent(context, titleString, bodyString, noteBundle);

				// post broadcast for processing
                noteBundle.putInt(GlobalDefinitions.NOTIFICATION_IDENTIFIER, noteid);
				generateBroadcastIntent(context,noteBundle);
				
			}
			else if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_EXT_NEWSID)) {
				Log.v(TAG,GlobalDefinitions.NOTIFICATION_EXT_NEWSID +": "+ bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_NEWSID));
				
				String titleString = "";
				String bodyString = "";	
				if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_EXT_NEWSTITLE))
					titleString = bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_NEWSTITLE);
				else
					titleString = "News flash";
				if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_EXT_NEWSBODY))
					bodyString = bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_NEWSBODY);
						
				Bundle noteBundle = new Bundle();
				noteBundle.putString(GlobalDefinitions.BUNDLE_KEY_NEWSID, bundle.getString(GlobalDefinitions.NOTIFICATION_EXT_NEWSID));
				int noteid = generateNotificationIntent(context, titleString, bodyString, noteBundle);
				
				// post broadcast for processing
                noteBundle.putInt(GlobalDefinitions.NOTIFICATION_IDENTIFIER, noteid);
				generateBroadcastIntent(context,noteBundle);
			}
		}
	}
	
	private int generateNotificationIntent(Context context, String titleString, String bodyString, Bundle noteBundle) {
		// NEW_TASK is needed because a service, not an activity, starts SplashActivity, and
		// CLEAR_TOP clears activities above an existing SplashActivity in its task.
		Intent splashIntent = new Intent(context, SplashActivity.class);
    	splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	 	
    	splashIntent.putExtras(noteBundle);
        // Intents that differ only in extras match each other, so each notification's id is its
        // request code: a new notification leaves the earlier tray entries' extras live.
        // The id is random so each push gets its own tray entry, since posting with an existing id
        // replaces that entry. Any int, negative included, may come up, and two equal draws would
        // overwrite the earlier notification.
        int noteid = new Random().nextInt();
        // The same pending intent is both the tap target and the "View" action, so both open the
        // splash screen with the same extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, noteid, splashIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Build notification using the support v4 builder
        Notification noti = new NotificationCompat.Builder(context)
        	        .setContentTitle(titleString)
        	        .setContentText(bodyString)
        	        .setSmallIcon(R.drawable.ic_launcher)
        	        .setContentIntent(pIntent)
        	        .addAction(R.drawable.ic_launcher, "View", pIntent).build();
        
        // The sound, vibrate and light preferences below each default to true when never saved, so
        // a fresh install gets all three.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // hide the notification after its selected
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // play sound
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_sound_checkbox", true))
        	noti.defaults |= Notification.DEFAULT_SOUND;
        
        // vibrate
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_vibrate_checkbox", true))
        	noti.defaults |= Notification.DEFAULT_VIBRATE;
        
        // flash light
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_light_checkbox", true))
        	noti.defaults |= Notification.DEFAULT_LIGHTS;
        
        // The notification is posted under noteid, and the same value is returned so the caller
        // can tag its broadcast with this tray entry.
        notificationManager.notify(noteid, noti);
        return noteid;
	}

	private void generateBroadcastIntent(Context context, Bundle data) {
		// The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category as
		// well as the action to match it.
		Intent intent = new Intent();
		intent.setAction(GlobalDefinitions.NOTIFICATION_PROCESS_RECEIVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(data);
		context.sendBroadcast(intent);
		Log.d(TAG,"Broadcasting notification");
	}
	
	
	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v(TAG,"Successfull Registration");
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.v(TAG,"Successfully Unregistred");
	}

	@Override
	protected String[] getSenderIds(Context context) {
	    String[] strArray = new String[1];
	    strArray[0] = GlobalDefinitions.GOOGLE_API_SENDER_ID; //GCM Sender ID.
	    return strArray;
	}
}
