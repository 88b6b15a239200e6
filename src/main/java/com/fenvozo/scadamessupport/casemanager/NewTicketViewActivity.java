/*
 * Hosts NewTicketFragment in the content area and passes the intent extras, which may be null, as
 * its arguments.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.fenvozo.scadamessupport.api.BackEnabledFragmentActivity;

public class NewTicketViewActivity extends BackEnabledFragmentActivity
{
  private static final String TAG = "NewTicketViewActivity";
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");
    Bundle b = getIntent().getExtras();
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // A fragment is built on every creation but is added only on the first, so after recreation
    // the commit is empty and the restored fragment stays.
    NewTicketFragment newFragment = NewTicketFragment.newInstance(b);
    // On recreation the restored form stays and no second one is added.
    if (savedInstanceState == null)
      ft.add(android.R.id.content, newFragment, NewTicketFragment.class.getName());
    ft.commit();
  }
}
