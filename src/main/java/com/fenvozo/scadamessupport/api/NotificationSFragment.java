/*
 * Base fragment that shows a list of Parcelable items with one selected position and a filter
 * string, all read from its argument Bundle. onCreate copies the arguments, loads the three values
 * and registers a receiver. onActivityCreated then draws the list or blank content through the
 * subclass hooks. The receiver is dropped in onPause and registered again in onResume, and a
 * reload-detail broadcast with extras merges them and redraws. storeBundleOverrideKey packs the
 * current state for CaseManagerHelper, and canMoveUp and canMoveDown step the selection.
 */
package com.fenvozo.scadamessupport.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.ResponseReceiver;

import java.util.ArrayList;

public abstract class NotificationSFragment extends SherlockFragment implements NotificationHandler {
	
	public static final String TAG = "NotificationSFragment";
	/**
	 * Empty by default and appended to TAG in every log call, so a subclass can set it to tell its
	 * instances apart.
	 */
	protected String SUBTAG = "";
	
	/**
	 * Working copy of the arguments that mergeBundle and reload broadcasts write into;
	 * loadIntentBundle reads the state fields from it.
	 */
	protected Bundle _argumentBundle;
	private ArrayList<Parcelable> mParcelables;
	private int mSelectionPosition;
	private String mFilter;
	
