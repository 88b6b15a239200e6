/*
 * Shows the intro layout and waits for its continue button. The tap returns RESULT_OK with an
 * intent naming MasterTabViewActivity and then closes, so the screen that started this one for a
 * result decides whether to open the tabs.
 */
package com.fenvozo.scadamessupport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shown after the first login. Continuing hands SplashActivity the main tab view to start.
 */
public class IntroViewActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro_view);

		findViewById(R.id.intro_continue_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent(getApplicationContext(), MasterTabViewActivity.class));
				finish();
			}
		});
	}
}
