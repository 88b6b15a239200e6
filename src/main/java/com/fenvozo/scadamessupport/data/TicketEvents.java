/*
 * Declares the ticketevent table, one row per event of a ticket, with its column names, content
 * URIs and MIME type. Two projection maps serve it. The full map passes every column through and
 * adds the event's detail text through a correlated subquery into ticketeventdetail. A one-column
 * map gives the latest modifieddate. Read state is stored as the text "true" or "false", and
 * ISREAD turns a stored value back into a boolean; Tickets uses these names to count unread events
 * per ticket.
 */
package com.fenvozo.scadamessupport.data;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * TicketEvents
 *
 * Data model for ticket events
 *
 */
public final class TicketEvents implements BaseColumns {
    public static final String TABLE_NAME           = "ticketevent";
    public static final String ROW_ID               = "_id";

    /**
     * The same column name, eventid, is used in ticketeventdetail and eventreadstatus, which is
     * how rows there are matched to an event.
     */
    public static final String TICKETEVENT_ID                       = "eventid";
    /**
     * Holds the owning ticket's Tickets.TICKET_ID value; the unread-count subquery in Tickets
     * matches on it.
     */
    public static final String TICKETEVENT_TICKETID                 = "ticketid";
    public static final String TICKETEVENT_CREATEDATE               = "createdate";
    public static final String TICKETEVENT_MODIFIEDDATE             = "modifieddate";
    public static final String TICKETEVENT_SENTDATE                 = "sentdate";
    public static final String TICKETEVENT_FROM                     = "sentfrom";
    public static final String TICKETEVENT_TO                       = "sentto";
    public static final String TICKETEVENT_CC                       = "copyto";
    public static final String TICKETEVENT_BCC                      = "blindcopyto";
    public static final String TICKETEVENT_SUBJECT                  = "subject";
    public static final String TICKETEVENT_SNIPPET                  = "snippet";
    public static final String TICKETEVENT_ISREAD                   = "isread";
    public static final String TICKETEVENT_COMMUNICATIONTYPE        = "communicationtype";

    /**
     * This correlated subquery returns, for each outer ticketevent row, the detail text of the
     * ticketeventdetail row with the same eventid, or NULL if there is none. The outer row is
     * referenced by the bare table name ticketevent, so the enclosing query must use that table
     * unaliased. LIMIT 1 caps the result at one value, though with eventid UNIQUE in
     * ticketeventdetail there is at most one match anyway.
     */
    public static final String TICKETEVENT_AGG_DETAILS_QUERY        =
            "(SELECT ted."+TicketEventDetails.TICKETEVENTDETAIL_DETAIL+" FROM "+TicketEventDetails.TABLE_NAME+" ted "
                    +"WHERE ted."+TicketEventDetails.TICKETEVENTDETAIL_EVENTID+" = "+TABLE_NAME+"."+TicketEvents.TICKETEVENT_ID+" "
                    +"LIMIT 1) AS ticket_event_details_agg";
    /**
     * This is the alias the subquery above assigns; a caller reads the detail text from the cursor
     * under this name.
     */
    public static final String TICKETEVENT_AGG_DETAILS                = "ticket_event_details_agg";

    /**
     * Each URI shares the provider authority and the ticketevent path. The last segment names an
     * operation, such as snippet, readstatus or recentmodified.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent");
    public static final Uri UPDATE_SNIPPET_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent/snippet");
    public static final Uri UPDATE_READSTATUS_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent/readstatus");
    public static final Uri INSERT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent/insert");
    public static final Uri UPDATE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent/update");
    public static final Uri DELETE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent/delete");
    public static final Uri SEARCH_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent/filter");
    public static final Uri MOSTRECENT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketevent/recentmodified");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.semesgs.ticketevents";

    private static HashMap<String, String> aProjectionMap;
    static {
        aProjectionMap = new HashMap<>();
        aProjectionMap.put(_ID,                         _ID);
        aProjectionMap.put(TICKETEVENT_ID,              TICKETEVENT_ID);
        aProjectionMap.put(TICKETEVENT_TICKETID,        TICKETEVENT_TICKETID);
        aProjectionMap.put(TICKETEVENT_CREATEDATE,      TICKETEVENT_CREATEDATE);
        aProjectionMap.put(TICKETEVENT_MODIFIEDDATE,    TICKETEVENT_MODIFIEDDATE);
        aProjectionMap.put(TICKETEVENT_SENTDATE,        TICKETEVENT_SENTDATE);
        aProjectionMap.put(TICKETEVENT_FROM,            TICKETEVENT_FROM);
        aProjectionMap.put(TICKETEVENT_TO,              TICKETEVENT_TO);
        aProjectionMap.put(TICKETEVENT_CC,              TICKETEVENT_CC);
        aProjectionMap.put(TICKETEVENT_BCC,             TICKETEVENT_BCC);
        aProjectionMap.put(TICKETEVENT_SUBJECT,         TICKETEVENT_SUBJECT);
        aProjectionMap.put(TICKETEVENT_SNIPPET,         TICKETEVENT_SNIPPET);
        aProjectionMap.put(TICKETEVENT_ISREAD,          TICKETEVENT_ISREAD);
        aProjectionMap.put(TICKETEVENT_COMMUNICATIONTYPE,TICKETEVENT_COMMUNICATIONTYPE);
        // This is the only entry whose value differs from its key: requesting
        // ticket_event_details_agg substitutes the whole subquery expression.
        aProjectionMap.put(TICKETEVENT_AGG_DETAILS,     TICKETEVENT_AGG_DETAILS_QUERY);
    }

    /**
     * These values are stored as text in isread. Tickets' unread count compares against
     * MARKASREAD, so changing this string changes which events count as read.
     */
    public static final String MARKASREAD = "true";
    public static final String MARKASUNREAD = "false";

    /**
     * TextUtils.equals treats a single null as unequal, so a null stored value gives false.
     * "false" and "TRUE" also give false; only the exact string "true" gives true.
     */
    public static boolean ISREAD(String isReadDb) {
        return TextUtils.equals(isReadDb, MARKASREAD);
    }

    public static HashMap<String, String> getProjectionMap() {
        return aProjectionMap;
    }

    /**
     * This literal names the modifieddate column directly and must keep matching
     * TICKETEVENT_MODIFIEDDATE. On an empty table the single result row holds NULL.
     */
    public static final String TICKETEVENT_MAX_RECENTMODIFIED_QUERY
            = "MAX(modifieddate) AS mostrecentmodified";
    public static final String TICKETEVENT_MAX_RECENTMODIFIED
            = "mostrecentmodified";
    private static HashMap<String, String> bProjectionMap;
    static {
        bProjectionMap = new HashMap<>();
        // The key is the result alias and the value is the MAX expression, so requesting
        // mostrecentmodified returns one row holding the newest modifieddate.
        bProjectionMap.put(TICKETEVENT_MAX_RECENTMODIFIED,
                TICKETEVENT_MAX_RECENTMODIFIED_QUERY);
    }

    public static HashMap<String, String> getRecentModifiedProjectionMap() {
        return bProjectionMap;
    }
}
