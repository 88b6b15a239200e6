/*
 * Exposes the app's local SQLite tables for news, tickets, ticket events, event details and event
 * read status through URIs under one authority. A static UriMatcher turns each URI into an integer
 * code, and every operation switches on that code to pick a table, a projection map or a where
 * clause. Each operation throws IllegalArgumentException for codes it does not handle. All
 * operations share the database from DatabaseHelper.getInstance, fetched afresh in each call.
 * Writes notify the content resolver with the request URI plus an appended number, so cursors
 * returned by query, which watch their own URI, can refresh. Marker keys from GlobalDefinitions in
 * the passed ContentValues steer insert and update and are removed before any row is written.
 */
package com.fenvozo.scadamessupport.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.data.DatabaseHelper;
import com.fenvozo.scadamessupport.data.EventReadStatus;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.data.TicketEventDetails;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

public class SupportAppContentProvider extends ContentProvider {
    // Used for debugging and logging
    private static final String TAG = "SupportAppContentProvider";

    /**
     * The Content Provider Authority for the Support App.
     */
    public static final String AUTHORITY = "com.fenvozo.scadamessupport.providers.SupportAppContentProvider";
    /**
     * A UriMatcher instance
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Used for the UriMatcher
    private static final int CONTENT_NEWS_ALL = 1;
    /**
     * Codes are matched per action path, so one table answers to several codes. Which operation
     * accepts which code is decided only by that operation's switch: for example, query rejects
     * the insert codes and insert rejects the query codes.
     */
    private static final int CONTENT_NEWS_SEARCH = 2;
    private static final int CONTENT_NEWS_INSERT = 3;
    private static final int CONTENT_NEWS_UPDATE = 4;
    private static final int CONTENT_NEWS_DELETE = 5;
    private static final int CONTENT_TICKET_ALL = 6;
    private static final int CONTENT_TICKET_SEARCH = 7;
    private static final int CONTENT_TICKET_INSERT = 8;
    private static final int CONTENT_TICKET_UPDATE = 9;
    private static final int CONTENT_TICKET_DELETE = 10;
    private static final int CONTENT_TICKET_RECENTMODIFIED = 11;
    private static final int CONTENT_TICKETEVENT_ALL = 12;
    private static final int CONTENT_TICKETEVENT_SEARCH = 13;
    private static final int CONTENT_TICKETEVENT_SNIPPET = 14;
    private static final int CONTENT_TICKETEVENT_READSTATUS = 15;
    private static final int CONTENT_TICKETEVENT_INSERT = 16;
    private static final int CONTENT_TICKETEVENT_UPDATE = 17;
    private static final int CONTENT_TICKETEVENT_DELETE = 18;
    private static final int CONTENT_TICKETEVENT_RECENTMODIFIED = 19;
    private static final int CONTENT_TICKETEVENTDETAIL_ALL = 20;
    private static final int CONTENT_TICKETEVENTDETAIL_EVENT_ID = 21;
    private static final int CONTENT_TICKETEVENTDETAIL_TICKET_ID = 22;
    private static final int CONTENT_TICKETEVENTDETAIL_INSERT = 23;
    private static final int CONTENT_TICKETEVENTDETAIL_UPDATE = 24;
    private static final int CONTENT_TICKETEVENTDETAIL_DELETE = 25;
    private static final int CONTENT_EVENTREADSTATUS_DELETE = 26;
    private static final int CONTENT_EVENTREADSTATUS_RECENTMODIFIED = 27;


