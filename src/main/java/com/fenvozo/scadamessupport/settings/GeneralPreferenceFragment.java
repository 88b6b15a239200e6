/*
 * Shows the general settings as a fragment. The profile entries are bound to the same stored keys
 * used by DepSettingsViewActivity. The keep-me-logged-in checkbox is saved by onPreferenceChange.
 * A log_out_button preference calls prepareForLogout when clicked.
 */
package com.fenvozo.scadamessupport.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

/**
 * This fragment shows general preferences only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private static final String TAG = "GeneralPreferenceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.pref_settings_general);

        Log.i(TAG, "GeneralPreferenceFragment");

        Context appContext = getActivity().getApplicationContext();

        // The key pairs match those in DepSettingsViewActivity.initProfile, so both screens show
        // the same stored profile values.
        CaseManagerHelper.bindDefaultPreferenceValueString(appContext, findPreference("display_name"),
                "ContactFullName",
                getString(R.string.pref_default_display_name));

        CaseManagerHelper.bindDefaultPreferenceValueString(appContext, findPreference("email"),
                "Email",
                getString(R.string.pref_default_email));

        CaseManagerHelper.bindDefaultPreferenceValueString(appContext, findPreference("phone"),
                "Phone",
                getString(R.string.pref_default_phone));

		CaseManagerHelper.bindDefaultPreferenceValueString(appContext, findPreference("site"),
				"Company",
				getString(R.string.pref_default_site));

        getPreferenceManager().findPreference("keep_me_logged_in_checkbox").setOnPreferenceChangeListener(this);

        Preference button = findPreference("log_out_button");
        button.setOnPreferenceClickListener(this);

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // newValue for a checkbox is a Boolean, so comparing its string with "true" gives back the
        // same value, which is committed under the fixed key.
        if (preference instanceof CheckBoxPreference) {

            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .edit()
                    .putBoolean("keep_me_logged_in_checkbox",
                            Boolean.valueOf(newValue.toString().equals("true")))
                    .commit();
        }

        // Returning true also lets the framework persist the change and update the checkbox.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // The key is checked even though this fragment is registered only on log_out_button.
        if (TextUtils.equals(preference.getKey(),"log_out_button"))
        {
            CaseManagerHelper.prepareForLogout(getActivity());
        }

        // Returning false lets the framework continue its normal click handling after the logout
        // preparation has started.
        return false;
    }
}
