/*
 * The server is started first and stopped in finally, even when the run returns early or fails.
 * Everything in between goes through a single AppHost.
 */
package com.fenvozo.scadamessupport;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import casemanager.CaseManagerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start: runs it as a phone would, against the Case Manager stand-in server on
 * 127.0.0.1, and writes a PNG of each screen it shows to target/screens. Given -Dstart.user and
 * -Dstart.password it signs in and goes on to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private int count;

	@Test
	public void start() throws Exception {
		CaseManagerServer server = CaseManagerServer.start();
		// Set before AppHost is built and the app is launched, so the app's first read of
		// casemanager.api already sees this server's address.
		System.setProperty("casemanager.api", server.baseUrl());
		try {
			AppHost host = new AppHost();
			host.launch();
			Activity login = host.waitForScreen(LoginViewActivity.class);
			snapshot(login, "login");

			String user = System.getProperty("start.user", "");
			// Without a user the run ends after the login shot, and finally still stops the
			// server.
			if (user.isEmpty()) {
				return;
			}
			((EditText) login.findViewById(R.id.username)).setText(user);
			((EditText) login.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
			login.findViewById(R.id.sign_in_button).performClick();
			Activity intro = host.waitForScreen(IntroViewActivity.class);
			snapshot(intro, "intro");
			intro.findViewById(R.id.intro_continue_button).performClick();

			final Activity tabs = host.waitForScreen(MasterTabViewActivity.class);
			final ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
			String[] names = { "news", "cases", "search" };
			for (int i = 0; i < names.length; i++) {
				// Switching pages without animation and then settling lets each page's content
				// load before its shot is taken.
				pager.setCurrentItem(i, false);
				host.settle();
				snapshot(tabs, names[i]);
			}
		} finally {
			server.stop();
		}
	}

	private void snapshot(Activity activity, String name) throws Exception {
		// count is raised before use, so files are numbered from 01: 01-login.png, 02-intro.png,
		// then 03-news.png and onward.
		File file = new File("target/screens", String.format("%02d-%s.png", ++count, name));
		AppHost.snapshot(activity, file);
		System.out.println("screen: " + file);
	}
}
