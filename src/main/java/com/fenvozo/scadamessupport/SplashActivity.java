/*
 * Decides where the app goes at launch. It reads the stored keep-logged-in preference and checks
 * whether the launch intent carried any extras. From these it opens the main tab view, opens the
 * login page, or starts a server sync and waits for its completion broadcast before opening the
 * tab view. Every screen is started with ACTIVITY_FINISH_REQUEST, and onActivityResult either
 * launches the intent a finished screen hands back or closes the splash. The receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.fenvozo.scadamessupport;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenvozo.scadamessupport.api.AuthenticationHandlerCompletionTasks;
import com.fenvozo.scadamessupport.api.NotificationHandler;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.ResponseReceiver;

import java.util.Set;

/**
 * Launch activity. Depending on the stored login preference and on whether it
 * was started from a notification, it opens the login page, opens the main
 * tab view directly, or synchronizes with the server first.
 */
public class SplashActivity extends SherlockActivity implements NotificationHandler
{
    /* STATIC */
    private static final String TAG = "SplashActivity";

    /* IVARS */
    private ResponseReceiver mReceiver;
    /**
     * Built together with mReceiver on the first registerIntentReceiver call and reused by every
     * later registration.
     */
    private IntentFilter mIntentFilter;
    /**
     * Extras of the launch intent, passed on to the login page or the tab view; stays null when
     * the intent had none.
     */
    private Bundle launchBundle;
    /**
     * Bound before any sync starts, since performSyncWithServer writes its status text into it.
     */
    TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        /* Change orientation based on screen size */
        if (!CaseManagerHelper.isLargeTablet(this))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Defaults to false, so a device that never saved the preference goes through the
        // login-state check below.
        boolean keepLoggedIn = settings.getBoolean("keep_me_logged_in_checkbox", false);
        boolean enterByNotification = false;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            Set<String> keys = bundle.keySet();
            for (String key : keys)
            {
                Log.i(TAG, "Extra: " + key);
            }

            // Any extras at all count as a notification launch; the keys are only logged, never
            // checked.
            enterByNotification = true;

            launchBundle = bundle;
        }

        // Get a Reference to the TextView
        messageTextView = (TextView) findViewById(R.id.activity_splash_welcome_message);

        if (keepLoggedIn)
        {
            /* If user logged in and we haven't been triggered by a notification, then go straight to the app */
            if (!enterByNotification)
            {
                final Intent tabIntent = new Intent(this.getApplicationContext(), MasterTabViewActivity.class);
                tabIntent.putExtra("login", true);
                // Returns at once, so no receiver is registered on this path; the tab view's
                // result comes back through onActivityResult.
                this.startActivityForResult(tabIntent, GlobalDefinitions.ACTIVITY_FINISH_REQUEST);
                return;
            }

            // A notification launch syncs first, then falls through to register the receiver that
            // waits for the sync to finish.
            performSyncWithServer();
        }
        else 
        {
	        // Without the preference the current session decides: a logged-in user from a
	        // notification syncs, and every other case shows the login page with the launch
	        // extras.
	        if (CaseManagerHelper.isUserLoggedIn())
	        {
	        	if (enterByNotification)
	        	{
		        	performSyncWithServer();
	        	}
	        	else 
	        	{
			        /* Setup the intent that manages the launch of the login page */
			        final Intent intent = new Intent(this.getApplicationContext(), LoginViewActivity.class);
	
			        if (launchBundle != null)
			        {
			        	intent.putExtras(launchBundle);
			        }
	
			        this.startActivityForResult(intent, GlobalDefinitions.ACTIVITY_FINISH_REQUEST);
					return;
				}
	        	
	        }
	        else
	        {
		        final Intent intent = new Intent(this.getApplicationContext(), LoginViewActivity.class);
		
		        if (launchBundle != null)
		        {
		            intent.putExtras(launchBundle);
		        }
		
		        this.startActivityForResult(intent, GlobalDefinitions.ACTIVITY_FINISH_REQUEST);
				return;
	        }
        }

        // Only the two sync paths reach this point; a restored instance skips registration here,
        // and onResume registers in every case.
        onInitNotificationActivity(savedInstanceState);
    }

    /**
     * The tab view is opened later by onReceiveNotification when the all-sync-completed broadcast
     * arrives, so the flow stalls if the receiver is not registered.
     */
    private void performSyncWithServer()
    {
        /* Perform a sync so we can sync notifications etc during the login phase */
        CaseManagerHelper.performSync(this, true, false, new AuthenticationHandlerCompletionTasks()
        {

            @Override
            public void onSuccess()
            {
                // nothing required; the broadcast receiver handles the result
            }

            @Override
            public void onFailure()
            {
                // nothing required; the broadcast receiver handles the result
            }
        });

        messageTextView.setText("Synchronizing with server ...");        
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult reqCode " + requestCode + " result " + resultCode);

        switch (requestCode)
        {
        case GlobalDefinitions.ACTIVITY_FINISH_REQUEST:
            // Chains screens: a child that finishes with RESULT_OK and an intent has that intent
            // started under the same request code, keeping the splash beneath as host, while a
            // cancel or a null intent closes the splash.
            if (resultCode == RESULT_OK && data != null)
            {
                // launch the intent handed back by the finished activity
                this.startActivityForResult(data, GlobalDefinitions.ACTIVITY_FINISH_REQUEST);
            }
            else
            {
                finish();
            }
            break;
        default:
            // Any other request code also closes the splash.
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.e(TAG, "onPause");

        // Broadcasts are not received while paused; onResume registers again.
        unregisterIntentReceiver();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.e(TAG, "onResume");

        registerIntentReceiver();
    }

    @Override
    public void onReceiveNotification(final Context context, final Intent intent)
    {
        Log.i(TAG, "ServiceHandler received for " + intent.getAction());
        
        // Only this action opens the tab view; the news-sync-completed action that the filter also
        // accepts is just logged.
        if (TextUtils.equals(intent.getAction(), GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED))
        {
        	 final Intent intentObj = new Intent(this.getApplicationContext(), MasterTabViewActivity.class);
        	 if (launchBundle != null)
        	 {
        		 intentObj.putExtras(launchBundle);
        	 }
        	 // Started for result so its finish comes back through onActivityResult.
        	 this.startActivityForResult(intentObj, GlobalDefinitions.ACTIVITY_FINISH_REQUEST);
        }
    }
    
    
    @Override
    public void onInitNotificationActivity(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            registerIntentReceiver();
        }
    }
    
    @Override
    public void unregisterIntentReceiver()
    {
        try
        {
            // Any exception, such as the platform's IllegalArgumentException for a receiver that
            // is not registered, is caught and logged, so a second call only logs.
            unregisterReceiver(mReceiver);
        }
        catch (final Exception e)
        {
            Log.i(TAG, "already unregistered");
        }
    }
    
    @Override
    public void registerIntentReceiver()
    {
        // Receiver and filter are built once, so every later registration listens to the same two
        // actions.
        if (mReceiver == null)
        {
            mReceiver = new ResponseReceiver(this);
            
            mIntentFilter = new IntentFilter(GlobalDefinitions.NOTIFICATION_PROCESSNEWS_SYNC_COMPLETED);
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED);
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        
        // A receiver registered twice gets each broadcast twice, so an earlier registration is
        // dropped first.
        unregisterIntentReceiver();
        try
        {
            registerReceiver(mReceiver, mIntentFilter);
        }
        catch (final IllegalArgumentException e)
        {
            Log.i(TAG, "already registered receiver");
        }

    }
    
}
