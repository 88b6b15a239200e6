/*
 * Builds the form for raising a new ticket and posts it to "Tickets/PostTicket". onCreateView
 * fills the product spinner from the stored product/version file and prefills the contact, site,
 * phone and email fields from default shared preferences. Picking a product triggers
 * ProductListOnSelectedListener, which rebuilds the version spinner from that product's
 * "ProductVersions". On submit, validateForm checks the site, subject and product in that order.
 * doSubmit then fills the index.html template with the details, adding an on-behalf note when the
 * site differs from the stored one, and sends the product and version ids.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.FileIO;
import com.fenvozo.scadamessupport.utilities.JSONComparator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New ticket view, contact details user input and product selection
 */
public class NewTicketFragment extends SherlockFragment
{
  private static final String TAG = "NewTicketFragment";
  private EditText mInputContactText,
          mInputSiteEditText,
          mInputPhoneText,
          mInputEmailText,
          mInputSubjectText,
          mInputDetailsText;
  private Spinner mProductSpinner,
            mVersionSpinner;
  /**
   * Sorted product list. Its indexes match the product spinner positions, and the listener relies
   * on that to find versions.
   */
  private JSONArray mProductJsonArray;
  /**
   * Site id from preferences. doSubmit compares it with the typed site to decide whether to add
   * the on-behalf note.
   */
  private String mOwnerSiteId="";
  
  /**
   * Returns a new instance.
   * 
   * @return the newly created object
   */
  public static NewTicketFragment newInstance(Bundle bundle)
  {
    NewTicketFragment f = new NewTicketFragment();
    Log.i(TAG, "NewTicketFragment newInstance bundle");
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
  }
  
  /**
   * Displays UI elements and populates the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.e(TAG, "onCreateView");
    View v = inflater.inflate(R.layout.activity_new_ticket_view, container, false);
    
    mProductSpinner = (Spinner) v.findViewById(R.id.new_ticket_view_product);
    mVersionSpinner = (Spinner) v.findViewById(R.id.new_ticket_view_version);
    // Runs after both spinners are found, because it sets the product adapter and the listener
    // that fills the version spinner.
    addItemsOnProductAndVersionSpinner();
    
    mInputContactText = (EditText) v.findViewById(R.id.new_ticket_view_contact);
    // Preference values prefill the form, with "" as the default when a key is missing.
    mInputContactText.setText(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("ContactFullName", ""));
    
    mOwnerSiteId=PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("SiteId", "");
    
    mInputSiteEditText = (EditText) v.findViewById(R.id.new_ticket_view_site);
    mInputSiteEditText.setText(mOwnerSiteId);
    mInputSiteEditText.requestFocus();
    
    mInputPhoneText = (EditText) v.findViewById(R.id.new_ticket_view_phone);
    mInputPhoneText.setText(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("Phone", ""));
    
    mInputEmailText = (EditText) v.findViewById(R.id.new_ticket_view_email);
    mInputEmailText.setText(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("Email", ""));
    
    mInputSubjectText = (EditText) v.findViewById(R.id.new_ticket_view_subject);
    
    mInputDetailsText = (EditText) v.findViewById(R.id.new_ticket_view_description);
    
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
    
    inflater.inflate(R.menu.new_ticket_view, menu);
    
  }
  
  /**
   * Submits the ticket or closes the activity.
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
    case R.id.new_ticket_submit:
      // Submit only if the required data is entered.
      if( validateForm() )
      {
        doSubmit();
      }
      break;
    case R.id.new_ticket_cancel:
    	getSherlockActivity().finish();
        break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  }
  
  /**
   * Checks the site, then the subject, then the product, and reports only the first failure.
   * Version, details, phone and email are not checked.
   */
  public boolean validateForm()
  {
    boolean valid = false;
    if( TextUtils.isEmpty(mInputSiteEditText.getText().toString()) )
    {
      Toast.makeText(getSherlockActivity(), "Please enter site id", Toast.LENGTH_SHORT).show();
      mInputSiteEditText.requestFocus();
    }
    else if( TextUtils.isEmpty(mInputSubjectText.getText().toString()) )
    {
      Toast.makeText(getSherlockActivity(), "Please enter a subject", Toast.LENGTH_SHORT).show();
      mInputSubjectText.requestFocus();
    }
    // With no products synced the spinner has no item selected
    else if( mProductSpinner.getSelectedItem() == null || TextUtils.isEmpty(mProductSpinner.getSelectedItem().toString()) )
    {
      Toast.makeText(getSherlockActivity(), "Please select a product", Toast.LENGTH_SHORT).show();
      mProductSpinner.requestFocus();
    }
    else
    {
      valid = true;
    }
    return valid;
  }
  
