package com.fenvozo.scadamessupport.search;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.CaseManagerAPI;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader that runs a search against the case manager service and returns the result items.
 */
public class SearchItemLoader extends AsyncTaskLoader<List<SearchResultListItem>> {
	public static final String SEARCH_URL = "path";
	public static final String SEARCH_TITLE = "title";
	public static final String SEARCH_SOURCE = "source";
	private static final String TAG = "SearchItemLoader";

	String mStrFilter = "";
	String mStrFilterOptions = "";
	String mItemsStrFilter;
	String mItemsStrFilterOptions;
	// The options the latest background load ran with
	String mLoadStrFilterOptions;
	

	List<SearchResultListItem> mItems;
	/**
	 * Field initializers run after super(context) returns, so getContext() is already set here.
	 */
	final PackageManager mPm = getContext().getPackageManager();
	Context mContext;

	public SearchItemLoader(Context context,String strFilter,String strFilterOptions) {
		super(context);
		mStrFilter = strFilter;
		mStrFilterOptions = strFilterOptions;
		
		mContext = context;
	}

	@Override
	public List<SearchResultListItem> loadInBackground() {
		mLoadStrFilterOptions = mStrFilterOptions;
		// A load runs only when both the search term and the filter options are non-empty.
		// Otherwise the result is null and no request is sent.
		if ( mStrFilter != null && !TextUtils.isEmpty(mStrFilter) && !TextUtils.isEmpty(mStrFilterOptions)){
			return filterContentForSearchText();
		}
		return null;
	}

	/**
	 * Only the options change here. onStartLoading compares them with the options of the delivered
	 * result, so a new value forces a reload on the next start.
	 */
	public void setSearchFilter(String str){
		
		mStrFilterOptions = str;
	}

	/**
	 * Runs the search synchronously.
	 * 
	 * @return the result items, or null if the server could not be reached or the response could not be parsed
	 */
	public List<SearchResultListItem> filterContentForSearchText() {
		RequestParams params = new RequestParams();
		params.put("id", mStrFilter);
		params.put("filter", mStrFilterOptions);
        
		Log.i(TAG, "searching for: [" + mStrFilter + "," + mStrFilterOptions + "]"+ params.toString());

		CaseManagerAPI casemanagerRequest = CaseManagerAPI.sharedInstance(getContext().getApplicationContext());
		// This blocks until the server answers. It is reached from loadInBackground, which runs on
		// a worker thread.
		String searchResponseString = casemanagerRequest.getSync("Search/Index",
				params);
		
		//Parse the JSON Response
		ArrayList<SearchResultListItem> result = new ArrayList<SearchResultListItem>();
		try {
			if (searchResponseString !=null){
				JSONObject obj = new JSONObject(searchResponseString);
				// A missing "response" or "docs" key, or any doc lacking title, source or path,
				// throws JSONException. The whole list is then dropped, the unreachable message is
				// broadcast and null is returned.
				JSONObject objResponse = (JSONObject) obj.get("response");

				JSONArray jsonResult = (JSONArray) objResponse.get("docs");
				
				for (int i = 0; i < jsonResult.length(); i++) {
					JSONObject jsonObject = jsonResult.getJSONObject(i);
					
					String sTitle = jsonObject.getString(SEARCH_TITLE);
					String sSource = jsonObject.getString(SEARCH_SOURCE);
					String sPath = jsonObject.getString(SEARCH_URL);
                    
                    // Constructor order is path, title, source, which is not the order the fields
                    // are read above.
                    SearchResultListItem searchResultItem = new SearchResultListItem(sPath, sTitle, sSource);
                    result.add(searchResultItem);
				}
		
				// An empty "docs" array gives an empty list, not null.
				return result;
			} else {
				CaseManagerHelper.broadcastMessage(mContext, mContext.getResources().getString(R.string.message_FLAG_SERVER_UNREACHABLE));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			CaseManagerHelper.broadcastMessage(mContext, mContext.getResources().getString(R.string.message_FLAG_SERVER_UNREACHABLE));
		}
		

		return null;
	}

	
	@Override
	public void deliverResult(List<SearchResultListItem> listRes) {
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if (listRes != null) {
				onReleaseResources(listRes);
			}
		}
		List<SearchResultListItem> oldIs = listRes;
		
		// Record the term and options this result was loaded with. onStartLoading reuses mItems
		// only while both are unchanged.
		mItems = listRes;
		
		mItemsStrFilter = mStrFilter;
		mItemsStrFilterOptions = mLoadStrFilterOptions;
		
		if (isStarted()) {
			// If the Loader is in a started state, have the superclass deliver
			// the
			// results to the client.
			super.deliverResult(listRes);
		}

		// Release the resources associated with 'oldIs' if needed.
		if (oldIs != null) {
			onReleaseResources(oldIs);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is redelivered only if it exists and was loaded for the current term and
		// options. Anything else triggers a fresh network load.
		if (mItems != null
				&& (TextUtils.equals(mStrFilter, mItemsStrFilter) &&  
						TextUtils.equals(mStrFilterOptions, mItemsStrFilterOptions))) {
			
			
			deliverResult(mItems);
		} else {
			Log.i(TAG, "forceLoad");
			forceLoad();
		}

	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<SearchResultListItem> items) {
		super.onCanceled(items);

		// At this point we can release the resources associated with 'items'
		// if needed.
		onReleaseResources(items);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'mItems'
		// if needed.
		if (mItems != null) {
			onReleaseResources(mItems);
			mItems = null;
		}
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(List<SearchResultListItem> items) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}
}
