/*
 * Shows the support cases list, loading rows from the Tickets provider through a CursorLoader and
 * feeding them to TicketsCursorAdapter. The query depends on two fields: mCurFilter, set from the
 * search view, picks the search URI, and mTicketShowAll, toggled from the menu, drops the
 * open-only status filter. A change to either one restarts the loader. When a load finishes, the
 * cursor is swapped in, the empty text is chosen, and a ticket id waiting in _argumentBundle (from
 * the arguments or mergeBundle) is opened as if clicked. Selecting a ticket stores it through
 * CaseManagerHelper, then either swaps in a TicketEventsFragment and broadcasts the ticket id in
 * dual-pane mode, or starts TicketEventViewActivity.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.SplashActivity;
import com.fenvozo.scadamessupport.api.NotificationSLFragment;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.CaseManagerSearchView;

public class TicketsFragment extends NotificationSLFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SearchView.OnQueryTextListener {

	private static final String TAG = "TicketsFragment";
	public static final String TAB_NAME = "CASES";
	public static final int TAB_DRAWABLE = R.drawable.ic_headset;

	String mCurFilter = "";
	/**
	 * The same id is passed to every initLoader and restartLoader call, so each restart replaces
	 * the one query instead of adding another.
	 */
	private final static int LOADER_ID = 2;

	/**
	 * Holds a pending ticket id and optional event id to open once rows load; updateSavedListView
	 * clears it after a ticket is selected.
	 */
	private Bundle _argumentBundle;

	Cursor mTicketCursor;
	TicketsCursorAdapter mTicketsCursorAdpater = null;

	/**
	 * Reset to false on every onCreate and not written in onSaveInstanceState, unlike mCurFilter.
	 */
	boolean mTicketShowAll;

	public static TicketsFragment newInstance(Bundle b) {
		TicketsFragment fragment = new TicketsFragment();
		Log.i( TAG,"TicketsFragment newInstance bundle");
		fragment.setArguments(b);
		fragment.SUBTAG = " NewsFragment";
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Log.e(TAG, "onCreate");

		// The arguments are copied, so the later clear() and putAll() calls act on this fragment's
		// own bundle and not on its arguments.
		_argumentBundle = getArguments() != null ? new Bundle(getArguments())
				: new Bundle();
		mTicketShowAll = false;

		if (savedInstanceState != null) {
			if (savedInstanceState
					.containsKey(GlobalDefinitions.BUNDLE_KEY_SELECTED_FILTER)) {
				mCurFilter = savedInstanceState
						.getString(GlobalDefinitions.BUNDLE_KEY_SELECTED_FILTER);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.e(TAG, "onActivityCreated");

		getListView().setSelector(R.drawable.selection);

		// The adapter starts with a null cursor; rows appear only after onLoadFinished swaps one
		// in.
		mTicketsCursorAdpater = new TicketsCursorAdapter(
				getSherlockActivity(), null,
				CaseManagerHelper.isLargeTablet(getSherlockActivity()));
		setListAdapter(mTicketsCursorAdpater);

		// Initialize the loader
		getSherlockActivity().getSupportLoaderManager().initLoader(
				LOADER_ID, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e(TAG, "onResume");

		// Restarting on every resume re-runs the query, so provider changes and the stored
		// selection show up when the fragment returns.
		getSherlockActivity().getSupportLoaderManager().restartLoader(
				LOADER_ID, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Log.e(TAG, "onCreateOptionsMenu");

		menu.clear();

		inflater.inflate(R.menu.case_manager_ticket_view, menu);

		// Exactly one of the two toggle items is visible, and both flip the same flag.
		menu.findItem(R.id.show_all_action).setVisible(!mTicketShowAll);

		menu.findItem(R.id.show_open_action).setVisible(mTicketShowAll);
		
		String searchHint = "<font color=#FAFAFA>Search Cases</font>";

		searchMenu = CaseManagerSearchView.createSearchView(getSherlockActivity().getSupportActionBar().getThemedContext(), this, menu, mCurFilter, searchHint);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean rv = true;

		switch (item.getItemId()) {
		case R.id.new_ticket_view:

			if (CaseManagerHelper.isUserInSupportWithMessage(getSherlockActivity()) == true) {
				Intent myIntent = new Intent(getSherlockActivity(),NewTicketViewActivity.class);
				startActivityForResult(myIntent, 1);	
			}

			break;
		case R.id.show_all_action:
		case R.id.show_open_action:
			// Flips the flag, re-queries with or without the open-only filter, and rebuilds the
			// menu so the other toggle item shows.
			mTicketShowAll = !mTicketShowAll ? true : false;
			getSherlockActivity().getSupportLoaderManager().restartLoader(
				LOADER_ID, null, this);
			getSherlockActivity().invalidateOptionsMenu();
			break;

		case R.id.sendnotification:
			// Builds a local notification carrying fixed ticket and event ids, which opens
			// SplashActivity when tapped.
			Intent notificationIntent = new Intent(getSherlockActivity().getApplicationContext(), SplashActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			String ticketidString = "364648";
			String eventidString = "343533";
			notificationIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETID, ticketidString);
			notificationIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID, eventidString);

			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0. The same
			// intent backs the tap and both actions.
			PendingIntent pIntent = PendingIntent.getActivity( 
					getSherlockActivity().getApplicationContext(), 
					0,
					notificationIntent, 
					PendingIntent.FLAG_CANCEL_CURRENT | 
					PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					getSherlockActivity().getApplicationContext())
					.setContentTitle("New case update")
					.setContentText("CSR" + ticketidString)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(pIntent)
					.addAction(R.drawable.ic_launcher,"View", pIntent)
					.addAction(R.drawable.ic_launcher, "Call",pIntent);

			Notification notification = notificationBuilder.build();

			NotificationManager notificationManager = 
					(NotificationManager) getSherlockActivity().getSystemService(Context.NOTIFICATION_SERVICE);

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Each preference defaults to true when unset, so sound, vibration and lights are on
			// unless the user turned them off.
			if ( PreferenceManager.getDefaultSharedPreferences(getSherlockActivity())
					.getBoolean("notification_sound_checkbox", true)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if ( PreferenceManager.getDefaultSharedPreferences(getSherlockActivity())
					.getBoolean("notification_vibrate_checkbox", true)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if ( PreferenceManager.getDefaultSharedPreferences(getSherlockActivity())
					.getBoolean("notification_light_checkbox", true)) {
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			}

			// Id 0 is used each time, so a new notification replaces the previous one.
			notificationManager.notify(0, notification);
			break;

			
		default:
			rv = super.onOptionsItemSelected(item);
			break;
		}

		return rv;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		outState.putString(GlobalDefinitions.BUNDLE_KEY_SELECTED_FILTER,
				mCurFilter);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cursor is moved to position - 1, e.g. position 3 selects cursor row 2. If that move
		// fails, as for position 0, the click does nothing.
		if (mTicketCursor != null
				&& mTicketCursor.moveToPosition(position - 1)) {
			Log.e(TAG, "clicked: " + position + " / "
					+ mTicketsCursorAdpater.getCursor().getCount());
			updateSavedListView(true);
			showDetail();
		}
	}
	
	/**
	 * Records the current row's ticket id, the filter and the cursor position, and removes any
	 * stored ticket event id. Clearing _argumentBundle stops onLoadFinished from opening the same
	 * pending ticket again. With reload true, the restart leads to onLoadFinished and swapCursor,
	 * which re-reads the stored id for the highlight.
	 */
	private void updateSavedListView(boolean reload) {
		String ticketId = mTicketCursor
				.getString(mTicketCursor
						.getColumnIndex(Tickets.TICKET_ID));

		CaseManagerHelper.setLastColumnDataPosition(
				getSherlockActivity(),
				Tickets.TICKET_ID, ticketId,
				mCurFilter, mTicketCursor.getPosition());
		CaseManagerHelper.removeLastColumnDataPosition(getSherlockActivity(), TicketEvents.TICKETEVENT_ID);
		_argumentBundle.clear();
		
		if ( reload == true ) {
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}

	/**
	 * Reads the ticket id from the cursor's current row, so callers must move mTicketCursor to the
	 * chosen row first.
	 */
	void showDetail() {
		String ticketId = mTicketCursor
				.getString(mTicketCursor
						.getColumnIndex(Tickets.TICKET_ID));

		Log.e(TAG, "Ticket selected: " + ticketId);

		Bundle b = new Bundle();
		b.putString(GlobalDefinitions.BUNDLE_KEY_TICKETID, ticketId);

		if (mDualPane) {

			FragmentTransaction ft = getSherlockActivity()
					.getSupportFragmentManager().beginTransaction();
			/* detach the fragment on the second view pager page */
			Fragment aFragment = getSherlockActivity()
					.getSupportFragmentManager().findFragmentByTag(
							CaseManagerHelper.makeFragmentName(
									R.id.viewpager, 1));
			// Detaches the fragment on the second view pager page, if any, before the events
			// fragment goes into the left pane.
			if (aFragment != null) {
				ft.detach(aFragment);
			}

			TicketEventsFragment ticketEventsFragment = (TicketEventsFragment) getSherlockActivity()
					.getSupportFragmentManager().findFragmentByTag(
							TicketEventsFragment.class.getName());

			if (ticketEventsFragment == null) {
				Log.i(TAG, "add " + TicketEventsFragment.class.getName());
				ticketEventsFragment = TicketEventsFragment.newInstance(b);
				ft.replace(R.id.left_content, ticketEventsFragment,
						TicketEventsFragment.class.getName());
			} else {
				Log.i(TAG, "show " + TicketEventsFragment.class.getName());
				ticketEventsFragment.mergeBundle(b);
				ft.attach(ticketEventsFragment);
			}
			ft.addToBackStack(null);
			ft.commit();

			// Runs the transaction right away, so the fragment change is applied before the
			// broadcast below is sent.
			getSherlockActivity().getSupportFragmentManager()
					.executePendingTransactions();

			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction(GlobalDefinitions.NOTIFICATION_PROCESS_TICKETID);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtras(b);
			getSherlockActivity().sendBroadcast(broadcastIntent);

			Log.i(TAG, "Notification NOTIFICATION_PROCESS_TICKETID Broardcast!");
		} else {
			Intent i = new Intent(getSherlockActivity(),TicketEventViewActivity.class);
			i.putExtras(b);
			startActivity(i);
		}
	}

	@Override
	public void mergeBundle(Bundle b) {
		if (b != null) {
			_argumentBundle.putAll(b);
		}
	}

	@Override
	public String getTabName() {
		return TAB_NAME;
	}

	@Override
	public int getTabIcon() {
		return TAB_DRAWABLE;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.

		Log.e(TAG, "onCreateLoader");

		Uri baseUri;
		// A non-empty filter is URI-encoded and appended as a path segment, e.g. "pump fault"
		// becomes "pump%20fault" on SEARCH_URI.
		if (!TextUtils.isEmpty(mCurFilter)) {
			baseUri = Uri.withAppendedPath(Tickets.SEARCH_URI,
					Uri.encode(mCurFilter));
		} else {
			baseUri = Tickets.CONTENT_URI;
		}

		StringBuilder queryStr = new StringBuilder();
		// sqlEscapeString quotes the pattern, so the selection reads (status LIKE 'open%') and
		// matches statuses that begin with "open".
		String tShowOpen = DatabaseUtils.sqlEscapeString("open%");
		queryStr.append("(")
				.append("status").append(" LIKE ")
				.append(tShowOpen).append(")");

		// In show-all mode the selection is an empty string, so no status filter applies. Rows are
		// sorted by ticketid descending in either mode.
		return new CursorLoader(getSherlockActivity(), baseUri,
				new String[] { Tickets._ID,
						Tickets.TICKET_ID,
						Tickets.TICKET_CREATEDATE,
						Tickets.TICKET_MODIFIEDDATE,
						Tickets.TICKET_CONTACTID,
						Tickets.TICKET_CONTACTNAME,
						Tickets.TICKET_SITEID,
						Tickets.TICKET_SITENAME,
						Tickets.TICKET_EMAIL, Tickets.TICKET_PHONE,
						Tickets.TICKET_PRODUCT,
						Tickets.TICKET_VERSION,
						Tickets.TICKET_STATUS,
						Tickets.TICKET_CASEOWNER,
						Tickets.TICKET_SUBJECT,
						Tickets.TICKET_AGG_UNREADEVENTS }, mTicketShowAll ? ""
						: queryStr.toString(), null, "ticketid DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.e(TAG, "onLoadFinished");

		// A finished load is ignored once the fragment is detached or has no activity, since the
		// code below needs both.
		if ( isDetached() || getSherlockActivity() == null) {
			return;
		}

		mTicketCursor = data;

		mTicketsCursorAdpater.swapCursor(mTicketCursor);
		// The empty-list text follows a fixed priority: search results first, then all cases, then
		// open cases.
		if (mCurFilter != null && !mCurFilter.isEmpty()) {
			CaseManagerHelper.setEmptyTextForList(this, mTicketCursor,
					getResources().getString(
							R.string.listview_empty_ticketsearchresult));
		} else if (mTicketShowAll) {
			CaseManagerHelper.setEmptyTextForList(this, mTicketCursor,
					getResources().getString(
							R.string.listview_empty_ticketsall));
		} else {
			CaseManagerHelper.setEmptyTextForList(this, mTicketCursor,
					getResources().getString(
							R.string.listview_empty_ticketsopen));
		}

		refreshComplete();

		// A pending ticket is looked up only when the load returned rows.
		if (mTicketCursor != null && mTicketCursor.getCount() > 0) {
			processNotification(_argumentBundle);
		}
	}

	public void processNotification(Bundle b) {

		// The bundle is copied because updateSavedListView clears _argumentBundle, which is the
		// same object onLoadFinished passes in. The copy keeps the ticket and event ids for the
		// steps below.
		Bundle bundle = new Bundle(b);
		if (mTicketCursor != null
				&& bundle.containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETID)) {

			int curPos = CaseManagerHelper.findPositionOfInCursor(
					mTicketsCursorAdpater.getCursor(),
					bundle.getString(GlobalDefinitions.BUNDLE_KEY_TICKETID),
					Tickets.TICKET_ID, -1);
			Log.i(TAG, "processNotification position: " + curPos + " ticketid: " + bundle.getString(GlobalDefinitions.BUNDLE_KEY_TICKETID));
			// findPositionOfInCursor is given -1 as its default, and that value means the ticket
			// is not in the current result, so nothing is opened.
			if (curPos >= 0 ) {
				if (mTicketCursor.moveToPosition(curPos)) {
					updateSavedListView(false);

					// In dual-pane mode the broadcast is sent only when an event id is present. In
					// single-pane mode the activity gets both ids.
					if (mDualPane) {
						if (bundle
								.containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID)) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(GlobalDefinitions.NOTIFICATION_HACK_SHOW_TICKETEVENT);
							broadcastIntent.putExtras(bundle);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							getSherlockActivity().sendBroadcast(broadcastIntent);

							Log.i(TAG,
									"Notification NOTIFICATION_HACK_SHOW_TICKETEVENT Broardcast!");
						}
					} else {
						Intent i = new Intent(getSherlockActivity(),
								TicketEventViewActivity.class);
						i.putExtras(bundle);
						startActivity(i);
					}
				}
			} 
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mTicketsCursorAdpater.swapCursor(null);
	}


	@Override
	public boolean onQueryTextSubmit(String query) {

		// Only the search view's focus is dropped; returning true marks the submit as handled,
		// since the search itself runs as the text changes.
		if ( searchMenu != null ) {
		      searchMenu.getActionView().clearFocus();
		}
		
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Called when the action bar search text has changed. Update
		// the search filter, and restart the loader to do a new query
		// with this filter.

		Log.i(TAG, "onQueryTextChange");

		// Empty text becomes null, so clearing the search box brings back the plain content URI in
		// onCreateLoader.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// Don't do anything if the filter hasn't actually changed.
		// Prevents restarting the loader when restoring state.
		if ((mCurFilter == null && newFilter == null)
				|| (mCurFilter != null && mCurFilter.equals(newFilter))) {
			return true;
		}
		// The new filter is stored before the restart, because onCreateLoader reads mCurFilter to
		// build the URI.
		mCurFilter = newFilter;

		getSherlockActivity().getSupportLoaderManager().restartLoader(
				LOADER_ID, null, this);

		return true;
	}
	
}