  public void doSubmit()
  {
    String mDetailStr;
    try
    {
      InputStream fis = getSherlockActivity().getAssets().open("index.html");
      // available() is taken as the full asset size and read in one call; the bytes are decoded
      // with the platform default charset.
      int size = fis.available();
      
      byte[] buffer = new byte[size];
      
      fis.read(buffer);
      fis.close();
      mDetailStr = new String(buffer);
      
      // Make the template content read-only.
      mDetailStr = mDetailStr.replace("contenteditable=\"true\"", "");
      // Concatenating with "" makes sure the value is a String object before its length is read.
      mOwnerSiteId=""+mOwnerSiteId;
      // Note the site when the ticket is raised for a site other than the user's own.
      if(mOwnerSiteId.length()==0 || !TextUtils.equals(mInputSiteEditText.getText().toString(),mOwnerSiteId))
      {
        // For example, stored site "S1" and typed "S2" turn the marker into <div id="editor" >New
        // Ticket on behalf of Site ID: S2, followed by breaks and then the details. An empty
        // stored site always adds this note.
        StringBuilder mStringBuilder = new StringBuilder();
        
        mStringBuilder.append("<div id=\"editor\" >");
        mStringBuilder.append("New Ticket on behalf of Site ID: ");
        mStringBuilder.append(mInputSiteEditText.getText());
        mStringBuilder.append("\n<br/>\n");
      
        // The builder starts with the marker tag itself, so the editor div stays in place.
        mDetailStr = mDetailStr.replace("<div id=\"editor\" >", mStringBuilder.toString()+"\n<br/>\n"
      		  +mInputDetailsText.getText().toString());
      }
      else
      {
    	  mDetailStr = mDetailStr.replace("<div id=\"editor\" >",  "<div id=\"editor\" >"+mInputDetailsText.getText().toString());
      }
      
      // The casts hold because both adapters are built only from SpinnerItem lists. validateForm
      // has already ensured a product is selected.
      SpinnerItem sProduct = (SpinnerItem) mProductSpinner.getSelectedItem();
      SpinnerItem sVersion = (SpinnerItem) mVersionSpinner.getSelectedItem();
      Log.i(TAG, "Selected Product: [" + sProduct.dataValue + "] " + sProduct.displayValue);
      // A product without versions leaves no version selected.
      Log.i(TAG, "Selected Version: " + (sVersion == null ? "none" : "[" + sVersion.dataValue + "] " + sVersion.displayValue));
      
      JSONObject params = new JSONObject();
      params.put("Source", GlobalDefinitions.DEVICE_SOURCE);
      params.put("Phone", mInputPhoneText.getText().toString());
      params.put("Email", mInputEmailText.getText().toString());
      params.put("ProductId", sProduct.dataValue);
      // JSONObject.NULL sends an explicit JSON null when the chosen product has no versions.
      params.put("VersionId", sVersion == null ? JSONObject.NULL : sVersion.dataValue);
      params.put("Subject", mInputSubjectText.getText().toString());
      params.put("Details", mDetailStr);
      
      // The payload carries Source, Phone, Email, ProductId, VersionId, Subject and Details; the
      // site id appears only inside the Details text.
      CaseManagerHelper.submitNewRequest(getSherlockActivity(), "Tickets/PostTicket", params);
    }
    catch (IOException e1)
    {
      // If the template cannot be read, nothing is submitted and the form stays open.
      e1.printStackTrace();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Parses the stored product file as a JSON array and sorts its objects with JSONComparator. It
   * keeps the sorted array, then builds one SpinnerItem per product from ProductId and
   * ProductName. If a JSONException occurs before the adapter is set, the product spinner has no
   * selection, which validateForm catches through its null check.
   */
  public void addItemsOnProductAndVersionSpinner()
  {
    String strJSONProducts = FileIO.ReadFile(GlobalDefinitions.PRODUCTVERSIONFILENAME, getSherlockActivity());
    Log.i(TAG, strJSONProducts);
    JSONArray result;
    try
    {
      result = new JSONArray(strJSONProducts);
      
      List<JSONObject> jsonValues = new ArrayList<JSONObject>();
      for (int i = 0; i < result.length(); i++)
      {
        jsonValues.add(result.getJSONObject(i));
      }
      Collections.sort(jsonValues, new JSONComparator());
      
      // The sorted copy is kept so that a spinner position and an array index name the same
      // product.
      mProductJsonArray = new JSONArray(jsonValues);
      
      List<SpinnerItem> list = new ArrayList<SpinnerItem>();

      for (int i = 0; i < mProductJsonArray.length(); i++)
      {
        JSONObject aProduct = mProductJsonArray.getJSONObject(i);
        list.add(new SpinnerItem(aProduct.getInt("ProductId"), aProduct.getString("ProductName")));
      }

      ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(this.getSherlockActivity(), android.R.layout.simple_spinner_item, list);
      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mProductSpinner.setAdapter(dataAdapter);

      // The listener gets the same sorted array, so the pos it receives indexes straight into it.
      ProductListOnSelectedListener plos = new ProductListOnSelectedListener(mVersionSpinner, mProductJsonArray, getSherlockActivity());
      mProductSpinner.setOnItemSelectedListener(plos);

    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the version spinner whenever a product is picked, using the shared product array and
   * the context given at construction.
   */
  public static class ProductListOnSelectedListener implements AdapterView.OnItemSelectedListener
  {
    Context mCurrentContext;
    Spinner mVersionSpinner;
    JSONArray mProductJsonArray;

    public ProductListOnSelectedListener(Spinner s, JSONArray p, Context c)
    {
      mVersionSpinner = s;
      mProductJsonArray = p;
      mCurrentContext = c;
    }
    
    @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
  {
    JSONArray verJsonArray;
    JSONObject aProduct;

    List<SpinnerItem> list = new ArrayList<SpinnerItem>();

    try
    {
      // For example, a product with ProductVersions [{VersionId:7, VersionName:"2.1"}] gives one
      // item shown as "2.1" that submits 7. A JSON error keeps whatever items were added before
      // it.
      verJsonArray = mProductJsonArray.getJSONObject(pos).getJSONArray("ProductVersions");

      for (int i = 0; i < verJsonArray.length(); i++)
      {
        aProduct = verJsonArray.getJSONObject(i);
        list.add(new SpinnerItem(aProduct.getInt("VersionId"), aProduct.getString("VersionName")));
      }

    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    // A new adapter is always set, so versions from the previously selected product never remain.
    ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(mCurrentContext, android.R.layout.simple_spinner_item, list);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mVersionSpinner.setAdapter(dataAdapter);

    // With no versions the spinner is disabled, and doSubmit sends a null VersionId.
    if (list.isEmpty())
    {
      mVersionSpinner.setEnabled(false);
    }
    else
    {
      mVersionSpinner.setEnabled(true);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
   */
  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {

  }
}// The end of the Listener

}// The end of the fragment
