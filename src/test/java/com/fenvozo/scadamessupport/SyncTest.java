/*
 * Tests what a sync stores. Signing in fills news, tickets and events from the test server and
 * sets the cases tab's badge. Pull-to-refresh, a kept login at the next launch and a new login
 * after a database upgrade each sync again. An HTML page answering every request leaves the stored
 * data as it was. Assigning a new AppHost stands for launching the app again.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.scadamessupport.data.DatabaseHelper;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.FileIO;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncTest extends AppTestCase {

	private TextView casesBadge(MasterTabViewActivity tabs) {
		// Tab 1 holds the cases; its badge is the txtCount view inside the tab's custom view.
		return (TextView) tabs.getSupportActionBar().getTabAt(1).getCustomView().findViewById(R.id.txtCount);
	}

	@Test
	public void signInSyncsTheServersDataAndBadgesOpenCasesWithUnreadEvents() throws Exception {
		MasterTabViewActivity tabs = signInAlice();

		assertEquals(3, count(News.CONTENT_URI, null));
		assertEquals(3, count(Tickets.CONTENT_URI, null));
		// Ticket 7006 must not be stored.
		assertEquals(0, count(Tickets.CONTENT_URI, "ticketid = 7006"));
		// isread is stored as the text 'false': event 9003 is unread and event 9001 is read.
		assertEquals(1, count(TicketEvents.CONTENT_URI, "eventid = 9003 AND isread = 'false'"));
		assertEquals(0, count(TicketEvents.CONTENT_URI, "eventid = 9001 AND isread = 'false'"));
		assertEquals(4, new JSONArray(FileIO.ReadFile("products.json", app)).length());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The stored EULA address is the server's base with "api/" replaced by "eula.html".
		assertEquals(server.baseUrl().replace("api/", "eula.html"), prefs.getString("EulaURL", null));
		assertEquals(View.VISIBLE, casesBadge(tabs).getVisibility());
		// The badge shows "2".
		assertEquals("2", casesBadge(tabs).getText().toString());
	}

	/** Pulls the news list down until it refreshes. */
	private static void pullNews(MasterTabViewActivity tabs) {
		Fragment news = tabs.getSupportFragmentManager().findFragmentByTag(CaseManagerHelper.makeFragmentName(R.id.viewpager, 0));
		PullToRefreshListView list = findPullToRefresh(news.getView());
		long time = SystemClock.uptimeMillis();
		// The gesture presses at y 10, moves down in 30-pixel steps to 600 with each move at time
		// plus y milliseconds, and lifts at time plus 700, far enough to start a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 50, 600, 0));
	}

	@Test
	public void aNewCaseWhoseEventsAreAllPrivateIsStoredWithoutEvents() {
		signIn("carol@riverpower.example", "carol-2024", false);
		// Carol's ticket 6999 is stored, yet no events at all are stored.
		assertEquals(1, count(Tickets.CONTENT_URI, "ticketid = 6999"));
		assertEquals(0, count(TicketEvents.CONTENT_URI, null));
	}

	@Test
	public void pullToRefreshOnAListSyncsAgain() {
		MasterTabViewActivity tabs = signInAlice();
		// The news is emptied so that a return to 3 items can only come from the refresh.
		app.getContentResolver().delete(News.DELETE_URI, null, null);

		pullNews(tabs);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(News.CONTENT_URI, null) == 3;
			}
		});
	}

	@Test
	public void aSyncAnsweredWithAWebPageInsteadOfDataKeepsTheStoredCases() throws Exception {
		MasterTabViewActivity tabs = signInAlice();
		// a Wi-Fi sign-in page answers every request with itself
		final List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port on loopback.
		HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path records itself and gets the same 200 HTML page.
		portal.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			byte[] page = "<html><body>Sign in to use this network</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		// Points the API base at the portal; the wait below confirms that the sync's requests
		// arrive there.
		System.setProperty("casemanager.api", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + portal.getAddress().getPort() + "/mobile/api/");
		try {
			pullNews(tabs);
			// Waits until the tickets request reaches the portal, which shows that the sync ran
			// against it.
			waitFor(() -> asked.contains("/mobile/api/sync/GetVisibleTickets"));
		} finally {
			// The portal is stopped in finally, so its port is freed even if the wait fails.
			portal.stop(0);
		}
		// The counts match what sign-in stored, so the HTML answers replaced nothing.
		assertEquals(3, count(Tickets.CONTENT_URI, null));
		assertEquals(3, count(News.CONTENT_URI, null));
	}

	private static PullToRefreshListView findPullToRefresh(View view) {
		// A depth-first search that returns the first match, or null when the tree has none.
		if (view instanceof PullToRefreshListView) {
			return (PullToRefreshListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				PullToRefreshListView found = findPullToRefresh(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void keptLoginOpensTheTabsAtTheNextLaunchAndSyncs() {
		signIn(ALICE, ALICE_PASSWORD, true);
		app.getContentResolver().delete(News.DELETE_URI, null, null);

		// A new host stands for the next launch; because the news was deleted, 3 news items and a
		// badge of "2" prove that this launch synced.
		host = new AppHost();
		host.launch();
		final MasterTabViewActivity tabs = host.waitForScreen(MasterTabViewActivity.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(News.CONTENT_URI, null) == 3 && "2".equals(casesBadge(tabs).getText().toString());
			}
		});
		// The tabs are the second screen shown, so no login form came between.
		assertTrue(host.shown().get(1) instanceof MasterTabViewActivity);
	}

	@Test
	public void withoutKeptLoginTheNextLaunchAsksToSignIn() {
		signIn(ALICE, ALICE_PASSWORD, false);

		host = new AppHost();
		host.launch();
		assertTrue(host.top() instanceof LoginViewActivity);
	}

	@Test
	public void aDateStoredWithoutMillisecondsIsAskedForInTheServersFormat() {
		ContentValues ticket = new ContentValues();
		ticket.put("ticketid", 7001);
		// A date stored without milliseconds; the helper must return it with ".000" added.
		ticket.put("modifieddate", "2030-01-02T10:20:30");
		app.getContentResolver().insert(Tickets.INSERT_URI, ticket);

		assertEquals("2030-01-02T10:20:30.000", CaseManagerHelper.getRecentModifiedDateString(app, Tickets.MOSTRECENT_URI, "mostrecentmodified"));
	}

	@Test
	public void aDatabaseUpgradeStartsTheTablesAfreshAndTheNextSyncFillsThem() {
		signInAlice();
		DatabaseHelper helper = DatabaseHelper.getInstance(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The upgrade is called directly from the current version to the next, and the tables are
		// empty afterwards.
		helper.onUpgrade(db, DatabaseHelper.DATABASE_VERSION, DatabaseHelper.DATABASE_VERSION + 1);
		assertEquals(0, count(Tickets.CONTENT_URI, null));

		host = new AppHost();
		host.launch();
		// Signing in again syncs, filling the 3 tickets once more.
		submitLogin(ALICE, ALICE_PASSWORD, false);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(Tickets.CONTENT_URI, null) == 3;
			}
		});
	}
}