    // Sets up the UriMatcher for this provider.
    static {
        // News URIs
        sUriMatcher.addURI(AUTHORITY, "news", CONTENT_NEWS_ALL);
        // The * wildcard takes exactly one path segment of any text, which query later reads with
        // getLastPathSegment as the search term; a term with an unencoded slash does not match
        // this pattern.
        sUriMatcher.addURI(AUTHORITY, "news/filter/*", CONTENT_NEWS_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "news/insert", CONTENT_NEWS_INSERT);
        sUriMatcher.addURI(AUTHORITY, "news/update", CONTENT_NEWS_UPDATE);
        sUriMatcher.addURI(AUTHORITY, "news/delete", CONTENT_NEWS_DELETE);
        // Tickets URI
        sUriMatcher.addURI(AUTHORITY, "ticket", CONTENT_TICKET_ALL);
        sUriMatcher.addURI(AUTHORITY, "ticket/filter/*", CONTENT_TICKET_SEARCH);
        sUriMatcher.addURI(AUTHORITY, "ticket/insert", CONTENT_TICKET_INSERT);
        sUriMatcher.addURI(AUTHORITY, "ticket/update", CONTENT_TICKET_UPDATE);
        sUriMatcher.addURI(AUTHORITY, "ticket/delete", CONTENT_TICKET_DELETE);
        sUriMatcher.addURI(AUTHORITY, "ticket/recentmodified", CONTENT_TICKET_RECENTMODIFIED);
        // Ticket Events URIs
        sUriMatcher.addURI(AUTHORITY, "ticketevent", CONTENT_TICKETEVENT_ALL);
        sUriMatcher.addURI(AUTHORITY, "ticketevent/filter/*", CONTENT_TICKETEVENT_SEARCH);
        // The snippet path is accepted only by update, and readstatus only by update and
        // bulkInsert; query and insert reject both.
        sUriMatcher.addURI(AUTHORITY, "ticketevent/snippet", CONTENT_TICKETEVENT_SNIPPET);
        sUriMatcher.addURI(AUTHORITY, "ticketevent/readstatus", CONTENT_TICKETEVENT_READSTATUS);
        sUriMatcher.addURI(AUTHORITY, "ticketevent/insert", CONTENT_TICKETEVENT_INSERT);
        sUriMatcher.addURI(AUTHORITY, "ticketevent/update", CONTENT_TICKETEVENT_UPDATE);
        sUriMatcher.addURI(AUTHORITY, "ticketevent/delete", CONTENT_TICKETEVENT_DELETE);
        sUriMatcher.addURI(AUTHORITY, "ticketevent/recentmodified", CONTENT_TICKETEVENT_RECENTMODIFIED);
        // Ticket Event Detail URIs
        sUriMatcher.addURI(AUTHORITY, "ticketeventdetail", CONTENT_TICKETEVENTDETAIL_ALL);
        // The id segment under these two paths is compared for equality in query, not with LIKE.
        sUriMatcher.addURI(AUTHORITY, "ticketeventdetail/id/*", CONTENT_TICKETEVENTDETAIL_EVENT_ID);
        sUriMatcher.addURI(AUTHORITY, "ticketeventdetail/ticketid/*", CONTENT_TICKETEVENTDETAIL_TICKET_ID);
        sUriMatcher.addURI(AUTHORITY, "ticketeventdetail/insert", CONTENT_TICKETEVENTDETAIL_INSERT);
        sUriMatcher.addURI(AUTHORITY, "ticketeventdetail/update", CONTENT_TICKETEVENTDETAIL_UPDATE);
        sUriMatcher.addURI(AUTHORITY, "ticketeventdetail/delete", CONTENT_TICKETEVENTDETAIL_DELETE);
        // Event Read Status URIs
        sUriMatcher.addURI(AUTHORITY, "eventreadstatus/delete", CONTENT_EVENTREADSTATUS_DELETE);
        sUriMatcher.addURI(AUTHORITY, "eventreadstatus/recentmodified", CONTENT_EVENTREADSTATUS_RECENTMODIFIED);
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // No setup is done here; each operation fetches the shared database helper from the
        // context when it runs.
        return false;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Only the five delete paths are accepted. The caller's where and whereArgs pass straight
        // to SQLiteDatabase.delete, so a null where removes every row of the chosen table.
        String tableName;
        Uri notifyUri;
        switch (sUriMatcher.match(uri)) {
            case CONTENT_NEWS_DELETE:
                tableName = News.TABLE_NAME;
                break;
            case CONTENT_TICKET_DELETE:
                tableName = Tickets.TABLE_NAME;
                break;
            case CONTENT_TICKETEVENT_DELETE:
                tableName = TicketEvents.TABLE_NAME;
                break;
            case CONTENT_TICKETEVENTDETAIL_DELETE:
                tableName = TicketEventDetails.TABLE_NAME;
                break;
            case CONTENT_EVENTREADSTATUS_DELETE:
                tableName = EventReadStatus.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        // Delete and notify
        int count = db.delete(tableName, where, whereArgs);
        // The notify URI carries the deleted row count as its last segment: deleting 3 news rows
        // through .../news/delete notifies .../news/delete/3. With nothing deleted the bare
        // request URI is notified, so a notification is sent either way.
        if (count > 0) {
            notifyUri = ContentUris.withAppendedId(uri, count);
        } else {
            notifyUri = uri;
        }
        getContext().getContentResolver().notifyChange(notifyUri, null);
        return count;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // Every code the matcher knows maps to the content type of the table its path starts with,
        // including action paths such as insert or delete, so the type names the table rather than
        // one row or a list.
        String contentType;
        switch (sUriMatcher.match(uri)) {
            case CONTENT_NEWS_ALL:
            case CONTENT_NEWS_SEARCH:
            case CONTENT_NEWS_INSERT:
            case CONTENT_NEWS_UPDATE:
            case CONTENT_NEWS_DELETE:
                contentType = News.CONTENT_TYPE;
                break;
            case CONTENT_TICKET_ALL:
            case CONTENT_TICKET_SEARCH:
            case CONTENT_TICKET_INSERT:
            case CONTENT_TICKET_UPDATE:
            case CONTENT_TICKET_DELETE:
            case CONTENT_TICKET_RECENTMODIFIED:
                contentType = Tickets.CONTENT_TYPE;
                break;
            case CONTENT_TICKETEVENT_ALL:
            case CONTENT_TICKETEVENT_SEARCH:
            case CONTENT_TICKETEVENT_SNIPPET:
            case CONTENT_TICKETEVENT_READSTATUS:
            case CONTENT_TICKETEVENT_INSERT:
            case CONTENT_TICKETEVENT_UPDATE:
            case CONTENT_TICKETEVENT_DELETE:
            case CONTENT_TICKETEVENT_RECENTMODIFIED:
                contentType = TicketEvents.CONTENT_TYPE;
                break;
            case CONTENT_TICKETEVENTDETAIL_ALL:
            case CONTENT_TICKETEVENTDETAIL_EVENT_ID:
            case CONTENT_TICKETEVENTDETAIL_TICKET_ID:
            case CONTENT_TICKETEVENTDETAIL_INSERT:
            case CONTENT_TICKETEVENTDETAIL_UPDATE:
            case CONTENT_TICKETEVENTDETAIL_DELETE:
                contentType = TicketEventDetails.CONTENT_TYPE;
                break;
            case CONTENT_EVENTREADSTATUS_DELETE:
            case CONTENT_EVENTREADSTATUS_RECENTMODIFIED:
                contentType = EventReadStatus.CONTENT_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return contentType;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String tableName;
        // The table's row id column is passed as nullColumnHack so SQLite can still build a valid
        // INSERT when the values are empty, writing NULL into that column.
        String nullColumnHack = null;
        switch (sUriMatcher.match(uri)) {
            case CONTENT_NEWS_INSERT:
                tableName = News.TABLE_NAME;
                nullColumnHack = News.ROW_ID;
                break;
            case CONTENT_TICKET_INSERT:
                tableName = Tickets.TABLE_NAME;
                nullColumnHack = Tickets.ROW_ID;
                break;
            case CONTENT_TICKETEVENT_INSERT:
                tableName = TicketEvents.TABLE_NAME;
                nullColumnHack = TicketEvents.ROW_ID;
                break;
            case CONTENT_TICKETEVENTDETAIL_INSERT:
                tableName = TicketEventDetails.TABLE_NAME;
                nullColumnHack = TicketEventDetails.ROW_ID;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Make a copy of the values
        ContentValues values;
        // Copying lets the marker key be removed below without changing the caller's
        // ContentValues.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        // The presence of the SQL_INSERT_OR_REPLACE key, whatever its value, selects replace; the
        // key is then removed so it is not written as a column.
        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        // Determine if the insert or the replace SQL should be used
        boolean insertOrReplace = values.containsKey(GlobalDefinitions.SQL_INSERT_OR_REPLACE);
        // Remove key from values set
        values.remove(GlobalDefinitions.SQL_INSERT_OR_REPLACE);
        // Do the insert
        long rowId;
        // replace deletes any row that conflicts on a unique or primary key before inserting, so
        // inserting the same record twice overwrites it instead of failing.
        if (insertOrReplace) {
            rowId = db.replace(tableName, nullColumnHack, values);
        } else {
            rowId = db.insert(tableName, nullColumnHack, values);
        }
        // Both insert and replace return -1 on failure, and this test asks for a positive id, so a
        // row id of 0 also counts as failure. The returned URI is the request URI plus the new row
        // id, e.g. .../ticket/insert/42.
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }
        Log.d(TAG, "Inserting failed on " + values.toString());
        throw new SQLException("Failed to insert row into " + uri);
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#bulkInsert(android.net.Uri, android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialBulkValues) {
        // Accepts the news, ticket and ticket event insert paths and the read status path; the
        // event detail insert path is rejected here, though insert accepts it.
        int count = 0;

        // The read status URI is handled here directly, the others go to the generic bulk insert helper
        String tableName = "";
        switch (sUriMatcher.match(uri)) {
            case CONTENT_NEWS_INSERT:
                tableName = News.TABLE_NAME;
                break;
            case CONTENT_TICKET_INSERT:
                tableName = Tickets.TABLE_NAME;
                break;
            case CONTENT_TICKETEVENT_INSERT:
                tableName = TicketEvents.TABLE_NAME;
                break;
            case CONTENT_TICKETEVENT_READSTATUS:
                // The read status path writes two tables with its own statements, so no single
                // table name is needed.
                tableName = "";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // Bulk insert and notify
        switch (sUriMatcher.match(uri)) {
            // Each value set must hold the event id, read flag and modified date under the
            // EventReadStatus keys. The same id and flag then update the matching ticketevent row,
            // so both tables change inside the same transaction batch.
            case CONTENT_TICKETEVENT_READSTATUS:
                try {
                    // Begin transaction
                    db.beginTransaction();
                    String insertEventReadStatus = "Insert or Replace into eventreadstatus (eventid, isread, modifieddate) values (?,?,?)";
                    String updateEvent = "Update ticketevent SET isread = ? WHERE eventid = ?";
                    for (int i = 0; i < initialBulkValues.length; i++) {
                        // Both statements are compiled again on each pass. bindString rejects
                        // null, so a value set lacking one of the three keys throws and ends the
                        // loop in the catch below.
                        SQLiteStatement insertRoStatment = db.compileStatement(insertEventReadStatus);
                        SQLiteStatement updateEventStatement = db.compileStatement(updateEvent);
                        ContentValues aValues = initialBulkValues[i];
                        insertRoStatment.bindString(1, aValues.getAsString(EventReadStatus.EVENTREADSTATUS_ID));
                        insertRoStatment.bindString(2, aValues.getAsString(EventReadStatus.EVENTREADSTATUS_ISREAD));
                        insertRoStatment.bindString(3, aValues.getAsString(EventReadStatus.EVENTREADSTATUS_MODIFIEDDATE));
                        insertRoStatment.execute();

                        updateEventStatement.bindString(1, aValues.getAsString(EventReadStatus.EVENTREADSTATUS_ISREAD));
                        updateEventStatement.bindString(2, aValues.getAsString(EventReadStatus.EVENTREADSTATUS_ID));
                        updateEventStatement.execute();
                        count++;
                        // Commit every 200 rows and continue in a new transaction
                        if (count % 200 == 0) {
                            // Work is committed in batches: with 450 value sets, commits happen
                            // after rows 200 and 400. The last 50 are committed by
                            // setTransactionSuccessful after the loop and endTransaction in
                            // finally. If a row fails, only the open batch is rolled back, and
                            // batches already committed stay written.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.beginTransaction();
                        }
                    }
                    // Commit transaction
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // count here is the number of rows processed before the failure, including
                    // those in committed batches.
                    Log.e(TAG, "Failed " + count + " / " + initialBulkValues.length);
                    e.printStackTrace();
                    throw new SQLException("Failed to insert row into " + uri);
                } finally {
                    // endTransaction in finally closes the open transaction on both paths; when
                    // setTransactionSuccessful has not run, that batch is rolled back.
                    db.endTransaction();
                }
                // Notifications
                if (count > 0) {
                    // An empty array leaves count at 0 and is reported as a failure on this path,
                    // unlike the default path below. Both branches return or throw, so control
                    // never falls into the default case.
                    Uri rowUri = ContentUris.withAppendedId(uri, count);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return count;
                } else {
                    throw new SQLException("Failed to process bulk insert into " + uri);
                }
            default:
                // The helper's return value is taken as the number of rows written; its table name
                // comes from the first switch.
                count = CaseManagerHelper.bulkInsertAllHelper(db, tableName, initialBulkValues);
                Log.i(TAG, uri.getPath() + " processed bulkInserts: " + count);

                // A helper result of 0 is reported as a failure. An empty array, such as the events
                // of a new case whose events are all private, inserts nothing and is no failure.
                if (count > 0 || initialBulkValues.length == 0) {
                    // With an empty array the notify URI ends in /0.
                    Uri rowUri = ContentUris.withAppendedId(uri, count);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return count;
                } else {
                    throw new SQLException("Failed to process bulk insert into " + uri);
                }
        }
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Two switches on the same code run in order: the first chooses the table and the
        // projection map, and the second builds or replaces the where clause.
        Log.i(TAG, "query(" + uri + ")");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            // News queries
            case CONTENT_NEWS_ALL:
            case CONTENT_NEWS_SEARCH:
                qb.setTables(News.TABLE_NAME);
                // Requested columns are translated through the projection map, and a null
                // projection selects every column the map lists.
                qb.setProjectionMap(News.getProjectionMap());
                break;
            // Ticket queries
            case CONTENT_TICKET_ALL:
            case CONTENT_TICKET_SEARCH:
                qb.setTables(Tickets.TABLE_NAME);
                qb.setProjectionMap(Tickets.getProjectionMap());
                break;
            case CONTENT_TICKET_RECENTMODIFIED:
                qb.setTables(Tickets.TABLE_NAME);
                qb.setProjectionMap(Tickets.getRecentModifiedProjectionMap());
                break;
            // Ticket Events queries
            case CONTENT_TICKETEVENT_ALL:
            case CONTENT_TICKETEVENT_SEARCH:
                qb.setTables(TicketEvents.TABLE_NAME);
                qb.setProjectionMap(TicketEvents.getProjectionMap());
                break;
            case CONTENT_TICKETEVENT_RECENTMODIFIED:
                qb.setTables(TicketEvents.TABLE_NAME);
                qb.setProjectionMap(TicketEvents.getRecentModifiedProjectionMap());
                break;
            // Ticket Event Detail queries
            case CONTENT_TICKETEVENTDETAIL_ALL:
                qb.setTables(TicketEventDetails.TABLE_NAME);
                qb.setProjectionMap(TicketEventDetails.getProjectionMap());
                break;
            // Both detail lookups read from the ticket events table with the detail projection map
            // that also carries event columns; the id comes from the last path segment.
            case CONTENT_TICKETEVENTDETAIL_EVENT_ID:
            case CONTENT_TICKETEVENTDETAIL_TICKET_ID:
                qb.setTables(TicketEvents.TABLE_NAME);
                qb.setProjectionMap(TicketEventDetails.getProjectionMapIncludingEvent());
                break;
            case CONTENT_EVENTREADSTATUS_RECENTMODIFIED:
                qb.setTables(EventReadStatus.TABLE_NAME);
                qb.setProjectionMap(EventReadStatus.getRecentModifiedProjectionMap());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Without a sort order, rows are sorted by _ID descending, so every table reached here
            // needs an _ID column for the query to run.
            orderBy = "_ID DESC";
        } else {
            orderBy = sortOrder;
        }

        // Specify WHERE clause according to the URI
        StringBuilder queryStr = new StringBuilder();
        switch (sUriMatcher.match(uri)) {
            // The plain list paths keep the caller's selection and selectionArgs as given.
            case CONTENT_NEWS_ALL:
            case CONTENT_TICKET_ALL:
            case CONTENT_TICKETEVENT_ALL:
            case CONTENT_TICKETEVENTDETAIL_ALL:
                break;
            case CONTENT_NEWS_SEARCH:
                // sqlEscapeString quotes the term and doubles any single quote, so the term is
                // inlined as a SQL literal rather than bound: segment o'k becomes '%o''k%'. A % or
                // _ inside the term still acts as a LIKE wildcard.
                String tWhereArgNews = DatabaseUtils.sqlEscapeString("%" + uri.getLastPathSegment() + "%");
                queryStr.append("(");
                queryStr.append("title LIKE " + tWhereArgNews);
                queryStr.append(" OR summary LIKE " + tWhereArgNews);
                queryStr.append(")");
                // A caller's selection is kept and ANDed with the search group; the parentheses
                // stop the ORs from binding to it.
                if (TextUtils.isEmpty(selection)) {
                    selection = queryStr.toString();
                } else {
                    selection = selection + " AND " + queryStr.toString();
                }
                break;
            case CONTENT_TICKET_RECENTMODIFIED:
                // This replaces any selection the caller passed, though selectionArgs are still
                // handed on to the query.
                selection = "modifieddate IS NOT NULL";
                break;
            case CONTENT_TICKET_SEARCH:
                final String query = uri.getLastPathSegment();
                String tWhereArgTicket = DatabaseUtils.sqlEscapeString("%" + query + "%");
                // A "csr" prefix is dropped when matching the ticket id
                String strCSRNum;
                // The test looks at the raw segment. For term CSR123 the escaped literal
                // '%CSR123%' is lowercased to '%csr123%' and loses its first csr, giving '%123%'
                // for the ticketid test. The other columns still use the term in its original
                // case.
                if (query.toLowerCase().startsWith("csr")) {
                    strCSRNum = tWhereArgTicket.toLowerCase().replaceFirst("csr", "");
                } else {
                    strCSRNum = tWhereArgTicket;
                }
                queryStr.append("(");
                queryStr.append("subject LIKE " + tWhereArgTicket);
                queryStr.append(" OR caseowner LIKE " + tWhereArgTicket);
                queryStr.append(" OR contactname LIKE " + tWhereArgTicket);
                queryStr.append(" OR sitename LIKE " + tWhereArgTicket);
                queryStr.append(" OR email LIKE " + tWhereArgTicket);
                queryStr.append(" OR product LIKE " + tWhereArgTicket);
                queryStr.append(" OR version LIKE " + tWhereArgTicket);
                queryStr.append(" OR ticketid LIKE " + strCSRNum);
                queryStr.append(")");

                if (TextUtils.isEmpty(selection)) {
                    selection = queryStr.toString();
                } else {
                    selection = selection + " AND " + queryStr.toString();
                }
                break;
            case CONTENT_TICKETEVENT_RECENTMODIFIED:
                selection = "modifieddate IS NOT NULL";
                break;
            case CONTENT_TICKETEVENT_SEARCH:
                String tWhereArgTicketEvent = DatabaseUtils.sqlEscapeString("%" + uri.getLastPathSegment() + "%");
                queryStr.append("(");
                queryStr.append("snippet LIKE " + tWhereArgTicketEvent);
                queryStr.append(" OR subject LIKE " + tWhereArgTicketEvent);
                queryStr.append(" OR sentfrom LIKE " + tWhereArgTicketEvent);
                queryStr.append(" OR sentto LIKE " + tWhereArgTicketEvent);
                queryStr.append(" OR snippet LIKE " + tWhereArgTicketEvent);
                queryStr.append(" OR copyto LIKE " + tWhereArgTicketEvent);
                queryStr.append(" OR blindcopyto LIKE " + tWhereArgTicketEvent);
                queryStr.append(")");
                if (TextUtils.isEmpty(selection)) {
                    selection = queryStr.toString();
                } else {
                    selection = selection + " AND " + queryStr.toString();
                }
                break;
            case CONTENT_TICKETEVENTDETAIL_EVENT_ID:
                // Matches the exact event id and replaces any caller selection.
                String tWhereArgTicketEventDetailEventId = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                queryStr.append("(");
                queryStr.append("eventid = " + tWhereArgTicketEventDetailEventId);
                queryStr.append(")");
                selection = queryStr.toString();
                break;
            case CONTENT_TICKETEVENTDETAIL_TICKET_ID:
                String tWhereArgTicketEventDetailTicketId = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                queryStr.append("(");
                queryStr.append("ticketid = " + tWhereArgTicketEventDetailTicketId);
                queryStr.append(")");
                selection = queryStr.toString();
                break;
            case CONTENT_EVENTREADSTATUS_RECENTMODIFIED:
                selection = "modifieddate IS NOT NULL";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A readable database is enough here; the same shared helper serves the writes.
        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getReadableDatabase();

        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                orderBy        // The sort order
        );

        // The log string starts with a separator, so columns a and b log as [, a, b], and a null
        // projection logs [].
        String projectString = "[";
        if (projection != null) {
            for (int i = 0; i < projection.length; i++) {
                projectString += ", " + projection[i];
            }
        }
        projectString += "]";
        // getCount runs the query at once so the row total can be logged.
        Log.i(TAG, "query " + uri + " projection " + projectString + " selection (" + selection + ") result (" + c.getCount() + ")");

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // setNotificationUri registers the cursor for the request URI and its descendants. Change
        // URIs such as .../news/update/2 therefore reach a cursor on .../news but not one on
        // .../news/filter/x.
        return c;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // values must not be null, since the marker key is looked up on it first. The
        // SQL_SUPPRESS_NOTIFY_DATA_CHANGE key, whatever its value, skips the notification at the
        // end; it is removed first so none of the writes below treats it as a column.
        String tableName;
        String strId;

        // Update and notify, unless the caller asked to suppress the change notification
        boolean isSupressingNotficationDataChanged = values.containsKey(GlobalDefinitions.SQL_SUPPRESS_NOTIFY_DATA_CHANGE);
        // Remove key from values set before any table is written
        values.remove(GlobalDefinitions.SQL_SUPPRESS_NOTIFY_DATA_CHANGE);

        // The news, ticket and detail cases ignore the caller's where and whereArgs. They take the
        // row id out of values and remove it, so the id column itself is not rewritten.
        switch (sUriMatcher.match(uri)) {
            case CONTENT_NEWS_UPDATE:
                tableName = News.TABLE_NAME;
                where = "newsid = ?";
                strId = values.getAsString(News.NEWS_ID);
                whereArgs = new String[1];
                whereArgs[0] = strId;
                values.remove(News.NEWS_ID);
                break;
            case CONTENT_TICKET_UPDATE:
                tableName = Tickets.TABLE_NAME;
                where = "ticketid = ?";
                strId = values.getAsString(Tickets.TICKET_ID);
                whereArgs = new String[1];
                whereArgs[0] = strId;
                values.remove(Tickets.TICKET_ID);
                break;
            case CONTENT_TICKETEVENTDETAIL_UPDATE:
                tableName = TicketEventDetails.TABLE_NAME;
                where = "eventid = ?";
                strId = values.getAsString(TicketEventDetails.TICKETEVENTDETAIL_EVENTID);
                whereArgs = new String[1];
                whereArgs[0] = strId;
                values.remove(TicketEventDetails.TICKETEVENTDETAIL_EVENTID);
                break;

            case CONTENT_TICKETEVENT_UPDATE:
                // Updating an event resets what is derived from it. The read status row is
                // replaced by an unread one dated with the event's new modified date, the event is
                // marked unread, its snippet is cleared and its detail rows are deleted, all
                // before the event row itself is written.
                String strEventId = values.getAsString(TicketEvents.TICKETEVENT_ID);

                SQLiteDatabase dbr = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

                // delete old read status
                dbr.delete(
                        EventReadStatus.TABLE_NAME,
                        "eventid = ?",
                        new String[]{
                                strEventId
                        }
                );
                // create a new unread status
                ContentValues cv = new ContentValues();
                cv.put(EventReadStatus.EVENTREADSTATUS_ID, strEventId);
                cv.put(EventReadStatus.EVENTREADSTATUS_ISREAD, TicketEvents.MARKASUNREAD);
                // If values carries no modified date, getAsString returns null and the column is
                // stored as NULL.
                cv.put(EventReadStatus.EVENTREADSTATUS_MODIFIEDDATE, values.getAsString(TicketEvents.TICKETEVENT_MODIFIEDDATE));
                dbr.insert(
                        EventReadStatus.TABLE_NAME,
                        null,
                        cv
                );


                // These two columns are added to the caller's values so the final update writes
                // them along with the new event data.
                values.put(TicketEvents.TICKETEVENT_ISREAD, TicketEvents.MARKASUNREAD);
                values.putNull(TicketEvents.TICKETEVENT_SNIPPET);


                // delete the old detail
                dbr.delete(
                        TicketEventDetails.TABLE_NAME,
                        "eventid = ?",
                        new String[]{
                                strEventId
                        }
                );

                tableName = TicketEvents.TABLE_NAME;
                where = "eventid = ?";
                whereArgs = new String[1];
                whereArgs[0] = strEventId;
                values.remove(TicketEvents.TICKETEVENT_ID);

                break;
            case CONTENT_TICKETEVENT_SNIPPET:
                // The snippet path uses the caller's where and whereArgs unchanged, so a null
                // where applies the values to every event row.
                tableName = TicketEvents.TABLE_NAME;
                break;

            // Event Read Status Table
            case CONTENT_TICKETEVENT_READSTATUS:
                SQLiteDatabase dbw = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
                // The values are written to the read status table as given, before the event id
                // key is removed, so the read status row keeps its id; replace returns -1 on
                // failure. The same values, minus that key, then update the ticketevent row.
                long rowIns = dbw.replace(EventReadStatus.TABLE_NAME, null, values);
                if (rowIns == -1) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                tableName = TicketEvents.TABLE_NAME;
                where = "eventid = ?";
                strId = values.getAsString(TicketEvents.TICKETEVENT_ID);
                whereArgs = new String[1];
                whereArgs[0] = strId;
                values.remove(TicketEvents.TICKETEVENT_ID);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // count is the number of rows the update changed and goes into the notify URI, e.g.
        // .../ticket/update/1, or /0 when no row matched.
        int count = db.update(tableName, values, where, whereArgs);
        if (!isSupressingNotficationDataChanged) {
            getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(uri, count), null);
        }
        return count;
    }
}
