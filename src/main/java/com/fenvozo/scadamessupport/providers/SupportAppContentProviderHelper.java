/*
 * Turns one JSON record from the server into a ContentValues row for the news, ticket,
 * ticket-event or event-read-status table. Each builder makes a fresh ContentValues and sends
 * every JSON key and column pair through fixNullJSONObject. That call writes either an SQL null or
 * the value as text, so every listed column is set in the result even when the JSON lacks it.
 */
package com.fenvozo.scadamessupport.providers;

import android.content.ContentValues;

import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.data.EventReadStatus;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportAppContentProviderHelper {
	/**
	 * The keys come from GlobalDefinitions and the columns from News. The two name sets differ in
	 * places, such as the publish date and the thumbnail, so each pair must be kept in step with
	 * both definitions.
	 */
	public static ContentValues getNewsContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.NEWS_ID, News.NEWS_ID);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.NEWS_TITLE, News.NEWS_TITLE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.NEWS_SUMMARY, News.NEWS_SUMMARY);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.NEWS_PUBLISHEDDATE, News.NEWS_PUBLISHDATE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.NEWS_EXPIRYDATE, News.NEWS_EXPIRYDATE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.NEWS_THUMBNAILURL, News.NEWS_THUMBNAIL);
		
		return values;
	}

	/**
	 * Maps fourteen ticket fields. Any key the record lacks becomes a null column rather than
	 * being left out, so an update with these values clears that column.
	 */
	public static ContentValues getTicketContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_ID, Tickets.TICKET_ID);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_CREATEDATE, Tickets.TICKET_CREATEDATE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_MODIFIEDDATE, Tickets.TICKET_MODIFIEDDATE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_CONTACTID, Tickets.TICKET_CONTACTID);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_CONTACTNAME, Tickets.TICKET_CONTACTNAME);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_SITEID, Tickets.TICKET_SITEID);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_SITENAME, Tickets.TICKET_SITENAME);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_EMAIL, Tickets.TICKET_EMAIL);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_PHONE, Tickets.TICKET_PHONE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_PRODUCT, Tickets.TICKET_PRODUCT);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_VERSION, Tickets.TICKET_VERSION);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_STATUS, Tickets.TICKET_STATUS);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_CASEOWNER, Tickets.TICKET_CASEOWNER);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_TICKET_SUBJECT, Tickets.TICKET_SUBJECT);
		return values;
	}
	
	/**
	 * Builds the values for one event of a ticket. The ticket id column is what ties the event to
	 * its parent ticket row.
	 */
	public static ContentValues getTicketEventContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_ID, TicketEvents.TICKETEVENT_ID);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_TICKETID, TicketEvents.TICKETEVENT_TICKETID);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_CREATEDATE, TicketEvents.TICKETEVENT_CREATEDATE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_MODIFIEDDATE, TicketEvents.TICKETEVENT_MODIFIEDDATE);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_FROM, TicketEvents.TICKETEVENT_FROM);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_TO, TicketEvents.TICKETEVENT_TO);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_SUBJECT, TicketEvents.TICKETEVENT_SUBJECT);
		// The flag goes in as text: org.json getString turns a JSON true into "true" and a number
		// 1 into "1", so whatever reads the column sees that form.
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_ISREAD, TicketEvents.TICKETEVENT_ISREAD);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.CASEMANAGER_EVENT_COMMUNICATIONTYPE, TicketEvents.TICKETEVENT_COMMUNICATIONTYPE);
		
		return values;
	}
	
	/**
	 * Maps only the event id, the read flag and its modified date, the columns that record read
	 * state apart from the full event.
	 */
	public static ContentValues getEventReadStatusContentValuesFromJSONObject(
			JSONObject jsArrayEntry) throws JSONException {
		ContentValues values = new ContentValues();
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.EVENTREADSTATUS_EVENTID, EventReadStatus.EVENTREADSTATUS_ID);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.EVENTREADSTATUS_ISREAD, EventReadStatus.EVENTREADSTATUS_ISREAD);
		fixNullJSONObject(values, jsArrayEntry, GlobalDefinitions.EVENTREADSTATUS_MODIFIEDDATE, EventReadStatus.EVENTREADSTATUS_MODIFIEDDATE);
		
		return values;
	}
	
    /**
     * org.json isNull is true both for a missing key and for an explicit JSON null, so both become
     * putNull. Any other value, number or boolean included, is stored as the string getString
     * gives back, so for example 42 becomes "42".
     */
    public static void fixNullJSONObject(ContentValues contentValues, JSONObject jsonObj, String jsonKey, String columnName) throws JSONException {
        if(jsonObj.isNull(jsonKey))
            contentValues.putNull(columnName);
        else
            contentValues.put(columnName, jsonObj.getString(jsonKey));
    }
}
