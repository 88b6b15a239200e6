/*
 * Shows one search result in a WebView and offers previous/next menu actions when the layout is
 * single-pane. refreshView reads the current selection from the base fragment. A
 * SearchResultListItem starts an asynchronous Search/GetResultItemByPath request, and the returned
 * Content is loaded with a base URL cut from the item's path. Anything else shows a blank prompt.
 * Two WebView clients take turns: the link client built in onCreateView sends knowledge base links
 * to KnowledgebaseViewActivity, and showBlankContent swaps in a client without that routing until
 * refreshView restores the first. onCreateView must run before refreshView, since it sets
 * mWebView, mLinkClient and loadingAnimation.
 */
package com.fenvozo.scadamessupport.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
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
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends NotificationSFragment {
	private static final String TAG = "SearchResultFragment";
	
	WebView mWebView;
	WebViewClient mLinkClient;
	View loadingAnimation;
	/**
	 * This field is static and shared by all instances, and holds whatever the most recent
	 * refreshView set. Each response callback uses the value of its own request.
	 */
	private static String baseUrl;
	
	public static SearchResultFragment newInstance(Bundle bundle) {
		SearchResultFragment f = new SearchResultFragment();
		Log.i(TAG, "SearchResultFragment newInstance bundle");

		// Supply input as an argument.
		f.setArguments(bundle);
		f.SUBTAG = " SearchResultFragment";

		return f;
	}
	
	/**
	 * Set in onCreateView; when true, onCreateOptionsMenu adds nothing of its own.
	 */
	private boolean mDualPane;
	 
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Log.e(TAG, "onCreate");
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.activity_search_result_view, container, false);
		
		mDualPane = CaseManagerHelper.isDualPane(getSherlockActivity());
		
		mWebView = (WebView) v.findViewById(R.id.search_result_webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled (true);
		// Kept in mLinkClient so refreshView can reinstall it after showBlankContent has replaced
		// it.
		mWebView.setWebViewClient(mLinkClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// loadingAnimation is assigned only at the end of onCreateView, hence the null
				// check.
				if (loadingAnimation != null){
					loadingAnimation.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bHandled = false;

				Log.d(TAG, "Client clicked on Hyperlink: " +url);
				// Knowledge base links open in the knowledge base viewer
				if (url.toLowerCase()
						.startsWith(GlobalDefinitions.KB_ARTICLE_URL_PREFIX)) {
					
					Intent i = new Intent(getSherlockActivity(),
							KnowledgebaseViewActivity.class);
					i.putExtra(GlobalDefinitions.BUNDLE_KEY_KB_URL, url);
					startActivity(i);
					bHandled = true;
				}
				// Any other link returns false, so the WebView loads it in place. The intent
				// carries the URL as given, not the lowercased copy used for the prefix test.
				return bHandled;
			}
		});
		mWebView.getSettings().setDefaultFontSize(GlobalDefinitions.DEFAULT_WEBVIEW_FONTSIZE);
        loadingAnimation = v.findViewById(R.id.search_result_progress);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "onActivityCreated" );
		loadIntentBundle();

	}
	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Only a single-pane layout builds this menu; clear drops items already added so the
		// inflated set replaces them. The calls here pass false to canMoveUp/canMoveDown when only
		// the enabled state is wanted, and onOptionsItemSelected passes true when the item is
		// tapped.
		if (!mDualPane){
			Log.e(TAG, "onCreateOptionsMenu" );
			menu.clear();
			inflater.inflate(R.menu.search_result_view, menu);
			
			CaseManagerHelper.configureMenuItemSetEnable(menu, R.id.search_result_action_movetoprevious, R.drawable.ic_up, R.drawable.ic_grey_up, canMoveUp(false));
			 
			CaseManagerHelper.configureMenuItemSetEnable(menu, R.id.search_result_action_movetonext, R.drawable.ic_down, R.drawable.ic_grey_down, canMoveDown(false));
			
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	boolean bHandled = true;
    	
		switch (item.getItemId()) {
		case R.id.search_result_action_movetoprevious:
			canMoveUp(true);
			break;
		case R.id.search_result_action_movetonext:
			canMoveDown(true);
			break;
		default:
			bHandled = super.onOptionsItemSelected(item);
		}
		return bHandled;
	}

	

	@Override
	public void showBlankContent(){
		
		// This replaces the client set in onCreateView until refreshView shows a result again.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadingAnimation != null){
					loadingAnimation.setVisibility(View.GONE);
				}
			}
		});
		// loadData is told the data is base64, so the helper's output is passed already encoded
		// rather than as raw HTML.
		String webContent = CaseManagerHelper.loadBlankTemplateWithMessageString(getSherlockActivity(), "Please enter search term.");
		mWebView.loadData(CaseManagerHelper.stripInvalidCharatersAndEncode(webContent),  "text/html; charset=utf-8", "base64");
	}

	@Override
	public void refreshView(){
	
		Parcelable item = getCurrentSelected();
		
		
		// instanceof is also false for null, so having no selection shows the prompt as well.
		if (!( item instanceof SearchResultListItem)){
			
			showBlankContent();				
			
		}else{
			
			// Hidden again by onPageFinished or by the failure paths in the callback below.
			loadingAnimation.setVisibility(View.VISIBLE);
			// Knowledge base links open in the viewer again after a blank prompt
			mWebView.setWebViewClient(mLinkClient);
			
			SearchResultListItem nItem = (SearchResultListItem) item;
			
			String viewTitle = nItem.getTitle();
			getSherlockActivity().setTitle(viewTitle);
			
			RequestParams params = new RequestParams();
			params.put("path", nItem.getUrl());
			Log.i(TAG,"loading: " + params.toString());
			
			baseUrl = getBaseUrl(nItem.getUrl());
			final String requestBaseUrl = baseUrl;
			Log.i(TAG,"BaseUrl: " + baseUrl);
			
			//fire the call with a callback
			CaseManagerAPI casemanagerRequest = CaseManagerAPI.sharedInstance(getSherlockActivity().getApplicationContext());
			casemanagerRequest.get("Search/GetResultItemByPath",
					params, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject jsonObj) {
							try {
								
								// The response can arrive after the fragment has left its
								// activity. getResources and broadcastMessage need an activity, so
								// the callback stops here and leaves the spinner untouched.
								if (isDetached()
										|| getSherlockActivity() == null) {
									return;
								}
								
								if (jsonObj != null) {
									Log.d(TAG, jsonObj.getString("Content"));
									
									mWebView.loadDataWithBaseURL(requestBaseUrl,
											jsonObj.getString("Content"),
											"text/html", "UTF-8", null);
									
								} else {
									CaseManagerHelper.broadcastMessage(getSherlockActivity(), getResources()
											.getString(R.string.message_FLAG_DOWNLOAD_FAILED));
								}
								
							
								loadingAnimation.setVisibility(View.GONE);
								
								
							} catch (JSONException e) {
								e.printStackTrace();
								// A missing Content key throws JSONException and ends here with
								// the same download-failed message as a null body.
								CaseManagerHelper.broadcastMessage(getSherlockActivity(), getResources()
										.getString(R.string.message_FLAG_DOWNLOAD_FAILED));
								loadingAnimation.setVisibility(View.GONE);
							}
						}
						
					});
			
			// Rebuilds the options menu so the previous/next enabled state is recomputed for the
			// new selection.
			getSherlockActivity().invalidateOptionsMenu();
			
			// Stores the selected URL under BUNDLE_KEY_SEARCHTYPE, the same key
			// SearchResultListAdapter.setData reads to choose the row to highlight.
			storeBundleOverrideKey(GlobalDefinitions.BUNDLE_KEY_SEARCHTYPE, GlobalDefinitions.BUNDLE_KEY_SEARCHURL, nItem.getUrl(), null);
		}

	}

	/**
	 * Keeps everything up to and including the last slash, so relative links in the loaded HTML
	 * resolve next to the item. For example, 'docs/kb/a.html' has its last slash at index 7 and
	 * gives 'docs/kb/'. A path with no slash is returned unchanged.
	 */
	private String getBaseUrl(String url) {
		String baseUrl = url; 
		
		int index = url.lastIndexOf("/");
		if (index != -1){
			baseUrl = url.substring(0, index + 1);
		}
		
		return baseUrl;
	}


	
	
}
