/*
 * Lists news rows from the News content provider, newest first and optionally narrowed by a search
 * filter, and opens a picked row as detail. A CursorLoader feeds the list adapter. Each load with
 * rows moves the cursor to the last saved position, broadcasts a detail reload in dual pane, and
 * acts once on a news id held in the argument bundle. Selecting a row by tap, by the previous or
 * next item, or by such an id saves its id and position through the helper. It then either
 * broadcasts the full item list to the detail pane or starts NewsDetailViewActivity with it. The
 * cursor's current row is the shared selection these steps read.
 */
package com.fenvozo.scadamessupport.news;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.SplashActivity;
import com.fenvozo.scadamessupport.api.NotificationSLFragment;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.services.SyncService;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.CaseManagerSearchView;

import java.util.ArrayList;

public class NewsFragment extends NotificationSLFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SearchView.OnQueryTextListener {
	
	/**
	 * The given bundle becomes the fragment's arguments, which onCreate copies; SUBTAG is the
	 * inherited field set for this subclass.
	 */
	public static NewsFragment newInstance(Bundle bundle) {
		NewsFragment f = new NewsFragment();
		Log.i(TAG, "NewsFragment newInstance bundle");
		f.setArguments(bundle);
		f.SUBTAG = " NewsFragment";
		return f;
	}
	
	private static final String TAG = "NewsFragment";
	private static final int LOADER_ID = 1;
	
	/**
	 * Working copy of the arguments plus anything merged in; a news id in it is acted on after a
	 * load, and updateSavedListView clears it so that happens only once.
	 */
	private Bundle _argumentBundle;
	
	/**
	 * Current search text, where null or empty means the full list; onCreate restores it from the
	 * saved state when present.
	 */
	String mCurFilter = "";
	
	NewsCursorAdapter mNewsCursorAdpater = null;
	
	/**
	 * Last cursor delivered by the loader; its current row is the selection read by
	 * updateSavedListView, showDetail and buildDetailsBundle.
	 */
	Cursor mNewsCursor = null;
	
	public static final String TAB_NAME = "NEWS";
	public static final int TAB_DRAWABLE = R.drawable.ic_feed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Log.e(TAG, "onCreate");
		
		if (getArguments() != null) {
			// The copy lets clear() and putAll() change this bundle without touching the
			// fragment's own arguments.
			_argumentBundle = new Bundle(getArguments());
		} else {
			_argumentBundle = new Bundle();
		}
		
		if ((savedInstanceState != null) && 
			savedInstanceState.containsKey(GlobalDefinitions.BUNDLE_KEY_SELECTED_FILTER) ) {
			mCurFilter = savedInstanceState.getString(GlobalDefinitions.BUNDLE_KEY_SELECTED_FILTER);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "onActivityCreated");
		
		getListView().setSelector(R.drawable.selection);
		mNewsCursorAdpater = new NewsCursorAdapter(getSherlockActivity(), null);
		setListAdapter(mNewsCursorAdpater);
		
