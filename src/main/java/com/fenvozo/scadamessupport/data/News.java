/*
 * Declares the news table's column names, the content URIs for its operations, its MIME type, and
 * a projection map that lets each of its seven columns, _id included, be selected under its own
 * name. DatabaseHelper builds the table from these same constants, so changing a value here
 * changes the schema.
 */
package com.fenvozo.scadamessupport.data;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * News
 *
 * Data model for news
 *
 */
public final class News implements BaseColumns {
    public static final String TABLE_NAME       = "news";
    /**
     * Has the same value as BaseColumns._ID, which is the key the projection map uses.
     */
    public static final String ROW_ID           = "_id";

    public static final String NEWS_ID          = "newsid";
    public static final String NEWS_TITLE       = "title";
    public static final String NEWS_SUMMARY     = "summary";
    public static final String NEWS_THUMBNAIL   = "thumbnail";
    public static final String NEWS_EXPIRYDATE  = "expirydate";
    public static final String NEWS_PUBLISHDATE = "publishdate";

    /**
     * The five URIs share the provider authority and the news path. Where present, the last
     * segment names the operation.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/news");
    public static final Uri SEARCH_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/news/filter");
    public static final Uri INSERT_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/news/insert");
    public static final Uri DELETE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/news/delete");
    public static final Uri UPDATE_URI = Uri.parse("content://com.fenvozo.scadamessupport.providers.SupportAppContentProvider/news/update");

    /**
     * The vnd.android.cursor.dir prefix is Android's convention for a MIME type that describes a
     * set of rows rather than a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.semesgs.news";

    private static final HashMap<String, String> aProjectionMap;
    static {
        aProjectionMap = new HashMap<String, String>();
        aProjectionMap.put(_ID,                     _ID);
        aProjectionMap.put(NEWS_ID,                 NEWS_ID);
        aProjectionMap.put(NEWS_TITLE,              NEWS_TITLE);
        aProjectionMap.put(NEWS_SUMMARY,            NEWS_SUMMARY);
        aProjectionMap.put(NEWS_THUMBNAIL,          NEWS_THUMBNAIL);
        aProjectionMap.put(NEWS_PUBLISHDATE,        NEWS_PUBLISHDATE);
        aProjectionMap.put(NEWS_EXPIRYDATE,         NEWS_EXPIRYDATE);
    }

    public static HashMap<String, String> getProjectionMap() {
        return aProjectionMap;
    }
}
