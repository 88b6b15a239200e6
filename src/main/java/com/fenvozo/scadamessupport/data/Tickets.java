/*
 * Declares the ticket table's column names, content URIs, MIME type and two projection maps. The
 * main map passes every stored column through by name. It also adds unread_events, a per-ticket
 * count of events not marked read, computed by a correlated subquery into ticketevent. The second
 * map yields only the latest modifieddate, in the same form as the matching maps in TicketEvents
 * and EventReadStatus.
 */
package com.fenvozo.scadamessupport.data;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Tickets
 *
 * Data model for ticket list
 *
 */
public final class Tickets implements BaseColumns {
    public static final String TABLE_NAME           = "ticket";
    public static final String ROW_ID               = "_id";

    /**
     * Events refer to their ticket through this value, stored in
     * TicketEvents.TICKETEVENT_TICKETID, not through _id.
     */
    public static final String TICKET_ID             = "ticketid";
    public static final String TICKET_CREATEDATE     = "createdate";
    public static final String TICKET_MODIFIEDDATE   = "modifieddate";
    public static final String TICKET_CONTACTID      = "contactid";
    public static final String TICKET_CONTACTNAME    = "contactname";
    public static final String TICKET_SITEID         = "siteid";
    public static final String TICKET_SITENAME       = "sitename";
    public static final String TICKET_EMAIL          = "email";
    public static final String TICKET_PHONE          = "phone";
    public static final String TICKET_PRODUCT        = "product";
    public static final String TICKET_VERSION        = "version";
    public static final String TICKET_STATUS         = "status";
    public static final String TICKET_CASEOWNER      = "caseowner";
    public static final String TICKET_SUBJECT        = "subject";

    /*
    * This is aggregate query to get unread numbers from each row of the Tickets
    * Cursor
     */
    public static final String TICKET_AGG_UNREADEVENTS_QUERY     =
            "(SELECT COUNT(te."+TicketEvents.TICKETEVENT_ID+") FROM "+TicketEvents.TABLE_NAME+" te "
            +"WHERE te."+TicketEvents.TICKETEVENT_TICKETID+" = "+Tickets.TABLE_NAME+"."+Tickets.TICKET_ID+" AND "
            +"te."+TicketEvents.TICKETEVENT_ISREAD+" not like '"+TicketEvents.MARKASREAD+"') AS unread_events";
    /**
     * For each outer ticket row, the subquery above counts the ticketevent rows with the same
     * ticketid whose isread is not like 'true'. With no wildcard, SQLite's LIKE acts as an
     * equality test that ignores ASCII case. A NULL isread makes the test NULL, so that event is
     * not counted. For example, events with isread "true", "false" and NULL give a count of 1. The
     * outer row is named by the bare table name ticket, so the enclosing query must use that table
     * unaliased.
     */
    public static final String TICKET_AGG_UNREADEVENTS = "unread_events";

    /**
     * The six URIs share the provider authority and the ticket path. Where present, the last
     * segment names the operation.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticket");
    public static final Uri SEARCH_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticket/filter");
    public static final Uri INSERT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticket/insert");
    public static final Uri DELETE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticket/delete");
    public static final Uri UPDATE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticket/update");
    public static final Uri MOSTRECENT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticket/recentmodified");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.semesgs.tickets";

    private static HashMap<String, String> aProjectionMap;
    static {
        aProjectionMap = new HashMap<>();
        aProjectionMap.put(_ID,                     _ID);
        aProjectionMap.put(TICKET_ID,               TICKET_ID);
        aProjectionMap.put(TICKET_CREATEDATE,       TICKET_CREATEDATE);
        aProjectionMap.put(TICKET_MODIFIEDDATE,     TICKET_MODIFIEDDATE);
        aProjectionMap.put(TICKET_CONTACTID,        TICKET_CONTACTID);
        aProjectionMap.put(TICKET_CONTACTNAME,      TICKET_CONTACTNAME);
        aProjectionMap.put(TICKET_SITEID,           TICKET_SITEID);
        aProjectionMap.put(TICKET_SITENAME,         TICKET_SITENAME);
        aProjectionMap.put(TICKET_EMAIL,            TICKET_EMAIL);
        aProjectionMap.put(TICKET_PHONE,            TICKET_PHONE);
        aProjectionMap.put(TICKET_PRODUCT,          TICKET_PRODUCT);
        aProjectionMap.put(TICKET_VERSION,          TICKET_VERSION);
        aProjectionMap.put(TICKET_STATUS,           TICKET_STATUS);
        aProjectionMap.put(TICKET_CASEOWNER,        TICKET_CASEOWNER);
        aProjectionMap.put(TICKET_SUBJECT,          TICKET_SUBJECT);
        // Requesting unread_events substitutes the whole counting subquery, so each ticket row
        // comes back with its own count. COUNT gives 0 for a ticket with no matching events.
        aProjectionMap.put(TICKET_AGG_UNREADEVENTS, TICKET_AGG_UNREADEVENTS_QUERY);
    }

    public static HashMap<String, String> getProjectionMap() {
        return aProjectionMap;
    }

    /**
     * This literal names the modifieddate column directly and must keep matching
     * TICKET_MODIFIEDDATE. As an aggregate without GROUP BY it yields one row, which holds NULL
     * when the table is empty.
     */
    public static final String TICKET_MAX_RECENTMODIFIED_QUERY
            = "MAX(modifieddate) AS mostrecentmodified";
    public static final String TICKET_MAX_RECENTMODIFIED
            = "mostrecentmodified";
    private static HashMap<String, String> bProjectionMap;
    static {
        bProjectionMap = new HashMap<>();
        // The key is the result alias and the value is the aggregate, so a cursor built through
        // this map has the single column mostrecentmodified.
        bProjectionMap.put(TICKET_MAX_RECENTMODIFIED,
                TICKET_MAX_RECENTMODIFIED_QUERY);
    }

    public static HashMap<String, String> getRecentModifiedProjectionMap() {
        return bProjectionMap;
    }


}