		// Starts loading while the adapter is still empty; rows arrive in onLoadFinished.
		getSherlockActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}	 
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		
		// Each resume reloads, so a fresh onLoadFinished handles the current data and any entries
		// merged into the bundle meanwhile.
		getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.e(TAG, "onCreateOptionsMenu");
		
		// Clearing first drops any items already in the menu, so inflating again never doubles the
		// news items.
		menu.clear();
		inflater.inflate(R.menu.news_view, menu);
		
		if (mDualPane) {
			menu.findItem(R.id.news_action_movetoprevious).setVisible(true);
			menu.findItem(R.id.news_action_movetonext).setVisible(true);
			
			// The saved position, or -1 when none is stored, is checked against the current cursor
			// to enable previous and next.
			int selection = CaseManagerHelper.getLastPositionOfColumn(getSherlockActivity(),
					News.NEWS_ID, -1);
			CaseManagerHelper.configureMenuItemSetEnableForCusor(
					menu,
					R.id.news_action_movetoprevious,
					mNewsCursor, selection,
					GlobalDefinitions.MENU_UP);
	
			CaseManagerHelper.configureMenuItemSetEnableForCusor(
					menu,
					R.id.news_action_movetonext,
					mNewsCursor, selection,
					GlobalDefinitions.MENU_DOWN);
		}
		
		final String searchHint = "<font color=#FAFAFA>" + "Search News"
				+ "</font>";
		
		searchMenu = CaseManagerSearchView.createSearchView(getSherlockActivity()
				.getSupportActionBar().getThemedContext(), this, menu,
				mCurFilter, searchHint);
	}
	
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.news_action_movetoprevious:				
				// Moves to the saved position minus one, and moveToPosition fails outside the
				// cursor: saved 3 moves to row 2, saved 0 gives -1 and shows the toast, and no
				// saved position gives -2 and also fails.
				if ( (mNewsCursor == null) || 
					 (!mNewsCursor.moveToPosition(CaseManagerHelper.getLastPositionOfColumn(
							getSherlockActivity(), News.NEWS_ID, -1) - 1)) ) {
					// no previous news to display
					Toast.makeText(getSherlockActivity(),
							"No more news to show...", Toast.LENGTH_SHORT).show();
				} else {
					updateSavedListView(true);
					showDetail();
					getSherlockActivity().invalidateOptionsMenu();
				}
				return true;
			case R.id.news_action_movetonext:
				// Same as previous but one row on: saved 3 moves to row 4, and with no saved
				// position -1 + 1 opens row 0.
				if ( (mNewsCursor == null) ||
					 (!mNewsCursor.moveToPosition(CaseManagerHelper.getLastPositionOfColumn(
						getSherlockActivity(), News.NEWS_ID, -1) + 1)) ) {
					// no next news to display
					Toast.makeText(getSherlockActivity(),
									"No more news to show...", Toast.LENGTH_SHORT)
							.show();
				} else {
					updateSavedListView(true);
					showDetail();
					getSherlockActivity().invalidateOptionsMenu();
				}
				return true;
			case R.id.simulate_push_notification_action:
				//preparing data for notification
	            Intent notificationIntent = new Intent(getSherlockActivity(), SplashActivity.class);
	            
	            // Fixed news id carried by this notification; tapping it opens SplashActivity with
	            // that id under BUNDLE_KEY_NEWSID.
	            String newsidString = "7f0a4fba-077c-48dc-a043-a5f008eb1139";
	            
	            notificationIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_NEWSID, newsidString);
	            
	            PendingIntent pIntent = PendingIntent.getActivity(getSherlockActivity(), 0, notificationIntent,Intent.FLAG_ACTIVITY_NEW_TASK);
	            
	            //Build notification
	            Notification noti = new NotificationCompat.Builder(getSherlockActivity())
	                .setContentTitle("News update")
	                .setContentText("Some title news")
	                .setSmallIcon(R.drawable.ic_launcher)
	                .setContentIntent(pIntent)
	                .addAction(R.drawable.ic_launcher,"View", pIntent)
	                .addAction(R.drawable.ic_launcher,"Call", pIntent).build();
	            
	            // Notification id 0 means each new post replaces the earlier one, and
	            // FLAG_AUTO_CANCEL removes it once it is tapped.
	            NotificationManager notificationManager =(NotificationManager) getSherlockActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	            
	            //hide the notification after its selected
	            noti.flags |= Notification.FLAG_AUTO_CANCEL;

	            notificationManager.notify(0, noti);
	            return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List position n maps to cursor row n-1, so position 0 has no row and is ignored, and
		// position 1 selects the first row.
		if ((mNewsCursor != null) && (mNewsCursor.moveToPosition(position-1))) {
			Log.i(TAG, "onListItemClick: " + position + " / "
					+ mNewsCursorAdpater.getCursor().getCount());
			
			updateSavedListView(true);
			showDetail();
		}
	}
	
	private void updateSavedListView(boolean reload) {
		// Requires the cursor to be on a valid row; stores that row's id, the current filter and
		// the row index as the last selection.
		String newsId = mNewsCursor.getString(mNewsCursor.getColumnIndex(News.NEWS_ID));
		
		CaseManagerHelper.setLastColumnDataPosition(getSherlockActivity(), News.NEWS_ID, newsId, mCurFilter, mNewsCursor.getPosition());
		
		// Clearing drops any pending news id, so processNotification does not act on it again
		// after the next load.
		_argumentBundle.clear();
		
		// processNotification passes false because it already runs inside onLoadFinished;
		// restarting there would start another load.
		if (reload) {
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}
	
	private void showDetail() {
		final String newsId = mNewsCursor.getString(mNewsCursor.getColumnIndex(News.NEWS_ID));
		Log.i(TAG,"showDetail ID selected: " + newsId);	
		// In dual pane the detail pane is told by broadcast; otherwise a separate detail screen is
		// started. Both receive the same bundle.
		if (mDualPane) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_RELOADDETAIL);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtras(buildDetailsBundle());
			getSherlockActivity().sendBroadcast(broadcastIntent);
			
			Log.i(TAG,"Notification showDetail Broardcast!");
		} else {
			final Intent anIntent = new Intent(getSherlockActivity(), NewsDetailViewActivity.class);
			anIntent.putExtras(buildDetailsBundle());
			startActivity(anIntent);
		}
	}
	
	/**
	 * Copies every row into NewsItems, passing the id, title, publish date, thumbnail and summary
	 * columns in that order. It then returns the cursor to its starting row, which is also stored
	 * as the selection position. The do-while reads the first row before testing, so the cursor
	 * must hold at least one row.
	 */
	public Bundle buildDetailsBundle() {
		Bundle bundle = new Bundle();
		final ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
		final int begin = mNewsCursor.getPosition();
		mNewsCursor.moveToFirst();
		do {
			final NewsItem newsItem = new NewsItem (
				mNewsCursor.getString(mNewsCursor.getColumnIndex(News.NEWS_ID)),
				mNewsCursor.getString(mNewsCursor.getColumnIndex(News.NEWS_TITLE)),
				mNewsCursor.getString(mNewsCursor.getColumnIndex(News.NEWS_PUBLISHDATE)),
				mNewsCursor.getString(mNewsCursor.getColumnIndex(News.NEWS_THUMBNAIL)),
				mNewsCursor.getString(mNewsCursor.getColumnIndex(News.NEWS_SUMMARY))
			);
			newsItems.add(newsItem);
		} while (mNewsCursor.moveToNext());
		mNewsCursor.moveToPosition(begin);
	
		bundle.putParcelableArrayList(GlobalDefinitions.BUNDLE_KEY_PARCELABLES, newsItems);
		bundle.putInt(GlobalDefinitions.BUNDLE_KEY_SELECTION_POSITION,begin);
		bundle.putString(GlobalDefinitions.BUNDLE_KEY_FILTER, mCurFilter);
		return bundle;
	}
	
	public void mergeBundle(Bundle b) {
		if (b != null)  {
			_argumentBundle.putAll(b);
		}
	}
	
	public String getTabName() {
		return TAB_NAME;
	}
	
	public int getTabIcon() {
		return TAB_DRAWABLE;
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.e(TAG, "onCreateLoader");
		
		Uri baseUri;
		// A non-empty filter is URL-encoded and appended as a path segment to the search URI; null
		// or empty loads the full content URI.
		if (!TextUtils.isEmpty(mCurFilter)) {
			baseUri = Uri.withAppendedPath(
					News.SEARCH_URI,
					Uri.encode(mCurFilter));
		} else {
			baseUri = News.CONTENT_URI;
		}
		
		return new CursorLoader(getSherlockActivity(), baseUri, new String[] {
				BaseColumns._ID,
				News.NEWS_ID,
				News.NEWS_TITLE,
				News.NEWS_SUMMARY,
				News.NEWS_PUBLISHDATE,
				News.NEWS_EXPIRYDATE,
				News.NEWS_THUMBNAIL }, 
				"",
				null,"publishdate DESC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.e(TAG, "onLoadFinished");
		
		// A load can finish after the fragment has left its activity; then nothing is touched.
		if (isDetached() || getSherlockActivity() == null) {
			// detached!
			return;
		}
		
		mNewsCursor = data;
		mNewsCursorAdpater.swapCursor(mNewsCursor);
		
		// The empty-list message differs between a search with no results and having no news at
		// all.
		if ((mCurFilter != null) && (!mCurFilter.isEmpty())) {
			CaseManagerHelper.setEmptyTextForList(this, mNewsCursor, 
					getResources().getString(R.string.listview_empty_newssearchresult));
		} else {
			CaseManagerHelper.setEmptyTextForList(this, mNewsCursor, 
					getResources().getString(R.string.listview_empty_news));
		}
		refreshComplete();
		
		// Both steps need at least one row, because buildDetailsBundle reads the first row
		// unconditionally.
		if ((mNewsCursor != null) && (mNewsCursor.getCount() > 0)) {
			processLoaderComplete();
			processNotification(_argumentBundle);
		}
	}
	
	public void processLoaderComplete() {
		// Returns to the last saved row, or row 0 if none is saved, so the selection survives
		// reloads; in single pane nothing else happens here.
		mNewsCursor.moveToPosition(CaseManagerHelper.getLastPositionOfColumn(getSherlockActivity(),
				News.NEWS_ID, 0));
		
		if (mDualPane) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_RELOADDETAIL);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtras(buildDetailsBundle());
			getSherlockActivity().sendBroadcast(broadcastIntent);
			
			Log.i(TAG,"Notification processLoaderComplete Broardcast!");
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops the cursor that the loader is about to release.
		mNewsCursorAdpater.swapCursor(null);
	}
	
	@Override
	public boolean onQueryTextSubmit(String newText) {
		if (searchMenu != null) {
			// Filtering already follows each text change, so submit only takes focus off the
			// search field.
			searchMenu.getActionView().clearFocus();
		}
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		Log.e(TAG, "onQueryTextChange");
		
		// Empty text becomes null, and the check reloads only on a real change: null to null is
		// skipped, as is abc to abc, but an initial empty string followed by empty text becomes
		// null and reloads once with the same unfiltered result.
		final String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// Don't do anything if the filter hasn't actually changed.
		
		if ( ((mCurFilter != null) || (newFilter != null)) &&
			 (mCurFilter == null || !mCurFilter.equals(newFilter)) ) {
			
			mCurFilter = newFilter;
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}
		return true;
	}
	
	public void processNotification(Bundle bundle) {
		if (mNewsCursor != null) {
			// Looks up the row whose news id matches the bundled one, passing -1 as the default
			// when none matches.
			if (bundle.containsKey(GlobalDefinitions.BUNDLE_KEY_NEWSID))  {
				int curPos = CaseManagerHelper.findPositionOfInCursor(mNewsCursor, bundle.getString(
						GlobalDefinitions.BUNDLE_KEY_NEWSID),
						News.NEWS_ID, -1);
				Log.i(TAG,"processNotification position: " + curPos + " newId: " + bundle.getString(
						GlobalDefinitions.BUNDLE_KEY_NEWSID));
				if ((curPos >= 0) && (mNewsCursor.moveToPosition(curPos))) {
					updateSavedListView(false);
					// Only single pane opens the detail screen here.
					if (!mDualPane) {
						final Intent anIntent = new Intent(getSherlockActivity(), NewsDetailViewActivity.class);
						anIntent.putExtras(buildDetailsBundle());
						startActivity(anIntent);
					}
					
					// NOTIFICATION_PROCESS_COMPLETE is sent only when the bundled id was found in
					// the cursor.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_PROCESS_COMPLETE);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(SyncService.PARAM_OUT_MSG, "Done!");
					getSherlockActivity().sendBroadcast(broadcastIntent);
					Log.i(TAG,"Notification Navigation Broardcast!");
				}
			}
		}	
	}
	
}
