/*
 * Hosts TicketEventDetailsFragment with the intent extras and sets the title to "CSR" plus the
 * ticket id when that extra is present. On a large tablet in landscape it finishes at once and
 * builds nothing.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.api.BackEnabledFragmentActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

public class TicketEventDetailViewActivity extends BackEnabledFragmentActivity
{
  private static final String TAG = "TicketEventDetailViewActivity";
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");
    
    // Both conditions must hold. finish() does not end onCreate, so the else branch is what stops
    // the fragment setup from running.
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && CaseManagerHelper.isLargeTablet(this)){
    	Log.i(TAG, "Finishing because horizontal tablet");
    	finish();
    }
    else{
	    Bundle b = getIntent().getExtras();
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    // With no extras, an empty transaction is committed and the title is left unchanged.
	    if (b != null)
		    {
		    	TicketEventDetailsFragment newFragment = TicketEventDetailsFragment.newInstance(b);
		        // On recreation the restored fragment stays and no second one is added.
		        if (savedInstanceState == null)
		            ft.add(android.R.id.content, newFragment, TicketEventDetailsFragment.class.getName());
		          
		        // Without a ticket id extra, the default title stays.
		        if( b.containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETID) )
		  		    setTitle("CSR"+b.getString(GlobalDefinitions.BUNDLE_KEY_TICKETID));
		    }
	    ft.commit();
    }
    	
  }
}
