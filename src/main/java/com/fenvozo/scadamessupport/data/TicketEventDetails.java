/*
 * Declares the ticketeventdetail table, which holds one detail text per event keyed by eventid,
 * together with its URIs, MIME type and two projection maps. getProjectionMap passes the table's
 * own four columns through by name. getProjectionMapIncludingEvent adds ticketevent columns and
 * the correlated subquery from TicketEvents. Because of that subquery, the second map only
 * resolves in a query whose FROM clause names the ticketevent table.
 */
package com.fenvozo.scadamessupport.data;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * TicketEventDetails
 *
 * Data model for ticket event details
 *
 */
public final class TicketEventDetails implements BaseColumns {
    public static final String TABLE_NAME           = "ticketeventdetail";
    public static final String ROW_ID               = "_id";

    /**
     * This column is named eventid, like TicketEvents.TICKETEVENT_ID, and the subquery in
     * TicketEvents compares the two.
     */
    public static final String TICKETEVENTDETAIL_EVENTID      = "eventid";
    public static final String TICKETEVENTDETAIL_DETAIL       = "detail";
    public static final String TICKETEVENTDETAIL_MODIFIEDDATE = "modifieddate";

    public static final Uri CONTENT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketeventdetail");
    /**
     * SEARCH_EVENT_ID and SEARCH_TICKET_ID differ only in their last path segment, id versus
     * ticketid.
     */
    public static final Uri SEARCH_EVENT_ID = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketeventdetail/id");
    public static final Uri SEARCH_TICKET_ID = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketeventdetail/ticketid");
    public static final Uri INSERT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketeventdetail/insert");
    public static final Uri UPDATE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketeventdetail/update");
    public static final Uri DELETE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/ticketeventdetail/delete");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.semesgs.ticketeventdetails";

    private static HashMap<String, String> aProjectionMap;
    static {
        aProjectionMap = new HashMap<>();
        aProjectionMap.put(_ID, _ID);
        aProjectionMap.put(TICKETEVENTDETAIL_EVENTID, TICKETEVENTDETAIL_EVENTID);
        aProjectionMap.put(TICKETEVENTDETAIL_DETAIL, TICKETEVENTDETAIL_DETAIL);
        aProjectionMap.put(TICKETEVENTDETAIL_MODIFIEDDATE, TICKETEVENTDETAIL_MODIFIEDDATE);
    }

    private static HashMap<String, String> bProjectionMap;
    static {
        // The values are unqualified column names, so which table each one is read from depends on
        // the tables listed in the query's FROM clause.
        bProjectionMap = new HashMap<>();
        bProjectionMap.put(_ID, _ID);
        bProjectionMap.put(TicketEvents.TICKETEVENT_ID, TicketEvents.TICKETEVENT_ID);
        bProjectionMap.put(TicketEvents.TICKETEVENT_FROM, TicketEvents.TICKETEVENT_FROM);
        bProjectionMap.put(TicketEvents.TICKETEVENT_TO, TicketEvents.TICKETEVENT_TO);
        bProjectionMap.put(TicketEvents.TICKETEVENT_SUBJECT, TicketEvents.TICKETEVENT_SUBJECT);
        bProjectionMap.put(TicketEvents.TICKETEVENT_ISREAD, TicketEvents.TICKETEVENT_ISREAD);
        bProjectionMap.put(TICKETEVENTDETAIL_MODIFIEDDATE, TICKETEVENTDETAIL_MODIFIEDDATE);
        // The detail text arrives under the alias ticket_event_details_agg. It is computed for
        // each event row by the subquery, not read from a stored column.
        bProjectionMap.put(TicketEvents.TICKETEVENT_AGG_DETAILS,
                TicketEvents.TICKETEVENT_AGG_DETAILS_QUERY);
    }

    public static HashMap<String, String> getProjectionMap() {
        return aProjectionMap;
    }

    public static HashMap<String, String> getProjectionMapIncludingEvent() {
        return bProjectionMap;
    }
}
