/*
 * Base preference activity with the action bar's Up arrow and the app icon. It fixes the screen to
 * portrait on anything CaseManagerHelper does not call a large tablet, and to landscape on large
 * tablets. Up closes the screen.
 */
package com.fenvozo.scadamessupport.api;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

public abstract class BackEnabledPreferenceActivity extends SherlockPreferenceActivity {
	
	private static final String TAG = "BackEnabledPreferenceActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "BackEnabledPreferenceActivity");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
        /* Change orientation based on screen size */
        if (!CaseManagerHelper.isLargeTablet(this))
        {
            // A fixed orientation means the preference screen does not rotate when the device is
            // turned.
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else 
        {
        	// force landscape screen orientation for tablets 
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

		getSupportActionBar().setIcon(R.drawable.ic_appicon);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        // Finishing returns to the screen underneath in the back stack; no parent activity is
	        // looked up.
	        finish();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
    }
	


}
