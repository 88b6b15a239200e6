/*
 * Shows the about screen, whose three buttons each start another activity: FeedbackViewActivity,
 * AboutThirdPartyViewActivity or AboutEULAViewActivity. Every button gets a ButtonClickHandler,
 * which picks the target from the clicked view's id. No state is kept between clicks.
 */
package com.fenvozo.scadamessupport.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.BackEnabledSherlockActivity;

/**
 * The about screen, with links to feedback, third party notices and the EULA.
 */
public class AboutViewActivity extends BackEnabledSherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_view);

        Button sendFeedbackButton = (Button)findViewById(R.id.about_send_feedback_action);
        sendFeedbackButton.setOnClickListener(new ButtonClickHandler());

        Button thirdPartyButton = (Button)findViewById(R.id.about_third_party_action);
        thirdPartyButton.setOnClickListener(new ButtonClickHandler());

        Button eulaButton = (Button)findViewById(R.id.about_eula_button_action);
        eulaButton.setOnClickListener(new ButtonClickHandler());


    }

    /**
     * An inner class, so it can use AboutViewActivity.this as the Intent's context. A view whose
     * id matches none of the three cases is ignored.
     */
    public class ButtonClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.about_send_feedback_action: {
                    startActivity(new Intent(AboutViewActivity.this, FeedbackViewActivity.class));
                }
                break;
                case R.id.about_third_party_action: {
                    startActivity(new Intent(AboutViewActivity.this, AboutThirdPartyViewActivity.class));
                }
                break;
                case R.id.about_eula_button_action: {
                    startActivity(new Intent(AboutViewActivity.this, AboutEULAViewActivity.class));
                }
                break;
            }
        }
    }

}
