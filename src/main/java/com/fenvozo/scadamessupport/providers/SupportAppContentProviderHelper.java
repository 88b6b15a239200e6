package com.fenvozo.scadamessupport.providers;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps one JSON entry from the server to ContentValues for the local tables. Each call pairs a
 * JSON key with the column it fills.
 */
public class SupportAppContentProviderHelper {
	public static ContentValues getNewsContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		// News entry mapping. Every field is optional: a missing or null key becomes a NULL
		// column.
		fixNullJSONObject(values, jsArrayEntry, "Id", "newsid");
		fixNullJSONObject(values, jsArrayEntry, "Title", "title");
		fixNullJSONObject(values, jsArrayEntry, "Summary", "summary");
		fixNullJSONObject(values, jsArrayEntry, "PublishDate", "publishdate");
		fixNullJSONObject(values, jsArrayEntry, "ExpiryDate", "expirydate");
		fixNullJSONObject(values, jsArrayEntry, "ThumbnailUrl", "thumbnail");
		
		return values;
	}

	public static ContentValues getTicketContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		fixNullJSONObject(values, jsArrayEntry, "TicketId", "ticketid");
		fixNullJSONObject(values, jsArrayEntry, "TicketCreateDate", "createdate");
		fixNullJSONObject(values, jsArrayEntry, "TicketModifiedDate", "modifieddate");
		fixNullJSONObject(values, jsArrayEntry, "ContactId", "contactid");
		fixNullJSONObject(values, jsArrayEntry, "ContactName", "contactname");
		fixNullJSONObject(values, jsArrayEntry, "SiteId", "siteid");
		fixNullJSONObject(values, jsArrayEntry, "SiteName", "sitename");
		fixNullJSONObject(values, jsArrayEntry, "Email", "email");
		fixNullJSONObject(values, jsArrayEntry, "Phone", "phone");
		fixNullJSONObject(values, jsArrayEntry, "Product", "product");
		fixNullJSONObject(values, jsArrayEntry, "Version", "version");
		fixNullJSONObject(values, jsArrayEntry, "Status", "status");
		fixNullJSONObject(values, jsArrayEntry, "CaseOwner", "caseowner");
		fixNullJSONObject(values, jsArrayEntry, "TicketSubject", "subject");
		return values;
	}
	
	public static ContentValues getTicketEventContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		fixNullJSONObject(values, jsArrayEntry, "EventId", "eventid");
		fixNullJSONObject(values, jsArrayEntry, "TicketId", "ticketid");
		fixNullJSONObject(values, jsArrayEntry, "EventCreateDate", "createdate");
		fixNullJSONObject(values, jsArrayEntry, "EventModifiedDate", "modifieddate");
		fixNullJSONObject(values, jsArrayEntry, "From", "sentfrom");
		fixNullJSONObject(values, jsArrayEntry, "To", "sentto");
		fixNullJSONObject(values, jsArrayEntry, "EventSubject", "subject");
		// IsRead is copied through getString, so a JSON boolean is stored as the text "true" or
		// "false".
		fixNullJSONObject(values, jsArrayEntry, "IsRead", "isread");
		fixNullJSONObject(values, jsArrayEntry, "CommunicationMethod", "communicationtype");
		
		return values;
	}
	
	public static ContentValues getEventReadStatusContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		// Subset of the event columns, used to update read state without touching the other event
		// fields.
		fixNullJSONObject(values, jsArrayEntry, "EventId", "eventid");
		fixNullJSONObject(values, jsArrayEntry, "IsRead", "isread");
		fixNullJSONObject(values, jsArrayEntry, "ModifiedDate", "modifieddate");
		
		return values;
	}
	
    /**
     * A missing key or JSON null becomes a SQL NULL, not the text "null". Any other value is
     * stored as its string form, so numbers land as text too. getString cannot fail here because
     * the null and absent cases are handled first.
     */
    public static void fixNullJSONObject(ContentValues contentValues, JSONObject jsonObj, String s1, String s2) throws JSONException {
        if(jsonObj.isNull(s1))
            contentValues.putNull(s2);
        else
            contentValues.put(s2, jsonObj.getString(s1));
    }
}
