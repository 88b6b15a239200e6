/*
 * Hosts the tabbed main screen: an action-bar tab strip kept in step with a ViewPager. Each page
 * is a NotificationSLFragment, and in two-pane mode a NotificationSFragment detail sits in the
 * right_content frame. Subclasses call addTab after this class's onCreate has built the adapter. A
 * swipe selects the matching tab; selecting a tab moves the pager and hands the activity's shared
 * intent bundle to the list and detail fragments. Leaving a tab clears that bundle and detaches
 * the detail fragment. The activity itself is the IntentBundleHandler that owns the bundle.
 */
package com.fenvozo.scadamessupport.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.casemanager.TicketEventDetailsFragment;
import com.fenvozo.scadamessupport.casemanager.TicketEventsFragment;
import com.fenvozo.scadamessupport.casemanager.TicketsFragment;
import com.fenvozo.scadamessupport.news.NewsDetailFragment;
import com.fenvozo.scadamessupport.news.NewsFragment;
import com.fenvozo.scadamessupport.search.SearchFragment;
import com.fenvozo.scadamessupport.search.SearchResultFragment;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class TabSwipeActivity extends SherlockFragmentActivity implements IntentBundleHandler {
    private static final String TAG = "TabSwipeActivity";

    private TabsAdapter adapter;
    private ViewPager mViewPager;
    /**
     * Set in onCreate and handed to the adapter when it is constructed; the adapter keeps its own
     * copy.
     */
    private static boolean mDualPane;
    /**
     * The shared extras bundle. It is created lazily, merged into by mergeBundle, read by the
     * adapter whenever fragments are created or selected, and cleared whenever a tab is
     * unselected.
     */
    private Bundle _intentBundleExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_tab_view);
        final View detailsFrame = findViewById(R.id.right_content);
        // Two-pane only when the layout has a right_content frame and that frame is visible.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        // Orientation is locked: portrait unless CaseManagerHelper reports a large tablet, in
        // which case landscape.
        if(!CaseManagerHelper.isLargeTablet(this)){
            this.setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_PORTRAIT);
        }else {
            this.setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_LANDSCAPE);
        }
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        // The adapter's constructor puts the action bar into tab navigation mode, so it has to
        // exist before any addTab call.
        adapter = new TabsAdapter(this, mViewPager, this, mDualPane);
        mViewPager.setAdapter(adapter);
        // The adapter also listens to page changes, so a swipe updates the selected tab.
        mViewPager.setOnPageChangeListener(adapter);
    }

    /**
     * Depends on adapter, which only exists after this class's onCreate has run.
     */
    protected void addTab(int titleRes, Class<? extends NotificationSLFragment> fragmentClass,  Class<? extends NotificationSFragment> fragmentDetailClass) {
        adapter.addTab(getString(titleRes), fragmentClass, fragmentDetailClass);
    }
    
    protected void addTab(CharSequence title, Class<? extends NotificationSLFragment> fragmentClass, Class<? extends NotificationSFragment> fragmentDetailClass) {
        adapter.addTab(title, fragmentClass, fragmentDetailClass);
    }

    private static class TabsAdapter extends FragmentPagerAdapter
            implements ActionBar.TabListener,
            ViewPager.OnPageChangeListener {
        private final String TAG = "TabsAdapter";
        private final SherlockFragmentActivity mActivity;
        private final ActionBar mActionBar;
        private final ViewPager mPager;
        private final IntentBundleHandler mIntentBundleHandler;
        private final boolean mDualPane;

        /**
         * Stored as the tag of its ActionBar.Tab; the adapter matches it by identity against mTabs
         * to find the tab's page index.
         */
        private static class TabInfo {
            public final Class<? extends NotificationSLFragment> fragmentClass;
            public final Class<? extends NotificationSFragment> fragmentDetailClass;

            public TabInfo(Class<? extends NotificationSLFragment> fragmentClass, Class<? extends NotificationSFragment> fragmentDetailClass) {
                this.fragmentClass = fragmentClass;
                this.fragmentDetailClass = fragmentDetailClass;
            }
        }

        private List<TabInfo> mTabs = new ArrayList<TabInfo>();

        public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager, IntentBundleHandler intentBundleHandler, boolean dualPane) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mActionBar = activity.getSupportActionBar();
            mPager = pager;
            mIntentBundleHandler = intentBundleHandler;
            mDualPane = dualPane;
            // Switching to tab mode here is what lets addTab attach tabs to the action bar.
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        public void addTab(CharSequence title, Class<? extends NotificationSLFragment> fragmentClass, Class<? extends NotificationSFragment> fragmentDetailClass) {
            TabInfo tabInfo = new TabInfo(fragmentClass, fragmentDetailClass);
            ActionBar.Tab tab = mActionBar.newTab();
            tab.setText(title);
            tab.setTabListener(this);
            tab.setTag(tabInfo);
            // The custom badge view is chosen by comparing the title with each fragment's
            // TAB_NAME; any other title keeps a plain text tab.
            if (TextUtils.equals(title, NewsFragment.TAB_NAME)) {
                tab.setCustomView(getCustomTabView(NewsFragment.TAB_NAME, 0, R.drawable.ic_feed));
            } else if (TextUtils.equals(title, TicketsFragment.TAB_NAME)) {
                tab.setCustomView(getCustomTabView(TicketsFragment.TAB_NAME, 0, R.drawable.ic_headset));
            } else if (TextUtils.equals(title, SearchFragment.TAB_NAME)) {
                tab.setCustomView(getCustomTabView(SearchFragment.TAB_NAME, 0, R.drawable.ic_globe));
            }
            mTabs.add(tabInfo);
            // The tab is added without being selected; notifyDataSetChanged makes the pager pick
            // up the new getCount.
            mActionBar.addTab(tab, false);
            notifyDataSetChanged();
        }


        private View getCustomTabView(String label, int badgeCount,
                                      int resid) {

            View v = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.badge_layout, null);

            // The count view is hidden at zero, and addTab always passes 0, so badges never show a
            // number here.
            if (badgeCount == 0)
                ((TextView) v.findViewById(R.id.txtCount)).setVisibility(View.GONE);
            else
                ((TextView) v.findViewById(R.id.txtCount)).setText(Integer
                        .toString(badgeCount));

            ((TextView) v.findViewById(R.id.txtLabel)).setText(label);
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(resid);

            return v;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Log.i(TAG, "getItem selecting tabPos: " + position);
            switch (position) {
                case 0:
                    //news tab left fragment
                    fragment = NewsFragment.newInstance(mIntentBundleHandler.getIntentBundle());
                    break;
                case 1:
                    //cases tab left fragment
                    fragment = TicketsFragment.newInstance(mIntentBundleHandler.getIntentBundle());
                    break;
                case 2:
                    //search tab left fragment
                    fragment = SearchFragment.newInstance(mIntentBundleHandler.getIntentBundle());
                    break;
                default:
                    Log.e(TAG, "I can't render left part of screen, something is not correct, restart app");
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the tab calls onTabSelected, which sets the pager to this same page, so
            // swipe and tab stay in step without a loop.
            mActionBar.setSelectedNavigationItem(position);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            TabInfo tabInfo = (TabInfo) tab.getTag();
            // The tag's identity locates the tab's index in mTabs, and the pager moves to that
            // page.
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == tabInfo) {
                    mPager.setCurrentItem(i);
                    break;
                }
            }
            int tabPos = tab.getPosition();
            Log.i(TAG, "onTabSelected selecting tabPos: " + tabPos);

            // left active fragment of the selected tab
            NotificationSLFragment bslfrag =
                    (NotificationSLFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
                            CaseManagerHelper.makeFragmentName(R.id.viewpager, tabPos));
            // The page fragment is found by the tag that CaseManagerHelper.makeFragmentName builds
            // from the pager id and position. It is null when the page has not been created yet,
            // and then no bundle is merged.
            if (bslfrag != null) {
                CaseManagerHelper.printBundle(TAG, "onTabSelected", mIntentBundleHandler.getIntentBundle());
                bslfrag.mergeBundle(mIntentBundleHandler.getIntentBundle());
            }
            if (mDualPane) {
                // Detail fragments are tagged with their detail class name, which lets a later
                // selection find a fragment that was detached earlier.
                NotificationSFragment bslfragDetail =
                        (NotificationSFragment) mActivity.getSupportFragmentManager()
                                .findFragmentByTag(tabInfo.fragmentDetailClass.getName());
                if (bslfragDetail == null) {
                    // if fragment does not exist, initiate 
                    // new right fragment for the tab
                    switch (tabPos) {
                        case 0:
                            bslfragDetail = NewsDetailFragment.newInstance(mIntentBundleHandler.getIntentBundle());
                            break;
                        case 1:
                            bslfragDetail = TicketEventDetailsFragment.newInstance(mIntentBundleHandler.getIntentBundle());
                            break;
                        case 2:
                            bslfragDetail = SearchResultFragment.newInstance(mIntentBundleHandler.getIntentBundle());
                            break;
                        default:
                            Log.e(TAG, "I can't render right part of screen, something is not correct, restart app");
                            // Returning here skips the add, so an unknown position puts nothing in
                            // the right pane.
                            return;
                    }
                    Log.i(TAG, "add bslfragDetail");
                    // Added to the transaction the action bar passes in, so it commits together
                    // with the tab change.
                    ft.add(R.id.right_content, bslfragDetail, tabInfo.fragmentDetailClass.getName());
                } else {
                    // if fragment already exist, attach
                    Log.i(TAG, "show bslfragDetail");
                    // An existing detail fragment first receives the current bundle, then attach
                    // undoes the detach done in onTabUnselected.
                    bslfragDetail.mergeBundle(mIntentBundleHandler.getIntentBundle());
                    ft.attach(bslfragDetail);
                }
                Log.i(TAG, "onTabSelected showing: " + tabInfo.fragmentDetailClass.getName());
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            int tabPos = tab.getPosition();
            Log.i(TAG, "onTabUnselected tabPos: " + tabPos);
            // Extras are cleared on leaving a tab, so the next tab's fragments do not receive the
            // previous tab's values; CaseManagerHelper also clears its detail bundle.
            mIntentBundleHandler.clearIntentBundle();
            CaseManagerHelper.clearDetailsFragmentBundle();
            TabInfo tabInfo = (TabInfo) tab.getTag();
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == tabInfo) {
                    if (mDualPane) {
                        Fragment fcd = mActivity.getSupportFragmentManager().findFragmentByTag(tabInfo.fragmentDetailClass.getName());
                        if (fcd != null) {
                            Log.i(TAG, "Detaching " + tabInfo.fragmentDetailClass.getName());
                            // Detach keeps the fragment in the manager under its tag, which is how
                            // onTabSelected finds it again and reattaches it.
                            ft.detach(fcd);
                        } else {
                            Log.i(TAG, "Detaching FAILED " + tabInfo.fragmentDetailClass.getName());
                        }
                        // When the list class name differs from the pager tag for position 1, and
                        // a TicketEventsFragment exists under its class name, one back-stack entry
                        // is popped.
                        if (!TextUtils.equals(tabInfo.fragmentClass.getName(),
                                CaseManagerHelper.makeFragmentName(R.id.viewpager, 1))) {
                            TicketEventsFragment ticketEventsFragment = (TicketEventsFragment) mActivity
                                    .getSupportFragmentManager().findFragmentByTag(TicketEventsFragment.class.getName());
                            if (ticketEventsFragment != null)
                                mActivity.getSupportFragmentManager().popBackStack();
                        }
                    }
                }
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            int tabPos = tab.getPosition();
            Log.i(TAG, "onTabReselected selecting tabPos: " + tabPos);
            switch (tabPos) {
                // Reselecting the search tab at position 2 broadcasts
                // NOTIFICATION_SEARCH_TAB_CLICK. NotificationSLFragment registers for this action,
                // so registered fragments get it through onReceiveNotification.
                case 2: {
                    //broadcast tab click notification
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_SEARCH_TAB_CLICK);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mActivity.sendBroadcast(broadcastIntent);
                    Log.i(TAG, "Notification " +
                            "NOTIFICATION_SEARCH_TAB_CLICK Broardcast!");
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void mergeBundle(Bundle b) {
        if (_intentBundleExtras != null) {
            _intentBundleExtras.putAll(b);
        } else {
            _intentBundleExtras = b != null? new Bundle(b) : new Bundle();
        }
    }

    @Override
    public Bundle getIntentBundle() {
        if (_intentBundleExtras == null)
            _intentBundleExtras = new Bundle();

        return _intentBundleExtras;
    }

    @Override
    public void clearIntentBundle() {
        _intentBundleExtras.clear();
    }
}
