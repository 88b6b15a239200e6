/*
 * Hosts three swipeable tabs (news, tickets and search), each paired with a detail fragment, and
 * picks the starting tab from keys in the merged intent bundle or from the saved tab index. A
 * ResponseReceiver is registered in onResume and dropped in onPause and onSaveInstanceState. Its
 * broadcasts reach onReceiveNotification, which updates the unread badge on the tickets tab,
 * clears the intent bundle, shows push alerts or swaps in a TicketEventsFragment. A launch
 * carrying a true login extra runs a sync and then prompts users who are not in support. Back with
 * an empty fragment back stack asks before exiting.
 */
package com.fenvozo.scadamessupport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.fenvozo.scadamessupport.api.AuthenticationHandlerCompletionTasks;
import com.fenvozo.scadamessupport.api.NotificationHandler;
import com.fenvozo.scadamessupport.api.TabSwipeActivity;
import com.fenvozo.scadamessupport.casemanager.TicketEventDetailsFragment;
import com.fenvozo.scadamessupport.casemanager.TicketEventsFragment;
import com.fenvozo.scadamessupport.casemanager.TicketsFragment;
import com.fenvozo.scadamessupport.news.NewsDetailFragment;
import com.fenvozo.scadamessupport.news.NewsFragment;
import com.fenvozo.scadamessupport.search.SearchFragment;
import com.fenvozo.scadamessupport.search.SearchResultFragment;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.ResponseReceiver;

public class MasterTabViewActivity extends TabSwipeActivity implements NotificationHandler {
	private static final String TAG = "MasterTabViewActivity";

	/**
	 * Built on the first registerIntentReceiver call and reused for every later registration; null
	 * until then.
	 */
	private ResponseReceiver mReceiver;
	/**
	 * Actions the receiver listens for, built together with mReceiver.
	 */
	private IntentFilter mIntentFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");

		// lock device to use main tab view only in portrait
		if (!CaseManagerHelper.isLargeTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// make sure all required states have been restored
		Intent startIntent = getIntent();
		// Launch extras go to mergeBundle first; on recreation the stored details-fragment bundle
		// from CaseManagerHelper is merged after them.
		mergeBundle(startIntent.getExtras());
		if (savedInstanceState != null) {
			/* restore intent bundle extras from fragment saved states */
			Bundle storedBundle = CaseManagerHelper.getStoredDetailsFragmentBundle();
			mergeBundle(storedBundle);
			Log.i(TAG, "savedInstanceState bundle count: " + getIntentBundle().keySet().size());
		}

		// Added in this order, which matches the indexes selected below and the tab 1 badge
		// lookup: 0 news, 1 tickets, 2 search.
		addTab(NewsFragment.TAB_NAME, NewsFragment.class, NewsDetailFragment.class);
		addTab(TicketsFragment.TAB_NAME, TicketsFragment.class, TicketEventDetailsFragment.class);
		addTab(SearchFragment.TAB_NAME, SearchFragment.class, SearchResultFragment.class);

		// A ticket id extra opens the tickets tab and search items open the search tab; when both
		// are present, the ticket id wins.
		if (getIntentBundle().containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETID)) {
			Log.i(TAG, "onCreate intentBundleExtras containsKey BUNDLE_KEY_TICKETID");
			getSupportActionBar()
					.setSelectedNavigationItem(1);
		} else if (getIntentBundle().containsKey(GlobalDefinitions.BUNDLE_KEY_SEARCHITEMS)) {
			Log.i(TAG, "onCreate intentBundleExtras containsKey BUNDLE_KEY_SEARCHITEMS");
			getSupportActionBar()
					.setSelectedNavigationItem(2);
		} else {
			getSupportActionBar()
					.setSelectedNavigationItem(0);
		}

		// On recreation the saved tab index overrides the choice made above, defaulting to 0 when
		// absent.
		if (savedInstanceState != null) {
			/* restore current page */
			int currentTab = savedInstanceState.getInt("CurrentTab", 0);
			Log.i(TAG, "onCreate intentBundleExtras containsKey CurrentTab: "
					+ currentTab);
			getSupportActionBar().setSelectedNavigationItem(currentTab);
		}

