/*
 * Displays the third-party notices layout as is. Its only logic is the options menu, where the
 * dismiss item finishes the activity.
 */
package com.fenvozo.scadamessupport.settings;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.BackEnabledSherlockActivity;

/**
 * Shows the third party notices.
 */
public class AboutThirdPartyViewActivity extends BackEnabledSherlockActivity  {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_third_party_view);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
            getSupportMenuInflater().inflate(R.menu.about_third_party_view, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }


    /**
     * Only the dismiss item is handled here. Every other item falls through to the superclass, and
     * its return value is passed on unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.about_third_party_dismiss_action:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


}
