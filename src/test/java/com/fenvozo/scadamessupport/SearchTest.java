/*
 * Drives the search tab. It submits a query through the search view, reads each result row as
 * "title | source", and compares the rows with the expected strings. The sources dialog is opened
 * from the filter menu and laid out at a fixed size so that its rows exist, then read as checkbox
 * states. Later tests open a result and follow how its web view's client handles links. Results
 * arrive asynchronously, so every comparison first polls results() with waitFor.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.fenvozo.scadamessupport.search.SearchResultViewActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppTestCase {

	/**
	 * Expected rows in the form results() builds them: the title, " | ", then the source.
	 */
	private static final String Q51234 = "Q51234: Alarm server does not start after upgrade | SCADA Knowledgebase";
	private static final String Q70007 = "Q70007: Exporting trends to CSV | Historian Knowledgebase";
	private static final String WEBHELP = "Configuring the Alarm Server | CitectSCADA WebHelp";

	private ListView searchTab(MasterTabViewActivity tabs) {
		// Tab 2 is the search tab. The view is settled before the fragment is looked up by the tag
		// makeFragmentName gives for view pager position 2, so that it exists.
		tabs.getSupportActionBar().getTabAt(2).select();
		host.settle();
		return ((ListFragment) tabs.getSupportFragmentManager()
				.findFragmentByTag(CaseManagerHelper.makeFragmentName(R.id.viewpager, 2))).getListView();
	}

	/** "title | source" of each result row. */
	private static List<String> results(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Header and footer rows are skipped. With 1 header, 3 results and 1 footer the count is
		// 5, so i runs from 1 to 3.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row, so rows are read
			// whether or not they are on the screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.search_view_row_title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.search_view_row_subtitle)).getText());
		}
		return rows;
	}

	private void submit(Activity activity, String text) {
		// The search view is found among the activity's window views, and passing true submits the
		// query as if the user had pressed search.
		NewsTest.find(activity.getWindow().getDecorView(), SearchView.class).setQuery(text, true);
	}

	/** Opens the sources dialog from the filter menu and returns its checkboxes, laid out as shown. */
	private List<CheckBox> openSources(MasterTabViewActivity tabs) {
		shadowOf(tabs).clickMenuItem(R.id.search_filter_view);
		host.settle();
		return shownSources();
	}

	/** The checkboxes of the sources dialog on the screen. */
	private static List<CheckBox> shownSources() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View root = dialog.getWindow().getDecorView();
		// A ListView creates its child rows only during layout, so without this measure and layout
		// at 480 by 800 pixels getChildCount would be 0 and no boxes would be returned.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, 480, 800);
		ListView list = (ListView) dialog.findViewById(R.id.search_filter_listview);
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		// Only the rows laid out within the 800-pixel height are read.
		for (int i = 0; i < list.getChildCount(); i++) {
			boxes.add((CheckBox) list.getChildAt(i).findViewById(R.id.search_filter_checkbox));
		}
		return boxes;
	}

	private static String state(List<CheckBox> boxes) {
		String s = "";
		for (CheckBox box : boxes) {
			// A checked, enabled source gives "[x] SCADA Knowledgebase\n", and a disabled one adds
			// " (fixed)" before the line break.
			s += (box.isChecked() ? "[x] " : "[ ] ") + box.getText() + (box.isEnabled() ? "" : " (fixed)") + "\n";
		}
		return s;
	}

	private static String emptyText(ListView list) {
		// The list's empty view is a TextView; it carries either the prompt or the no-match
		// message.
		return ((TextView) list.getEmptyView()).getText().toString();
	}

	@Test
	public void aSubmittedTextIsSearchedOnTheServerInAllSourcesAndListedWithTitleAndSource() {
		MasterTabViewActivity tabs = signInAlice();
		final ListView list = searchTab(tabs);

		submit(tabs, "alarm");
		waitFor(() -> !results(list).isEmpty());
		assertEquals(Arrays.asList(Q51234, Q70007, WEBHELP), results(list));
	}

	@Test
	public void withoutTextTheTabAsksForOneAndANoMatchSearchSaysSo() {
		MasterTabViewActivity tabs = signInAlice();
		final ListView list = searchTab(tabs);
		// Before any query, the empty view asks for a search term.
		assertEquals("Please enter search term", emptyText(list));

		submit(tabs, "alarm");
		// A search that matches comes first, so "No match found" must replace real results and not
		// just the initial prompt.
		waitFor(() -> !results(list).isEmpty());
		submit(tabs, "turbine");
		waitFor(() -> "No match found".equals(emptyText(list)));
		assertTrue(results(list).isEmpty());
	}

	@Test
	public void aSupportUserChangesTheSourcesAndDoneSearchesAgain() {
		MasterTabViewActivity tabs = signInAlice();
		final ListView list = searchTab(tabs);
		submit(tabs, "alarm");
		waitFor(() -> results(list).size() == 3);

		List<CheckBox> boxes = openSources(tabs);
		assertEquals("[x] Ampla Knowledgebase\n[x] SCADA Knowledgebase\n[x] Historian Knowledgebase\n[x] CitectSCADA WebHelp\n", state(boxes));
		// Indexes 0, 2 and 3 uncheck Ampla, Historian and WebHelp, leaving only SCADA, so the next
		// search returns Q51234 alone.
		boxes.get(0).performClick();
		boxes.get(2).performClick();
		boxes.get(3).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.search_filter_btn_done).performClick();
		// Done closes the dialog and searches again; the wait lasts until the list shrinks from
		// three rows to one.
		assertFalse(dialog.isShowing());
		waitFor(() -> results(list).size() == 1);
		assertEquals(Arrays.asList(Q51234), results(list));
	}

	@Test
	public void aSourcesDialogMadeAnewWithTheTabsStillChoosesTheSourcesOfTheNextSearch() {
		MasterTabViewActivity tabs = signInAlice();
		searchTab(tabs);
		openSources(tabs);

		// a settings change makes the tabs and the open dialog anew
		tabs = (MasterTabViewActivity) host.rotate();
		// The boxes are read from the dialog made anew after the rotation, not from the one opened
		// before it.
		List<CheckBox> boxes = shownSources();
		boxes.get(0).performClick();
		boxes.get(2).performClick();
		boxes.get(3).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.search_filter_btn_done).performClick();
		host.settle();
		// The list is looked up again on the new tabs, because the list found before the rotation
		// belonged to the replaced activity.
		final ListView list = searchTab(tabs);
		submit(tabs, "alarm");
		waitFor(() -> !results(list).isEmpty());
		assertEquals(Arrays.asList(Q51234), results(list));
	}

	@Test
	public void doneWithNoSourceCheckedAsksForOneAndKeepsTheDialog() {
		MasterTabViewActivity tabs = signInAlice();
		searchTab(tabs);

		// Every source starts checked, so clicking each box leaves none checked.
		for (CheckBox box : openSources(tabs)) {
			box.performClick();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.search_filter_btn_done).performClick();
		assertEquals("Please select at least one search filter",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aUserOutsideSupportSearchesOnlyTheFixedSources() {
		// This account searches only WebHelp, and every box in its dialog is disabled.
		MasterTabViewActivity tabs = signIn("bob@minetech.example", "bob-2024", false);
		final ListView list = searchTab(tabs);

		submit(tabs, "alarm");
		waitFor(() -> !results(list).isEmpty());
		assertEquals(Arrays.asList(WEBHELP), results(list));
		assertEquals("[ ] Ampla Knowledgebase (fixed)\n[ ] SCADA Knowledgebase (fixed)\n[ ] Historian Knowledgebase (fixed)\n"
				+ "[x] CitectSCADA WebHelp (fixed)\n", state(openSources(tabs)));
	}

	private SearchResultViewActivity openFirstResult() {
		MasterTabViewActivity tabs = signInAlice();
		final ListView list = searchTab(tabs);
		submit(tabs, "alarm");
		waitFor(() -> results(list).size() == 3);
		// Clicks the first result, at the position just after the headers.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		return host.waitForScreen(SearchResultViewActivity.class);
	}

	/** Waits for the article the result screen loads from the server and returns its HTML. */
	private String shownArticle(final WebView web, final String title) {
		// next and previous reload the same web view, so this waits for the expected title;
		// checking only for non-null data would accept the article shown before.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<title>" + title));
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tappingAResultShowsTheArticleFromTheServerAndTheMenuMovesBetweenResults() {
		SearchResultViewActivity result = openFirstResult();
		WebView web = (WebView) result.findViewById(R.id.search_result_webview);

		assertEquals("Q51234: Alarm server does not start after upgrade", result.getTitle().toString());
		assertTrue(shownArticle(web, "Q51234").contains("Move it to a local disk."));
		// The base URL is the server's base with "api/" replaced by "kb/scada/", e.g.
		// ".../mobile/api/" becomes ".../mobile/kb/scada/", so relative links resolve in the SCADA
		// knowledge base folder.
		assertEquals(server.baseUrl().replace("api/", "kb/scada/"), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// The first result has no previous result, so that menu item is disabled.
		assertFalse(NewsTest.enabled(result, R.id.search_result_action_movetoprevious));

		shadowOf(result).clickMenuItem(R.id.search_result_action_movetonext);
		assertTrue(shownArticle(web, "Q70007").contains("Use the export wizard"));
		shadowOf(result).clickMenuItem(R.id.search_result_action_movetonext);
		assertTrue(shownArticle(web, "Configuring the Alarm Server").contains("SavePrimary"));
		// The view is settled before checking that next is disabled on the last of the three
		// results.
		host.settle();
		assertFalse(NewsTest.enabled(result, R.id.search_result_action_movetonext));

		shadowOf(result).clickMenuItem(R.id.search_result_action_movetoprevious);
		assertTrue(shownArticle(web, "Q70007").contains("Use the export wizard"));
		// turning the phone keeps one article on the screen
		assertEquals(1, contentViews(host.rotate()));
	}

	@Test
	public void aKnowledgeBaseLinkStillOpensTheArticleWhenAResultFollowsTheBlankPrompt() {
		SearchResultViewActivity result = openFirstResult();
		WebView web = (WebView) result.findViewById(R.id.search_result_webview);
		shownArticle(web, "Q51234");

		// the detail is told to show nothing, then the second result, as the results list does beside it on a tablet
		app.sendBroadcast(new Intent(GlobalDefinitions.NOTIFICATION_RELOADDETAIL)
				.putParcelableArrayListExtra("BUNDLE_KEY_PARCELABLES", new ArrayList<Parcelable>()));
		host.settle();
		assertNotNull(shadowOf(web).getLastLoadData());
		// The result's own launch extras are sent again with position 1, which selects the second
		// result, Q70007.
		app.sendBroadcast(new Intent(GlobalDefinitions.NOTIFICATION_RELOADDETAIL).putExtras(result.getIntent())
				.putExtra("BUNDLE_KEY_SELECTION_POSITION", 1));
		shownArticle(web, "Q70007");

		String kbLink = GlobalDefinitions.KB_ARTICLE_URL_PREFIX + "/KnowledgebaseArticle51240.aspx";
		// Returning true means the web view does not load the link itself and the app opens the
		// knowledge base screen instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, kbLink));
		host.waitForScreen(KnowledgebaseViewActivity.class);
	}

	@Test
	public void aKnowledgeBaseLinkInAResultOpensTheArticleWhileOtherLinksLoadInPlace() {
		SearchResultViewActivity result = openFirstResult();
		WebView web = (WebView) result.findViewById(R.id.search_result_webview);
		shownArticle(web, "Q51234");

		// the article's relative link, resolved against its folder on the server, stays in the web view
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + "KnowledgebaseArticle51240.aspx"));
		// Loading the link in place starts no other screen.
		assertNull(shadowOf(result).peekNextStartedActivity());

		String kbLink = GlobalDefinitions.KB_ARTICLE_URL_PREFIX + "/KnowledgebaseArticle51240.aspx";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, kbLink));
		KnowledgebaseViewActivity kb = host.waitForScreen(KnowledgebaseViewActivity.class);
		// The knowledge base screen loads exactly the tapped link.
		assertEquals(kbLink, shadowOf((WebView) kb.findViewById(R.id.knowledgebase_webview)).getLastLoadedUrl());
	}
}
