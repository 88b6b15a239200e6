/*
 * Shows one ticket event in a WebView fragment, using the item that the base class reports as
 * currently selected. refreshView is the central step: it looks the event's aggregated details up
 * in TicketEvents, downloads them when none are known, and fills the header placeholders of the
 * HTML template from the item and the body placeholder from the details. The download callback
 * stores the result, puts it on the in-memory item and calls refreshView again, which then
 * renders. Rendering always marks the event as read. The options menu offers up/down navigation in
 * single pane, plus reply, new event and mark-as-unread.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvozo.scadamessupport.KnowledgebaseViewActivity;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.CaseManagerAPI;
import com.fenvozo.scadamessupport.api.NotificationSFragment;
import com.fenvozo.scadamessupport.data.TicketEventDetails;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketEventDetailsFragment extends NotificationSFragment {

	private static final String TAG = "TicketEventDetailsFragment";

	/**
	 * The bundle becomes the fragment's arguments, and SUBTAG is set on the new instance before it
	 * is returned.
	 */
	public static TicketEventDetailsFragment newInstance(Bundle bundle) {
		TicketEventDetailsFragment f = new TicketEventDetailsFragment();
		Log.i(TAG, "TicketEventDetailsFragment newInstance bundle");
		//Supply parameters as an argument 
		f.setArguments(bundle);
		f.SUBTAG = " TicketEventDetailsFragment";
		return f;
	}

	/**
	 * Set in onCreateView and read by the menu code and the mark-as-unread action.
	 */
	private boolean mDualPane;

	private WebView mWebView;
	/**
	 * Holds the last HTML built by populateWebView and is written nowhere else.
	 */
	private String mFormatedWebContent;
	private View loadingAnimation;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Log.e(TAG, "onCreate");
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView");

		mDualPane = CaseManagerHelper.isDualPane(getSherlockActivity());

		View view = inflater.inflate(R.layout.activity_case_manager_ticket_event_detail_view, container, false);
		loadingAnimation = view.findViewById(R.id.case_manager_ticket_event_detail_progress);
		// The progress view is shown until onPageFinished hides it; refreshView shows it again
		// before each new load.
		loadingAnimation.setVisibility(View.VISIBLE);

		mWebView = (WebView) view.findViewById(R.id.case_manager_ticket_event_detail_webview);
		mWebView.getSettings().setDefaultFontSize(GlobalDefinitions.DEFAULT_WEBVIEW_FONTSIZE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.i(TAG, "Setting Build.VERSION_CODES.HONEYCOMB");
			//API levels >= 11 permits turn off zooming controls from WebView 
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setDisplayZoomControls(false);
			mWebView.getSettings().setSupportZoom(true);
		}
		mWebView.getSettings().setLoadWithOverviewMode(true); 
		mWebView.getSettings().setUseWideViewPort(true); //Force page to fit 
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadingAnimation != null) {
					loadingAnimation.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The URL is lowercased before the prefix test, so KB_ARTICLE_URL_PREFIX only
				// matches if it is written in lowercase.
				if (url.toLowerCase().startsWith(GlobalDefinitions.KB_ARTICLE_URL_PREFIX)) {
					Intent kbIntent = new Intent(getSherlockActivity(), KnowledgebaseViewActivity.class);
					kbIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_KB_URL, url);
					startActivity(kbIntent);
				} else {
					//Open the link in a full browser
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
					startActivity(browserIntent);
				}
				// Returning true means the WebView never navigates by itself; every link leaves
				// through one of the two intents.
				return true;
			};

		});
		return view;

	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Only single pane gets these items. The boolean from canMoveUp/canMoveDown picks the
		// enabled icon or the grey one, and the item handler below calls the same methods with
		// true and ignores their result.
		if (!mDualPane){
			Log.e(TAG, "onCreateOptionsMenu");
			inflater.inflate(R.menu.case_manager_ticket_event_detail_view, menu);
			CaseManagerHelper.configureMenuItemSetEnable(menu,R.id.detail_move_up, R.drawable.ic_up, R.drawable.ic_grey_up, canMoveUp(false));
			CaseManagerHelper.configureMenuItemSetEnable(menu,R.id.detail_move_down, R.drawable.ic_down, R.drawable.ic_grey_down, canMoveDown(false));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent myIntent;
		switch (item.getItemId()) {
		case R.id.detail_move_up:
			canMoveUp(true);
			return true;
		case R.id.detail_move_down:
			canMoveDown(true);
			return true;
		case R.id.ticket_event_detail_reply_button:
			if (CaseManagerHelper.isUserInSupportWithMessage(getSherlockActivity())){
				myIntent = new Intent(getSherlockActivity(), NewTicketEventViewActivity.class);
				TicketEventItem nItem = (TicketEventItem)getCurrentSelected();
				myIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETID, nItem.getTicketIdString());		
				// The current details are passed as "ReplyContent" so the new event screen can
				// quote them; both compose actions use request code 3.
				myIntent.putExtra("ReplyContent", nItem.getDetailsString());
				startActivityForResult(myIntent, 3);
			}
			break;
		case R.id.ticket_event_detail_new_button:
			if (CaseManagerHelper.isUserInSupportWithMessage(getSherlockActivity())){
				myIntent = new Intent(getSherlockActivity(), NewTicketEventViewActivity.class);
				myIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETID, ((TicketEventItem)getCurrentSelected()).getTicketIdString());		
				startActivityForResult(myIntent, 3);
			}
			break;
		case R.id.ticket_event_detail_markasunread_button:
			markAsStatus(TicketEvents.MARKASUNREAD);
			// After marking the event unread in single pane, the hosting activity is closed.
			if (!mDualPane){
				//Close current activity ... 
				getSherlockActivity().finish();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void showBlankContent(){
		// Used whenever no TicketEventItem is selected.
		String webContent = CaseManagerHelper.loadBlankTemplateWithMessageString(getSherlockActivity(), "No Ticket/Ticket Event selected.");
		mWebView.loadData(CaseManagerHelper.stripInvalidCharatersAndEncode(webContent), "text/html; charset=utf-8", "base64");
	}

	@Override
	public void refreshView(){

		Parcelable parcelable = getCurrentSelected();
		// instanceof is also false for null, so having no selection shows the blank page.
		if (!(parcelable instanceof TicketEventItem)) {
			showBlankContent();
		} else {
			if (loadingAnimation != null) {
				loadingAnimation.setVisibility(View.VISIBLE);
			}

			TicketEventItem nItem = (TicketEventItem) parcelable;

			//Check if details are stored in the database, if so populate object
			Cursor eventDetailsCursor = getSherlockActivity().getContentResolver().query(TicketEvents.CONTENT_URI, new String[] {TicketEvents.TICKETEVENT_AGG_DETAILS}, "(eventid = ?)", new String[] {String.valueOf(nItem.getEventIdString())}, null);
			// When a row exists, its aggregated details replace the item's details, even if the
			// column is null. A null value leads to a download below.
			if (eventDetailsCursor != null && eventDetailsCursor.getCount() > 0){
				eventDetailsCursor.moveToFirst();
				Log.i(TAG, "Retrieving Event Details from Database");
				nItem.setDetailsString(eventDetailsCursor.getString(eventDetailsCursor.getColumnIndex(TicketEvents.TICKETEVENT_AGG_DETAILS)));
			}
			if (eventDetailsCursor != null) {
				eventDetailsCursor.close();
			}

			String webContent = nItem.getDetailsString();
			if (webContent == null) {
				// The download runs in the background, and its callback calls refreshView again
				// once the details are on the item.
				Log.i(TAG, "Nothing found for " + nItem.getEventIdString() + " Downloading ... ");
				downloadEventDetails(nItem);
			} else {
				if (TextUtils.isEmpty(webContent)){
					// An empty string is shown as "Blank", unlike null, which triggers the
					// download.
					webContent = "Blank";
					Log.i(TAG, "Web contents are empty");
				}
				populateWebView(webContent, loadTemplateString());
				// Rebuilds the options menu so the up/down arrows match the newly shown event.
				getSherlockActivity().invalidateOptionsMenu();

				Bundle bundle = new Bundle();
				bundle.putString(GlobalDefinitions.BUNDLE_KEY_TICKETID, nItem.getTicketIdString());
				bundle.putString(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID, nItem.getEventIdString());
				// The bundle carries both ids and is handed to storeBundleOverrideKey together
				// with the TICKETEVENT_ID column name and the event id.
				storeBundleOverrideKey(TicketEvents.TICKETEVENT_ID, GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID, nItem.getEventIdString(), bundle);
			}
		}

	}

	public void downloadEventDetails(final TicketEventItem nItem) {
		Log.i(TAG, "downloadEventDetails");
		RequestParams params = new RequestParams();
		params.put("id", nItem.getEventIdString());
		CaseManagerAPI.sharedInstance(getSherlockActivity().getApplicationContext());
		CaseManagerAPI.get("Events/GetDetails", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject resultResponse)  {
				// The answer is dropped when the fragment is detached, the response is null, or
				// the activity is gone. In those cases, and on a JSONException, the loading view
				// stays visible.
				if (!isDetached() && (resultResponse != null)) {
					try {
						if (getSherlockActivity() != null){
							String mTicketEventDetail = resultResponse.getString(GlobalDefinitions.CASEMANAGER_EVENTDETAIL_DETAILS);
							//insert into table
							ContentValues insertValues = new ContentValues();
							insertValues.put(TicketEventDetails.TICKETEVENTDETAIL_EVENTID, nItem.getEventIdString());
							insertValues.put(TicketEventDetails.TICKETEVENTDETAIL_MODIFIEDDATE,nItem.getModifieddateString());
							insertValues.put(TicketEventDetails.TICKETEVENTDETAIL_DETAIL, mTicketEventDetail);
							// The SQL_INSERT_OR_REPLACE key is added with itself as its value next
							// to the column values, so the provider's insert receives it along
							// with the row.
							insertValues.put(GlobalDefinitions.SQL_INSERT_OR_REPLACE, GlobalDefinitions.SQL_INSERT_OR_REPLACE);

							Uri insertedUri = getSherlockActivity().getContentResolver().insert(TicketEventDetails.INSERT_URI, insertValues);
							String insertedRowId = insertedUri.getLastPathSegment(); 

							Log.i(TAG, "Inserted rowid " + insertedRowId);

							//Update the Memory item
							nItem.setDetailsString(mTicketEventDetail);
							//Create data and refresh screen
							refreshView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		});
	}



	/**
	 * Parameter order: the body text first, then the template with its header already filled.
	 * Every call loads the page and then marks the event read.
	 */
	public void populateWebView(String mTicketEventDetail, String mWebContent){
		Log.i(TAG, "populateWebView");
		mWebContent = mWebContent.replace("{Body Placeholder}", mTicketEventDetail);
		mFormatedWebContent = mWebContent;

		mWebView.loadData(CaseManagerHelper.stripInvalidCharatersAndEncode(mFormatedWebContent), "text/html; charset=utf-8", "base64");

		//Mark item as read
		markAsStatus(TicketEvents.MARKASREAD);
	}

	public String loadTemplateString(){
		//Build details screen and add in custom values
		String mWebContent = CaseManagerHelper.loadTemplateStringHelper(getSherlockActivity(), "EventDetailsTemplate.html");
		// The header values come from the selected item, so callers must have a TicketEventItem
		// selected.
		mWebContent = populatePlaceHoldersFromEventCursor(mWebContent);
		return mWebContent;
	}

	public String populatePlaceHoldersFromEventCursor(String mWebContent){
		if (mWebContent != null) {			
			TicketEventItem nItem = (TicketEventItem)getCurrentSelected();
			mWebContent  = mWebContent.replace("{From Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(nItem.getFromString()), "Blank"));
			mWebContent  = mWebContent.replace("{To Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(nItem.getToString()), "Blank"));
			mWebContent  = mWebContent.replace("{Subject Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(nItem.getSubjectString()), "Blank"));

			String dtString = nItem.getModifieddateString();
			// A null or empty date shows as "Blank". Any other value goes through formatDateTime,
			// and the result is HTML-escaped like the other fields.
			if (dtString == null || TextUtils.isEmpty(dtString)){
				dtString ="Blank";
			} else { dtString = CaseManagerHelper.formatDateTime(getSherlockActivity(), dtString);
			}
			mWebContent  = mWebContent.replace("{Date Placeholder}", CaseManagerHelper.wrapTextWithNullPlaceholder(htmlEncodeText(dtString), "Blank"));
		}
		return mWebContent;
	}

	private static String htmlEncodeText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	public void markAsStatus(String isRead) {
		TicketEventItem nItem = (TicketEventItem)getCurrentSelected();
		// Skips the update only when the item is already read and the requested status is also
		// read. Any move to unread, and marking an unread item read, goes through.
		if (!nItem.getIsReadBoolean() || !TicketEvents.ISREAD(isRead)){
			Log.i(TAG, "markAsStatus " + nItem.getEventIdString());
			ContentValues updateValues = new ContentValues();
			// The modified date and event id travel with the new status to
			// CaseManagerHelper.updateReadStatus.
			updateValues.put(TicketEvents.TICKETEVENT_MODIFIEDDATE,nItem.getModifieddateString());
			updateValues.put(TicketEvents.TICKETEVENT_ISREAD, isRead);
			updateValues.put(TicketEvents.TICKETEVENT_ID, nItem.getEventIdString());
			CaseManagerHelper.updateReadStatus(getSherlockActivity(),updateValues);
		}
	}

}
