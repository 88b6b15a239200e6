/*
 * Builds the notification settings screen from R.xml.pref_notification_view and keeps five
 * checkbox preferences in step with the default SharedPreferences. onCreate first binds a change
 * listener to each checkbox, then loads each checkbox's stored value, defaulting to checked. A
 * user toggle writes the new boolean under the checkbox's own key. Toggling news or case updates
 * also re-runs LoginHelper.deviceRegistration, so the server is sent the new choice. The keys here
 * must match those in the XML resource and those LoginHelper reads.
 */
package com.fenvozo.scadamessupport.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.utilities.LoginHelper;

/**
 * This fragment shows notification preferences only. It is used when the
 * activity is showing a two-pane settings UI.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationPreferenceFragment extends PreferenceFragment
{
    
    // Properties
    private static final String TAG = "NotificationPreferenceFragment";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference is called below, or the lookups
        // would find nothing.
        addPreferencesFromResource(R.xml.pref_notification_view);
        
        Log.i(TAG, "NotificationPreferenceFragment");
        
        ConnectivityManager  mgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        mgr.getBackgroundDataSetting();
        
        this.findAndBindCheckboxListener("news_update_checkbox");
        this.findAndBindCheckboxListener("case_update_checkbox");
        this.findAndBindCheckboxListener("notification_sound_checkbox");
        this.findAndBindCheckboxListener("notification_vibrate_checkbox");
        this.findAndBindCheckboxListener("notification_light_checkbox");
        // This runs after the listeners are bound. setChecked does not invoke
        // OnPreferenceChangeListener, so loading the stored values neither rewrites them nor
        // triggers device registration.
        initProfile();
    }
    
    private void findAndBindCheckboxListener(final String checkboxKey)
    {
        final CheckBoxPreference aCheckbox = (CheckBoxPreference)getPreferenceManager().findPreference(checkboxKey);
        aCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {                     
                
                   Log.i("NotificationSettingsChanged", newValue.toString());
                   
                   Context context=getActivity().getApplicationContext();
                
                    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    
                    // For a checkbox, newValue is a Boolean, so its text is "true" or "false".
                    boolean checkBoxValue = newValue.toString().equals("true");
                    // commit() writes synchronously, so deviceRegistration below already reads the
                    // new value of case_update_checkbox or news_update_checkbox when it builds its
                    // server requests.
                    sharedPrefs.edit().putBoolean(checkboxKey, checkBoxValue).commit();
                    
                    if(checkboxKey.equals("news_update_checkbox") ||
                            checkboxKey.equals("case_update_checkbox")){
                        LoginHelper.deviceRegistration(getActivity().getApplicationContext(), getActivity().getApplicationContext());
                    }
                    
               // Returning true lets the checkbox take the new state.
               return true;
            }
        });
    }
    
    private void initProfile(){
        this.findAndSetCheckBox("case_update_checkbox");
        this.findAndSetCheckBox("news_update_checkbox");
        this.findAndSetCheckBox("notification_sound_checkbox");
        this.findAndSetCheckBox("notification_vibrate_checkbox");
        this.findAndSetCheckBox("notification_light_checkbox");
    }
    
    private void findAndSetCheckBox(final String checkboxKey)
    {
        final CheckBoxPreference aCheckbox = (CheckBoxPreference)getPreferenceManager().findPreference(checkboxKey);
        
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // This matches the true default that LoginHelper.deviceRegistration uses, so a key that
        // was never saved shows as checked and is registered as allowed.
        boolean defaultValue =true;
        aCheckbox.setChecked(sharedPrefs.getBoolean(checkboxKey, defaultValue));
    }
}
