package com.fenvozo.scadamessupport.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.NotificationSLFragment;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.CaseManagerSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Online resource search tab. The query text comes from the action bar search view, the filter
 * string from the filter dialog adapter.
 */
public class SearchFragment  extends NotificationSLFragment
implements LoaderManager.LoaderCallbacks<List<SearchResultListItem>>, SearchView.OnQueryTextListener {
	
	private static final String TAG             = "SearchFragment";
	
	private Bundle _argumentBundle;
    // The current filter the user has provided.
    String mCurFilter;
    
    SearchResultListAdapter mSearchResultListAdapter = null;
    SearchFilterDialogListAdapter searchFilterDialogListAdapter;
    List<SearchResultListItem> mSearchResultListItems;
    int mCursorPosition;
    
    private static final int LOADER_ID = 6;
    
    /**
     * Filters in the first array become items unchecked for users outside support. Those in the
     * second are checked for everyone.
     */
    protected static String[] mSearchFiltersInSupport = {"Ampla Knowledgebase", "SCADA Knowledgebase", "Historian Knowledgebase"};
    protected static String[] mSearchFiltersAll = {"CitectSCADA WebHelp"};
	
	public static final String TAB_NAME = "SEARCH";
	public static final int TAB_DRAWABLE = R.drawable.ic_globe;
	
    public SearchFragment() {
    	mCurFilter = "";
    	mSearchResultListAdapter = null;
    }
    
	public static SearchFragment newInstance(Bundle bundle) {
		SearchFragment f = new SearchFragment();
		Log.i(TAG, "SearchFragment newInstance bundle");
        f.setArguments(bundle);
        f.SUBTAG = " "+TAG;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Log.e(TAG,"onCreate");
        // A copy, so clearing it later leaves the fragment's own arguments intact.
        _argumentBundle = (getArguments() != null) ? new Bundle(getArguments()) : new Bundle();
        ArrayList<SearchFilterListItem> mList = new ArrayList<SearchFilterListItem>();
        for(int i=0;i<mSearchFiltersInSupport.length;i++){
        	mList.add(new SearchFilterListItem(mSearchFiltersInSupport[i]));
        }
        for(int i=0;i<mSearchFiltersAll.length;i++){
        	mList.add(new SearchFilterListItem(mSearchFiltersAll[i], true));
        }
		// Built once per fragment and shared with every filter dialog, so selections persist
		// between dialog openings.
		searchFilterDialogListAdapter = new SearchFilterDialogListAdapter(getSherlockActivity(), mList);
	}
	
    /**
     * Inflate your view hierarchy from the XML resource file.
     *
     */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG,"onCreateView");
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        disablePullToRefresh();
        return layout;
    }
	

    /**
     *
     * @param savedInstanceState
     *
     * Complete the creation of fragment. Setup the ListView and start
     * the loader.
     */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG,"onActivityCreated");
		
		getListView().setSelector(R.drawable.selection);
		// Create an empty adapter we will use to display the loaded data.
		mSearchResultListAdapter = new SearchResultListAdapter(getSherlockActivity());
		// mSearchResultListItems is null before the first load. Otherwise it still holds results
		// from before the view was recreated.
		mSearchResultListAdapter.setData(mSearchResultListItems, getListView());
        setListAdapter(mSearchResultListAdapter);
        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.

        getSherlockActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        
	}
  
    /**
     *
     * @param menu
     * @param inflater
     *
     * Create menu.
     */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.i(TAG, "onCreateOptionsMenu");
		menu.clear();
        inflater.inflate(R.menu.search_view, menu);
        if(mDualPane){
            menu.findItem(R.id.search_action_movetoprevious).setVisible(true);
        	menu.findItem(R.id.search_action_movetonext).setVisible(true);
        	
    	    // Arrows are enabled only inside the result bounds. With 5 results and cursor 4, next
    	    // is greyed.
    	    CaseManagerHelper.configureMenuItemSetEnable(menu, R.id.search_action_movetoprevious, R.drawable.ic_up, R.drawable.ic_grey_up, mSearchResultListItems!=null && mCursorPosition>0);
    	    CaseManagerHelper.configureMenuItemSetEnable(menu, R.id.search_action_movetonext, R.drawable.ic_down, R.drawable.ic_grey_down, mSearchResultListItems!=null && mCursorPosition<mSearchResultListItems.size()-1);
        }
    	
	    String searchHint = "<font color=#FAFAFA>"+"Search Online Resources"+"</font>";
	    searchMenu = CaseManagerSearchView.createSearchView(getSherlockActivity().getSupportActionBar().getThemedContext(), this, menu, mCurFilter, searchHint);
	    
        // The search view is always expanded. Focus is dropped when results exist so the keyboard
        // does not reopen over them.
        searchMenu.expandActionView();
        if(mSearchResultListItems!=null && mSearchResultListItems.size()>0){
            (searchMenu.getActionView()).clearFocus();
        }
	}
	
    /**
     *
     * @param item
     *
     * Action to be taken when ActionBar Icons clicked.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search_action_movetoprevious:{
            if(mCursorPosition>0){
                mCursorPosition--;
                updateSavedListView(true);
                showDetails();
            }else{
                Toast.makeText(getSherlockActivity(), "No more searched items to show...", Toast.LENGTH_SHORT).show();
            }
             break;
        }
        case R.id.search_action_movetonext: {
            // Same bounds as the enabled state set in onCreateOptionsMenu.
            if(mCursorPosition<mSearchResultListItems.size()-1){
                mCursorPosition++;
                updateSavedListView(true);
                showDetails();
            }else{
                Toast.makeText(getSherlockActivity(), "No more searched items to show...", Toast.LENGTH_SHORT).show(); 
            }
             break;
        }
        case R.id.search_filter_view:{
        	// The dialog gets the shared adapter, so its changes feed the next onCreateLoader.
        	DialogFragment newFragment = SearchFilterDialogFragment.newInstance(searchFilterDialogListAdapter);
        	newFragment.setTargetFragment(this, 0);
        	newFragment.setShowsDialog(true);
            newFragment.show(getSherlockActivity().getSupportFragmentManager(), "dialog");
            break;
        }
        default:
			return super.onOptionsItemSelected(item);
		 }
		return true;
	}
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed; a filter change sent while paused is not
        // received.
        LocalBroadcastManager.getInstance(getSherlockActivity()).
        registerReceiver(searchFilterChangedMessageReceiver,
                new IntentFilter(GlobalDefinitions.NOTIFICATION_SEARCH_FILTER_CHANGED));
    }
    
    @Override
    public void onPause() {
    	LocalBroadcastManager.getInstance(getSherlockActivity()).
    	unregisterReceiver(searchFilterChangedMessageReceiver);
    	super.onPause();
    }

    /**
     *
     * @param outState
     * Saves the state of the fragment
     */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.e(TAG,"onSaveInstanceState");
	    super.onSaveInstanceState(outState);
	    //Selected view cursor positions
	    outState.putInt("curChoice", mCursorPosition);
	}
    /**
     * A cursor list listener respponds to a row click in the listview.
     * We show the appropriate detail or activity based on the configuration.
     */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List positions run one ahead of result indices here: row 3 opens result 2.
		mCursorPosition = position-1;
		Log.i(TAG, "clicked: "+position + " / "+mSearchResultListItems.size());
		updateSavedListView(true);
		showDetails();
	}
	/**
	 * Save the position of the item selected and update listview
	 * @param reload 
	 */
    private void updateSavedListView(boolean reload){
        // Persists the opened URL, query and index through the helper so the selection can be
        // restored.
        SearchResultListItem srl = mSearchResultListItems.get(mCursorPosition);
        CaseManagerHelper.setLastColumnDataPosition(getSherlockActivity(), GlobalDefinitions.BUNDLE_KEY_SEARCHTYPE, srl.getUrl(), mCurFilter, mCursorPosition);
        // clear the passed bundle, after updating the details
        _argumentBundle.clear();
        if(reload){
            //load the adapter which was updated of selction
            mSearchResultListAdapter.setData(mSearchResultListItems, getListView());
        }
    }
	// Helper to show the details
	void showDetails() {
		// Dual pane sends a global broadcast carrying the full result list; single pane opens a
		// new activity instead.
		if (mDualPane){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_RELOADDETAIL);
            broadcastIntent.putExtras(buildDetailsBundle());
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            getSherlockActivity().sendBroadcast(broadcastIntent);      
            Log.i(TAG,"Notification showDetail Broardcast!");
		}else {
			Intent anIntent = new Intent(getSherlockActivity(),
					SearchResultViewActivity.class);
			/** Fill it with Data */
			anIntent.putExtras(buildDetailsBundle());
			/** Start Activity */
			startActivity(anIntent);
		}
		
	}	
	
	   // Helper function for setting data to be sent to detail fragment.
    // @return A new Bundle for detail fragment.
    public Bundle buildDetailsBundle() {
        Bundle bundle = new Bundle();
        // send the parcelables to detailview
        ArrayList<Parcelable> searchItems = new ArrayList<Parcelable>(mSearchResultListItems);
        bundle.putParcelableArrayList(GlobalDefinitions.BUNDLE_KEY_PARCELABLES, searchItems);
        //send the selected cursor position to detail view
        bundle.putInt(GlobalDefinitions.BUNDLE_KEY_SELECTION_POSITION, mCursorPosition);
        //send the search-string to detail-view
        bundle.putString(GlobalDefinitions.BUNDLE_KEY_FILTER, mCurFilter);
        return bundle;
    }
	
	@Override
	public void mergeBundle(Bundle b){
		// Merged keys overwrite existing ones; a null bundle is ignored.
		if(b!=null)
			_argumentBundle.putAll(b);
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
	public Loader<List<SearchResultListItem>> onCreateLoader(int id, Bundle args) {
	    Log.i(TAG, "onCreateLoader: "+mCurFilter+" filter: "+searchFilterDialogListAdapter.getSearchFilterURLString());
	    // The query and filter string are fixed when the loader is created. Changes take effect
	    // only after restartLoader.
	    return new SearchItemLoader(getSherlockActivity(), mCurFilter, searchFilterDialogListAdapter.getSearchFilterURLString());
	}
	@Override
    public void onLoadFinished(Loader<List<SearchResultListItem>> loader, List<SearchResultListItem> data) {
        // Set the new data in the adapter.
        Log.e(TAG,"onLoadFinished");
        // Skip if the fragment is no longer attached.
        if(this.isDetached() || getSherlockActivity()==null){
        	return;
        }
        //if NULL is passed, we got nothing at all
		if(data!=null){
			if(data.isEmpty()){
        		setEmptyText("No match found");
			}else{
        		mSearchResultListItems = data;
        		mSearchResultListAdapter.setData(mSearchResultListItems, getListView());
        	}
        }else{
    		// Null data means no query was run, so the user is prompted instead of told nothing
    		// matched.
    		setEmptyText("Please enter search term");
        }

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        
        // The detail pane is refreshed and any pending notification handled only when results
        // exist.
        if(data!=null && data.size()>0){
				processLoaderComplete();
		        processNotification(_argumentBundle);
        }
        
		/* HIDE KEYBOARD AFTER FINAL SUBMISSION */
		View mView = getSherlockActivity().getCurrentFocus();
    	if(mView != null){
    		Log.i(TAG,"Hiding Keyboard...");
    		InputMethodManager imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    	}
    }
	public void processLoaderComplete(){
        if (mDualPane){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_RELOADDETAIL);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent .putExtras(buildDetailsBundle());
            getSherlockActivity().sendBroadcast(broadcastIntent);      
            Log.i(TAG,"Notification processLoaderComplete Broardcast!");
        }
	}
    public void processNotification(Bundle b){
    	// Works on a copy because updateSavedListView clears _argumentBundle, which is what
    	// onLoadFinished passes in.
    	Bundle bundle = new Bundle(b);
    	//updates only if intent is notification
    	if(mSearchResultListItems!=null  && bundle.containsKey(GlobalDefinitions.BUNDLE_KEY_SEARCHURL)){
    		// The result with the bundle's URL is opened; none is when it is not among these results.
    		int curPos = -1;
    		for (int i = 0; i < mSearchResultListItems.size(); i++) {
    			if (TextUtils.equals(mSearchResultListItems.get(i).getUrl(), bundle.getString(GlobalDefinitions.BUNDLE_KEY_SEARCHURL)))
    				curPos = i;
    		}
    		Log.i(TAG,"processNotification position: "+curPos);
    		if (curPos < 0)
    			return;
    		mCursorPosition = curPos;
    		// No reload: onLoadFinished has already set the adapter data.
    		updateSavedListView(false);
            if(!mDualPane){
    			Intent anIntent = new Intent(getSherlockActivity(),
    					SearchResultViewActivity.class);
    			/** Fill it with Data */
    			anIntent.putExtras(buildDetailsBundle());
    			/** Start Activity */
    			startActivity(anIntent);
            }
    	}
    }
    @Override
    public void onLoaderReset(Loader<List<SearchResultListItem>> loader) {
		if(mSearchResultListAdapter!=null){
			//clear the data when filter changed
			mSearchResultListAdapter.clear();
		}
    }

	@Override
	public boolean onQueryTextSubmit(String newText) {
        // Called when the action bar search text is submitted.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        boolean handled = false;
		Log.e(TAG,"onQueryTextSubmit");
        // Null text returns false. Any other text returns true even offline, where the adapter is
        // cleared and mCurFilter updated but no load starts.
        if ((newText != null)) {
            if(mSearchResultListAdapter!=null){
    			//clear the data when filter changed
    			mSearchResultListAdapter.clear();
    		}
            mCurFilter = newText;
                // Restart the loader with the new filter for the query                    
                    if (CaseManagerHelper.HasInternetWithMessage(getSherlockActivity())){
                        // restartLoader drops the old loader and calls onCreateLoader again,
                        // picking up the new mCurFilter and filter string.
                        getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
                        if (isResumed()) {
                            setListShown(false);
                        } else {
                            setListShownNoAnimation(false);
                        }
                        //searchView no longer needed, clear the focus from it for it to be able to receive key events.
                        if(searchMenu!=null){
                            (searchMenu.getActionView()).clearFocus();
                        }
                    }	
            handled = true;
        }
		return handled;
	}
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

    private BroadcastReceiver searchFilterChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,"Search Filter Changed...");
            // Re-submitting the current query is what applies a changed filter.
            onQueryTextSubmit(mCurFilter);
            searchMenu.getActionView().clearFocus();
        }
    };

    @Override
    public void onReceiveNotification(Context context, Intent intent)
    {
    	super.onReceiveNotification(context, intent);
    	//recieve notify if fragment is selected
		Log.i(TAG,"ServiceHandler received for "+intent.getAction());
		if(TextUtils.equals(intent.getAction(), GlobalDefinitions.NOTIFICATION_SEARCH_TAB_CLICK)){
			isVisible();
		}
    }
}
