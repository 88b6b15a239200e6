/*
 * Shows ticket event detail rows in a WebView by filling the EventDetailsTemplate.html asset with
 * header fields and a body. The From, To, Subject and Date header fields come from a static event
 * cursor, and the body comes from the current detail row. When a row's detail column is null,
 * getTicketEventDetail asks the server with a blocking call, stores the answer through the content
 * resolver and shows it. getView positions mCursor itself and then runs newView and bindView, so
 * bindView always gets mCursor at the requested row.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.CaseManagerAPI;
import com.fenvozo.scadamessupport.data.TicketEventDetails;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketEventDetailsCursorAdapter extends CursorAdapter {

	private static final String TAG = "TicketEventDetailsCursorAdapter";

	private final LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Written only when a fetched detail is stored, with the event cursor's modified date.
	 */
	private String mTicketModDate;
	private Cursor mCursor;
	/**
	 * Static, so every adapter instance shares it and the most recently constructed adapter's
	 * cursor wins; header values and the stored modified date are read from whatever row it is
	 * currently on.
	 */
	private static Cursor mEventCursor;

	public TicketEventDetailsCursorAdapter(Context context, Cursor c, Cursor eventCursor) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCursor = c;
		TicketEventDetailsCursorAdapter.mEventCursor = eventCursor;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor == null){
			Log.i(TAG, "There is nothing to show here");
		} else {
			WebView mWebView = ((WebView) view.findViewById(R.id.case_manager_ticket_event_detail_webview));
			// The application context is passed down for the API call, while asset and content
			// resolver access use mContext.
			populateWebView(mWebView, cursor,context.getApplicationContext());
		}
	}

	public void  populateWebView(WebView mWebView, Cursor cursor, Context appContext){
		// The body is resolved before the template is read, so a null detail triggers its request
		// and storage before any HTML is built.
		String mTicketEventDetail = getTicketEventDetail(cursor, appContext); 


		// On an IOException from the asset the trace is printed and the WebView keeps its previous
		// content.
		try {
	        // load from assets folder
	        InputStream is = mContext.getAssets().open("EventDetailsTemplate.html");

	        // 2. find out the size of the file and create a byte array
	        int size = is.available();
	        byte[] buffer = new byte[size];

	        // 3. read the file into the byte array
	        is.read(buffer);
	        is.close();

	        // 4. convert the byte array to a string
	        String mWebContent = new String(buffer);
	        Log.i(TAG, "populateWebView: " + mWebContent);

	        //Method to do substitution on the string content
	        mWebContent = populatePlaceHoldersFromEventCursor(mWebContent);
	        mWebContent = mWebContent.replace("{Body Placeholder}", mTicketEventDetail);
	        // Account for invalid base64 characters and populate webview
	        mWebContent = CaseManagerHelper.stripInvalidCharatersAndEncode(mWebContent);
	        // The content goes in as base64 so loadData does not treat characters such as '#' or
	        // '%' in the HTML specially.
	        mWebView.loadData(mWebContent, "text/html; charset=utf-8", "base64");

	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Each header value is HTML-escaped first, so a subject "A & B" becomes "A &amp; B". A null
	 * column stays null and is handed with "Blank" to wrapTextWithNullPlaceholder. Null input is
	 * returned unchanged.
	 */
	public String populatePlaceHoldersFromEventCursor(String mWebContent){
		if (mWebContent != null) {			
			mWebContent  = mWebContent.replace("{From Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(mEventCursor.getString(mEventCursor.getColumnIndex(TicketEvents.TICKETEVENT_FROM))), "Blank"));
			mWebContent  = mWebContent.replace("{To Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(mEventCursor.getString(mEventCursor.getColumnIndex(TicketEvents.TICKETEVENT_TO))), "Blank"));
			mWebContent  = mWebContent.replace("{Subject Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(mEventCursor.getString(mEventCursor.getColumnIndex(TicketEvents.TICKETEVENT_SUBJECT))), "Blank"));
			mWebContent  = mWebContent.replace("{Date Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(mEventCursor.getString(mEventCursor.getColumnIndex(TicketEvents.TICKETEVENT_MODIFIEDDATE))), "Blank"));
		}
		return mWebContent;
	}

	private static String htmlEncodeText(String text) {
		// Keeps null as null so the caller's null handling still applies.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Has three outcomes: a stored non-empty detail is returned as is, an empty string becomes
	 * "Blank", and null leads to a server fetch whose answer is also inserted into the detail
	 * table.
	 */
	public String getTicketEventDetail(Cursor cursor, Context appContext) {
		String mTicketEventDetail = cursor.getString(cursor.getColumnIndex(TicketEventDetails.TICKETEVENTDETAIL_DETAIL));
		if (mTicketEventDetail == null){
			Log.i(TAG, "Details is null");
			String mTicketEventId = cursor.getString(cursor.getColumnIndex(TicketEventDetails.TICKETEVENTDETAIL_EVENTID));

			RequestParams params = new RequestParams();
			params.put("id", mTicketEventId);
			// Mirrors the fragment's order of calls: sharedInstance with the application context
			// comes before the static request call.
			CaseManagerAPI.sharedInstance(appContext);
			String detailsResponseString = CaseManagerAPI.getSync("Events/GetDetails", params);
			try {

				// A failed request (null) is read as an empty answer, which is not JSON either
				JSONObject resultResponse = new JSONObject(detailsResponseString != null ? detailsResponseString : "");

				// A missing details key throws JSONException, which ends in "Blank" and skips the
				// insert.
				mTicketEventDetail = resultResponse.getString(GlobalDefinitions.CASEMANAGER_EVENTDETAIL_DETAILS);
				//insert into table
				ContentValues insertValues = new ContentValues();
				insertValues.put(TicketEventDetails.TICKETEVENTDETAIL_EVENTID, mTicketEventId);
				insertValues.put(TicketEventDetails.TICKETEVENTDETAIL_DETAIL, mTicketEventDetail);
				// The modified date is taken from the event cursor's current row, not from the
				// detail row being bound.
				mTicketModDate = mEventCursor.getString(mEventCursor.getColumnIndex(TicketEvents.TICKETEVENT_MODIFIEDDATE));
				insertValues.put(TicketEventDetails.TICKETEVENTDETAIL_MODIFIEDDATE, mTicketModDate);

				Uri insertedUri = mContext.getContentResolver().insert(TicketEventDetails.INSERT_URI, insertValues);
				String insertedRowId = insertedUri.getLastPathSegment(); 

				Log.i(TAG, "Inserted " + insertedRowId);
			} catch (JSONException e) {
				// An answer without a readable body is shown as a blank detail
				e.printStackTrace();
				mTicketEventDetail = "Blank";
			}

		} else if (TextUtils.isEmpty(mTicketEventDetail)){
			// Only reached for "", since null was handled above.
			mTicketEventDetail = "Blank";
			Log.i(TAG, "Details are empty");
		}
		return mTicketEventDetail;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.activity_case_manager_ticket_event_detail_view, parent, false);
		return view;
	}


	/**
	 * Binds each row directly against mCursor instead of using the base implementation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // mDataValid is the base CursorAdapter flag that says whether its cursor is usable.
	    if (!mDataValid) {
	        throw new IllegalStateException("this should only be called when the cursor is valid");
	    }
	    // A position past the cursor's rows makes moveToPosition return false and ends here with
	    // an exception.
	    if (!mCursor.moveToPosition(position)) {
	        throw new IllegalStateException("couldn't move cursor to position " + position);
	    }

	    View v;
	    // A recycled view is reused as is, and bindView overwrites its WebView content.
	    if (convertView == null) {
	        v = newView(mContext, mCursor, parent);
	    } else {
	        v = convertView;
	    }
	    bindView(v, mContext, mCursor);
	    return v;
	}
}
