/*
 * Collects a subject and details for a new event or a reply on an existing ticket, and posts them
 * to "Events/PostEvent". onCreate copies the arguments and reads the ticket id. onCreateView shows
 * any "ReplyContent" in a WebView and keeps it in mReplyContent for later. The submit menu item
 * first validates the form, then checks the connection, then calls doSubmit. doSubmit loads the
 * index.html asset as a template, injects the typed details and the earlier reply into it, and
 * sends the result with the ticket id and subject.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New ticket event view, subject and details input for a new event or a reply on an existing ticket
 */
public class NewTicketEventFragment extends SherlockFragment
{
  private static final String TAG = "NewTicketEventFragment";
  private EditText mInputSubjectText,mInputDetailsText;
  private String mTicketId, mReplyContent;
  /**
   * Working copy of the fragment arguments, made in onCreate; onCreateView reads it, so it must be
   * set before the view is built.
   */
  private Bundle _argumentBundle;
  private WebView mWebView;
  
  /**
   * Returns a new instance.
   * 
   * @return the newly created object
   */
  public static NewTicketEventFragment newInstance(Bundle bundle)
  {
    NewTicketEventFragment f = new NewTicketEventFragment();
    Log.i(TAG, "NewTicketEventFragment newInstance bundle");
    // Put the bundle into the object.
    f.setArguments(bundle);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Enable the option menu.
    setHasOptionsMenu(true);
    // Never null after this line: with no arguments an empty bundle is used, so later containsKey
    // calls need no null guard.
    _argumentBundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
    
    // With no ticket id key, TicketId is sent as an empty string.
    if( _argumentBundle.containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETID) )
        mTicketId = _argumentBundle.getString(GlobalDefinitions.BUNDLE_KEY_TICKETID);
      else
        mTicketId="";
  }
  
  /**
   * Displays UI elements and populates the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.e(TAG, "onCreateView");
    View v = inflater.inflate(R.layout.activity_new_ticket_event_view, container, false);
    
    mInputSubjectText = (EditText) v.findViewById(R.id.new_ticket_event_view_subject);
    
    mInputDetailsText = (EditText) v.findViewById(R.id.new_ticket_event_view_description);
    
    mWebView=(WebView) v.findViewById(R.id.new_ticket_event_view_webview);
    if(_argumentBundle!=null && _argumentBundle.containsKey("ReplyContent"))
    {
   		mReplyContent = _argumentBundle.getString("ReplyContent");
   		// loadData is told the data is base64, so the helper's output must already be base64 text
   		// and not raw HTML.
   		mWebView.loadData(CaseManagerHelper.stripInvalidCharatersAndEncode(mReplyContent), "text/html; charset=utf-8", "base64"); 
   		mWebView.setVisibility(View.VISIBLE);
    }
    else
    {
    	// Empty, not null, so doSubmit appends nothing after the separating rule.
    	mReplyContent="";
    	mWebView.setVisibility(View.GONE);
    }
    
    return v;
  }
  
  /**
   * Inflates the options menu - submit, cancel
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    Log.e(TAG, "onCreateOptionsMenu");
    // Clear the pre-existing menu options.
    menu.clear();
    
    inflater.inflate(R.menu.new_ticket_event_view, menu);
    
  }
  
  /**
   * Submits the event or closes the activity.
   * 
   * @param item
   *            The selected menu item
   * @return true if the event was handled, false otherwise
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch( item.getItemId() )
    {
    case R.id.new_ticket_event_submit:
      // Submit only if the required data is entered and a connection is available.
      if( validateForm() && CaseManagerHelper.HasInternetWithMessage(getSherlockActivity()) )
      {
        doSubmit();
      }
      break;
    case R.id.new_ticket_event_cancel:
    	getSherlockActivity().finish();
    	break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  }
  
  /**
   * Only the subject is required and details may be empty; on failure a toast shows and the
   * subject field takes focus.
   */
  public boolean validateForm()
  {
    boolean valid = false;
    if( TextUtils.isEmpty(mInputSubjectText.getText().toString()) )
    {
      Toast.makeText(getSherlockActivity(), "Please enter a subject", Toast.LENGTH_SHORT).show();
      mInputSubjectText.requestFocus();
    }
    else
    {
      valid = true;
    }
    return valid;
  }

  /**
   * The reply section is built by text replacement on the template. For example, details "Pump
   * down" and reply "<p>old</p>" turn the marker into <div id="replydiv">Pump down<hr/><p>old</p>,
   * followed by the template's own content. If the template has no such marker, or failed to load
   * and is "", the details are not included.
   */
  public void doSubmit()
  {
    String mDetailStr= loadTemplateString();

    // Make the template content read-only.
    mDetailStr = mDetailStr.replace("contenteditable=\"true\"", "");
    
    // String.replace changes every occurrence of the marker, not just the first.
    mDetailStr= mDetailStr.replace("<div id=\"replydiv\">","<div id=\"replydiv\">"+mInputDetailsText.getText().toString()+"<hr/>"+(TextUtils.isEmpty(mReplyContent)?"":mReplyContent));
    
    try
    {
      JSONObject params = new JSONObject();
      params.put("Source", GlobalDefinitions.DEVICE_SOURCE);
      params.put("TicketId", mTicketId);
      params.put("Subject", mInputSubjectText.getText().toString());
      params.put("Details", mDetailStr);

      CaseManagerHelper.submitNewRequest(getSherlockActivity(), "Events/PostEvent", params);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  
  /**
   * Reads the whole asset in one read, using available() as its size, and decodes it with the
   * platform default charset. Returns "" on IOException, so callers always get a non-null string.
   */
  public String loadTemplateString()
  {
    String template;

    try
    {
      InputStream fis = getSherlockActivity().getAssets().open("index.html");
      int size = fis.available();
      
      byte[] buffer = new byte[size];
      
      fis.read(buffer);
      fis.close();
      template = new String(buffer);
    }
    catch(IOException io)
    {
      io.printStackTrace();
      template = "";
    }

    return(template);
  }
}// The end of the fragment
