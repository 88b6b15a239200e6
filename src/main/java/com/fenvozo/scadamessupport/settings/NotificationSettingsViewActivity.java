/*
 * Presents the same notification checkboxes as NotificationPreferenceFragment, but only where
 * CaseManagerHelper.isSimplePreferences holds, using the older PreferenceActivity calls instead of
 * fragments. onPostCreate triggers the setup. Setup inflates R.xml.pref_notification_view, binds a
 * change listener to each of five checkboxes, and then loads each stored value with a default of
 * checked. A toggle saves the boolean under the checkbox key in the default SharedPreferences. A
 * change to news or case updates also re-runs LoginHelper.deviceRegistration. onIsMultiPane
 * decides whether the two-pane layout is used.
 */
package com.fenvozo.scadamessupport.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.BackEnabledPreferenceActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.LoginHelper;

/**
 * A {@link android.preference.PreferenceActivity} that presents the notification
 * settings. On handset devices, settings are presented as a single list.
 */
public class NotificationSettingsViewActivity extends BackEnabledPreferenceActivity
{
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
            
        setupSimplePreferencesScreen();
    }
    
    /**
     * Shows the simplified settings UI if the device's screen is relatively small only.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen()
    {
        if (!CaseManagerHelper.isSimplePreferences(this))
        {
            return;
        }
        
        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.
        
        // Add notification preferences to the preference activity
        addPreferencesFromResource(R.xml.pref_notification_view);
        
        ConnectivityManager  mgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        mgr.getBackgroundDataSetting();
        
        this.findAndBindCheckboxListener("news_update_checkbox");
        this.findAndBindCheckboxListener("case_update_checkbox");
        this.findAndBindCheckboxListener("notification_sound_checkbox");
        this.findAndBindCheckboxListener("notification_vibrate_checkbox");
        this.findAndBindCheckboxListener("notification_light_checkbox");
        // This runs after the listeners are bound. setChecked does not call the change listener,
        // so loading neither rewrites the stored values nor registers the device again.
        initProfile();
    }   
    
    private void findAndBindCheckboxListener(final String checkboxKey)
    {
        final CheckBoxPreference aCheckbox = (CheckBoxPreference)getPreferenceManager().findPreference(checkboxKey);
        aCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {                     
                
                   Log.i("NotificationSettingsChanged", newValue.toString());
                
                    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    
                    // For a checkbox, newValue is a Boolean, giving the text "true" or "false".
                    boolean checkBoxValue = newValue.toString().equals("true");
                    // The synchronous commit makes the new value visible to deviceRegistration,
                    // which reads these same keys for the case and news registrations it sends.
                    sharedPrefs.edit().putBoolean(checkboxKey, checkBoxValue).commit();
                    
                    if(checkboxKey.equals("news_update_checkbox") ||
                            checkboxKey.equals("case_update_checkbox")){
                        // The application context is passed both as the registration context and
                        // as the feedback context.
                        LoginHelper.deviceRegistration(getApplicationContext(), getApplicationContext());
                    }
                    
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
        
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // True matches the default that deviceRegistration uses for unsaved keys, so a first-time
        // user sees the boxes checked.
        boolean defaultValue =true;
        aCheckbox.setChecked(sharedPrefs.getBoolean(checkboxKey, defaultValue));
    }
    
    @Override
    public boolean onIsMultiPane()
    {
        // Two panes are used only on a large tablet that is not in simplified mode. For example, a
        // large tablet where isSimplePreferences is true still gets a single list.
        return CaseManagerHelper.isLargeTablet(this) && !CaseManagerHelper.isSimplePreferences(this);
    }
}
