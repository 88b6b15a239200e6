/*
 * Base list fragment for the tabbed notification screens: it swaps the standard list for a
 * header-plus-list layout and a pull-to-refresh list, and reacts to app broadcasts through a
 * ResponseReceiver. The receiver is registered in onCreate only on a fresh start, again on every
 * onResume, and dropped on onPause; registerIntentReceiver always unregisters first, so repeated
 * calls leave one registration. A pull starts a sync through CaseManagerHelper. On failure, or
 * with no connection, the fragment broadcasts sync-completed itself, and onReceiveNotification
 * then stops the spinner. Subclasses supply the tab icon, the tab name and how incoming bundle
 * extras are merged.
 */
package com.fenvozo.scadamessupport.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.settings.DepSettingsViewActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.ResponseReceiver;

public abstract class NotificationSLFragment extends SherlockListFragment
        implements NotificationHandler,
        PullToRefreshBase.OnRefreshListener<ListView> {
    private static final String TAG = "NotificationSLFragment";
    /**
     * Appended to TAG in every log call so subclasses can tell instances apart; empty by default,
     * so logs show only TAG.
     */
    protected String SUBTAG = "";
    /**
     * Built lazily on the first registerIntentReceiver and reused afterwards; while it is null,
     * unregisterIntentReceiver does nothing.
     */
    private ResponseReceiver mReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Recomputed in every onCreateView from CaseManagerHelper.isDualPane.
     */
    protected boolean mDualPane;
    private PullToRefreshListView mPullToRefreshListView;
    private LinearLayout messageHeaderLayout;
    private TextView lvTitleTextView;
    private TextView lvMessageTextView;
    protected MenuItem searchMenu;

    public abstract int getTabIcon();

    public abstract String getTabName();

    /**
     * Called by TabSwipeActivity's adapter when this fragment's tab is selected, with the
     * activity's shared intent bundle.
     */
    public abstract void mergeBundle(Bundle intentBundleExtras);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG + SUBTAG, "onCreate");
        // Registers only when savedInstanceState is null; on a restored fragment registration
        // waits for onResume.
        onInitNotificationActivity(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.settings_action:
                Intent myIntent = new Intent(getSherlockActivity(),
                        DepSettingsViewActivity.class);
                startActivity(myIntent);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG + SUBTAG, "onPause");
        // Paired with registerIntentReceiver in onResume, so broadcasts reach the fragment only
        // while it is resumed.
        unregisterIntentReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG + SUBTAG, "onResume");
        registerIntentReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG + SUBTAG, "onCreateView");
        // The ListFragment's default view holds a list at android.R.id.list; the two passes below
        // each replace that list in its parent, at the same index with the same layout params.
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        mDualPane = CaseManagerHelper.isDualPane(getSherlockActivity());
        ListView lv = (ListView) layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) lv.getParent();
        // Keeping the index and the old layout params makes the replacement take the list's exact
        // slot and size.
        int lvIndex = parent.indexOfChild(lv);
        parent.removeViewAt(lvIndex);
        LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(R.layout.listview_with_layout_on_top, container, false);
        messageHeaderLayout = ((LinearLayout) mLinearLayout.findViewById(R.id.messageLayout));
        lvTitleTextView = ((TextView) mLinearLayout.findViewById(R.id.titleTextView));
        lvMessageTextView = ((TextView) mLinearLayout.findViewById(R.id.subtitleView));
        parent.addView(mLinearLayout, lvIndex, lv.getLayoutParams());

        // Note: Getting the list view from the standard view
        ListView lv1 = (ListView) layout.findViewById(android.R.id.list);
        ViewGroup parent1 = (ViewGroup) lv1.getParent();
        lvIndex = parent1.indexOfChild(lv1);
        parent1.removeViewAt(lvIndex);
        mPullToRefreshListView = new PullToRefreshListView(getSherlockActivity());
        parent1.addView(mPullToRefreshListView, lvIndex, lv1.getLayoutParams());
        // A pull gesture on this list calls onRefresh below.
        mPullToRefreshListView.setOnRefreshListener(this);
        return layout;
    }

    /**
     * Uses views found in onCreateView, so it only works after the view exists.
     */
    public void setLVMessageHeader(String title, String message){
        messageHeaderLayout.setVisibility(View.VISIBLE);
        lvTitleTextView.setText(title);
        lvMessageTextView.setText(message);
    }

    public void hideLVMessageHeader(){
        messageHeaderLayout.setVisibility(View.GONE);
    }

    public void refreshComplete() {
        // The null check makes this harmless before onCreateView has run.
        if (null != mPullToRefreshListView)
            mPullToRefreshListView.onRefreshComplete();
    }

    public void disablePullToRefresh() {
        if (null != mPullToRefreshListView)
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /* PullToRefreshListView.setOnRefreshListener */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Log.i(TAG + SUBTAG, "onRefresh");
        // Without a connection the else branch still broadcasts sync-completed, so the pull
        // spinner never stays running.
        if (CaseManagerHelper.HasInternetWithMessage(getSherlockActivity())) {
            Log.i(TAG + SUBTAG, "starting sync service");
            CaseManagerHelper.performSync(getSherlockActivity(), false, false,
                    new AuthenticationHandlerCompletionTasks() {
                        @Override
                        public void onSuccess() {
                            Log.i(TAG + SUBTAG, "onRefresh Success");
                        }

                        @Override
                        public void onFailure() {
                            Log.i(TAG + SUBTAG, "onRefresh Failed");
                            // A failed sync sends the same broadcast as the no-network case, so
                            // both paths end the refresh in onReceiveNotification.
                            CaseManagerHelper.broadcastIntent(getSherlockActivity(),
                                    GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED,
                                    null, false);
                        }
                    });
        } else {
            CaseManagerHelper.broadcastIntent(getSherlockActivity(),
                    GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED,
                    null, false);
        }
    }
    /* PullToRefreshListView.setOnRefreshListener */

    @Override
    public void onReceiveNotification(Context context, Intent intent) {
        // Every received action goes first to CaseManagerHelper, together with whether this
        // fragment is visible.
        CaseManagerHelper.handleBroadcastMessage(context, intent, this.isVisible());
        if (TextUtils.equals(intent.getAction(), GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED)) {
            // The spinner is stopped only while the fragment is visible, which means onCreateView
            // has already set mPullToRefreshListView.
            if (isVisible()) {
                mPullToRefreshListView.onRefreshComplete();
            }
        }
        if (TextUtils.equals(intent.getAction(), GlobalDefinitions.NOTIFICATION_BROADCAST_NETWORK_PROBLEM)) {
            // A network-problem broadcast shows the header with its strings; a network-restored
            // broadcast hides it again.
            setLVMessageHeader(getSherlockActivity().getResources().getString(R.string.message_lv_network_problem),
                    getSherlockActivity().getResources().getString(R.string.message_lv_network_problem_detail));
        }
        if (TextUtils.equals(intent.getAction(), GlobalDefinitions.NOTIFICATION_BROADCAST_NETWORK_RESTORED)) {
            hideLVMessageHeader();
        }
    }

    @Override
    public void onInitNotificationActivity(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            registerIntentReceiver();
        }
    }

    @Override
    public void registerIntentReceiver() {
        // The filter is built only once, together with the receiver, and the same pair is reused
        // on every later registration.
        if (mReceiver == null) {
            mReceiver = new ResponseReceiver(this);
            mIntentFilter = new IntentFilter();
            mIntentFilter
                    .addAction(GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE);
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED);
            mIntentFilter
                    .addAction(GlobalDefinitions.NOTIFICATION_PROCESS_COMPLETE);
            mIntentFilter
                    .addAction(GlobalDefinitions.NOTIFICATION_PROCESS_TICKETID);
            mIntentFilter
                    .addAction(GlobalDefinitions.NOTIFICATION_SEARCH_TAB_CLICK);
            mIntentFilter
                    .addAction(GlobalDefinitions.NOTIFICATION_BROADCAST_NETWORK_PROBLEM);
            mIntentFilter
                    .addAction(GlobalDefinitions.NOTIFICATION_BROADCAST_NETWORK_RESTORED);
            mIntentFilter
                    .addAction(GlobalDefinitions.NOTIFICATION_PROCESS_RECEIVED);
            // The search-tab broadcast sent by TabSwipeActivity carries this same category.
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        // A receiver registered twice gets each broadcast twice, so an earlier registration is
        // dropped first.
        unregisterIntentReceiver();
        try {
            // Registering a receiver that is already registered raises IllegalArgumentException,
            // which is only logged here.
            getSherlockActivity().registerReceiver(mReceiver, mIntentFilter);
        } catch (IllegalArgumentException e) {
            Log.i(TAG + SUBTAG, "already registered receiver");
        }
    }

    @Override
    public void unregisterIntentReceiver() {
        // Unregistering a receiver that is not registered throws, so catching here makes repeated
        // calls harmless, e.g. onPause followed by another registerIntentReceiver.
        try {
            if (mReceiver != null)
                getSherlockActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.i(TAG + SUBTAG, "already unregistered");
        }
    }
}
