/*
 * Shows the other settings from R.xml.pref_settings_others_view as a preference fragment, with no
 * listeners or stored-value handling of its own.
 */
package com.fenvozo.scadamessupport.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.fenvozo.scadamessupport.R;

/**
 * This fragment shows the other settings only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OthersPreferenceFragment extends PreferenceFragment
{
    
    // Properties
    private static final String TAG = "OthersPreferenceFragment";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The XML resource alone defines which settings appear.
        addPreferencesFromResource(R.xml.pref_settings_others_view);
        
        Log.i(TAG, "OthersPreferenceFragment");
    }
}