	private ResponseReceiver mReceiver;
    private IntentFilter mIntentFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG + SUBTAG, "onCreate");

        /** NOTE:
         *   Fragment extras come through the arguments rather than through an intent.
         */
        // so check if we have arguments if so store those else just construct a blank bundle for use later

        if (getArguments() != null)
        {
            // Copied so later putAll calls change this bundle and leave the fragment's own
            // arguments as they were.
            _argumentBundle = new Bundle(getArguments());
        }
        else {
            _argumentBundle = new Bundle();
        }
        
        loadIntentBundle();
        
        // Registers only on a fresh creation; onResume registers in every case.
        onInitNotificationActivity(savedInstanceState);
        
	}

    @Override
    public void onPause()
    {
        super.onPause();

        Log.e(TAG + SUBTAG, "onPause");

        unregisterIntentReceiver();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.e(TAG + SUBTAG, "onResume");

        registerIntentReceiver();
    }
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
		Log.e(TAG + SUBTAG, "onActivityCreated");

    	refresh();
    }
    
    /**
     * Each value falls back to a default when its key is missing: an empty list, position 0 and an
     * empty filter.
     */
    public void loadIntentBundle()
    {
        // load from the parsed bundles if they are there
        if (_argumentBundle.containsKey(GlobalDefinitions.BUNDLE_KEY_PARCELABLES))
        {
            mParcelables = _argumentBundle.getParcelableArrayList(GlobalDefinitions.BUNDLE_KEY_PARCELABLES);
        }
        else
        {
            mParcelables = new ArrayList<Parcelable>();
        }

        // load from the parsed bundles if they are there
        if (_argumentBundle.containsKey(GlobalDefinitions.BUNDLE_KEY_SELECTION_POSITION))
        {
        	mSelectionPosition = _argumentBundle.getInt(GlobalDefinitions.BUNDLE_KEY_SELECTION_POSITION);
        }
        else
        {
        	mSelectionPosition = 0;
        }
        
        
        // load from the parsed bundles if they are there
        if (_argumentBundle.containsKey(GlobalDefinitions.BUNDLE_KEY_FILTER))
        {
        	mFilter = _argumentBundle.getString(GlobalDefinitions.BUNDLE_KEY_FILTER);
        }
        else
        {
        	mFilter = "";
        }

    	Log.i(TAG + SUBTAG, "loadFromIntentBundle loaded: " + mParcelables.size() + 
    													" position: " + mSelectionPosition);

    }
    
    public void refresh()
    {
        // An empty list goes to showBlankContent, so refreshView is reached only when at least one
        // item exists.
        if (mParcelables.size() > 0)
        {
            refreshView();
        }
        else
        {
        	showBlankContent();
        }
    }

    public void storeBundleOverrideKey(String sourceType,
    								   String filterKey, 
    								   String filterValue, 
    								   Bundle detailBundle)
    {
    	// Later puts win: detailBundle is merged last, so a matching key in it replaces the state
    	// above; a detailBundle holding selection position 4 stores 4 even when mSelectionPosition
    	// is 1.
    	Bundle masterBundle = new Bundle();
    	
    	masterBundle.putString(filterKey, filterValue);
    	masterBundle.putParcelableArrayList(GlobalDefinitions.BUNDLE_KEY_PARCELABLES, mParcelables);
    	masterBundle.putString(GlobalDefinitions.BUNDLE_KEY_FILTER, mFilter);
    	masterBundle.putInt(GlobalDefinitions.BUNDLE_KEY_SELECTION_POSITION, mSelectionPosition);

    	if (detailBundle != null)
    	{
    		masterBundle.putAll(detailBundle);
    	}

    	CaseManagerHelper.storeDetailsFragmentBundle(masterBundle);
		// Needs the fragment attached, since the activity from getSherlockActivity is passed on.
		CaseManagerHelper.setLastColumnDataPosition(getSherlockActivity(), 
				   									sourceType, 
				   									filterValue, 
				   									mFilter, 
				   									mSelectionPosition);
    }
    
    
    @Override
    public void onReceiveNotification(final Context context, final Intent intent)
    {

    	// Every action is first passed to CaseManagerHelper together with this fragment's
    	// visibility; only reload-detail is handled further here.
    	CaseManagerHelper.handleBroadcastMessage(context, intent, this.isVisible());
    	
        Log.i(TAG + SUBTAG, "ServiceHandler received for " + intent.getAction());

        
        final Bundle extras = intent.getExtras();
        
        if (TextUtils.equals(intent.getAction(), GlobalDefinitions.NOTIFICATION_RELOADDETAIL) && extras != null)
        {
        	// New extras overwrite matching keys, then the state fields are read again and the
        	// view is redrawn; a reload without extras is ignored.
        	_argumentBundle.putAll(extras);
        	loadIntentBundle();
        	refresh();
        }
    }
        
    @Override
    public void onInitNotificationActivity(Bundle bundle)
    {
        if (bundle == null)
        {
            registerIntentReceiver();
        }        
    }

    
    @Override
    public void unregisterIntentReceiver()
    {
        try
        {
        	// Skipped before the first registration; any platform exception, such as one for a
        	// receiver not currently registered, is caught.
        	if (mReceiver != null)
        	{
	            getSherlockActivity().unregisterReceiver(mReceiver);
        	}
        }
        catch (final Exception e)
        {
            Log.i(TAG + SUBTAG, "already unregistered");
        }
    }
    
    @Override
    public void registerIntentReceiver()
    {
        // Built once, so these six actions are all this fragment receives for its whole life.
        if (mReceiver == null)
        {
            mReceiver = new ResponseReceiver(this);
            
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE);
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED);
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESS_COMPLETE);
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_RELOADDETAIL);
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESS_SEARCH);
            mIntentFilter.addAction(GlobalDefinitions.NOTIFICATION_PROCESS_RECEIVED);
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        
        // A receiver registered twice gets each broadcast twice, so an earlier registration is
        // dropped first.
        unregisterIntentReceiver();
        try
        {
        	getSherlockActivity().registerReceiver(mReceiver, mIntentFilter);
        }
        catch (final IllegalArgumentException e)
        {
            Log.i(TAG + SUBTAG, "already registered receiver");
        }

    }
    
    public void mergeBundle(Bundle inBundle)
    {
    	if (inBundle != null)
    	{
            // Only the bundle changes; the list, position and filter keep their old values until
            // loadIntentBundle runs.
            _argumentBundle.putAll(inBundle);
    	}
    }
    
    protected abstract void refreshView();
    protected abstract void showBlankContent();
    
    public Parcelable getCurrentSelected()
    {
    	// Throws IndexOutOfBoundsException when the list is empty or the position lies outside it,
    	// so callers need a valid selection.
    	return mParcelables.get(mSelectionPosition);
    }
    
    /**
     * With doMove false this only reports whether a move is possible; with true it also steps up
     * one and redraws. Position 0 returns false either way.
     */
    public boolean canMoveUp(final boolean doMove)
    {
    	boolean result = false;
        if (mSelectionPosition > 0)
        {
        	if (doMove)
        	{
	            mSelectionPosition--;
	            refreshView();
        	}
        	result = true;
        }    
        
        return result;
    }

    public boolean canMoveDown(final boolean doMove)
    {
    	boolean result = false;
        // With 3 items, position 1 passes since 1 < 2 and moves to 2, while position 2 fails; an
        // empty list gives 0 < -1, which is false.
        if (mSelectionPosition < mParcelables.size() - 1)
        {
        	if (doMove)
        	{
        		mSelectionPosition++;
        		refreshView();
        	}
        	result = true;
        }    
        
        return result;
    }
    
}
