/*
 * Drives the NEWS tab after sign-in and checks the list, the search filter, the detail screen,
 * read marking, previous and next moves, link handling and the simulated notification. Helpers
 * read the list through its adapter and skip the header and footer rows. Because news and
 * thumbnails load in the background, the tests wait with waitFor instead of asserting at once.
 * Expected dates and read flags come from fetching the same feed endpoint the app syncs from, so
 * the assertions follow the server's data. The detail tests open the second news row, then use the
 * host to wait for, rotate and leave screens.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.fenvozo.scadamessupport.news.NewsDetailViewActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native graphics mode gives bitmaps real pixel data, which waitForThumbnail needs to read the
 * centre colour.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest extends AppTestCase {

	/**
	 * Newest first, the list orders these three synced titles as SECURITY, UPDATE5, WEBINAR.
	 */
	private static final String UPDATE5 = "CitectSCADA 2018 R2 Update 5 released";
	private static final String WEBINAR = "Webinar: Historian best practices";
	private static final String SECURITY = "Security notice: OPC UA certificates";

	/** The NEWS tab's list, once it shows the synced news (it loads them in the background). */
	private ListView newsList(MasterTabViewActivity tabs) {
		// The fragment is looked up by the tag the pager gives page 0. Waiting for three rows
		// means callers see the loaded feed, not a list that is still empty.
		final ListView list = ((ListFragment) tabs.getSupportFragmentManager()
				.findFragmentByTag(CaseManagerHelper.makeFragmentName(R.id.viewpager, 0))).getListView();
		waitFor(() -> rows(list).size() == 3);
		return list;
	}

	/** The news rows as the list shows them (the list adds a header and a footer row). */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		// Positions include the header. With one header, three news and one footer, getCount is 5
		// and i runs from 1 to 3. Passing no view to reuse asks the adapter for a row built from
		// its current data on each call.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(list)) {
			titles.add(text(row, R.id.news_view_row_title));
		}
		return titles;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits until the image view shows a bitmap of the given colour (images load on a worker thread). */
	private void waitForThumbnail(final Callable<ImageView> view, final int color) {
		// The view is fetched through the Callable on every poll because list rows are rebuilt.
		// Until the image arrives the drawable is not a BitmapDrawable, so the poll returns false
		// instead of failing the cast.
		waitFor(() -> {
			if (!(view.call().getDrawable() instanceof BitmapDrawable)) {
				return false;
			}
			Bitmap bitmap = ((BitmapDrawable) view.call().getDrawable()).getBitmap();
			return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
		});
	}

	private String publishDate(String newsId, String pattern) throws Exception {
		JSONArray feed = new JSONArray(serverGet("sync/GetMobileNewsFeed"));
		for (int i = 0; i < feed.length(); i++) {
			JSONObject item = feed.getJSONObject(i);
			if (item.getString("Id").equals(newsId)) {
				// The feed's PublishDate carries no offset, so it is read as UTC and then shown in
				// the device zone. A time late in the UTC day can fall on the next local day, so
				// the expected text must be derived the same way.
				return LocalDateTime.parse(item.getString("PublishDate")).atOffset(ZoneOffset.UTC)
						.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern));
			}
		}
		// Reaching here means the id is absent from the feed, which fails the test.
		throw new AssertionError("no news " + newsId);
	}

	private boolean readOnServer(int newsId) throws Exception {
		// This reads the server's current IsRead flag each time, so polling it shows when the
		// app's read marking has reached the server.
		JSONArray feed = new JSONArray(serverGet("sync/GetMobileNewsFeed"));
		for (int i = 0; i < feed.length(); i++) {
			if (feed.getJSONObject(i).getInt("Id") == newsId) {
				return feed.getJSONObject(i).getBoolean("IsRead");
			}
		}
		throw new AssertionError("no news " + newsId);
	}

	/** The HTML the detail's web view was given (base64, as the app loads it). */
	private static String shownSummary(WebView web) throws Exception {
		// The web view's last loaded data is base64 text; decoding it as UTF-8 gives the HTML
		// summary the assertions search.
		return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		// Searches depth first in child order. It returns the root itself when it matches,
		// otherwise the first match found, or null when no view of the type exists.
		if (type.isInstance(root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Whether the action bar's menu item is enabled (a greyed arrow is disabled). */
	static boolean enabled(Activity activity, int itemId) {
		// The first ActionMenuView in the window holds the action bar items, so its menu tells
		// whether the item is enabled.
		return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(itemId).isEnabled();
	}

	/** Taps the action bar's search icon and types the text into the search box. */
	private void typeSearch(Activity activity, String text) {
		SearchView box = find(activity.getWindow().getDecorView(), SearchView.class);
		// The search box joins the hierarchy only after the Search action is tapped. So the
		// touchable action item titled Search is clicked, the host settles, and the box is looked
		// up again. Later calls find the box already open and skip this.
		if (box == null) {
			for (View v : activity.getWindow().getDecorView().getTouchables()) {
				if (v instanceof com.android.internal.view.menu.ActionMenuItemView
						&& "Search".contentEquals(((com.android.internal.view.menu.ActionMenuItemView) v).getItemData().getTitle())) {
					v.performClick();
				}
			}
			host.settle();
			box = find(activity.getWindow().getDecorView(), SearchView.class);
		}
		// Passing false sets the text without submitting, so the list must filter as the text
		// changes.
		box.setQuery(text, false);
	}

	@Test
	public void newsTabListsTheSyncedNewsNewestFirstWithDateAndTheServersThumbnail() throws Exception {
		MasterTabViewActivity tabs = signInAlice();

		final ListView list = newsList(tabs);
		assertEquals(Arrays.asList(SECURITY, UPDATE5, WEBINAR), titles(list));
		// Row 1 is UPDATE5, whose feed id is 1, so its subtitle must equal that item's publish
		// date in day, month, year form.
		assertEquals(publishDate("1", "dd MMM yyyy"), text(rows(list).get(1), R.id.news_view_row_subtitle));
		// each thumbnail is the image the server draws in the item's colour
		waitForThumbnail(() -> (ImageView) rows(list).get(0).findViewById(R.id.news_view_row_thumbnail), 0xFFB10043);
		waitForThumbnail(() -> (ImageView) rows(list).get(1).findViewById(R.id.news_view_row_thumbnail), 0xFF3DCD58);
	}

	@Test
	public void searchBoxFiltersTheNewsByTitleAndSummary() {
		MasterTabViewActivity tabs = signInAlice();
		final ListView list = newsList(tabs);

		// in a title
		typeSearch(tabs, "webinar");
		// Filtering may finish after setQuery returns, hence the wait rather than a direct
		// assertion.
		waitFor(() -> titles(list).equals(Arrays.asList(WEBINAR)));
		// in a summary only
		typeSearch(tabs, "alarm server");
		// The words appear only in UPDATE5's summary, as the detail test's summary text shows.
		waitFor(() -> titles(list).equals(Arrays.asList(UPDATE5)));

		typeSearch(tabs, "no such news");
		waitFor(() -> titles(list).isEmpty());
		assertEquals("No news matches your search.", ((TextView) list.getEmptyView()).getText().toString());

		// An empty query brings back all three rows in their original newest-first order.
		typeSearch(tabs, "");
		waitFor(() -> titles(list).equals(Arrays.asList(SECURITY, UPDATE5, WEBINAR)));
	}

	@Test
	public void tappingANewsItemShowsItAndMarksItReadOnTheServer() throws Exception {
		MasterTabViewActivity tabs = signInAlice();
		// Item 1 starts unread on the server, so the later poll proves that the tap marked it.
		assertFalse(readOnServer(1));

		// Position 2 counts the header row, so this taps the second news row, UPDATE5.
		newsList(tabs).performItemClick(null, 2, 0);
		final NewsDetailViewActivity detail = host.waitForScreen(NewsDetailViewActivity.class);
		assertEquals(UPDATE5, text(detail.getWindow().getDecorView(), R.id.news_detail_newstitle));
		// The detail subtitle adds the time, after three spaces, to the same derived date.
		assertEquals(publishDate("1", "dd MMM yyyy   h:mm a"), text(detail.getWindow().getDecorView(), R.id.news_detail_newssubtitle));
		waitForThumbnail(() -> (ImageView) detail.findViewById(R.id.news_detail_thumbnail), 0xFF3DCD58);
		String shown = shownSummary((WebView) detail.findViewById(R.id.news_detail_webview));
		assertTrue(shown, shown.contains("Update 5 fixes alarm server startup problems."));
		waitFor(() -> readOnServer(1));
		// Item 2 staying unread shows that only the opened item was marked.
		assertFalse(readOnServer(2));
		// turning the phone keeps one news item on the screen
		assertEquals(1, contentViews(host.rotate()));
		assertEquals(UPDATE5, text(host.top().getWindow().getDecorView(), R.id.news_detail_newstitle));

		host.back();
		// Going back shows the list again; the opened item must be the only highlighted row.
		waitForHighlight(newsList(tabs), UPDATE5);
	}

	/** Waits until the list highlights just the row with this title (the list reloads when shown again). */
	private void waitForHighlight(final ListView list, final String title) {
		// The colour comes from the app's resources, so the comparison uses the same value the app
		// sets.
		final int highlight = app.getResources().getColor(R.color.schneider_blue_sky);
		waitFor(() -> {
			List<String> highlighted = new ArrayList<String>();
			for (View row : rows(list)) {
				// Each row background is read as a ColorDrawable. The wait ends only when exactly
				// one row, the one with the given title, has the highlight colour.
				if (((ColorDrawable) row.getBackground()).getColor() == highlight) {
					highlighted.add(text(row, R.id.news_view_row_title));
				}
			}
			return highlighted.equals(Arrays.asList(title));
		});
	}

	@Test
	public void theDetailMenuMovesToThePreviousAndNextNews() {
		MasterTabViewActivity tabs = signInAlice();
		newsList(tabs).performItemClick(null, 2, 0);
		final NewsDetailViewActivity detail = host.waitForScreen(NewsDetailViewActivity.class);

		// From UPDATE5, next reaches WEBINAR, the last item, so next becomes disabled and previous
		// enabled.
		shadowOf(detail).clickMenuItem(R.id.news_detail_action_movetonext);
		host.settle();
		assertEquals(WEBINAR, text(detail.getWindow().getDecorView(), R.id.news_detail_newstitle));
		assertFalse(enabled(detail, R.id.news_detail_action_movetonext));
		assertTrue(enabled(detail, R.id.news_detail_action_movetoprevious));

		shadowOf(detail).clickMenuItem(R.id.news_detail_action_movetoprevious);
		// Both previous clicks are queued before one settle, stepping WEBINAR back through UPDATE5
		// to SECURITY, the first item.
		shadowOf(detail).clickMenuItem(R.id.news_detail_action_movetoprevious);
		host.settle();
		assertEquals(SECURITY, text(detail.getWindow().getDecorView(), R.id.news_detail_newstitle));
		assertFalse(enabled(detail, R.id.news_detail_action_movetoprevious));
		assertTrue(enabled(detail, R.id.news_detail_action_movetonext));
		// the item shown last is the one the list highlights
		host.back();
		waitForHighlight(newsList(tabs), SECURITY);
	}

	@Test
	public void aKnowledgeBaseLinkInTheSummaryOpensTheArticleAndOtherLinksLeaveTheApp() throws Exception {
		MasterTabViewActivity tabs = signInAlice();
		newsList(tabs).performItemClick(null, 2, 0);
		NewsDetailViewActivity detail = host.waitForScreen(NewsDetailViewActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.news_detail_webview);
		// The first href in the summary is taken as the knowledge-base link the item carries.
		Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(shownSummary(web));
		assertTrue(link.find());

		// a link elsewhere goes to the browser
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/other.html"));
		Intent browser = shadowOf(detail).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/other.html", browser.getDataString());
		// The browser runs outside the host, so after settling the detail is still the host's top
		// screen.
		host.settle();
		assertTrue(host.top() instanceof NewsDetailViewActivity);

		// The summary's own link is also intercepted, but it opens KnowledgebaseViewActivity
		// inside the app with the expected title and loads the same URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		KnowledgebaseViewActivity kb = host.waitForScreen(KnowledgebaseViewActivity.class);
		assertEquals("Q51234", kb.getTitle().toString());
		assertEquals(link.group(1), shadowOf((WebView) kb.findViewById(R.id.knowledgebase_webview)).getLastLoadedUrl());
	}

	@Test
	public void simulateNotificationPostsTheLocalNewsNotification() {
		MasterTabViewActivity tabs = signInAlice();

		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(tabs).clickMenuItem(R.id.simulate_push_notification_action));
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("News update", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification opens SplashActivity with a news id extra, so the launch goes
		// through the splash screen rather than straight to a detail screen.
		Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.hasExtra("BUNDLE_KEY_NEWSID"));
	}
}
