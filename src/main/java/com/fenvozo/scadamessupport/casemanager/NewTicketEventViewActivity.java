/*
 * Hosts NewTicketEventFragment in the content area and hands it the intent extras as arguments.
 * The title shows whether this is a reply or a new event, followed by the ticket id.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.api.BackEnabledFragmentActivity;

public class NewTicketEventViewActivity extends BackEnabledFragmentActivity
{
  private static final String TAG = "NewTicketEventViewActivity";
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");
    Bundle b = getIntent().getExtras();
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // With no extras, no fragment is added and an empty transaction is committed.
    if (b != null)
    {
    	NewTicketEventFragment newFragment = NewTicketEventFragment.newInstance(b);
        // On recreation the restored form stays and no second one is added.
        if (savedInstanceState == null)
            ft.add(android.R.id.content, newFragment, NewTicketEventFragment.class.getName());
          
        // A "ReplyContent" extra selects the reply title. For example, ticket id "123" gives
        // "Reply to CSR123" and otherwise "New Event for CSR123".
        if(b.containsKey("ReplyContent"))
    		setTitle("Reply to CSR"+b.getString(GlobalDefinitions.BUNDLE_KEY_TICKETID));
        else
        	setTitle("New Event for CSR"+b.getString(GlobalDefinitions.BUNDLE_KEY_TICKETID));
    }
    ft.commit();
  }
}
