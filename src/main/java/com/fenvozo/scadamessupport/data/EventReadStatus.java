/*
 * Names the eventreadstatus table and its columns, and defines the content URIs and MIME type for
 * it. It also builds two projection maps: one that passes the three data columns through under
 * their own names, and one that exposes a single computed column holding the latest modifieddate.
 */
package com.fenvozo.scadamessupport.data;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * EventReadStatus
 *
 * Data model for event read status
 *
 */
public final class EventReadStatus implements BaseColumns {
    public static final String TABLE_NAME           = "eventreadstatus";
    public static final String ROW_ID               = "_id";

    public static final String EVENTREADSTATUS_ID         = "eventid";
    public static final String EVENTREADSTATUS_ISREAD     = "isread";
    public static final String EVENTREADSTATUS_MODIFIEDDATE = "modifieddate";

    public static final Uri MOSTRECENT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/eventreadstatus/recentmodified");
    public static final Uri DELETE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/eventreadstatus/delete");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.semesgs.eventreadstatus";

    private static HashMap<String, String> aProjectionMap;
    static {
        // Each key maps to itself, so these columns come back under their own names; _ID is not
        // among the keys.
        aProjectionMap = new HashMap<>();
        aProjectionMap.put(EVENTREADSTATUS_ID, EVENTREADSTATUS_ID);
        aProjectionMap.put(EVENTREADSTATUS_ISREAD, EVENTREADSTATUS_ISREAD);
        aProjectionMap.put(EVENTREADSTATUS_MODIFIEDDATE, EVENTREADSTATUS_MODIFIEDDATE);
    }

    /**
     * This literal names the modifieddate column directly, so it must keep matching
     * EVENTREADSTATUS_MODIFIEDDATE. As an aggregate without GROUP BY it always yields exactly one
     * row, and that row's value is NULL when the table is empty.
     */
    public static final String EVENTREADSTATUS_MAX_RECENTMODIFIED_QUERY
            = "MAX(modifieddate) AS mostrecentmodified";
    public static final String EVENTREADSTATUS_MAX_RECENTMODIFIED
            = "mostrecentmodified";
    private static HashMap<String, String> bProjectionMap;
    static {
        bProjectionMap = new HashMap<>();
        // The key is the result alias and the value is the whole aggregate expression, so
        // requesting mostrecentmodified substitutes the MAX call.
        bProjectionMap.put(EVENTREADSTATUS_MAX_RECENTMODIFIED,
                EVENTREADSTATUS_MAX_RECENTMODIFIED_QUERY);
    }

    public static HashMap<String, String> getReadStatusProjectionMap() {
        return aProjectionMap;
    }

    public static HashMap<String, String> getRecentModifiedProjectionMap() {
        return bProjectionMap;
    }


}
