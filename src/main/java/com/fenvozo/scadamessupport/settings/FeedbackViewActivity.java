/*
 * Shows the feedback form, with the name and e-mail fields filled from the SharedPreferences keys
 * ContactFullName and Email. When a key is missing, the matching string resource is used instead.
 */
package com.fenvozo.scadamessupport.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.BackEnabledSherlockActivity;

/**
 * The feedback screen, prefilled with the contact's name and e-mail.
 */
public class FeedbackViewActivity extends BackEnabledSherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback_view);


        // The fields are filled once, at creation. Profile changes made elsewhere appear only when
        // this activity is created again.
        EditText name = (EditText) findViewById (R.id.feedback_name);
        name.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("ContactFullName",
                getString(R.string.pref_default_display_name)));

        EditText email = (EditText) findViewById (R.id.feedback_email);
        email.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("Email",
                getString(R.string.pref_default_email)));


    }

}
