package com.fenvozo.scadamessupport.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.fenvozo.scadamessupport.api.BackEnabledFragmentActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.util.ArrayList;

/**
 * Activity hosting a single search result.
 */
public class SearchResultViewActivity extends BackEnabledFragmentActivity {
	private static final String TAG = "SearchResultViewActivity";
	
	int cursorPosition;
	ArrayList<Parcelable> mSearchResultList;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		
		
		// On a large tablet in landscape, this activity closes at once and hosts a result only in
		// other configurations.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && CaseManagerHelper.isLargeTablet(this)){
			Log.i(TAG, "Finishing because horizontal");
			
			finish();	
		}else{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			Bundle args = getIntent().getExtras();
			// Without intent extras, the transaction commits with no fragment added, leaving the
			// screen empty. On recreation the result fragment is restored, not added again.
			if (args != null && savedInstanceState == null) {
				SearchResultFragment resultFrag = SearchResultFragment.newInstance(args);
				ft.add(android.R.id.content, resultFrag, SearchResultFragment.class.getName());
			} 

			ft.commit();	
		}
		
		

	}

	
	
	
}
