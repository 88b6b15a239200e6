/*
 * Shows the events of one ticket in a list, filled by a CursorLoader that queries the TicketEvents
 * provider for rows whose ticketid matches the ticket id from the arguments, newest first,
 * optionally through a search URI built from the action-bar query. Tapping a row or using the up
 * and down menu items saves the chosen event id and position through CaseManagerHelper. It then
 * either broadcasts a reload-detail intent carrying every loaded event (dual pane) or starts the
 * detail activity (single pane). An editing mode swaps the menu to check-all and mark read or
 * unread actions, which act on the adapter's checked events. After each non-empty load the saved
 * position is restored; if the argument bundle holds a ticket event id from a notification, that
 * event is selected and shown, the notification is cancelled and a completion broadcast is sent.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.NotificationSLFragment;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.CaseManagerSearchView;

import java.util.ArrayList;

/**
 * Acts as its own loader callback, search-text listener and pull-to-refresh listener, so all three
 * feed the same cursor and filter fields.
 */
public class TicketEventsFragment extends NotificationSLFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener,
        PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * True while the list is in check-mark mode; onCreateOptionsMenu reads it to pick which items
     * show, and toggleEditingMode pushes it into the adapter.
     */
    boolean editingMode = false;

    /**
     * Current search text; empty or null means no search. It chooses the query URI in
     * onCreateLoader and the empty-list message, and it is saved together with the selected
     * position.
     */
    String mCurFilter = "";

    /**
     * Ticket whose events are listed; it is bound as the only selection argument of the query and
     * passed on to the new-event screens.
     */
    String mTicketId = "";

    /**
     * Created with no cursor in onActivityCreated; it receives each loaded cursor through
     * swapCursor.
     */
    TicketEventsCursorAdapter mTicketsEventsCursorAdpater = null;

    /**
     * Cursor from the last load, owned by the loader, so it is swapped into the adapter but not
     * closed here. Its position doubles as the current selection for the detail, reply and move
     * actions.
     */
    Cursor mTicketEventCursor = null;

    /**
     * State of the single mark toggle item: true means the next press checks all rows, false means
     * it clears them.
     */
    boolean toggleMarkAll = true;

    /**
     * Registered with the activity's LoaderManager rather than the fragment's, so the id must
     * differ from the loaders of other fragments in the same activity.
     */
    private static final int LOADER_ID = 3;

    private final static String TAG = "TicketEventsFragment";

    /**
     * Working copy of the fragment arguments. mergeBundle adds keys such as a notified ticket
     * event id, and updateSavedListView clears it once a selection is saved, so a later load does
     * not reselect the notified event.
     */
    private Bundle _argumentBundle;

    /**
     * Create a new instance of TicketEventsFragment
     */
    public static TicketEventsFragment newInstance(Bundle bundle) {
        TicketEventsFragment f = new TicketEventsFragment();

        // Supply input arguments selected bundle.
        Log.i(TAG, "TicketEventsFragment newInstance bundle");
        // The bundle is stored as given; onCreate copies it, so later changes to the working
        // bundle do not alter the arguments.
        f.setArguments(bundle);
        f.SUBTAG = " TicketEventsFragment";

        return f;
    }

    /**
     * Enables the options menu, copies the arguments and restores the filter from saved state.
     * onActivityCreated later sets mCurFilter again from the argument bundle, and sets it to empty
     * when that key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Log.e(TAG, "onCreate");

        // Copying instead of aliasing means clear() in updateSavedListView leaves getArguments()
        // intact; with no arguments, an empty bundle is used so later containsKey calls need no
        // null check.
        _argumentBundle = getArguments() != null ? new Bundle(getArguments())
                : new Bundle();

        if (savedInstanceState != null) {
            if (savedInstanceState
                    .containsKey(GlobalDefinitions.BUNDLE_KEY_SELECTED_FILTER)) {
                mCurFilter = savedInstanceState
                        .getString(GlobalDefinitions.BUNDLE_KEY_SELECTED_FILTER);
            }
        }

    }

    /**
     * Reads the ticket id and initial filter from the working bundle, attaches an empty adapter
     * and starts the loader. initLoader reuses an existing loader with the same id and delivers
     * its last result instead of building a new one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.e(TAG, "onActivityCreated");

        getListView().setSelector(R.drawable.selection);

        if (_argumentBundle
                .containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETID)) {
            mTicketId = _argumentBundle
                    .getString(GlobalDefinitions.BUNDLE_KEY_TICKETID);
        } else {
            mTicketId = "";
        }
        if (_argumentBundle
                .containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTFILTER)) {
            mCurFilter = _argumentBundle
                    .getString(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTFILTER);
        } else {
            mCurFilter = "";
        }

        Log.i(TAG, "onActivityCreated tid: " + mTicketId + " f: " + mCurFilter);

        // The adapter starts with no cursor; rows appear only after onLoadFinished swaps one in.
        mTicketsEventsCursorAdpater = new TicketEventsCursorAdapter(
                getSherlockActivity(), null);
        setListAdapter(mTicketsEventsCursorAdpater);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getSherlockActivity().getSupportLoaderManager().initLoader(LOADER_ID,
                null, this);
    }

    /**
     * Restarting on every resume runs the query again, so events added in the new-event screen
     * show up when the user comes back to this list.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID,
                null, this);

    }

    /**
     * Rebuilds the whole menu for the current mode each time the menu is invalidated; clear()
     * drops items left from earlier inflations before the resource is inflated again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Log.e(TAG, "onCreateOptionsMenu");

        menu.clear();

        inflater.inflate(R.menu.case_manager_ticket_event_view, menu);

        // Outside editing mode the edit item is Edit and kept in the overflow. In editing mode it
        // becomes Done with a tick icon and shows in the action bar with its text when there is
        // room.
        menu.findItem(R.id.ticket_event_new_ticket_event_view).setVisible(
                !editingMode);

        menu.findItem(R.id.ticket_event_edit_button).setTitle(
                !editingMode ? "Edit" : "Done");
        menu.findItem(R.id.ticket_event_edit_button).setIcon(
                !editingMode ? R.drawable.ic_flag : R.drawable.ic_tick);
        menu.findItem(R.id.ticket_event_edit_button).setShowAsAction(
                !editingMode ? MenuItem.SHOW_AS_ACTION_NEVER
                        : (MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                                | MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT));

        // Reply and move items are shown only in the dual-pane layout. The helper enables or
        // disables move up and move down from the cursor and the saved position, with -1 passed as
        // its fallback value.
        if (mDualPane) {
            menu.findItem(R.id.ticket_event_reply_button).setVisible(
                    !editingMode);
            menu.findItem(R.id.ticket_event_move_down).setVisible(!editingMode);
            menu.findItem(R.id.ticket_event_move_up).setVisible(!editingMode);
            int selection = CaseManagerHelper.getLastPositionOfColumn(
                    getSherlockActivity(), TicketEvents.TICKETEVENT_ID,
                    -1);
            CaseManagerHelper.configureMenuItemSetEnableForCusor(menu,
                    R.id.ticket_event_move_up, mTicketEventCursor, selection,
                    GlobalDefinitions.MENU_UP);
            CaseManagerHelper.configureMenuItemSetEnableForCusor(menu,
                    R.id.ticket_event_move_down, mTicketEventCursor, selection,
                    GlobalDefinitions.MENU_DOWN);
        }

        menu.findItem(R.id.ticket_event_mark_toggle_button).setVisible(
                editingMode);
        menu.findItem(R.id.ticket_event_markasread_button).setVisible(
                editingMode);
        menu.findItem(R.id.ticket_event_markasunread_button).setVisible(
                editingMode);

        // The search view is added only outside editing mode. Its hint embeds the ticket id in a
        // font tag, so ticket 42 gives Search CSR42 Events, and mCurFilter prefills the box.
        if (!editingMode) {
            String searchHint = "<font color=#FAFAFA>Search CSR"
                    + mTicketId + " Events</font>";
            searchMenu = CaseManagerSearchView.createSearchView(
                    getSherlockActivity().getSupportActionBar()
                            .getThemedContext(),
                    this, menu, mCurFilter, searchHint);
        }

    }

    /**
     * Handles each menu action and returns true for every one of them, even when a guard fails and
     * only a toast is shown; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            case R.id.ticket_event_new_ticket_event_view:

                // The helper gates creating an event on the user being in support; the new-event
                // screen receives only the ticket id.
                if (CaseManagerHelper
                        .isUserInSupportWithMessage(getSherlockActivity())) {

                    Intent myIntent = new Intent(getSherlockActivity(),
                            NewTicketEventViewActivity.class);

                    myIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETID,
                            mTicketId);

                    startActivity(myIntent);
                }
                result = true;
                break;
            // Move up selects the row before the saved position, so with row 3 saved the cursor
            // moves to 2. With the -1 fallback the target is -2, moveToPosition returns false and
            // the toast shows; the same happens at row 0.
            case R.id.ticket_event_move_up:

                if (mTicketEventCursor != null
                        && mTicketEventCursor
                                .moveToPosition(CaseManagerHelper
                                        .getLastPositionOfColumn(
                                                getSherlockActivity(),
                                                TicketEvents.TICKETEVENT_ID,
                                                -1) - 1)) {
                    updateSavedListView(true);
                    showDetail();
                } else {

                    Toast.makeText(getSherlockActivity(),
                            "No more ticket event to show...",
                            Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;

            // Move down mirrors move up with +1, so row 3 moves to 4, and from the last row
            // moveToPosition returns false and the toast shows. When the helper returns the -1
            // fallback, the target is row 0, so the first event is picked.
            case R.id.ticket_event_move_down:

                if (mTicketEventCursor != null
                        && mTicketEventCursor
                                .moveToPosition(CaseManagerHelper
                                        .getLastPositionOfColumn(
                                                getSherlockActivity(),
                                                TicketEvents.TICKETEVENT_ID,
                                                -1) + 1)) {
                    updateSavedListView(true);
                    showDetail();
                } else {

                    Toast.makeText(getSherlockActivity(),
                            "No more ticket event to show...",
                            Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;

            // Reply needs a saved selection that still exists in the cursor. Moving there first
            // positions the cursor, so buildReplyContent reads that event's columns.
            case R.id.ticket_event_reply_button:

                if (CaseManagerHelper
                        .isUserInSupportWithMessage(getSherlockActivity())) {

                    if (mTicketEventCursor != null
                            && mTicketEventCursor
                                    .moveToPosition(CaseManagerHelper
                                            .getLastPositionOfColumn(
                                                    getSherlockActivity(),
                                                    TicketEvents.TICKETEVENT_ID,
                                                    -1))) {
                        Intent myIntent = new Intent(getSherlockActivity(),
                                NewTicketEventViewActivity.class);

                        myIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETID,
                                mTicketId);
                        myIntent.putExtra("ReplyContent",
                                buildReplyContent());
                        startActivity(myIntent);

                        result = true;
                    } else {

                        Toast.makeText(getSherlockActivity(),
                                "Please select an event to reply to",
                                Toast.LENGTH_SHORT).show();
                    }

                }

                result = true;
                break;

            case R.id.ticket_event_edit_button:

                toggleEditingMode();
                result = true;
                break;

            case R.id.ticket_event_flag_button:

                getSherlockActivity().openOptionsMenu();
                result = true;
                break;

            // The toggle item checks or clears all rows according to toggleMarkAll, flips the flag
            // and retitles itself for the next press. Starting from true, all rows are checked,
            // the flag becomes false and the title turns into the mark-none string.
            case R.id.ticket_event_mark_toggle_button:

                toggleMarkAll(toggleMarkAll);

                toggleMarkAll = !toggleMarkAll ? true : false;

                item.setTitle(toggleMarkAll ? getResources().getString(
                        R.string.ticket_event_mark_all_title) : getResources()
                        .getString(R.string.ticket_event_mark_none_title));

                result = true;
                break;

            // Mark all and mark none set the check state directly and leave toggleMarkAll
            // unchanged, so the toggle item's next press may repeat what they did.
            case R.id.ticket_event_mark_all_button:

                toggleMarkAll(true);

                result = true;
                break;

            case R.id.ticket_event_mark_none_button:

                toggleMarkAll(false);

                result = true;
                break;

            case R.id.ticket_event_markasread_button:

                markAsRead();

                result = true;
                break;

            case R.id.ticket_event_markasunread_button:

                markAsUnread();

                result = true;
                break;

            default:

                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Passes the ids of the rows checked in the adapter to the helper, with true for read.
     */
    public void markAsRead() {

        ArrayList<String> checkedEventsArrayList = mTicketsEventsCursorAdpater
                .getCheckedTicketEvents();

        CaseManagerHelper
                .updateReadStatus(getSherlockActivity(), checkedEventsArrayList,
                        true);

    }

    /**
     * Same as markAsRead, with false for unread.
     */
    public void markAsUnread() {

        ArrayList<String> checkedEventsArrayList = mTicketsEventsCursorAdpater
                .getCheckedTicketEvents();

        CaseManagerHelper.updateReadStatus(getSherlockActivity(),
                checkedEventsArrayList, false);

    }

    /**
     * Flips the mode, tells the adapter so rows redraw in the new mode, and invalidates the
     * options menu so onCreateOptionsMenu swaps the visible items.
     */
    public void toggleEditingMode() {
        editingMode = !editingMode;
        mTicketsEventsCursorAdpater.setEditingMode(editingMode);
        mTicketsEventsCursorAdpater.notifyDataSetChanged();
        getSherlockActivity().invalidateOptionsMenu();
    }

    /**
     * Sets every row's check state in the adapter and redraws the list.
     */
    public void toggleMarkAll(boolean isCheck) {
        mTicketsEventsCursorAdpater.toggleMarkAll(isCheck);
        mTicketsEventsCursorAdpater.notifyDataSetChanged();
    }

    /**
     * List positions are one ahead of cursor rows, so position 1 maps to row 0. Position 0 gives
     * moveToPosition(-1), which returns false, so that click is ignored. For a valid row the
     * selection is saved, the loader restarted and the detail shown.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mTicketEventCursor != null
                && mTicketEventCursor.moveToPosition(position - 1)) {

            Log.e(TAG, "onListItemClick: " + position + " / "
                    + mTicketEventCursor.getCount());
            updateSavedListView(true);

            showDetail();
        }

    }

    /**
     * Saves the current row's event id, the filter and the row index through the helper; the move,
     * reply and loader-complete code read them back. The cursor must be on a valid row. reload
     * restarts the loader, and the next onLoadFinished restores this position through
     * processLoaderComplete.
     */
    private void updateSavedListView(boolean reload) {
        // save the selected position
        String ticketEventId = mTicketEventCursor
                .getString(mTicketEventCursor
                        .getColumnIndex(TicketEvents.TICKETEVENT_ID));
        CaseManagerHelper.setLastColumnDataPosition(getSherlockActivity(),
                TicketEvents.TICKETEVENT_ID, ticketEventId, mCurFilter,
                mTicketEventCursor.getPosition());

        // Clearing drops the notified ticket event id. processNotification checks this bundle
        // after each load, so without the clear it would jump back to that event after the user
        // picks another.
        _argumentBundle.clear();
        if (reload) {
            getSherlockActivity().getSupportLoaderManager().restartLoader(
                    LOADER_ID, null, this);
        }

    }

    /**
     * Dual pane sends the detail bundle as a broadcast with the default category, for the detail
     * pane to receive; single pane starts the detail activity. The cursor must be on the chosen
     * row, because that position becomes the bundle's selection.
     */
    void showDetail() {

        if (mDualPane) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction(GlobalDefinitions.NOTIFICATION_RELOADDETAIL);
            broadcastIntent
                    .addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(buildDetailsBundle());
            getSherlockActivity().sendBroadcast(broadcastIntent);
            Log.i(TAG, "Notification showDetail Broardcast!");
        } else {
            showDetailsSinglePanel();
        }
    }

    /**
     * Passes the ticket id read from the current row, not mTicketId, together with the full
     * details bundle.
     */
    private void showDetailsSinglePanel() {
        String ticketId = mTicketEventCursor
                .getString(mTicketEventCursor
                        .getColumnIndex(TicketEvents.TICKETEVENT_TICKETID));
        Intent anIntent = new Intent(getSherlockActivity(),
                TicketEventDetailViewActivity.class);
        anIntent.putExtra(GlobalDefinitions.BUNDLE_KEY_TICKETID, ticketId);
        anIntent.putExtras(buildDetailsBundle());
        startActivity(anIntent);
    }

    /**
     * Copies every row of the cursor into a parcelable list from first to last, and records the
     * row that was current as the selection position, along with the filter. The cursor is walked
     * from the start and then put back, so from row 2 of 5 the bundle holds 5 items and position
     * 2.
     */
    public Bundle buildDetailsBundle() {
        Bundle detailBundle = new Bundle();
        ArrayList<TicketEventItem> ticketEventItem = new ArrayList<TicketEventItem>();

        int begin = mTicketEventCursor.getPosition();
        mTicketEventCursor.moveToFirst();

        // The do-while reads the first row before testing, so the cursor must not be empty. The
        // callers reach this only after a successful moveToPosition or a count above zero.
        do {
            ticketEventItem.add(new TicketEventItem(
                    mTicketEventCursor
                            .getString(mTicketEventCursor
                                    .getColumnIndex(TicketEvents.TICKETEVENT_TICKETID)),
                    mTicketEventCursor.getString(mTicketEventCursor
                            .getColumnIndex(TicketEvents.TICKETEVENT_ID)),
                    mTicketEventCursor
                            .getString(mTicketEventCursor
                                    .getColumnIndex(TicketEvents.TICKETEVENT_FROM)),
                    mTicketEventCursor.getString(mTicketEventCursor
                            .getColumnIndex(TicketEvents.TICKETEVENT_TO)),
                    mTicketEventCursor.getString(mTicketEventCursor
                            .getColumnIndex(TicketEvents.TICKETEVENT_SUBJECT)),
                    mTicketEventCursor
                            .getString(mTicketEventCursor
                                    .getColumnIndex(TicketEvents.TICKETEVENT_MODIFIEDDATE)),
                    null, mTicketEventCursor.getString(mTicketEventCursor
                            .getColumnIndex(TicketEvents.TICKETEVENT_ISREAD))));
        } while (mTicketEventCursor.moveToNext());

        // Restores the caller's row, because the detail and reply code read columns from it
        // afterwards.
        mTicketEventCursor.moveToPosition(begin);

        Log.i(TAG, "buildDetailsBundle count: " + ticketEventItem.size());

        detailBundle.putParcelableArrayList(
                GlobalDefinitions.BUNDLE_KEY_PARCELABLES, ticketEventItem);
        // This index counts cursor rows and has no header offset, unlike the list positions in
        // onListItemClick.
        detailBundle.putInt(GlobalDefinitions.BUNDLE_KEY_SELECTION_POSITION,
                begin);
        detailBundle.putString(GlobalDefinitions.BUNDLE_KEY_FILTER, mCurFilter);

        return detailBundle;
    }

    // NotificationSLFragment Implementation

    @Override
    public void mergeBundle(Bundle bundle) {
        // Adds the keys of the incoming bundle and replaces equal keys, so a notified event id
        // arriving while the fragment exists is picked up on the next load; null is ignored.
        if (bundle != null) {
            _argumentBundle.putAll(bundle);
        }

    }

    /**
     * This fragment reports no tab name or icon: an empty string and 0.
     */
    @Override
    public String getTabName() {
        return "";
    }

    @Override
    public int getTabIcon() {
        return 0;
    }

    // LoaderCallbacks<Cursor> Implementation

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.e(TAG, "onCreateLoader");

        // The selection always limits rows to the ticket, for both the plain and the search URI.
        String selection = "(ticketid = ?)";

        // This is called when a new Loader needs to be created. This
        // fragment only has one Loader, so we don't care about the ID.
        Uri baseUri;
        // A non-empty filter is URL-encoded and appended as a path segment of the search URI, so
        // disk full is appended as disk%20full. Null or empty uses the content URI.
        if (!TextUtils.isEmpty(mCurFilter)) {
            baseUri = Uri.withAppendedPath(TicketEvents.SEARCH_URI,
                    Uri.encode(mCurFilter));
        } else {
            baseUri = TicketEvents.CONTENT_URI;
        }

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(
                getSherlockActivity(),
                baseUri,
                new String[] { TicketEvents._ID,
                        TicketEvents.TICKETEVENT_ID,
                        TicketEvents.TICKETEVENT_TICKETID,
                        TicketEvents.TICKETEVENT_CREATEDATE,
                        TicketEvents.TICKETEVENT_MODIFIEDDATE,
                        TicketEvents.TICKETEVENT_SENTDATE,
                        TicketEvents.TICKETEVENT_FROM,
                        TicketEvents.TICKETEVENT_TO,
                        TicketEvents.TICKETEVENT_CC,
                        TicketEvents.TICKETEVENT_BCC,
                        TicketEvents.TICKETEVENT_SUBJECT,
                        TicketEvents.TICKETEVENT_SNIPPET,
                        TicketEvents.TICKETEVENT_ISREAD,
                        TicketEvents.TICKETEVENT_COMMUNICATIONTYPE,
                        TicketEvents.TICKETEVENT_AGG_DETAILS },// Projection
                selection, // Selection== Where
                new String[] { mTicketId }, // Selection Arguments
                "createdate DESC"); // Sort order.

    }

    /**
     * Ignores results once the fragment is detached or has no activity, because the code below
     * needs its resources and activity.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        Log.e(TAG, "onLoadFinished");

        // Check if the fragment is still added to its activity.
        if (isDetached() || getSherlockActivity() == null) {
            return;
        }

        // swapCursor does not close the previous cursor, which stays owned by the loader.
        mTicketEventCursor = data;
        mTicketsEventsCursorAdpater.swapCursor(mTicketEventCursor);
        // The empty-list text tells a search with no hits apart from a ticket with no events.
        if (mCurFilter != null && !mCurFilter.isEmpty()) {
            CaseManagerHelper
                    .setEmptyTextForList(
                            this,
                            mTicketEventCursor,
                            getResources()
                                    .getString(
                                            R.string.listview_empty_ticketeventssearchresult));
        } else {
            CaseManagerHelper
                    .setEmptyTextForList(
                            this,
                            mTicketEventCursor,
                            getResources().getString(
                                    R.string.listview_empty_ticketevents));
        }
        // Ends the pull-to-refresh indicator after each load, whether or not rows came back.
        refreshComplete();

        // Selection restore and notification handling run only on a non-empty result, which
        // buildDetailsBundle requires.
        if (mTicketEventCursor != null && mTicketEventCursor.getCount() > 0) {
            processLoaderComplete();
            processNotification(_argumentBundle);
        }

    }

    /**
     * Moves the cursor to the saved row, with 0 as the helper's fallback. In dual pane it then
     * broadcasts the detail bundle, so the detail pane follows the list after each load.
     */
    public void processLoaderComplete() {

        mTicketEventCursor.moveToPosition(CaseManagerHelper
                .getLastPositionOfColumn(getSherlockActivity(),
                        TicketEvents.TICKETEVENT_ID, 0));

        if (mDualPane) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction(GlobalDefinitions.NOTIFICATION_RELOADDETAIL);
            broadcastIntent
                    .addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(buildDetailsBundle());
            getSherlockActivity().sendBroadcast(broadcastIntent);
            Log.i(TAG, "Notification processLoaderComplete Broardcast!");
        }

    }

    /**
     * Selects the event named by a ticket event id in args if the loaded cursor contains it, shows
     * it, cancels the posted notification whose id the bundle may carry, and broadcasts that
     * processing is complete. Without that id, or when the search returns a negative position,
     * nothing happens.
     */
    public void processNotification(Bundle args) {

        // Works on a copy because updateSavedListView clears _argumentBundle, which is the bundle
        // passed in from onLoadFinished; the copy keeps the notification id readable below.
        Bundle bundle = new Bundle(args);

        boolean bReady = mTicketEventCursor != null
                && bundle
                        .containsKey(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID);

        if (bReady) {

            int curPos = CaseManagerHelper.findPositionOfInCursor(
                    mTicketEventCursor,
                    bundle.getString(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID),
                    TicketEvents.TICKETEVENT_ID, -1);

            Log.i(TAG, "processNotification position: " + curPos
                    + " ticketeventid: "
                    + bundle.getString(GlobalDefinitions.BUNDLE_KEY_TICKETEVENTID));

            if (curPos >= 0 && mTicketEventCursor.moveToPosition(curPos)) {

                // false avoids restarting the loader from inside a load. The save also clears the
                // working bundle, so this notification is handled once.
                updateSavedListView(false);

                if (!mDualPane) {
                    showDetailsSinglePanel();
                } else {

                    // processLoaderComplete moves back to the position just saved and broadcasts
                    // the detail bundle for that event.
                    processLoaderComplete();

                    mTicketsEventsCursorAdpater.swapCursor(mTicketEventCursor);
                }

                // Handle notification
                if (bundle.containsKey(GlobalDefinitions.NOTIFICATION_IDENTIFIER)) {
                    // The notification id is read from the copy, so it is still present after the
                    // working bundle was cleared.
                    NotificationManager notificationManager = (NotificationManager) getSherlockActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(bundle
                            .getInt(GlobalDefinitions.NOTIFICATION_IDENTIFIER));
                }

                // Reset Notification
                Intent broadcastIntent = new Intent();
                // Sent whenever the event was found, whether or not a notification id was present.
                broadcastIntent
                        .setAction(GlobalDefinitions.NOTIFICATION_PROCESS_COMPLETE);
                broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                getSherlockActivity().sendBroadcast(broadcastIntent);
                Log.i(TAG, "Notification processNotification Broardcast!");
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mTicketsEventsCursorAdpater.swapCursor(null);
    }

    // SearchView.OnQueryTextListener Implementation

    @Override
    public boolean onQueryTextSubmit(String newText) {

        // Submitting only clears focus from the search view, because the query already ran from
        // onQueryTextChange; returning true marks the submit as handled.
        if (searchMenu != null) {
            searchMenu.getActionView().clearFocus();
        }

        return true;
    }

    /**
     * Empty text becomes a null filter, so clearing the box after a search restarts the loader
     * with the content URI. The first change from the initial empty string to empty text also
     * restarts it, because an empty string does not equal null.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.i(TAG, "onQueryTextChange");
        // Called when the action bar search text has changed. Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

        // Don't do anything if the filter has not changed.
        if ((mCurFilter == null && newFilter == null)
                || (mCurFilter != null && mCurFilter.equals(newFilter))) {
            return true;
        }

        mCurFilter = newFilter;

        // Restarting discards the old query and calls onCreateLoader again with the new filter.
        getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID,
                null, this);

        return true;
    }

    // Reply email building
    public String buildReplyContent() {

        // Fills the HTML template named EventDetailsTemplate.html with the current row's from, to,
        // subject, date and body, passing Blank as the helper's placeholder argument. The cursor
        // must be on the event being replied to.
        String templateString = CaseManagerHelper.loadTemplateStringHelper(
                getSherlockActivity(),
                "EventDetailsTemplate.html");

        if (templateString != null) {

            // String.replace swaps every occurrence of the literal placeholder, so a placeholder
            // used twice in the template is filled twice.
            templateString = templateString
                    .replace(
                            "{From Placeholder}",
                            CaseManagerHelper.wrapTextWithNullPlaceholder(
                                    mTicketEventCursor
                                            .getString(mTicketEventCursor
                                                    .getColumnIndex(TicketEvents.TICKETEVENT_FROM)),
                                    "Blank"));

            templateString = templateString
                    .replace(
                            "{To Placeholder}",
                            CaseManagerHelper
                                    .wrapTextWithNullPlaceholder(
                                            mTicketEventCursor
                                                    .getString(mTicketEventCursor
                                                            .getColumnIndex(TicketEvents.TICKETEVENT_TO)),
                                            "Blank"));

            templateString = templateString
                    .replace(
                            "{Subject Placeholder}",
                            CaseManagerHelper
                                    .wrapTextWithNullPlaceholder(
                                            mTicketEventCursor
                                                    .getString(mTicketEventCursor
                                                            .getColumnIndex(TicketEvents.TICKETEVENT_SUBJECT)),
                                            "Blank"));

            String dtString = mTicketEventCursor.getString(mTicketEventCursor
                    .getColumnIndex(TicketEvents.TICKETEVENT_MODIFIEDDATE));

            // A missing or empty date becomes Blank; otherwise the helper formats the stored value
            // for display.
            if (dtString == null || TextUtils.isEmpty(dtString)) {
                dtString = "Blank";
            } else {
                dtString = CaseManagerHelper.formatDateTime(
                        getSherlockActivity(), dtString);
            }

            templateString = templateString
                    .replace(
                            "{Date Placeholder}",
                            CaseManagerHelper
                                    .wrapTextWithNullPlaceholder(
                                            dtString,
                                            "Blank"));

            // The body comes from the aggregated details column, not the snippet.
            String strBody = mTicketEventCursor
                    .getString(mTicketEventCursor
                            .getColumnIndex(TicketEvents.TICKETEVENT_AGG_DETAILS));

            Log.d(TAG,"Body: " + strBody);

            templateString = templateString
                    .replace(
                            "{Body Placeholder}",
                            CaseManagerHelper
                                    .wrapTextWithNullPlaceholder(
                                            strBody,
                                            "Blank"));

        }

        // Null when no template was loaded; the reply activity receives this as the ReplyContent
        // extra.
        return templateString;

    }

}