		// baseline listener
		onInitNotificationActivity(savedInstanceState);

		// hide title
		this.getSupportActionBar()
				.setDisplayShowTitleEnabled(false);
		this.getSupportActionBar().setIcon(
				R.drawable.ic_appicon);

		// Each notification flag defaults to true when unset; here the values are only logged.
		boolean isSoundEnabled = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("notification_sound_checkbox", true);

		boolean isVibrateEnabled = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("notification_vibrate_checkbox", true);

		boolean isLightEnabled = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("notification_light_checkbox", true);

		Log.d(TAG, "isSoundEnabled: " + isSoundEnabled + " | isVibrateEnabled: " + isVibrateEnabled
				+ " | isLightEnabled: " + isLightEnabled);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.master_tab_view, menu);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		outState.putBundle(GlobalDefinitions.BUNDLE_KEY_INTENTBUNDLEEXTRAS, getIntentBundle());
		outState.putInt("CurrentTab", this.getSupportActionBar().getSelectedNavigationIndex());
		Log.i(TAG, "Saving tab: "
				+ this.getSupportActionBar().getSelectedNavigationIndex());
		// The receiver is dropped before state is saved, and onResume registers it again.
		unregisterIntentReceiver();
		// always call up
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		// The receiver is registered before the unread count is requested, so a count broadcast
		// triggered by that call can update the badge.
		registerIntentReceiver();
		CaseManagerHelper.countUnreadTicketsFromTicketCursorAndBroadcast(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
		unregisterIntentReceiver();
	}

	// UI listen for sync service broadcasting finished message of full sync
	@Override
	public void onReceiveNotification(Context context, Intent intent) {
		Log.i(TAG, "ServiceHandler received for " + intent.getAction());
		// Completion of a full sync hides the indeterminate spinner and requests a fresh unread
		// count.
		if (TextUtils.equals(intent.getAction(),
				GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED)) {
			setSupportProgressBarIndeterminateVisibility(false);
			CaseManagerHelper.countUnreadTicketsFromTicketCursorAndBroadcast(this);
		}

		if (TextUtils.equals(intent.getAction(),
				GlobalDefinitions.NOTIFICATION_UNREADTICKETS_COUNT)) {
			// Badge value comes from the UnreadTicketEvents extra, and getInt gives 0 when the key
			// is missing. For example, 3 shows "3" on the tickets tab, while 0 hides the badge.
			int badgeCount = intent.getExtras().getInt(
					"UnreadTicketEvents");
			// get a reference to the view of Tab 1
			View v = getSupportActionBar().getTabAt(1)
					.getCustomView();
			if (badgeCount == 0) {
				((TextView) v.findViewById(R.id.txtCount)).setVisibility(View.GONE);
			} else {
				((TextView) v.findViewById(R.id.txtCount)).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.txtCount)).setText(Integer
						.toString(badgeCount));
			}
		} else if (TextUtils.equals(intent.getAction(),
				GlobalDefinitions.NOTIFICATION_PROCESS_COMPLETE)) {
			clearIntentBundle();
		} else if (TextUtils.equals(intent.getAction(),
				GlobalDefinitions.NOTIFICATION_PROCESS_RECEIVED)) {
			CaseManagerHelper.alertDiaglogPushNotification(this, intent);
		} else if (TextUtils.equals(intent.getAction(),
				GlobalDefinitions.NOTIFICATION_HACK_SHOW_TICKETEVENT)) {
			// pre-handle the page turning event
			Log.i(TAG, "ServiceHandler HACK received for " + intent.getAction());
			// In one transaction, detaches the pager's tickets page fragment (found by its
			// generated tag for position 1), removes any existing TicketEventsFragment, and puts a
			// new one built from the broadcast extras into left_content on the back stack.
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			// force detach fragment

			Fragment aFragment = getSupportFragmentManager().findFragmentByTag(
					CaseManagerHelper.makeFragmentName(R.id.viewpager, 1));
			if (aFragment != null)
				ft.detach(aFragment);
			// remove left view
			Fragment ticketEventsFragment = this
					.getSupportFragmentManager().findFragmentByTag(
							TicketEventsFragment.class.getName());
			if (ticketEventsFragment != null) {
				ft.remove(ticketEventsFragment);
			}
			// add the ticket events fragment for the received extras
			Log.i(TAG, "replacing " + TicketEventsFragment.class.getName());
			ticketEventsFragment = TicketEventsFragment.newInstance(intent.getExtras());
			ft.replace(R.id.left_content, ticketEventsFragment,
					TicketEventsFragment.class.getName());
			ft.addToBackStack(null);
			ft.commit();
			// Runs the committed transaction now, so the new fragment is in place before this
			// method returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Starts a sync only when the intent bundle holds login set to true. Both outcomes remove the
	 * login key, so a later call does not sync again, and both show the support-renewal toast to
	 * users not in support. The receiver is registered here only on a fresh start; recreated
	 * instances get it from onResume.
	 */
	@Override
	public void onInitNotificationActivity(Bundle savedInstanceState) {
		// sync if from login
		if (getIntentBundle().containsKey("login") && getIntentBundle().getBoolean("login")) {
			CaseManagerHelper.performSync(this, false, false,
					new AuthenticationHandlerCompletionTasks() {

						@Override
						public void onSuccess() {
							if (getIntentBundle() != null) {
								getIntentBundle().remove("login");
							}
							if (!CaseManagerHelper.isUserInSupport())
								Toast.makeText(getApplicationContext(),
										getApplicationContext().getResources().getString(R.string.message_SUPPORTRENEWPROMPT),
										Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFailure()
						{
							if (getIntentBundle() != null) {
								getIntentBundle().remove("login");
							}
							if (!CaseManagerHelper.isUserInSupport())
								Toast.makeText(getApplicationContext(),
										getApplicationContext().getResources().getString(R.string.message_SUPPORTRENEWPROMPT),
										Toast.LENGTH_LONG).show();
						}
					});
			setSupportProgressBarIndeterminateVisibility(false);
		} else {
			setSupportProgressBarIndeterminateVisibility(false);
		}

		if (savedInstanceState == null) {
			registerIntentReceiver();
		}
	}

	@Override
	public void unregisterIntentReceiver() {
		// Unregistering a receiver that is not registered, or a null one, throws; catching it lets
		// onPause, onSaveInstanceState and registerIntentReceiver call this without tracking
		// registration state.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.i(TAG, "already unregistered");
		}
	}

	@Override
	public void registerIntentReceiver() {
		// The filter holds six actions; onReceiveNotification acts on every one of them except
		// news-sync completion.
		if (mReceiver == null) {
			mReceiver = new ResponseReceiver(MasterTabViewActivity.this);
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESSNEWS_SYNC_COMPLETED);
			mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED);
			mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_UNREADTICKETS_COUNT);
			mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_HACK_SHOW_TICKETEVENT);
			mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESS_RECEIVED);
			mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESS_COMPLETE);
			mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		}
		// A receiver registered twice gets each broadcast twice, so an earlier registration is
		// dropped first.
		unregisterIntentReceiver();
		try {
			registerReceiver(mReceiver, mIntentFilter);
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "already registered receiver");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With an empty back stack, the key-down of Back opens the exit prompt. Every other Back
		// event, including its key-up, goes to default handling, and Back is reported consumed
		// either way. Other keys return whatever default handling returns.
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

		boolean consumed = false;

		int action = event.getAction();
		int keyCode = event.getKeyCode();

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// back with an empty back stack asks whether to exit the app
			if (action == KeyEvent.ACTION_DOWN && backStackCount == 0) {
				doExit();
			}
			else 
				super.dispatchKeyEvent(event);
			consumed = true;
			break;
		default:
			consumed = super.dispatchKeyEvent(event);
			break;
		}
		return consumed;
	}

	/**
	 * Yes runs appExitCleanUp, sets RESULT_OK with no data and finishes; No only closes the
	 * dialog.
	 */
	private void doExit() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CaseManagerHelper.appExitCleanUp(getApplicationContext());
				setResult(RESULT_OK, null);
				finish();
			}
		});

		// Alert with Negative Choice
		alertDialog.setNegativeButton("No", null);
		alertDialog.setMessage("Do you want to exit?");
		alertDialog.setTitle(this.getResources().getString(R.string.app_name));

		alertDialog.show();
	}

}
