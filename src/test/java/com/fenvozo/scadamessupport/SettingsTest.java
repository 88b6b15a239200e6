/*
 * Tests the settings screens reached from a tab list's menu: the profile, keep-login and logout;
 * the case manager's sync period, full sync and purge; the notification registrations; and the
 * About screens with the EULA. openSettings signs Alice in, selects a tab and hands the settings
 * item straight to that tab's fragment. tap finds a preference row by key in the list's adapter
 * and clicks it, and answer checks a dialog's title before pressing a button. Work that finishes
 * later, such as registrations and syncs, is polled on the test server or in the content provider.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.fenvozo.scadamessupport.api.NotificationSLFragment;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.settings.AboutEULAViewActivity;
import com.fenvozo.scadamessupport.settings.AboutThirdPartyViewActivity;
import com.fenvozo.scadamessupport.settings.AboutViewActivity;
import com.fenvozo.scadamessupport.settings.CaseManagerSettingsViewActivity;
import com.fenvozo.scadamessupport.settings.DepSettingsViewActivity;
import com.fenvozo.scadamessupport.settings.FeedbackViewActivity;
import com.fenvozo.scadamessupport.settings.NotificationSettingsViewActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SettingsTest extends AppTestCase {

	private static final String SERVER_EULA = "This Mobile Support App is licensed, not sold.";

	/** Signs Alice in, turns to the given tab and picks Settings from its list's menu. */
	private DepSettingsViewActivity openSettings(int tab) {
		MasterTabViewActivity tabs = signInAlice();
		// The view is settled after selecting the tab so that the tab's fragment exists before it
		// is looked up by its view pager tag.
		tabs.getSupportActionBar().setSelectedNavigationItem(tab);
		host.settle();
		NotificationSLFragment list = (NotificationSLFragment) tabs.getSupportFragmentManager()
				.findFragmentByTag(CaseManagerHelper.makeFragmentName(R.id.viewpager, tab));
		// The fragment's menu handler is called directly with a settings item built around the
		// settings_action id, without opening any menu.
		list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.settings_action)));
		return host.waitForScreen(DepSettingsViewActivity.class);
	}

	/** Taps the row of the preference with the given key, as the screen's list hands it on. */
	private void tap(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		// The adapter may hold rows that are not preferences; only a Preference whose key matches
		// is clicked, using its adapter position and id.
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				list.performItemClick(null, i, rows.getItemId(i));
				host.settle();
				return;
			}
		}
		// When no row has the key, the test fails here instead of silently doing nothing.
		throw new AssertionError("no row " + key);
	}

	/** Answers the latest dialog, after checking what it asks. */
	private void answer(String question, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		host.settle();
	}

	@Test
	public void settingsShowTheProfileSwitchKeptLoginAndLogOutAfterAsking() {
		DepSettingsViewActivity settings = openSettings(1);
		assertEquals("Alice Walker", settings.findPreference("display_name").getTitle().toString());
		assertEquals(ALICE, settings.findPreference("email").getTitle().toString());
		assertEquals("+61 2 5550 1001", settings.findPreference("phone").getTitle().toString());
		assertEquals("Harbour Water Works", settings.findPreference("site").getTitle().toString());

		// The keep-login choice and the profile are read from the default shared preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		tap(settings, "keep_me_logged_in_checkbox");
		assertTrue(prefs.getBoolean("keep_me_logged_in_checkbox", false));

		settings.findViewById(R.id.settings_logout_action).performClick();
		// Answering No leaves settings on top and the stored password in place.
		answer("Do you really want to logout?", DialogInterface.BUTTON_NEGATIVE);
		assertSame(settings, host.top());
		assertTrue(prefs.contains("mPassword"));

		settings.findViewById(R.id.settings_logout_action).performClick();
		answer("Do you really want to logout?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.top() instanceof LoginViewActivity);
		// After logout, none of these keys may remain; each key is passed as the message so a
		// failure names it.
		for (String key : new String[] { "mUsername", "mPassword", "keep_me_logged_in_checkbox", "ContactFullName", "Email", "Phone", "Company" }) {
			assertFalse(key, prefs.contains(key));
		}
		// a notification tapped after logging out asks to sign in first
		host.launch(new Intent(app, SplashActivity.class).putExtra("BUNDLE_KEY_NEWSID", "2"));
		assertTrue(host.top() instanceof LoginViewActivity);
	}

	@Test
	public void caseManagerSettingsChooseTheSyncPeriodSyncFullyAndDeleteAllAfterAsking() {
		tap(openSettings(0), "case_manager_settings");
		CaseManagerSettingsViewActivity caseManager = host.waitForScreen(CaseManagerSettingsViewActivity.class);
		// Ticket 7003 is not stored after the sign-in sync.
		assertEquals(0, count(Tickets.CONTENT_URI, "ticketid = 7003"));

		tap(caseManager, "sync_frequency");
		// Picks the sixth entry of the period list; the preference's summary then reads "Last 90
		// days".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		host.settle();
		assertEquals("Last 90 days", caseManager.findPreference("sync_frequency").getSummary().toString());

		// ticket 7003 was last changed 30 days ago: only a 90-day sync brings it
		tap(caseManager, "full_sync_action");
		answer("Do you wish to perform a full sync with the server?", DialogInterface.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(Tickets.CONTENT_URI, "ticketid = 7003") == 1;
			}
		});
		// The full sync also broadcasts its completion message for a list to show.
		assertTrue(broadcastMessages().contains("Full sync completed"));

		tap(caseManager, "delete_all_action");
		answer("Do you wish to purge all data?", DialogInterface.BUTTON_NEGATIVE);
		// After No, the 4 tickets are the 3 from sign-in plus 7003 from the full sync.
		assertEquals(4, count(Tickets.CONTENT_URI, null));

		tap(caseManager, "delete_all_action");
		answer("Do you wish to purge all data?", DialogInterface.BUTTON_POSITIVE);
		// After Yes, tickets, events and news are all empty.
		assertEquals(0, count(Tickets.CONTENT_URI, null));
		assertEquals(0, count(TicketEvents.CONTENT_URI, null));
		assertEquals(0, count(News.CONTENT_URI, null));
	}

	/** The messages the app has broadcast for a visible list to show. */
	private List<String> broadcastMessages() {
		List<String> messages = new ArrayList<String>();
		// Keeps only broadcasts with the message action and reads each text from the extra of the
		// same name.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE.equals(sent.getAction())) {
				messages.add(sent.getStringExtra(GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE));
			}
		}
		return messages;
	}

	/** What the server holds for the device's registration of the given notification type. */
	private String registration(int type) throws Exception {
		// Returns the "RegisterForPushNotification" string, "true" or "false", of the first
		// registration whose type matches, or null if none matches.
		JSONArray all = new JSONObject(serverGet("PushNotification/RegisterDevice")).getJSONArray("Registrations");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("NotificationType") == type) {
				return all.getJSONObject(i).getString("RegisterForPushNotification");
			}
		}
		return null;
	}

	private void waitForRegistration(final int type, final String allow) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Calling equals on allow makes a missing registration count as not yet done
				// instead of throwing.
				return allow.equals(registration(type));
			}
		});
	}

	@Test
	public void notificationSettingsRegisterTheDeviceAnewAndSetTheNotificationDefaults() throws Exception {
		tap(openSettings(2), "notification_settings");
		NotificationSettingsViewActivity notifications = host.waitForScreen(NotificationSettingsViewActivity.class);

		// Unchecking case updates must set type 1 to "false" on the server.
		tap(notifications, "case_update_checkbox");
		waitForRegistration(1, "false");
		// the three registrations are posted at once and may arrive in any order
		waitForRegistration(2, "true");
		// The news checkbox controls type 2, and the case checkbox is then checked again to set
		// type 1 back to "true".
		tap(notifications, "news_update_checkbox");
		waitForRegistration(2, "false");
		tap(notifications, "case_update_checkbox");
		waitForRegistration(1, "true");

		// After these two taps, the posted notification's defaults must be exactly
		// DEFAULT_VIBRATE, with no sound or light flag.
		tap(notifications, "notification_sound_checkbox");
		tap(notifications, "notification_light_checkbox");
		// The same receive broadcast the push service sends, carrying a news push.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("NewsId", "2").putExtra("Alert", "Webinar").putExtra("NewsBody", "Join us"));
		host.settle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults);
	}

	private static String eulaShown(AboutEULAViewActivity eula) {
		WebView web = (WebView) eula.findViewById(R.id.about_eula_webview);
		// The EULA reaches the web view as Base64 data, so it is decoded before it is searched.
		return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
	}

	private AboutViewActivity openAbout() {
		tap(openSettings(0), "about_action");
		return host.waitForScreen(AboutViewActivity.class);
	}

	@Test
	public void aboutShowsFeedbackThirdPartyAndTheServersEulaKeptForLater() {
		AboutViewActivity about = openAbout();
		about.findViewById(R.id.about_send_feedback_action).performClick();
		FeedbackViewActivity feedback = host.waitForScreen(FeedbackViewActivity.class);
		assertEquals("Alice Walker", ((EditText) feedback.findViewById(R.id.feedback_name)).getText().toString());
		assertEquals(ALICE, ((EditText) feedback.findViewById(R.id.feedback_email)).getText().toString());
		// Going back returns to About, so its next button can be clicked.
		host.back();
		about.findViewById(R.id.about_third_party_action).performClick();
		host.waitForScreen(AboutThirdPartyViewActivity.class);
		host.back();

		about.findViewById(R.id.about_eula_button_action).performClick();
		assertTrue(eulaShown(host.waitForScreen(AboutEULAViewActivity.class)).contains(SERVER_EULA));
		host.back();
		// With the server stopped, the second open still shows the server's EULA, so it comes from
		// the copy kept at the first open.
		server.stop();
		about.findViewById(R.id.about_eula_button_action).performClick();
		assertTrue(eulaShown(host.waitForScreen(AboutEULAViewActivity.class)).contains(SERVER_EULA));
	}

	@Test
	public void eulaComesFromTheBundledAssetWhenNeitherServerNorKeptCopyCanBeHad() {
		AboutViewActivity about = openAbout();
		// The server is stopped before the EULA has ever been opened, so there is no kept copy and
		// the bundled asset must be shown.
		server.stop();
		about.findViewById(R.id.about_eula_button_action).performClick();
		String shown = eulaShown(host.waitForScreen(AboutEULAViewActivity.class));
		assertTrue(shown.contains("bundled with the Mobile Support app"));
		// Checks that the heading is present; indexOf returns -1 when the text is missing.
		assertNotEquals(-1, shown.indexOf("End User Licence Agreement"));
	}
}
