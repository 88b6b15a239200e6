/*
 * Shows one news item in detail: refreshView takes the item the base fragment reports as selected
 * and fills the title, a date-formatted subtitle and the thumbnail. It then loads the item's HTML
 * into a WebView, records its id and marks it read. Without a news item it shows a blank page with
 * a message. In single pane it adds previous and next menu items, and picking one moves the
 * selection and rebuilds the menu. Links tapped in the news content go through MyWebViewClient,
 * either to the in-app knowledge base screen or to an external viewer.
 */
package com.fenvozo.scadamessupport.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenvozo.scadamessupport.KnowledgebaseViewActivity;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.NotificationSFragment;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsDetailFragment extends NotificationSFragment {
	/**
	 * Builds the fragment with the given arguments and sets the inherited SUBTAG before it is
	 * attached.
	 */
	public static NewsDetailFragment newInstance(Bundle bundle) {
		final NewsDetailFragment f = new NewsDetailFragment();
		f.setArguments(bundle);
		f.SUBTAG = " NewsDetailFragment";
		return f;
	}
	
	private WebView mWebView = null;
	private TextView mTitleTextView;
	private TextView mSubtitleTextView;
	private ImageView mThumbImageView;
	
	private static final String TAG = "NewsDetailFragment";
	/**
	 * Set in onCreateView from the activity; when true this fragment adds no menu items of its
	 * own.
	 */
	private boolean mDualPane;
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Only single pane gets navigation items; canMoveUp and canMoveDown are called with false
		// here, and their result picks the enabled state and the normal or grey icon.
		if (!mDualPane) { 
			Log.e(TAG, "onCreateOptionsMenu");
			inflater.inflate(R.menu.news_detail_view, menu);
			
			CaseManagerHelper.configureMenuItemSetEnable(menu,
					R.id.news_detail_action_movetoprevious,
					R.drawable.ic_up, R.drawable.ic_grey_up,
					canMoveUp(false));
			
			CaseManagerHelper.configureMenuItemSetEnable(menu,
					R.id.news_detail_action_movetonext,
					R.drawable.ic_down, R.drawable.ic_grey_down,
					canMoveDown(false));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(
			final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.news_detail_action_movetoprevious:
				// Called with true when the item is picked; invalidating the menu runs
				// onCreateOptionsMenu again, so the enabled state follows the new position.
				canMoveUp(true);
				getSherlockActivity().invalidateOptionsMenu();
				return true;
			case R.id.news_detail_action_movetonext:
				canMoveDown(true);
				getSherlockActivity().invalidateOptionsMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		mDualPane = CaseManagerHelper.isDualPane(getSherlockActivity());
		
		final View v = inflater.inflate(R.layout.activity_news_detail_view,
				container, false);
		mWebView = (WebView)v.findViewById(R.id.news_detail_webview);
		mWebView.getSettings().setDefaultFontSize(GlobalDefinitions.DEFAULT_WEBVIEW_FONTSIZE);
		mTitleTextView = (TextView)v.findViewById(R.id.news_detail_newstitle);
		mSubtitleTextView = (TextView)v.findViewById(R.id.news_detail_newssubtitle);
		mThumbImageView = (ImageView)v.findViewById(R.id.news_detail_thumbnail);
		return v;
	}
	
	@Override
	public void showBlankContent() {
		// An empty client replaces MyWebViewClient, so link taps on the placeholder page skip the
		// knowledge base and browser routing.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
			}
		});
		final String webContent = CaseManagerHelper
				.loadBlankTemplateWithMessageString(getSherlockActivity(),
						"No more news to show.");
		// The data is declared base64, so the helper's output must already be base64 text of the
		// UTF-8 HTML.
		mWebView.loadData(
				CaseManagerHelper.stripInvalidCharatersAndEncode(webContent),
				"text/html; charset=utf-8", "base64");
	}
	
	@Override
	public void refreshView() {
		final Parcelable parcelable = getCurrentSelected();
		// instanceof is false for null too, so both no selection and a non-news selection fall
		// through to the blank page.
		if (!(parcelable instanceof NewsItem)) {
			showBlankContent();
		} else {
			final NewsItem nItem = (NewsItem) parcelable;
			
			CaseManagerHelper.FillTextView(mTitleTextView, nItem.getTitleString(),"Blank");
			
			final String dtString = nItem.getSubTitleString();
			// A null or empty date shows the literal Blank; otherwise the raw string is formatted
			// by the helper as a date and time.
			if ((dtString == null) || TextUtils.isEmpty(dtString)) {
				mSubtitleTextView.setText("Blank");
			} else {
				mSubtitleTextView.setText(CaseManagerHelper.formatDateTime(getSherlockActivity(), dtString));
			}
			final String url = nItem.getThumbURLString();
			
			Log.i(TAG, "Image URL: " + url);
			// The image tag built from the URL is stored on the view before the view is handed to
			// the loader.
			mThumbImageView.setTag(CaseManagerHelper.getImageTagFactory().build(url,getSherlockActivity()));
			CaseManagerHelper.getImageManager(getSherlockActivity()).getLoader().load(mThumbImageView);
			
			mWebView.setWebViewClient(new MyWebViewClient());
			final String content = nItem.getContentString();
			mWebView.loadData(
					CaseManagerHelper.stripInvalidCharatersAndEncode(content),
					"text/html; charset=utf-8", "base64");
			
			storeBundleOverrideKey(News.NEWS_ID, GlobalDefinitions.BUNDLE_KEY_NEWSID, nItem.getIdString(), null);
			
			final ArrayList<String> newsIdsArr = new ArrayList<String>();
			newsIdsArr.add(nItem.getIdString());
			// Each shown item is marked read by sending a one-element id list with the value YES.
			CaseManagerHelper.markNewsReadStatusSync(getSherlockActivity(), newsIdsArr, "YES");
		}
	}
	
	/**
	 * Intercepts links followed inside the news content; returning true stops the WebView from
	 * loading the URL itself.
	 */
	private class MyWebViewClient extends WebViewClient {
		 
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.e(TAG,"shouldOverrideUrlLoading");
			// knowledge base links open in-app, anything else in the browser
			final Pattern pattern = Pattern.compile(Pattern.quote(GlobalDefinitions.KB_ARTICLE_URL_PREFIX), Pattern.CASE_INSENSITIVE);
	        final Matcher matcher = pattern.matcher(url);
	        if (matcher.find()) {
		        final Intent anIntent = new Intent(getSherlockActivity(), KnowledgebaseViewActivity.class);
		        final Bundle args = new Bundle();
				
				Log.i(TAG,"Handling " + url + " Title " + CaseManagerHelper.extractKBTitleFromURL(url));
				
				args.putString(GlobalDefinitions.BUNDLE_KEY_KB_URL, url);
				args.putString(GlobalDefinitions.BUNDLE_KEY_KB_TITLE, CaseManagerHelper.extractKBTitleFromURL(url));
				anIntent.putExtras(args);
				startActivity(anIntent);
	        } else {
	        	// Any other URL goes to whichever app handles ACTION_VIEW for it.
	        	final Intent browserIntent = new Intent(	Intent.ACTION_VIEW,
	        												Uri.parse(url));

	        	startActivity(browserIntent);
	        }
	        return true;
	    }
	}
	
}
