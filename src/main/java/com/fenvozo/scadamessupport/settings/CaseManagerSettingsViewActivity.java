/*
 * Shows the case manager settings as a plain PreferenceActivity. onPostCreate calls
 * setupSimplePreferencesScreen, which adds preferences only when
 * CaseManagerHelper.isSimplePreferences is true. It then wires the sync frequency list, the
 * delete-all action and the full-sync action, the same way CaseManagerPreferenceFragment does. The
 * sync frequency string is kept in the default SharedPreferences and read back on each tap. This
 * activity is its own full-sync callback, reporting the outcome through a broadcast message.
 */
package com.fenvozo.scadamessupport.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.AuthenticationHandlerCompletionTasks;
import com.fenvozo.scadamessupport.api.BackEnabledPreferenceActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

/**
 * A {@link android.preference.PreferenceActivity} that presents the case
 * manager settings as a single list.
 */
public class CaseManagerSettingsViewActivity extends BackEnabledPreferenceActivity
		implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        AuthenticationHandlerCompletionTasks {


    /**
     * onPostCreate runs after onCreate and any state restore, so the preferences are added once
     * the superclass has finished setting up the activity.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// When simple mode is off, nothing is added here and the screen shows only what the
		// superclass sets up.
		if (!CaseManagerHelper.isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'case manager' preferences.
		addPreferencesFromResource(R.xml.pref_case_manager_view);

        ListPreference sync_freq = (ListPreference) findPreference("sync_frequency");
        // Bind the summary of the sync frequency preference to its value.
        // When the value changes, the summary is updated to reflect it.

        sync_freq.setOnPreferenceChangeListener(this);
        sync_freq.setOnPreferenceClickListener(this);
        String strSyncFrequencyValue = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("sync_frequency", "0");

        // The stored value, or "0" when none is stored, must be one of the entry values, because
        // the index is used directly on getEntries() below.
        int index = sync_freq.findIndexOfValue(strSyncFrequencyValue);
        sync_freq.setSummary(sync_freq.getEntries()[index]);
        sync_freq.setDefaultValue(index);

        findPreference("delete_all_action").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                deleteAll();
                return true;
            }
        });

        findPreference("full_sync_action").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                fullSync();
                return true;
            }
        });

	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Always false, so this activity never asks for the two-pane header layout.
        return false;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Stays false for any preference that is not a ListPreference, which rejects the change
        // for it.
        boolean result = false;

        if (preference instanceof ListPreference) {

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            String stringValue = value.toString();
            ListPreference listPreference = (ListPreference) preference;
            // For example, a string that is not among the entry values gives -1, and the summary
            // below becomes null rather than indexing the array.
            int index = listPreference.findIndexOfValue(stringValue);
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putString(preference.getKey(), stringValue).commit();

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);
            listPreference.setDefaultValue(index);

            // Unlike the fragment version, this returns true, so the framework also stores the
            // value and updates the list's selection, on top of the commit above.
            result = true;
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Re-reads the stored string on every tap, so the summary and value always match
        // SharedPreferences. Returning true marks the click as handled.
        boolean result = false;
        if (preference instanceof ListPreference) {

            ListPreference sync_freq = (ListPreference)preference;
            String strSyncFrequencyValue = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("sync_frequency", "0");

            int index = sync_freq.findIndexOfValue(strSyncFrequencyValue);
            sync_freq.setValue(strSyncFrequencyValue);
            sync_freq.setSummary(sync_freq.getEntries()[index]);
            sync_freq.setDefaultValue(index);

            result = true;
        }

        return result;

    }

    /**
     * This activity is passed as the completion callback, so the outcome is reported by the
     * onSuccess or onFailure method below.
     */
    private void fullSync()
    {
        CaseManagerHelper.performFullSync(this, this);
    }

    private void deleteAll () {
        // Prompt user to delete all cases/accounts
        // On OK then delete all
        CaseManagerHelper.purgeAllDataWithPrompt(this);

    }

    /**
     * Both callbacks pass this activity as the context for the broadcast message.
     */
    @Override
    public void onSuccess () {
        CaseManagerHelper.broadcastMessage(this, "Full sync completed");
    }

    @Override
    public void onFailure () {
        CaseManagerHelper.broadcastMessage(this,"Full sync did not finish successfully, please try again later.");
    }
}
