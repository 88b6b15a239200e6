/*
 * Shows the fields of one ticket, read-only, from the launching intent's extras. Each value goes
 * through CaseManagerHelper.FillTextView with "Blank" as its third argument, and the create date
 * is first formatted with formatDateTime. The menu's new-event item opens
 * NewTicketEventViewActivity with this ticket's id. Because no "ReplyContent" is passed, that
 * screen gets the new-event title and hides its reply view.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.BackEnabledSherlockActivity;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

public class TicketDetailViewActivity extends BackEnabledSherlockActivity
{
  /**
   * Set from the extras in onCreate and reused later for the title and the new-event intent.
   */
  private String mTicketId = "";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_case_manager_ticket_detail_view);
    // Expects the intent to carry extras; getString on a null bundle would throw here.
    Bundle aBundle = getIntent().getExtras();
    mTicketId = aBundle.getString(Tickets.TICKET_ID);
    // For example, ticket id "42" gives the title "CSR42".
    setTitle("CSR" + mTicketId);
    
    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_contact), aBundle.getString(Tickets.TICKET_CONTACTNAME),
        "Blank");

    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_site), aBundle.getString(Tickets.TICKET_SITEID), "Blank");

    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_phone), aBundle.getString(Tickets.TICKET_PHONE), "Blank");

    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_email), aBundle.getString(Tickets.TICKET_EMAIL), "Blank");

    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_product),
        aBundle.getString(Tickets.TICKET_PRODUCT), "Blank");

    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_version),
        aBundle.getString(Tickets.TICKET_VERSION), "Blank");

    String dtString = aBundle.getString(Tickets.TICKET_CREATEDATE);
    // The date view is filled only for a non-empty date. Otherwise it keeps its layout text,
    // unlike the other fields, which always go through FillTextView.
    if( dtString != null && TextUtils.isEmpty(dtString) == false )
    {
      dtString = CaseManagerHelper.formatDateTime(this, dtString);
      CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_date), dtString, "Blank");
    }
    
    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_owner), aBundle.getString(Tickets.TICKET_CASEOWNER), "Blank");
    
    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_status), aBundle.getString(Tickets.TICKET_STATUS), "Blank");
    
    CaseManagerHelper.FillTextView((TextView) findViewById(R.id.case_manager_ticket_detail_view_subject), aBundle.getString(Tickets.TICKET_SUBJECT), "Blank");
  }

  /**
   * Called initially to create the overflow menu
   * 
   * @param menu
   *          The menu to populate
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The menu is inflated before delegating, so the superclass sees the ticket item already in
    // place.
    getSupportMenuInflater().inflate(R.menu.case_manager_ticket_detail_view, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Called when the user selects an item from the menu.
   * 
   * @param item
   *          The menu item selected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch( item.getItemId() )
    {

    case R.id.ticket_event_new_ticket_event_view:
    	//add case ID
		Intent myIntent = new Intent(this, NewTicketEventViewActivity.class);
		myIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETID, mTicketId);
		// Launched for a result with request code 2, carrying only the ticket id.
		startActivityForResult(myIntent, 2);
		handled=true;
        break;
    default:
    	// Any other item, such as one handled by the base activity, is passed to the superclass,
    	// whose return value is reported.
    	handled=super.onOptionsItemSelected(item);
    }
        
    return handled;
  }

}
