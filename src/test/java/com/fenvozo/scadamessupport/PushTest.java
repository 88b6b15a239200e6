/*
 * Tests how the app handles push messages from start to finish. Each test signs in, sends the push
 * service's receive broadcast built from key/value pairs, and reads the notification tray. It then
 * fires a notification's content intent into the shared host and checks which screen opens and
 * what it shows. push must run before notifications() and tap, since both read what the broadcast
 * posted. Tests that assign a new AppHost act as if the app had been closed, so the tap starts
 * with no screens shown.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvozo.scadamessupport.casemanager.TicketEventDetailViewActivity;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.news.NewsDetailViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class PushTest extends AppTestCase {

	/**
	 * Read two at a time by push: each even index is an extra's key and the next entry is its
	 * value, e.g. "TicketId" then "7001". The title and body are the strings assertPosted expects
	 * on the notification.
	 */
	private static final String[] CASE_PUSH = { "TicketId", "7001", "EventId", "9003", "TicketTitle", "Case 7001 updated", "TicketBody", "A phone call was logged" };
	private static final String[] NEWS_PUSH = { "NewsId", "2", "Alert", "New webinar", "NewsBody", "Historian best practices" };

	/** The push service hands a message to the app's push receiver. */
	private void push(String... extras) {
		// This is the receive action of Google's cloud messaging, with the app's package as the
		// category so that the broadcast is addressed to this app.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// extras must have an even length, because an odd count makes extras[i + 1] throw
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		host.settle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The user taps the notification: the phone starts what its content intent holds, if it was not cancelled. */
	private void tap(Notification notification) {
		// A cancelled content intent could not be started by the phone, so the tap fails here
		// rather than launching the intent anyway.
		assertFalse(shadowOf(notification.contentIntent).isCanceled());
		// The shadow's saved intent is the Intent the notification's PendingIntent wraps, and it
		// is started the way the phone would start it.
		host.launch(shadowOf(notification.contentIntent).getSavedIntent());
	}

	private void assertPosted(Notification notification, String title, String text) {
		assertEquals(title, shadowOf(notification).getContentTitle().toString());
		assertEquals(text, shadowOf(notification).getContentText().toString());
	}

	private String eventShown() {
		Activity event = host.waitForScreen(TicketEventDetailViewActivity.class);
		final WebView web = (WebView) event.findViewById(R.id.case_manager_ticket_event_detail_webview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The event page may load only after the sync started by the tap, so this polls
				// until the web view has been given data.
				return shadowOf(web).getLastLoadData() != null;
			}
		});
		// The page reaches the web view as Base64 data, so it is decoded back to HTML before
		// callers search it for table cells.
		return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
	}

	private String newsShown() {
		Activity news = host.waitForScreen(NewsDetailViewActivity.class);
		return ((TextView) news.findViewById(R.id.news_detail_newstitle)).getText().toString();
	}

	/**
	 * Counts the screens of one type among everything the host has shown, so a test can prove a
	 * screen opened once and not twice.
	 */
	private int shownCount(Class<? extends Activity> type) {
		int n = 0;
		for (Activity a : host.shown()) {
			n += type.isInstance(a) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void casePushPostsItsNotificationAndTheTapSyncsAndOpensTheEvent() {
		signInAlice();
		// Tickets and events are emptied so that event 9003 can only come from the sync the tap
		// starts; the count at the end proves that sync stored it.
		app.getContentResolver().delete(Tickets.DELETE_URI, null, null);
		app.getContentResolver().delete(TicketEvents.DELETE_URI, null, null);
		push(CASE_PUSH);

		Notification notification = notifications().get(0);
		assertPosted(notification, "Case 7001 updated", "A phone call was logged");
		tap(notification);
		assertTrue(eventShown().contains("<td>Phone call</td>"));
		assertEquals(1, count(TicketEvents.CONTENT_URI, "eventid = 9003"));
	}

	@Test
	public void newsPushTapSyncsOpensTheNewsItemAndClearsTheTabsLaunchExtras() {
		signInAlice();
		app.getContentResolver().delete(News.DELETE_URI, null, null);
		push(NEWS_PUSH);

		Notification notification = notifications().get(0);
		assertPosted(notification, "New webinar", "Historian best practices");
		tap(notification);
		assertEquals("Webinar: Historian best practices", newsShown());
		// The screen just below the news detail is the tabs, and its launch extras must be empty
		// afterwards so that it no longer carries the news push.
		MasterTabViewActivity tabs = (MasterTabViewActivity) host.shown().get(host.shown().size() - 2);
		assertTrue(tabs.getIntentBundle().isEmpty());
	}

	@Test
	public void theEarlierOfTwoPushesStillOpensItsOwnCase() {
		signInAlice();
		// Two different pushes are posted and only the case notification is tapped, so the event
		// screen appears only if the later push did not replace the earlier one's intent.
		push(CASE_PUSH);
		push(NEWS_PUSH);

		for (Notification notification : notifications()) {
			if ("Case 7001 updated".equals(shadowOf(notification).getContentTitle().toString())) {
				tap(notification);
			}
		}
		assertTrue(eventShown().contains("<td>Phone call</td>"));
	}

	@Test
	public void pushesWithoutATitleAreNamedAfterTheCaseOrAsNewsFlash() {
		signInAlice();
		// These pushes carry only an id and no title. A set is compared because the order of the
		// notifications is not asserted.
		push("TicketId", "7002");
		push("NewsId", "3");

		Set<String> titles = new HashSet<String>();
		for (Notification notification : notifications()) {
			titles.add(shadowOf(notification).getContentTitle().toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("New update for CSR7002", "News flash")), titles);
	}

	@Test
	public void pushWhileTheTabsAreShownAsksAndYesOpensTheEventOnce() {
		MasterTabViewActivity tabs = signInAlice();
		push(CASE_PUSH);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New notification received", shadowOf(ask).getTitle().toString());
		// Answering No keeps the tabs on top and leaves the push's notification in the tray.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertSame(tabs, host.top());
		assertEquals(1, notifications().size());

		// The same push again, answered Yes this time. Afterwards exactly one event screen is
		// shown, and the single notification left is the first one, kept after No.
		push(CASE_PUSH);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(eventShown().contains("<td>Phone call</td>"));
		assertEquals(1, shownCount(TicketEventDetailViewActivity.class));
		// the opened push's notification is taken from the tray
		assertEquals(1, notifications().size());
	}

	@Test
	public void tapAfterTheAppWasClosedAsksToSignInThenOpensTheEvent() {
		signInAlice();
		push(CASE_PUSH);
		Notification notification = notifications().get(0);

		// A new host stands for the closed app; the notification captured earlier still holds its
		// intent.
		host = new AppHost();
		tap(notification);
		// Keep-login stays off, so the tap must go through the login form before the event opens.
		submitLogin(ALICE, ALICE_PASSWORD, false);
		assertTrue(eventShown().contains("<td>Phone call</td>"));
	}

	@Test
	public void tapWithAKeptLoginAfterTheAppWasClosedSignsInByItselfAndOpensTheNews() {
		// With keep-login on, the tap later opens the news without a login, and the second screen
		// shown is the tabs, started beneath the news item.
		signIn(ALICE, ALICE_PASSWORD, true);
		push(NEWS_PUSH);
		Notification notification = notifications().get(0);

		host = new AppHost();
		tap(notification);
		assertEquals("Webinar: Historian best practices", newsShown());
		assertTrue(host.shown().get(1) instanceof MasterTabViewActivity);
	}
}
