/*
 * Drives the cases tab and its screens end to end through AppHost: signing in, listing and
 * filtering cases, opening a case's events and one event's body, marking events read or unread,
 * and posting new cases, events and replies. Each check reads the screen the way a user would,
 * through rows built by the list adapters, menus built the way the window builds them, and toasts
 * or dialogs. serverGet then confirms what reached the server. Helpers settle or wait after every
 * tap, because loading and syncing finish on other threads.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.fenvozo.scadamessupport.casemanager.NewTicketEventViewActivity;
import com.fenvozo.scadamessupport.casemanager.NewTicketViewActivity;
import com.fenvozo.scadamessupport.casemanager.TicketDetailViewActivity;
import com.fenvozo.scadamessupport.casemanager.TicketEventDetailViewActivity;
import com.fenvozo.scadamessupport.casemanager.TicketEventViewActivity;
import com.fenvozo.scadamessupport.casemanager.TicketEventsFragment;
import com.fenvozo.scadamessupport.data.TicketEventDetails;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.FileIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class CasesTest extends AppTestCase {

	/**
	 * The signed-in tabs shared by a test's steps. It is null until casesTab signs in, or it is
	 * set first by a test that signs in a different account.
	 */
	private MasterTabViewActivity tabs;

	// ---- the cases tab -------------------------------------------------------------------------------------

	@Test
	public void casesTabListsOpenCasesNewestFirstAndTheMenuSwitchesBetweenAllAndOpen() {
		// With only open cases shown, the rows are CSR7002 then CSR7001, each with its unread
		// count and no closed mark.
		ListFragment cases = casesTab();
		assertEquals(Arrays.asList("CSR7002 | Shift report shows wrong totals | 1 unread",
				"CSR7001 | Alarm server fails to start after upgrade | 2 unread"), caseRows(cases));
		// While open cases are shown, the item that returns to open cases is hidden.
		assertFalse(menu(tabs).findItem(R.id.show_open_action).isVisible());

		// Show all adds the closed CSR7004 at the top, making three rows; Show all is then the
		// hidden item.
		pick(tabs, R.id.show_all_action);
		waitForRows(cases, 3);
		assertEquals(Arrays.asList("CSR7004 | Cannot connect to I/O server over OPC | 1 unread | closed",
				"CSR7002 | Shift report shows wrong totals | 1 unread",
				"CSR7001 | Alarm server fails to start after upgrade | 2 unread"), caseRows(cases));
		assertFalse(menu(tabs).findItem(R.id.show_all_action).isVisible());

		// Going back to open cases drops the closed one, leaving two rows.
		pick(tabs, R.id.show_open_action);
		waitForRows(cases, 2);
	}

	@Test
	public void searchBoxFiltersCasesByTextAndByCaseNumber() {
		final ListFragment cases = casesTab();
		EditText box = searchBox(tabs);

		// Matching ignores case: lowercase text finds the subject, and a lowercase case number
		// finds the case.
		box.setText("shift report");
		waitForRows(cases, 1);
		assertTrue(caseRows(cases).get(0).startsWith("CSR7002 |"));

		box.setText("csr7001");
		// The count is already one from the previous search, so the wait checks which case is in
		// the row, not just how many rows there are.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return caseRows(cases).size() == 1 && caseRows(cases).get(0).startsWith("CSR7001 |");
			}
		});

		// An empty box removes the filter, and both open cases return.
		box.setText("");
		waitForRows(cases, 2);
	}

	@Test
	public void detailIconOpensTheCaseFieldsAndItsMenuStartsANewEvent() {
		ListFragment cases = casesTab();
		// Adapter row 1 is CSR7001. Its detail icon opens the case fields rather than the events
		// list that a row tap opens.
		row(cases, 1).findViewById(R.id.activity_ticket_view_row_detail).performClick();
		Activity details = host.waitForScreen(TicketDetailViewActivity.class);

		assertEquals("CSR7001", details.getTitle().toString());
		assertEquals("Alice Walker", text(details, R.id.case_manager_ticket_detail_view_contact));
		assertEquals("S-1001", text(details, R.id.case_manager_ticket_detail_view_site));
		assertEquals("+61 2 5550 1001", text(details, R.id.case_manager_ticket_detail_view_phone));
		assertEquals("alice@harbourwater.example", text(details, R.id.case_manager_ticket_detail_view_email));
		assertEquals("CitectSCADA", text(details, R.id.case_manager_ticket_detail_view_product));
		assertEquals("2018 R2", text(details, R.id.case_manager_ticket_detail_view_version));
		assertEquals("Peter Novak", text(details, R.id.case_manager_ticket_detail_view_owner));
		assertEquals("Open", text(details, R.id.case_manager_ticket_detail_view_status));
		assertEquals("Alarm server fails to start after upgrade", text(details, R.id.case_manager_ticket_detail_view_subject));
		// The date is matched by shape only: two digits, a three-letter month, four digits, then a
		// time ending in AM or PM. The run's time zone therefore does not matter.
		assertTrue(text(details, R.id.case_manager_ticket_detail_view_date).matches("\\d\\d \\w{3} \\d{4} .*[AP]M"));

		// The fields screen's menu starts a new event for this case.
		pick(details, R.id.ticket_event_new_ticket_event_view);
		Activity form = host.waitForScreen(NewTicketEventViewActivity.class);
		assertEquals("New Event for CSR7001", form.getTitle().toString());
		// Nothing is quoted for a new event, so the form's quoting web view is gone.
		assertEquals(View.GONE, form.findViewById(R.id.new_ticket_event_view_webview).getVisibility());
	}

	@Test
	public void notificationMenuItemPostsALocalNotification() {
		casesTab();
		// pick settles the looper, so the notification is already posted when the manager's shadow
		// is read.
		pick(tabs, R.id.sendnotification);

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one notification is posted, carrying a title and a case number as its text.
		assertEquals(1, posted.size());
		assertEquals("New case update", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("CSR364648", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	// ---- new case ------------------------------------------------------------------------------------------

	@Test
	public void newCaseStartsFromTheProfileAndSyncedProductsAndIsPostedAndListed() throws Exception {
		final ListFragment cases = casesTab();
		// The form opens with contact, site, phone and email taken from the signed-in profile, and
		// with the products from the last sync.
		pick(tabs, R.id.new_ticket_view);
		Activity form = host.waitForScreen(NewTicketViewActivity.class);
		assertEquals("Alice Walker", text(form, R.id.new_ticket_view_contact));
		assertEquals("S-1001", text(form, R.id.new_ticket_view_site));
		assertEquals("+61 2 5550 1001", text(form, R.id.new_ticket_view_phone));
		assertEquals("alice@harbourwater.example", text(form, R.id.new_ticket_view_email));
		Spinner products = (Spinner) form.findViewById(R.id.new_ticket_view_product);
		Spinner versions = (Spinner) form.findViewById(R.id.new_ticket_view_version);
		assertEquals(Arrays.asList("Ampla", "CitectSCADA", "Historian", "Remote Monitoring"), items(products));

		// Index 2 is the third product. Settling runs the selection handling, after which the
		// versions spinner holds only that product's two versions.
		products.setSelection(2);
		host.settle();
		assertEquals(Arrays.asList("4.5", "2020"), items(versions));
		versions.setSelection(1);
		((EditText) form.findViewById(R.id.new_ticket_view_subject)).setText("Trend gaps");
		((EditText) form.findViewById(R.id.new_ticket_view_description)).setText("Gaps in trends since Monday.");
		pick(form, R.id.new_ticket_submit);
		// The success dialog must appear and be dismissed before the server is asked.
		confirmSubmitted();

		// The new case is looked up on the server as 7007 and holds the picked product, the picked
		// version and the typed subject.
		JSONObject posted = serverTicket(7007);
		assertEquals("Historian", posted.getString("Product"));
		assertEquals("2020", posted.getString("Version"));
		assertEquals("Trend gaps", posted.getString("TicketSubject"));
		// Dismissing the dialog closed the form, leaving the tabs on top.
		assertTrue(host.top() instanceof MasterTabViewActivity);
		// The list reloads after the post, so its new row, which has no unread count, is waited
		// for.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return caseRows(cases).contains("CSR7007 | Trend gaps");
			}
		});
	}

	@Test
	public void newCaseNeedsSiteAndSubjectAndNotesAnotherSite() throws Exception {
		casesTab();
		pick(tabs, R.id.new_ticket_view);
		Activity form = host.waitForScreen(NewTicketViewActivity.class);
		EditText site = (EditText) form.findViewById(R.id.new_ticket_view_site);

		// With the site cleared, the site prompt comes first. With a site but no subject, the
		// subject prompt follows. Neither leaves the form or opens a dialog.
		site.setText("");
		pick(form, R.id.new_ticket_submit);
		assertEquals("Please enter site id", ShadowToast.getTextOfLatestToast());
		site.setText("S-2002");
		pick(form, R.id.new_ticket_submit);
		assertEquals("Please enter a subject", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof NewTicketViewActivity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) form.findViewById(R.id.new_ticket_view_subject)).setText("Pump station alarms");
		// Posted for S-2002 instead of the profile's site, the case gets a first event, 9016,
		// whose details note that other site.
		pick(form, R.id.new_ticket_submit);
		confirmSubmitted();
		assertEquals("Pump station alarms", serverTicket(7007).getString("TicketSubject"));
		assertTrue(serverGet("Events/GetDetails?id=9016").contains("New Ticket on behalf of Site ID: S-2002"));
	}

	@Test
	public void newCaseWithoutSyncedProductsAsksForOne() {
		casesTab();
		// the last sync brought no products
		FileIO.WriteToFile("products.json", "[]", app);
		pick(tabs, R.id.new_ticket_view);
		Activity form = host.waitForScreen(NewTicketViewActivity.class);
		((EditText) form.findViewById(R.id.new_ticket_view_subject)).setText("Pump station alarms");
		pick(form, R.id.new_ticket_submit);
		assertEquals("Please select a product", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof NewTicketViewActivity);
	}

	@Test
	public void newCaseKeepsOneFormWhenThePhoneTurnsAndPostsAProductThatHasNoVersions() throws Exception {
		casesTab();
		pick(tabs, R.id.new_ticket_view);
		host.waitForScreen(NewTicketViewActivity.class);
		// rotate rebuilds the form from saved state; one content view means the form was not added
		// twice.
		Activity form = host.rotate();
		assertEquals(1, contentViews(form));

		((Spinner) form.findViewById(R.id.new_ticket_view_product)).setSelection(3);
		// Index 3 is a product with no versions. After settling, the versions spinner is disabled
		// and the case is posted with an empty Version.
		host.settle();
		assertFalse(form.findViewById(R.id.new_ticket_view_version).isEnabled());
		((EditText) form.findViewById(R.id.new_ticket_view_subject)).setText("Dashboard offline");
		pick(form, R.id.new_ticket_submit);
		confirmSubmitted();
		JSONObject posted = serverTicket(7007);
		assertEquals("Remote Monitoring", posted.getString("Product"));
		assertEquals("", posted.getString("Version"));
	}

	@Test
	public void newCaseIsRefusedToAUserOutOfSupport() {
		// Signing in an out-of-support account before calling casesTab makes casesTab reuse these
		// tabs instead of signing in the default account.
		tabs = signIn("bob@minetech.example", "bob-2024", false);
		casesTab();
		pick(tabs, R.id.new_ticket_view);

		// The new-case item only shows a toast: no form opens, and the tabs stay on top.
		assertEquals(app.getString(R.string.message_OUTOFSUPPORTPROMPT), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof MasterTabViewActivity);
	}

	// ---- a case's events -----------------------------------------------------------------------------------

	@Test
	public void tappingACaseListsItsEventsNewestFirstWithFetchedSnippets() {
		// openCase7001 has already waited for four rows, and the screen is titled with the case
		// number.
		final ListFragment events = openCase7001();
		assertEquals("CSR7001", host.top().getTitle().toString());
		// Snippets arrive after the rows. An empty snippet makes a row contain "|  |", so the wait
		// ends once all four snippets are filled.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !eventRows(events).toString().contains("|  |");
			}
		});

		// Rows run newest first; each row includes its read mark and the resource name of its type
		// icon.
		assertEquals(Arrays.asList(
				"Peter Novak | Remote session done: moved the alarm database to a local disk. Please confirm it starts. | unread | ic_green_screen",
				"Peter Novak | Called the customer: the alarm database path is on a network share. | unread | ic_green_handset",
				"Peter Novak | Hello Alice, please send us the syslog.dat of the alarm server. | read | ic_green_mail",
				"Alice Walker | After upgrading to 2018 R2 the alarm server stops at startup with error 0x108. | read | ic_green_mobile"),
				eventRows(events));
		assertTrue(((TextView) row(events, 0).findViewById(R.id.activity_ticket_event_view_date)).getText().toString()
				.matches("\\d\\d \\w{3} \\d{4}"));
		// The fetched snippets are stored as well: all four event rows for case 7001 now have one.
		assertEquals(4, count(TicketEvents.CONTENT_URI, "ticketid = 7001 AND snippet IS NOT NULL"));
		// turning the phone keeps one list, still titled for the case
		assertEquals(1, contentViews(host.rotate()));
		assertEquals("CSR7001", host.top().getTitle().toString());
	}

	@Test
	public void searchBoxFiltersEvents() {
		ListFragment events = openCase7001();
		EditText box = searchBox(host.top());

		// The matching row's snippet lacks the phrase, so the filter searches more than the shown
		// text. The second wait checks which row matched.
		box.setText("phone call");
		waitForRows(events, 1);
		waitFor(() -> eventRows(events).get(0).contains("Called the customer"));

		box.setText("");
		// Clearing the box brings back all four events.
		waitForRows(events, 4);
	}

	@Test
	public void tappingAnEventShowsItsFetchedBodyAndMarksItReadHereAndOnTheServer() throws Exception {
		ListFragment events = openCase7001();
		// Adapter row 1 is event 9003; opening it fetches and shows its body.
		WebView body = openEvent(events, 1);

		String page = html(body);
		assertEquals("CSR7001", host.top().getTitle().toString());
		assertTrue(page.contains("<td>Peter Novak</td>"));
		assertTrue(page.contains("<td>Phone call</td>"));
		assertTrue(page.contains("<p>Called the customer: the alarm database path is on a network share.</p>"));
		// Opening the event stored its body in the details table and marked 9003 read locally,
		// then on the server.
		assertEquals(1, count(TicketEventDetails.CONTENT_URI, "eventid = 9003"));
		assertEquals(1, count(TicketEvents.CONTENT_URI, "eventid = 9003 AND isread = 'true'"));
		waitForServerRead(9003, true);
		// turning the phone keeps one event on the screen
		assertEquals(1, contentViews(host.rotate()));
		assertEquals("CSR7001", host.top().getTitle().toString());

		// The first Back shows row 1 as read. The second Back reaches the tabs, where CSR7001
		// drops from 2 unread to 1.
		host.back();
		waitForMarks(events, "unread", "read", "read", "read");
		host.back();
		final ListFragment cases = casesTab();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return caseRows(cases).contains("CSR7001 | Alarm server fails to start after upgrade | 1 unread");
			}
		});
	}

	@Test
	public void eventMenuMovesToNextMarksUnreadRepliesAndAddsEvents() throws Exception {
		ListFragment events = openCase7001();
		final WebView body = openEvent(events, 0);
		Activity detail = host.top();
		// Row 0 is the top of the list, so Move up starts disabled.
		assertFalse(menu(detail).findItem(R.id.detail_move_up).isEnabled());

		// Move down loads the next event into the same web view, which is detected by its text,
		// and Move up becomes enabled.
		pick(detail, R.id.detail_move_down);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return html(body).contains("network share");
			}
		});
		assertTrue(menu(detail).findItem(R.id.detail_move_up).isEnabled());

		// Reply quotes the event now shown, which is the one moved to rather than the one first
		// opened.
		pick(detail, R.id.ticket_event_detail_reply_button);
		Activity reply = host.waitForScreen(NewTicketEventViewActivity.class);
		assertEquals("Reply to CSR7001", reply.getTitle().toString());
		assertTrue(html((WebView) reply.findViewById(R.id.new_ticket_event_view_webview)).contains("network share"));
		host.back();

		// New opens the form titled for a new event on the same case.
		pick(detail, R.id.ticket_event_detail_new_button);
		assertEquals("New Event for CSR7001", host.waitForScreen(NewTicketEventViewActivity.class).getTitle().toString());
		host.back();

		// The read made by viewing 9003 must reach the server first. The last wait then proves the
		// unread mark arrived rather than seeing the old state.
		waitForServerRead(9003, true);
		pick(detail, R.id.ticket_event_detail_markasunread_button);
		// Mark as unread closes the detail, returning to the events list, and sets 9003 unread
		// locally.
		assertTrue(host.top() instanceof TicketEventViewActivity);
		assertEquals(1, count(TicketEvents.CONTENT_URI, "eventid = 9003 AND isread = 'false'"));
		waitForServerRead(9003, false);
	}

	@Test
	public void aReadMarkStoredWithoutAChangeNoticeIsKeptAndAnnouncesNothing() {
		// With no sign-in, event 9003 is inserted as unread straight through the provider.
		ContentValues event = new ContentValues();
		event.put("eventid", 9003);
		event.put("isread", "false");
		app.getContentResolver().insert(TicketEvents.INSERT_URI, event);

		ContentValues read = new ContentValues();
		// eventid goes in as a string here, while the insert used a number; the update still
		// matches the row.
		read.put("eventid", "9003");
		read.put("isread", "true");
		read.put("modifieddate", "2030-01-02T10:20:30.000");
		// The suppress flag asks the provider for no change notice. The update still reports one
		// row and stores the read mark, and no notified URI contains readstatus.
		read.put(GlobalDefinitions.SQL_SUPPRESS_NOTIFY_DATA_CHANGE, true);
		assertEquals(1, app.getContentResolver().update(TicketEvents.UPDATE_READSTATUS_URI, read, null, null));
		assertEquals(1, count(TicketEvents.CONTENT_URI, "eventid = 9003 AND isread = 'true'"));
		for (ShadowContentResolver.NotifiedUri notified : shadowOf(app.getContentResolver()).getNotifiedUris()) {
			assertFalse(notified.uri.toString().contains("readstatus"));
		}
	}

	// ---- marking many --------------------------------------------------------------------------------------

	@Test
	public void editModeMarksCheckedEventsReadHereAndOnTheServerAndTheCasesCountFollows() throws Exception {
		ListFragment events = openCase7001();
		Activity screen = host.top();
		// Edit mode swaps the menu to marking items and shows each row's checkbox.
		pick(screen, R.id.ticket_event_edit_button);
		Menu editing = menu(screen);
		assertTrue(editing.findItem(R.id.ticket_event_markasread_button).isVisible());
		assertFalse(editing.findItem(R.id.ticket_event_new_ticket_event_view).isVisible());
		assertEquals(View.VISIBLE, row(events, 0).findViewById(R.id.activity_ticket_event_view_row_edit_checkbox_layout).getVisibility());

		// Each click toggles, so row 3 is checked and then unchecked. Rows 0 and 1, the two unread
		// events, stay checked.
		check(events, 0);
		check(events, 1);
		check(events, 3);
		check(events, 3);
		pick(screen, R.id.ticket_event_markasread_button);

		// Marking them read leaves no unread event for 7001, first locally and then on the server.
		assertEquals(0, count(TicketEvents.CONTENT_URI, "ticketid = 7001 AND isread = 'false'"));
		waitForServerRead(9005, true);
		waitForServerRead(9003, true);
		host.back();
		final ListFragment cases = casesTab();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return caseRows(cases).contains("CSR7001 | Alarm server fails to start after upgrade");
			}
		});
		// Tab 1's count badge reads 1, which is what remains unread on the other open case.
		assertEquals("1", ((TextView) tabs.getSupportActionBar().getTabAt(1).getCustomView().findViewById(R.id.txtCount)).getText().toString());
	}

	@Test
	public void editModeChecksAllOrNoneAndMarksThemUnreadOrRead() throws Exception {
		final ListFragment events = openCase7001();
		Activity screen = host.top();
		pick(screen, R.id.ticket_event_edit_button);

		MenuItem toggle = menu(screen).findItem(R.id.ticket_event_mark_toggle_button);
		// Selected directly rather than through pick, so the title read next belongs to this item;
		// pick would build a new menu and select its copy.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toggle);
		assertEquals(app.getString(R.string.ticket_event_mark_none_title), toggle.getTitle().toString());
		// With every row checked, Mark as unread makes all four events unread, both locally and on
		// the server.
		pick(screen, R.id.ticket_event_markasunread_button);
		assertEquals(4, count(TicketEvents.CONTENT_URI, "ticketid = 7001 AND isread = 'false'"));
		waitForServerRead(9001, false);
		waitForMarks(events, "unread", "unread", "unread", "unread");

		// Mark all then Mark none leaves nothing checked. Checking row 2 alone then marks only
		// that event read, which appears as 9002 on the server.
		pick(screen, R.id.ticket_event_mark_all_button);
		pick(screen, R.id.ticket_event_mark_none_button);
		check(events, 2);
		pick(screen, R.id.ticket_event_markasread_button);
		waitForMarks(events, "unread", "unread", "read", "unread");
		waitForServerRead(9002, true);
	}

	// ---- new event and reply -------------------------------------------------------------------------------

	@Test
	public void newEventFromTheListNeedsASubjectAndIsPostedToTheCase() throws Exception {
		final ListFragment events = openCase7001();
		pick(host.top(), R.id.ticket_event_new_ticket_event_view);
		host.waitForScreen(NewTicketEventViewActivity.class);
		// turning the phone keeps one form, still titled for the case
		Activity form = host.rotate();
		assertEquals(1, contentViews(form));
		assertEquals("New Event for CSR7001", form.getTitle().toString());

		// An empty subject only shows a toast: the form stays and no dialog opens.
		pick(form, R.id.new_ticket_event_submit);
		assertEquals("Please enter a subject", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) form.findViewById(R.id.new_ticket_event_view_subject)).setText("Still failing");
		((EditText) form.findViewById(R.id.new_ticket_event_view_description)).setText("The alarm server stopped again.");
		pick(form, R.id.new_ticket_event_submit);
		confirmSubmitted();

		// The event is posted as 9016 under case 7001 with the typed subject, and its details hold
		// the description.
		JSONObject posted = serverEvent(9016);
		assertEquals(7001, posted.getInt("TicketId"));
		assertEquals("Still failing", posted.getString("EventSubject"));
		assertTrue(serverGet("Events/GetDetails?id=9016").contains("The alarm server stopped again."));
		// The list gains a fifth row at the top, whose snippet is the typed description.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return eventRows(events).size() == 5 && eventRows(events).get(0).startsWith("Alice Walker | The alarm server stopped again.");
			}
		});
	}

	@Test
	public void replyFromTheListCarriesTheRepliedEventsText() throws Exception {
		ListFragment events = openCase7001();
		// Opening row 2 and going back makes it the event that the list's Reply quotes.
		openEvent(events, 2);
		host.back();
		pick(host.top(), R.id.ticket_event_reply_button);
		Activity form = host.waitForScreen(NewTicketEventViewActivity.class);
		assertEquals("Reply to CSR7001", form.getTitle().toString());

		((EditText) form.findViewById(R.id.new_ticket_event_view_subject)).setText("RE: syslog");
		((EditText) form.findViewById(R.id.new_ticket_event_view_description)).setText("Attached.");
		pick(form, R.id.new_ticket_event_submit);
		confirmSubmitted();

		// The posted body puts the typed text first, then a rule, then the quoted event's subject
		// and HTML body.
		String posted = new JSONObject(serverGet("Events/GetDetails?id=9016")).getString("Body");
		assertTrue(posted.contains("Attached.<hr/>"));
		assertTrue(posted.contains("<td>RE: Alarm server fails to start</td>"));
		assertTrue(posted.contains("please send us the <i>syslog.dat</i> of the alarm server."));
	}

	@Test
	public void replyFromTheListToAnEventWhoseBodyNeverArrivedStillOpensTheForm() {
		ListFragment events = openCase7001();
		server.stop(); // the phone loses the server: the tapped event's body never arrives
		// Position 4 is adapter row 3, the oldest event; with the server stopped, its body never
		// loads.
		events.getListView().performItemClick(null, 4, 0);
		host.waitForScreen(TicketEventDetailViewActivity.class);
		host.back();

		pick(host.top(), R.id.ticket_event_reply_button);
		Activity form = host.waitForScreen(NewTicketEventViewActivity.class);
		// The form still opens and quotes the case subject, with Blank in place of the missing
		// body.
		String quoted = html((WebView) form.findViewById(R.id.new_ticket_event_view_webview));
		assertTrue(quoted.contains("<td>Alarm server fails to start after upgrade</td>"));
		assertTrue(quoted.contains("<div>Blank</div>"));
	}

	// ---- helpers -------------------------------------------------------------------------------------------

	/** Signs Alice in and shows the CASES tab. */
	private ListFragment casesTab() {
		// Signs in once per test and reuses the tabs afterwards.
		if (tabs == null) {
			tabs = signInAlice();
		}
		// Navigation item 1 selects the cases page. Settling lets the page load before its
		// fragment is looked up by the pager's page tag.
		tabs.getSupportActionBar().setSelectedNavigationItem(1);
		host.settle();
		return (ListFragment) tabs.getSupportFragmentManager().findFragmentByTag(CaseManagerHelper.makeFragmentName(R.id.viewpager, 1));
	}

	/** Taps CSR7001 (the second open case) and returns its events list. */
	private ListFragment openCase7001() {
		// List positions run one ahead of adapter rows, as in openEvent, so position 2 is adapter
		// row 1. The events list is found by its fragment class name tag.
		casesTab().getListView().performItemClick(null, 2, 0);
		TicketEventViewActivity screen = host.waitForScreen(TicketEventViewActivity.class);
		ListFragment events = (ListFragment) screen.getSupportFragmentManager().findFragmentByTag(TicketEventsFragment.class.getName());
		waitForRows(events, 4);
		return events;
	}

	/** Taps an event and waits for its body on the detail screen. */
	private WebView openEvent(ListFragment events, int row) {
		// row + 1 turns an adapter row into a list position.
		events.getListView().performItemClick(null, row + 1, 0);
		Activity detail = host.waitForScreen(TicketEventDetailViewActivity.class);
		final WebView body = (WebView) detail.findViewById(R.id.case_manager_ticket_event_detail_webview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A paragraph tag means the event's body, not an empty page, has loaded.
				return html(body).contains("<p>");
			}
		});
		return body;
	}

	/** The screen's options menu, built as the phone's window builds it. */
	private static Menu menu(Activity activity) {
		// Create then prepare, in the window's order, so items hidden or disabled in prepare show
		// that state. A new menu on each call reflects the screen as it is now.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks an item of the screen's options menu, as a tap on it does. */
	private void pick(Activity activity, int itemId) {
		MenuItem item = menu(activity).findItem(itemId);
		// An item the user cannot see fails the test instead of being selected. Settling
		// afterwards runs whatever the selection started.
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		host.settle();
	}

	private static EditText searchBox(Activity activity) {
		Menu menu = menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			// The search item is found by its title, and its text field by the action bar
			// library's id inside the action view. If no such item exists, the test fails.
			if ("Search".equals(menu.getItem(i).getTitle())) {
				return (EditText) menu.getItem(i).getActionView().findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
			}
		}
		throw new AssertionError("no search box");
	}

	private void confirmSubmitted() {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The latest dialog appearing is taken as the submission having finished.
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a success title passes. Pressing the positive button and then settling lets the
		// form close.
		assertEquals(app.getString(R.string.message_SUBMIT_SUCCESS), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private void waitForRows(final ListFragment list, final int rows) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// An exact count, so a list still showing more or fewer rows keeps waiting.
				return list.getListAdapter().getCount() == rows;
			}
		});
	}

	private static View row(ListFragment list, int position) {
		// A null convertView makes the adapter build a fresh row from current data, independent of
		// what the list has drawn.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static void check(ListFragment events, int position) {
		row(events, position).findViewById(R.id.activity_ticket_event_view_row_edit_checkbox).performClick();
	}

	/** Each case row as the user reads it: number, subject, unread count and closed mark when shown. */
	private static List<String> caseRows(ListFragment cases) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < cases.getListAdapter().getCount(); i++) {
			View row = row(cases, i);
			String text = text(row, R.id.activity_ticket_view_row_title) + " | " + text(row, R.id.activity_ticket_view_row_subtitle);
			// The unread count is added only when its marker and its number are both visible, so a
			// case without unread events shows the number and subject alone.
			if (row.findViewById(R.id.activity_ticket_view_row_isread).getVisibility() == View.VISIBLE
					&& row.findViewById(R.id.activity_ticket_view_row_unread).getVisibility() == View.VISIBLE) {
				text += " | " + text(row, R.id.activity_ticket_view_row_unread) + " unread";
			}
			if (row.findViewById(R.id.activity_ticket_view_row_closed).getVisibility() == View.VISIBLE) {
				text += " | closed";
			}
			rows.add(text);
		}
		return rows;
	}

	/** Each event row as the user reads it: sender, snippet, unread mark and the icon of its kind. */
	private List<String> eventRows(ListFragment events) {
		List<String> rows = new ArrayList<String>();
		List<String> marks = readMarks(events);
		for (int i = 0; i < events.getListAdapter().getCount(); i++) {
			View row = row(events, i);
			ImageView icon = (ImageView) row.findViewById(R.id.activity_ticket_event_view_type_icon);
			// The icon is named by the resource its drawable was made from, such as ic_green_mail.
			rows.add(text(row, R.id.activity_ticket_event_view_row_title) + " | " + text(row, R.id.activity_ticket_event_view_row_subtitle)
					+ " | " + marks.get(i) + " | " + app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
		}
		return rows;
	}

	private void waitForMarks(final ListFragment events, final String... marks) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return readMarks(events).equals(Arrays.asList(marks));
			}
		});
	}

	private static List<String> readMarks(ListFragment events) {
		List<String> marks = new ArrayList<String>();
		ListAdapter adapter = events.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A visible isread view is what marks a row unread.
			marks.add(row(events, i).findViewById(R.id.activity_ticket_event_view_row_isread).getVisibility() == View.VISIBLE ? "unread" : "read");
		}
		return marks;
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(android.R.id.content), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			items.add(spinner.getAdapter().getItem(i).toString());
		}
		return items;
	}

	private static String html(WebView view) {
		// The page comes from the web view's last loaded data, which is Base64 and is decoded
		// here. A view that loaded nothing reads as empty.
		return shadowOf(view).getLastLoadData() == null ? ""
				: new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT));
	}

	private void waitForServerRead(final int eventId, final boolean read) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The whole read-status list is fetched and searched; a missing entry keeps the
				// wait going, just like a wrong state.
				JSONObject status = find(new JSONArray(serverGet("sync/GetEventReadStatus")), "EventId", eventId);
				return status != null && status.getBoolean("IsRead") == read;
			}
		});
	}

	private JSONObject serverTicket(int ticketId) throws Exception {
		return find(new JSONArray(serverGet("sync/GetTickets")), "TicketId", ticketId);
	}

	private JSONObject serverEvent(int eventId) throws Exception {
		return find(new JSONArray(serverGet("sync/GetTicketEvents")), "EventId", eventId);
	}

	private static JSONObject find(JSONArray array, String key, int id) throws Exception {
		// Returns the first object whose integer field equals id, or null if none does; getInt
		// throws if an object lacks the key.
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getInt(key) == id) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}
}
