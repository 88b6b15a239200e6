/*
 * Hosts the ticket events list as a single-pane screen. The activity finishes at once in landscape
 * on a large tablet. Otherwise it adds a TicketEventsFragment built from the intent extras on
 * first creation, and titles the screen "CSR" plus the ticket id.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.api.BackEnabledFragmentActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

public class TicketEventViewActivity extends BackEnabledFragmentActivity {

	private static final String TAG = "TicketEventViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// Finish if the activity is horizontal on a large tablet
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && CaseManagerHelper.isLargeTablet(this)){
			Log.i(TAG, "Finishing because horizontal tablet");
			// Finishes without adding any fragment.
			finish();
		} else {
			Bundle extras = this.getIntent().getExtras();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			// With no extras no fragment is added, and the empty transaction is still committed.
			if (extras != null) {
				// Add the fragment on initial activity setup; on recreation the restored one stays
				TicketEventsFragment newFragment = TicketEventsFragment.newInstance(extras);
				// On recreation the framework restores the earlier fragment, so the new instance
				// is built but never added.
				if (savedInstanceState == null)
					ft.add(android.R.id.content,newFragment,TicketEventsFragment.class.getName());
				
				if (extras.containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETID)){
					// For example, a ticket id of "123" gives the title "CSR123".
					setTitle("CSR" + extras.getString(GlobalDefinitions.BUNDLE_KEY_TICKETID));		
				}
			}
			ft.commit();
		}
	}


}
