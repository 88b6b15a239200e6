/*
 * Hosts NewsDetailFragment full screen, passing the intent extras to it as its arguments; in
 * landscape on a large tablet it closes at once instead.
 */
package com.fenvozo.scadamessupport.news;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.fenvozo.scadamessupport.api.BackEnabledFragmentActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

public class NewsDetailViewActivity extends BackEnabledFragmentActivity {

	private static final String TAG = "NewsDetailViewActivity";
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
				CaseManagerHelper.isLargeTablet(this)) {
			Log.i(TAG, "Finishing because horizontal tablet");
			finish();
		} else {
			final Bundle extras = getIntent().getExtras();
			
			final FragmentManager fm = this.getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			
			// Without extras an empty transaction is committed and the screen stays empty. On
			// recreation the fragment manager has already restored the detail fragment.
			if (extras != null && savedInstanceState == null) {
				NewsDetailFragment newFragment = NewsDetailFragment.newInstance(extras);
				// The fragment is tagged with its class name and receives the intent extras as its
				// arguments.
				ft.add(android.R.id.content, newFragment, NewsDetailFragment.class.getName());
			}	
			ft.commit();
			// Runs the commit at once, so the fragment exists by the time onCreate returns.
			fm.executePendingTransactions();
		}
	}
}
