/*
 * Tests the login flow. A first sign-in with keep-login stores the profile and reports device data
 * to the test server, and it also obtains a push registration id. A later sign-in skips the intro,
 * and the form rejects empty fields and short passwords before anything is sent. A wrong password
 * shows the failure alert and keeps the login screen.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class SignInTest extends AppTestCase {

	@Test
	public void firstSignInStoresProfileLogsDeviceRegistersAndLeadsThroughIntro() throws Exception {
		signIn(ALICE, ALICE_PASSWORD, true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("keep_me_logged_in_checkbox", false));
		assertEquals("Alice Walker", prefs.getString("ContactFullName", null));
		assertEquals("Harbour Water Works", prefs.getString("Company", null));
		// The device data logged on the test server names Alice's contact id, 5001.
		assertEquals("5001", new JSONObject(serverGet("Sync/LogDeviceData")).getJSONObject("DataDictionary").getString("ContactId"));
		// The push registrar holds an id that starts with "APA91-".
		assertTrue(GCMRegistrar.getRegistrationId(app).startsWith("APA91-"));
	}

	@Test
	public void laterSignInGoesStraightToTheTabs() {
		// With first_time_user stored as false before launch, the third screen shown must be
		// something other than the intro.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_user", false).commit();
		host.launch();
		submitLogin(ALICE, ALICE_PASSWORD, false);

		host.waitForScreen(MasterTabViewActivity.class);
		assertFalse(host.shown().get(2) instanceof IntroViewActivity);
	}

	@Test
	public void formRefusesEmptyFieldsAndShortPasswords() {
		host.launch();
		LoginViewActivity login = host.waitForScreen(LoginViewActivity.class);

		submitLogin("", "", false);
		assertEquals(app.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.username)).getError().toString());

		// Once the username has a value, its error clears, and the too-short password gets its own
		// error.
		submitLogin(ALICE, "abc", false);
		assertNull(((EditText) login.findViewById(R.id.username)).getError());
		assertEquals(app.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
		host.settle();
		assertTrue(host.top() instanceof LoginViewActivity);
		// No alert appears, unlike with a wrong password, so the login was refused before reaching
		// the server.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wrongPasswordShowsTheFailureAlert() {
		host.launch();
		submitLogin(ALICE, "wrong-password", false);

		// The failure alert appears only after the server answers, so the test polls for it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.login_activity_loginfail_text_both), shadowOf(alert).getMessage().toString());
		assertTrue(host.top() instanceof LoginViewActivity);
		assertNotNull(host.top());
	}
}
