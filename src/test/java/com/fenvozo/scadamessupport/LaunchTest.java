/*
 * Launches the app as the launcher would and checks that the screen left on top is
 * LoginViewActivity, with its username field, password field and sign-in button all visible.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherIntentShowsTheLoginScreen() {
		AppHost host = new AppHost();
		host.launch();

		Activity top = host.top();
		assertTrue(top instanceof LoginViewActivity);
		assertTrue(top.findViewById(R.id.username).isShown());
		assertTrue(top.findViewById(R.id.password).isShown());
		assertTrue(top.findViewById(R.id.sign_in_button).isShown());
	}
}
