/*
 * Builds the settings screen in one of two ways, chosen by isSimplePreferences. In simple mode it
 * uses a custom layout holding a logout button, plus one list built from four preference XML
 * resources. The sections are separated by categories titled with a single space, and the profile
 * entries are bound to their stored values. On API 11 or later with an extra-large screen, it
 * loads headers from pref_settings_headers and lets the framework show them in two panes. Because
 * ALWAYS_SIMPLE_PREFS is false, the screen size and API level decide which way is used.
 * onPreferenceChange stores the keep-me-logged-in checkbox.
 */
package com.fenvozo.scadamessupport.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.BackEnabledPreferenceActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.SettingsPreferenceCategory;

import java.util.List;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class DepSettingsViewActivity extends BackEnabledPreferenceActivity
		implements Preference.OnPreferenceChangeListener {

    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets.
     */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;

    
    /**
     * The custom layout is set before setupSimplePreferencesScreen runs, because that method looks
     * up settings_logout_action in it. In two-pane mode the layout is not set and the button is
     * never looked up.
     */
    @SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (isSimplePreferences(this)) {
			setContentView(R.layout.dep_pref_settings_view);
		}			

        setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	private void setupSimplePreferencesScreen() {
		// The same check as in onPostCreate, so the layout and the preferences are always added
		// together or not at all.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add the general view
		addPreferencesFromResource(R.xml.dep_pref_settings_general);
		// A category with a one-space title adds a visually empty heading between sections of the
		// single list. A new instance is created for each gap, since one preference object cannot
		// be added to the screen twice.
		SettingsPreferenceCategory fakeHeader = new SettingsPreferenceCategory(this);
		fakeHeader.setTitle(" ");
		getPreferenceScreen().addPreference(fakeHeader);
		// Add 'Case Manager' preference view.
		addPreferencesFromResource(R.xml.dep_pref_settings_case_manager);

		// Add 'notification' preferences, and a corresponding header.
		fakeHeader = new SettingsPreferenceCategory(this);
		fakeHeader.setTitle(" ");
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.dep_pref_settings_notification);

		// Add 'other' preferences, and a corresponding header.
		fakeHeader = new SettingsPreferenceCategory(this);
		fakeHeader.setTitle(" ");
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_settings_others_view);

		
		// Persist changes of the keep-me-logged-in setting.
		getPreferenceManager().findPreference("keep_me_logged_in_checkbox").setOnPreferenceChangeListener(this);

        // The button comes from dep_pref_settings_view, which onPostCreate set in simple mode; the
        // preference XML does not provide it.
        Button mLogOut = (Button) findViewById(R.id.settings_logout_action);
        mLogOut.setOnClickListener (new View.OnClickListener() {
                        
           @Override
           public void onClick(View v) {
        	  performLogout();
           }
        });
                
        // Init profile from prefs
        initProfile();


	}
	
	private void performLogout () {
        CaseManagerHelper.prepareForLogout(this);
		
	}

	/**
	 * Pairs each preference key with the SharedPreferences key and string-resource default it is
	 * shown from: display_name with ContactFullName, email with Email, phone with Phone, and site
	 * with Company.
	 */
	private void initProfile () {
		// Init Profile

		CaseManagerHelper.bindDefaultPreferenceValueString(getApplicationContext(), findPreference("display_name"),
				"ContactFullName",
				getString(R.string.pref_default_display_name));
		CaseManagerHelper.bindDefaultPreferenceValueString(getApplicationContext(), findPreference("email"),
				"Email",
				getString(R.string.pref_default_email));
		CaseManagerHelper.bindDefaultPreferenceValueString(getApplicationContext(), findPreference("phone"),
				"Phone",
				getString(R.string.pref_default_phone));
		CaseManagerHelper.bindDefaultPreferenceValueString(getApplicationContext(), findPreference("site"),
				"Company",
				getString(R.string.pref_default_site));

		
	}
	
	/**
	 * Whether the device has an extra-large screen.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean isXLargeTablet(Context context) {
		// Masking with SCREENLAYOUT_SIZE_MASK isolates the size class. Comparing with >= XLARGE
		// accepts the extra-large class and any larger one.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if was forced by enabling {@link #ALWAYS_SIMPLE_PREFS}, or the
	 * device doesn't have newer APIs like PreferenceFragment, or the
	 * device doesn't have an extra-large screen. In these cases, a single-pane
	 * "simplified" settings UI should be shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		// For example, a normal-size phone on API 16 gives !isXLargeTablet true, so it is simple.
		// An extra-large tablet on API 14 fails all three tests, so it gets headers.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// With ALWAYS_SIMPLE_PREFS false, this is true exactly for an extra-large screen on API 11
		// or later.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// Headers are loaded only in multi-pane mode. In simple mode the list stays empty, so the
		// single list built in setupSimplePreferencesScreen is shown.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_settings_headers, target);
		}
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// Writes under the fixed checkbox key whatever the preference's own key is. This listener
		// is only registered on that one checkbox.
		if (preference instanceof CheckBoxPreference) {

			// For a checkbox, newValue is a Boolean whose toString() is "true" or "false", so the
			// string comparison gives back the same boolean.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
			.edit()
			.putBoolean("keep_me_logged_in_checkbox", 
					 Boolean.valueOf(newValue.toString().equals("true")) ) 
			.commit();
		}			

		
		// Returning true lets the framework also persist the change and update the checkbox.
		return true;
	}

}
