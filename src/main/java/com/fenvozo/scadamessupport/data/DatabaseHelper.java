/*
 * Opens the app's single SQLite file and builds its five tables from column names held as
 * constants in the News, Tickets, TicketEvents, TicketEventDetails and EventReadStatus model
 * classes. SQLiteOpenHelper calls onCreate on the first open, and calls onUpgrade when the stored
 * version is lower than DATABASE_VERSION. onUpgrade drops every table and reuses onCreate, so any
 * schema change throws away all stored rows. Callers reach the helper only through getInstance,
 * which keeps one shared instance per process.
 */
package com.fenvozo.scadamessupport.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * DatabaseHelper
 *
 * Contains data model definition and creates tables. Note that we
 * do not use version migration for the database upon schema updates;
 * an upgrade drops the tables and runs the table creation again.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "DatabaseHelper";
    /**
     * Raising this number, say from 1 to 2, makes SQLiteOpenHelper call onUpgrade(db, 1, 2) on the
     * next open. That is the only path by which an edited CREATE string or a renamed column
     * constant reaches a database that is already installed.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "scadamessupport.db";

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static DatabaseHelper mInstance = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * getInstance
     * @param context
     * @return DatabaseHelper instance
     */
    public static DatabaseHelper getInstance(Context context) {
        // The first call fixes the instance, and the context passed on any later call is ignored.
        if (mInstance == null) {
            // The application context is stored rather than the caller's, so the static instance
            // does not keep an Activity or Service alive.
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * onCreate
     * @param db the database to create
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares a foreign key or references another, so the order of these statements
        // carries no dependency.
        db.execSQL(CREATE_TABLE_NEWS);
        db.execSQL(CREATE_TABLE_TICKET);
        db.execSQL(CREATE_TABLE_TICKETEVENT);
        db.execSQL(CREATE_TABLE_TICKETEVENTDETAIL);
        db.execSQL(CREATE_TABLE_EVENTREADSTATUS);
    }

    /**
     * onUpgrade
     * @param db the database to upgrade
     * @param oldVersion current version
     * @param newVersion new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The two versions are only logged; there is no per-version migration path.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // This list must name every table that onCreate creates, or a leftover table would make
        // its create statement fail. IF EXISTS keeps the drop from failing when a table is absent.
        for (String table : new String[] { News.TABLE_NAME, Tickets.TABLE_NAME, TicketEvents.TABLE_NAME, TicketEventDetails.TABLE_NAME, EventReadStatus.TABLE_NAME })
            db.execSQL("DROP TABLE IF EXISTS " + table);

        // Recreating through onCreate keeps the schema in one place, and the tables come back
        // empty.
        onCreate(db);
    }

    /**
     * "integer primary key autoincrement" makes _id an alias of the rowid whose values are never
     * reused after a delete. Under SQLite's affinity rules, VARCHAR columns get TEXT affinity and
     * TIMESTAMP columns get NUMERIC affinity.
     */
    private static final String CREATE_TABLE_NEWS =
            "create table " + News.TABLE_NAME + "("
                    + News.ROW_ID + " integer primary key autoincrement, "
                    + News.NEWS_ID + " VARCHAR UNIQUE, "
                    + News.NEWS_TITLE + " VARCHAR, "
                    + News.NEWS_SUMMARY + " VARCHAR, "
                    + News.NEWS_PUBLISHDATE + " TIMESTAMP, "
                    + News.NEWS_EXPIRYDATE + " TIMESTAMP, "
                    + News.NEWS_THUMBNAIL + " VARCHAR"
                    + ");";

    /**
     * Because ticketid is UNIQUE, a plain insert that repeats an existing ticketid fails with a
     * constraint error, while several rows with a NULL ticketid are still allowed.
     */
    private static final String CREATE_TABLE_TICKET =
            "create table " + Tickets.TABLE_NAME + "("
                    + Tickets.ROW_ID + " integer primary key autoincrement, "
                    + Tickets.TICKET_ID + " INTEGER UNIQUE, "
                    + Tickets.TICKET_CREATEDATE + " TIMESTAMP, "
                    + Tickets.TICKET_MODIFIEDDATE + " TIMESTAMP, "
                    + Tickets.TICKET_CONTACTID + " INTEGER, "
                    + Tickets.TICKET_CONTACTNAME + " VARCHAR, "
                    + Tickets.TICKET_SITEID + " VARCHAR, "
                    + Tickets.TICKET_SITENAME + " VARCHAR, "
                    + Tickets.TICKET_EMAIL + " VARCHAR, "
                    + Tickets.TICKET_PHONE + " VARCHAR, "
                    + Tickets.TICKET_PRODUCT + " VARCHAR, "
                    + Tickets.TICKET_VERSION + " VARCHAR, "
                    + Tickets.TICKET_STATUS + " VARCHAR, "
                    + Tickets.TICKET_CASEOWNER + " VARCHAR, "
                    + Tickets.TICKET_SUBJECT + " VARCHAR"
                    + ");";

    /**
     * eventid is UNIQUE, so each event id can appear in only one row. ticketid holds the owning
     * ticket's id, and Tickets' unread-count subquery matches on it.
     */
    private static final String CREATE_TABLE_TICKETEVENT =
            "create table " + TicketEvents.TABLE_NAME + "("
                    + TicketEvents.ROW_ID + " integer primary key autoincrement, "
                    + TicketEvents.TICKETEVENT_ID + " INTEGER UNIQUE, "
                    + TicketEvents.TICKETEVENT_TICKETID + " TIMESTAMP, "
                    + TicketEvents.TICKETEVENT_CREATEDATE + " TIMESTAMP, "
                    + TicketEvents.TICKETEVENT_MODIFIEDDATE + " TIMESTAMP, "
                    + TicketEvents.TICKETEVENT_SENTDATE + " VARCHAR, "
                    + TicketEvents.TICKETEVENT_FROM + " VARCHAR, "
                    + TicketEvents.TICKETEVENT_TO + " VARCHAR, "
                    + TicketEvents.TICKETEVENT_CC + " VARCHAR, "
                    + TicketEvents.TICKETEVENT_BCC+ " VARCHAR, "
                    + TicketEvents.TICKETEVENT_SUBJECT + " VARCHAR, "
                    + TicketEvents.TICKETEVENT_SNIPPET + " VARCHAR, "
                    + TicketEvents.TICKETEVENT_ISREAD + " VARCHAR, "
                    + TicketEvents.TICKETEVENT_COMMUNICATIONTYPE +" VARCHAR"
                    + ");";

    /**
     * eventid is UNIQUE here, so an event has at most one detail row, which is what the subquery
     * in TicketEvents reads.
     */
    private static final String CREATE_TABLE_TICKETEVENTDETAIL =
            "create table " + TicketEventDetails.TABLE_NAME + "("
                    + TicketEventDetails.ROW_ID + " integer primary key autoincrement, "
                    + TicketEventDetails.TICKETEVENTDETAIL_EVENTID + " INTEGER UNIQUE, "
                    + TicketEventDetails.TICKETEVENTDETAIL_DETAIL + " VARCHAR, "
                    + TicketEventDetails.TICKETEVENTDETAIL_MODIFIEDDATE + " TIMESTAMP"
                    + ");";

    /**
     * Holds one read-status row per eventid, together with the time that row was last changed.
     */
    private static final String CREATE_TABLE_EVENTREADSTATUS =
            "create table " + EventReadStatus.TABLE_NAME + "("
                    + EventReadStatus.ROW_ID + " integer primary key autoincrement, "
                    + EventReadStatus.EVENTREADSTATUS_ID + " INTEGER UNIQUE, "
                    + EventReadStatus.EVENTREADSTATUS_ISREAD + " VARCHAR, "
                    + EventReadStatus.EVENTREADSTATUS_MODIFIEDDATE + " TIMESTAMP"
                    + ");";
}
