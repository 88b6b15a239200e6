/*
 * Shows the case manager settings in fragment form, loading pref_case_manager_view and wiring
 * three preferences: the sync frequency list, a delete-all action and a full-sync action. The sync
 * frequency string is written to the default SharedPreferences by onPreferenceChange. onCreate and
 * onPreferenceClick read it back to restore the list's summary and selection. The fragment passes
 * itself to performFullSync as the completion callback; onSuccess and onFailure then broadcast a
 * message through CaseManagerHelper.
 */
package com.fenvozo.scadamessupport.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.AuthenticationHandlerCompletionTasks;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

/**
 * This fragment shows the case manager preferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CaseManagerPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        AuthenticationHandlerCompletionTasks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_case_manager_view);

        // Bind the summary of the sync frequency preference to its value.
        // When the value changes, the summary is updated to reflect it.

        ListPreference sync_freq = (ListPreference) findPreference("sync_frequency");
        sync_freq.setOnPreferenceChangeListener(this);
        sync_freq.setOnPreferenceClickListener(this);
        // The stored value, or "0" when none is stored, must be one of the list's entry values.
        // The index found from it is used directly as an array index into getEntries().
        String strSyncFrequencyValue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("sync_frequency", "0");

        int index = sync_freq.findIndexOfValue(strSyncFrequencyValue);
        sync_freq.setSummary(sync_freq.getEntries()[index]);
        sync_freq.setDefaultValue(index);

        // Both action preferences use anonymous listeners that return true, marking the click as
        // handled once the helper call has been made.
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
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

        // Only list preferences are handled. The new value is written with commit, which stores it
        // synchronously before the summary is updated.
        if (preference instanceof ListPreference) {

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            String stringValue = value.toString();
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext()).edit().putString(preference.getKey(), stringValue).commit();

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);
            preference.setDefaultValue(index);


        }


        // Returning false tells the framework to reject the change, so the ListPreference keeps
        // its old internal value. The SharedPreferences copy written above is what onCreate and
        // onPreferenceClick rely on.
        return false;
    }

    /**
     * Re-syncs the list's value and summary from the stored string each time it is tapped. This is
     * how the list picks up the value that onPreferenceChange stored but rejected. Returning true
     * marks the click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = false;

        if (preference instanceof ListPreference) {

            ListPreference sync_freq = (ListPreference)preference;
            String strSyncFrequencyValue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("sync_frequency", "0");

            // Same rule as in onCreate: the stored string must match an entry value, or the array
            // lookup two lines below fails.
            int index = sync_freq.findIndexOfValue(strSyncFrequencyValue);
            sync_freq.setValue(strSyncFrequencyValue);
            sync_freq.setSummary(sync_freq.getEntries()[index]);
            sync_freq.setDefaultValue(index);

            result = true;
        }

        return result;

    }

    /**
     * Passes this fragment as the AuthenticationHandlerCompletionTasks callback, whose onSuccess
     * and onFailure are defined below.
     */
    private void fullSync()
    {
        CaseManagerHelper.performFullSync(getActivity(), this);
    }

    /**
     * All prompting and deleting is left to purgeAllDataWithPrompt; this fragment receives no
     * result back from it.
     */
    private void deleteAll () {
        // Prompt user to delete all cases/accounts
        // On OK then delete all
        CaseManagerHelper.purgeAllDataWithPrompt(getActivity());

    }



    /**
     * Both callbacks use getActivity() as the context for the broadcast message.
     */
    @Override
    public void onSuccess () {
        CaseManagerHelper.broadcastMessage(getActivity(), "Full sync completed");
    }

    @Override
    public void onFailure () {
        CaseManagerHelper.broadcastMessage(getActivity(),"Full sync did not finish successfully, please try again later.");
    }
}
