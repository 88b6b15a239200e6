/*
 * Gives each test a freshly started server, a new AppHost whose construction clears the app's
 * statics, and the application, then stops the server after the test. Subclasses drive the app
 * with submitLogin and signIn, count provider rows with count, and compare against the server with
 * serverGet. They wait on background work with waitFor, which settles the host between checks.
 */
package com.fenvozo.scadamessupport;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import casemanager.CaseManagerServer;

import com.fenvozo.scadamessupport.api.CaseManagerAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Each test runs the app in a new process against a fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String ALICE = "alice@harbourwater.example";
	protected static final String ALICE_PASSWORD = "alice-2024";

	protected CaseManagerServer server;
	protected AppHost host;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = CaseManagerServer.start();
		// The address is published before AppHost is built, so a launch in the test reaches this
		// test's server.
		System.setProperty("casemanager.api", server.baseUrl());
		host = new AppHost();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Fills the login form and taps Sign in. */
	protected void submitLogin(String user, String password, boolean keep) {
		// Waits for the login screen first, so it can follow a launch that is still settling.
		Activity login = host.waitForScreen(LoginViewActivity.class);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.keep_me_logged_in_checkbox)).setChecked(keep);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	/** Launches the app, signs in, passes the intro and waits for the synced main tabs. */
	protected MasterTabViewActivity signIn(String user, String password, boolean keep) {
		host.launch();
		// The intro must appear after sign-in; if it does not, waitForScreen fails after twenty
		// seconds.
		submitLogin(user, password, keep);
		Activity intro = host.waitForScreen(IntroViewActivity.class);
		intro.findViewById(R.id.intro_continue_button).performClick();
		return host.waitForScreen(MasterTabViewActivity.class);
	}

	protected MasterTabViewActivity signInAlice() {
		return signIn(ALICE, ALICE_PASSWORD, false);
	}

	/** How many views the screen's content holds: a form or a detail is one. */
	protected static int contentViews(Activity activity) {
		// A count of one means a single form or detail; two would mean a second copy was added.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
	}

	protected int count(Uri uri, String selection) {
		Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
		try {
			// The cursor is closed even when counting fails.
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** What the server holds, asked for with the app's own signed-in client. */
	protected String serverGet(String path) {
		return CaseManagerAPI.getSync(path, null);
	}

	protected void waitFor(Callable<Boolean> condition) {
		host.waitFor(condition);
	}
}
