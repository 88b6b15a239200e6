/*
 * Holds the app's shared constants as static finals: action strings for broadcasts, keys for
 * intent extras, saved state and push payloads, REST field names, file names, colours and server
 * flags. Push handling reads the NOTIFICATION_EXT_* keys from an incoming message and copies the
 * ids under BUNDLE_KEY_* keys. It then broadcasts NOTIFICATION_PROCESS_RECEIVED with
 * NOTIFICATION_IDENTIFIER carrying the tray id. Senders and receivers match only by equal string
 * values, so changing a value breaks every party still using the old text. Being compile-time
 * constants, the values are inlined into callers, which must be recompiled after an edit.
 */
package com.fenvozo.scadamessupport;

public class GlobalDefinitions {
	
	// DEBUG Flag
	public static final boolean DEBUG = true;
	
	// Activity Result Flags
	public static final int ACTIVITY_FINISH_REQUEST = 919094372;
	
	// Web Controller
	public static final int DEFAULT_WEBVIEW_FONTSIZE = 16;
	/**
	 * Ends without a slash, unlike CaseManagerApiBaseURLString further down, so anything joined to
	 * it must bring its own separator.
	 */
	public static final String KB_ARTICLE_URL_PREFIX = "http://www.kb.example";
	/**
	 * The query string, not the path, selects the registration page here and the password reset
	 * view in the next constant.
	 */
	public static final String CitectRegisterURLString = "http://www.portal.example/index.php?option=com_user&task=register";
	public static final String CitectPasswordRecoverURLString ="http://www.portal.example/index.php?option=com_user&view=reset";
	
	// Menu Flags
	public static final boolean MENU_UP = true;
	/**
	 * The two menu flags are just true and false, so a boolean state can be compared to either or
	 * stored directly.
	 */
	public static final boolean MENU_DOWN = false;
	
	// Notification constants
	public static final int NOTIFICATION_IDENTIFIDER_CASES = 1;
	/**
	 * Cases is 1 and news 0 here, while the NOTIFICATION_REGISTRATION_* codes below give news 2,
	 * so the two sets must not be mixed.
	 */
	public static final int NOTIFICATION_IDENTIFIDER_NEWS = 0;
	/**
	 * Extra key under which the push service stores the random tray id in each broadcast; a
	 * receiver can pass that id to NotificationManager.cancel to remove the matching entry.
	 */
	public static final String NOTIFICATION_IDENTIFIER =  "NOTIFICATION_IDENTIFIER";
	
	// Notification Intents
	public static final String NOTIFICATION_PROCESS_SEARCH = "com.fenvozo.scadamessupport.intent.action.SEARCH";
	/**
	 * The action strings share the app package prefix, which keeps them apart from other apps'
	 * actions; receivers filter on the exact text.
	 */
	public static final String NOTIFICATION_PROCESS_TICKETID = "com.fenvozo.scadamessupport.intent.action.TICKETID";
	public static final String NOTIFICATION_PROCESS_COMPLETE = "com.fenvozo.scadamessupport.intent.action.NOTIFICATION_PROCESS_COMPLETE";
	/**
	 * Action of the broadcast sent after every handled push, carrying the ticket or news id and
	 * NOTIFICATION_IDENTIFIER.
	 */
	public static final String NOTIFICATION_PROCESS_RECEIVED = "com.fenvozo.scadamessupport.intent.action.NOTIFICATION_PROCESS_RECEIVED";
	public static final String NOTIFICATION_PROCESSNEWS_SYNC_COMPLETED = "com.fenvozo.scadamessupport.intent.action.NEWS_SYNCED";
	public static final String NOTIFICATION_PROCESSALL_SYNC_COMPLETED = "com.fenvozo.scadamessupport.intent.action.ALL_SYNCED";
	public static final String NOTIFICATION_UNREADTICKETS_COUNT = "com.fenvozo.scadamessupport.intent.action.UNREAD_TICKETS_COUNT";
	
	public static final String NOTIFICATION_SEARCH_TAB_CLICK = "com.fenvozo.scadamessupport.intent.action.SEARCH_TAB_CLICK";
	public static final String NOTIFICATION_SEARCH_FILTER_CHANGED = "com.fenvozo.scadamessupport.intent.action.SEARCH_FILTER_CHANGED";
	
	/**
	 * Paired with the int codes below, which tell generic, case and news registration apart as 0,
	 * 1 and 2.
	 */
	public static final String NOTIFICATION_REGISTRATION_COMPLETE = "com.fenvozo.scadamessupport.intent.action.NOTIFICATION_REGISTRATION_COMPLETE";
	public static final int NOTIFICATION_REGISTRATION_GENERIC = 0;
	public static final int NOTIFICATION_REGISTRATION_CASES = 1;
	public static final int NOTIFICATION_REGISTRATION_NEWS = 2;
	
	public static final String NOTIFICATION_BROADCAST_MESSAGE =  "com.fenvozo.scadamessupport.intent.action.NOTIFICATION_BROADCAST_MESSAGE";
	
	// Notifiction broadcast hack for Intentfilter support
	public static final String NOTIFICATION_HACK_SHOW_TICKETEVENT =  "com.fenvozo.scadamessupport.intent.action.SHOW_TICKETEVENT";	
	
	// Broadcast Action fro network Problems
	public static final String NOTIFICATION_BROADCAST_NETWORK_PROBLEM = "com.fenvozo.scadamessupport.intent.action.NETWORK_PROBLEM";
	/**
	 * Counterpart of the problem action above, so listeners can follow network state from the
	 * pair.
	 */
	public static final String NOTIFICATION_BROADCAST_NETWORK_RESTORED = "com.fenvozo.scadamessupport.intent.action.NETWORK_RESTORED";
	
	public static final String NOTIFICATION_RELOADDETAIL = "com.fenvozo.scadamessupport.intent.action.RELOADDETAIL";
	
	/**
	 * Extra keys in this block use the package prefix with no action segment, unlike the action
	 * strings above.
	 */
	public static final String NOTIFICATION_NEWSID = "com.fenvozo.scadamessupport.intent.newsid";
	public static final String NOTIFICATION_NEWSFILTER = "com.fenvozo.scadamessupport.intent.newfilter";
	
	public static final String NOTIFICATION_EVENTID = "com.fenvozo.scadamessupport.intent.eventid";
	public static final String NOTIFICATION_TICKETID = "com.fenvozo.scadamessupport.intent.ticketid";
	public static final String NOTIFICATION_TICKETEVENTFILTER = "com.fenvozo.scadamessupport.intent.ticketeventfilter";
	
	/**
	 * EventId and TicketId here hold the same text as NOTIFICATION_EXT_EVENTID and
	 * NOTIFICATION_EXT_TICKETID, so either constant reads the same extra.
	 */
	public static final String NOTIFICATION_INT_EVENTID = "EventId";
	public static final String NOTIFICATION_INT_TICKETID = "TicketId";
	public static final String NOTIFICATION_INT_NEWS_FILTER = "NOTE_News_FILTER";
	public static final String NOTIFICATION_INT_NEWS_CURSOR = "NOTE_News_CURSOR";
	
	// Notification externals
	public static final String NOTIFICATION_EXT_EVENTID = "EventId";
	/**
	 * Keys read from the push payload; their values must match the field names the sending server
	 * uses.
	 */
	public static final String NOTIFICATION_EXT_TICKETID = "TicketId";
	public static final String NOTIFICATION_EXT_TICKETTITLE = "TicketTitle";
	public static final String NOTIFICATION_EXT_TICKETBODY = "TicketBody";

	public static final String NOTIFICATION_EXT_NEWSID = "NewsId";
	/**
	 * The news title key is "Alert", the same extra that GCMIntentService logs for every message.
	 */
	public static final String NOTIFICATION_EXT_NEWSTITLE = "Alert";
	public static final String NOTIFICATION_EXT_NEWSBODY = "NewsBody";

	// Server Connection Flags
	public static final int FLAG_SERVER_OUTOFSUPPORT = 0;
	/**
	 * Server flags 0, 1 and 2 are distinct, so a single int can report which connection failure
	 * occurred.
	 */
	public static final int FLAG_SERVER_LOGINFAILED = 1;
	public static final int FLAG_SERVER_UNREACHABLE = 2;

	// Android Specifics
	public static final String DEVICE_SOURCE = "2";	

	// Global Encryption/Descryption Key
	public static final String APP_SECRET_KEY = "YOUR_APP_SECRET_KEY";
	
	// GCM sender id
	public static final String GOOGLE_API_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// RESTServiceConstants
	public static final String PRODUCTVERSIONFILENAME = "products.json";
	/**
	 * These are bare file names with no directory; the code that opens them decides the location.
	 */
	public static final String ADDITIONALSETTINGSFILENAME = "additionalsettings.json";
	public static final String READSTATUSFILENAME = "eventreadstatus.json";
	
	
	// REST Properties for Product List
	public static final String CASEMANAGER_PROPERTYNAME = "property_name";
	public static final String CASEMANAGER_PROPERTYVALUE = "value";
	/**
	 * Written as an ISO-8601 local date-time with milliseconds and no zone offset, so any parser
	 * reading it must accept that pattern.
	 */
	public static final String CASEMANAGER_MAX_PASTDATE = "2010-01-01T00:00:00.000";
	
	// RESTEventReadStatusIds
	public static final String EVENTREADSTATUS_EVENTID = "EventId";
	/**
	 * The read-status field names reuse "EventId" and "IsRead", the same text as
	 * CASEMANAGER_EVENT_ID and CASEMANAGER_EVENT_ISREAD.
	 */
	public static final String EVENTREADSTATUS_ISREAD = "IsRead";
	public static final String EVENTREADSTATUS_MODIFIEDDATE = "ModifiedDate";		
		
	// Servicesync constants;
	public static final String SERVICE_SYNC_USEMINIMUMDATE = "SERVICE_SYNC_USEMINIMUMDATE";

	// Intent Bundle Keys
	public static final String BUNDLE_KEY_SEARCHTYPE = "SearchUrl";
	/**
	 * BUNDLE_KEY_SEARCHTYPE above holds "SearchUrl" rather than its own name, while the keys from
	 * here down equal their names, so none of the values collide.
	 */
	public static final String BUNDLE_KEY_SEARCHTEXT = "BUNDLE_KEY_SEARCHTEXT";
	public static final String BUNDLE_KEY_INTENTBUNDLEEXTRAS = "BUNDLE_KEY_INTENTBUNDLEEXTRAS";
	public static final String BUNDLE_KEY_SEARCHURL = "BUNDLE_KEY_SEARCHURL";
	/**
	 * The ticket id, news id and ticket event id keys are the ones the push service writes into
	 * the splash intent's extras.
	 */
	public static final String BUNDLE_KEY_TICKETID = "BUNDLE_KEY_TICKETID";
	public static final String BUNDLE_KEY_NEWSID = "BUNDLE_KEY_NEWSID";
	public static final String BUNDLE_KEY_TICKETEVENTID = "BUNDLE_KEY_TICKETEVENTID";
	public static final String BUNDLE_KEY_SELECTED_FILTER = "BUNDLE_KEY_SELECTED_FILTER";
	public static final String BUNDLE_KEY_SELECTED_CURSORPOSITION = "BUNDLE_KEY_SELECTED_CURSORPOSITION";
	public static final String BUNDLE_KEY_SELECTION_POSITION = "BUNDLE_KEY_SELECTION_POSITION";
	public static final String BUNDLE_KEY_NEWSFILTER = "BUNDLE_KEY_NEWSFILTER";
	public static final String BUNDLE_KEY_TICKETSFILTER = "BUNDLE_KEY_TICKETSFILTER";
	public static final String BUNDLE_KEY_TICKETEVENTFILTER = "BUNDLE_KEY_TICKETEVENTFILTER";
	public static final String BUNDLE_KEY_TICKETEVENTDETAILITEMS = "BUNDLE_KEY_TICKETEVENTDETAILITEMS";
	public static final String BUNDLE_KEY_FILTER = "BUNDLE_KEY_FILTER";
	public static final String BUNDLE_KEY_SEARCHITEMS = "BUNDLE_KEY_SEARCHITEMS";
	public static final String BUNDLE_KEY_TICKETEVENT_IDS = "BUNDLE_KEY_TICKETEVENT_IDS";
	public static final String BUNDLE_KEY_KB_URL = "BUNDLE_KEY_KB_URL";
	public static final String BUNDLE_KEY_KB_TITLE = "BUNDLE_KEY_KB_TITLE";
	public static final String BUNDLE_KEY_PARCELABLES = "BUNDLE_KEY_PARCELABLES";
	
	
	// Caching keys
	public static final String BUNDLE_SESSION_SEARCHTEXT = "BUNDLE_SESSION_SEARCHTEXT";
	/**
	 * The value leaves out SEARCH and reads BUNDLE_SESSION_SELECTIONPOSITION, so look it up
	 * through the constant, not by its name.
	 */
	public static final String BUNDLE_SESSION_SEARCHSELECTIONPOSITION = "BUNDLE_SESSION_SELECTIONPOSITION";
	public static final String BUNDLE_SESSION_TICKETFILTER = "BUNDLE_SESSION_TICKETFILTER";
	public static final String BUNDLE_SESSION_NEWSFILTER = "BUNDLE_SESSION_NEWSFILTER";
	public static final String BUNDLE_SESSION_TICKEID = "BUNDLE_SESSION_TICKEID";
	public static final String BUNDLE_SESSION_NEWSID = "BUNDLE_SESSION_NEWSID";
	public static final String BUNDLE_SESSION_TICKETEVENTFILTER = "BUNDLE_SESSION_TICKETEVENTFILTER";
	public static final String BUNDLE_SESSION_TICKETEVENTID = "BUNDLE_SESSION_TICKETEVENTID";
	

	// Local UI Colors
	public static final String SE_COLOR_LIGHT_GRAY = "0x9FA0A4";
	/**
	 * Each colour is "0x" plus six hex digits with no alpha byte; Integer.decode accepts this
	 * form, but the int it gives has alpha 0, so an opaque ARGB value needs 0xFF000000 added.
	 * Color.parseColor expects a leading '#' instead.
	 */
	public static final String SE_COLOR_DARK_GRAY = "0x626469";
	public static final String SE_COLOR_SUNFLOWER_YELLOW = "0xFFD100";
	public static final String SE_COLOR_HONEYSUCKLE_ORANGE = "0xE47F00";
	public static final String SE_COLOR_LADYFERN_GREEN = "0x4FA600";
	public static final String SE_COLOR_SPRUCE_GREEN = "0x009530";
	public static final String SE_COLOR_SEEDING_GREEN = "0x87D300";
	public static final String SE_COLOR_FUSHSIA_RED = "0xB10043";
	public static final String SE_COLOR_SKY_BLUE = "0x42B4E6";
	
	// UI DATABASE SPECIFIC
	public static final String SQL_INSERT_OR_REPLACE = "SQL_INSERT_OR_REPLACE";
	/**
	 * Both SQL keys hold their own names as values, not SQL text.
	 */
	public static final String SQL_SUPPRESS_NOTIFY_DATA_CHANGE = "SQL_SUPPRESS_NOTIFY_DATA_CHANGE";

	
	// Restful Services
	public static final String CaseManagerApiBaseURLString = "https://www.casemanager.example/mobile/api/";
	
	// Datatypes
	public static final String CASEMANAGER_EVENT_ID = "EventId";
	/**
	 * CASEMANAGER_EVENT_TICKETID holds "TicketId", the same text as CASEMANAGER_TICKET_ID, so
	 * events and tickets use one field name for the ticket id.
	 */
	public static final String CASEMANAGER_EVENT_SUBJECT = "EventSubject";
	public static final String CASEMANAGER_EVENT_ISREAD = "IsRead";
	
	public static final String CASEMANAGER_EVENT_ISPRIVATE = "IsPrivate";
	public static final String CASEMANAGER_EVENT_ISDELETED = "IsEventDeleted";
	
	public static final String CASEMANAGER_EVENT_TICKETID = "TicketId";
	public static final String CASEMANAGER_EVENT_CREATEDATE = "EventCreateDate";
	public static final String CASEMANAGER_EVENT_MODIFIEDDATE = "EventModifiedDate";	
	public static final String CASEMANAGER_EVENT_FROM = "From";
	public static final String CASEMANAGER_EVENT_TO = "To";	
	public static final String CASEMANAGER_EVENT_COMMUNICATIONTYPE = "CommunicationMethod";
	
	/**
	 * The detail id is "EventID" with a capital D and differs in case from CASEMANAGER_EVENT_ID,
	 * so a case-sensitive lookup must use this exact spelling.
	 */
	public static final String CASEMANAGER_EVENTDETAIL_ID = "EventID";
	public static final String CASEMANAGER_EVENTDETAIL_DETAILS = "Body";
	
	public static final String CASEMANAGER_TICKET_ID = "TicketId";
	public static final String CASEMANAGER_TICKET_SUBJECT = "TicketSubject";
	public static final String CASEMANAGER_TICKET_CREATEDATE = "TicketCreateDate";
	public static final String CASEMANAGER_TICKET_MODIFIEDDATE = "TicketModifiedDate";
	public static final String CASEMANAGER_TICKET_CASEOWNER = "CaseOwner";
	public static final String CASEMANAGER_TICKET_CONTACTID = "ContactId";
	public static final String CASEMANAGER_TICKET_CONTACTNAME = "ContactName";
	public static final String CASEMANAGER_TICKET_EMAIL = "Email";
	public static final String CASEMANAGER_TICKET_PRODUCT = "Product";
	public static final String CASEMANAGER_TICKET_VERSION = "Version";
	public static final String CASEMANAGER_TICKET_PHONE = "Phone";
	
	/**
	 * The ticket's deleted flag is "TicketIsDeleted", which is distinct from the event's
	 * "IsEventDeleted".
	 */
	public static final String CASEMANAGER_TICKET_SITEID = "SiteId";
	public static final String CASEMANAGER_TICKET_SITENAME = "SiteName";
	public static final String CASEMANAGER_TICKET_STATUS = "Status";
	public static final String CASEMANAGER_TICKET_ISDELETED = "TicketIsDeleted";
	
	
	// Casemanager News Collection Datatypes
	public static final String NEWS_ENTITY = "News";
	/**
	 * NEWS_ID is plain "Id", unlike the ticket and event ids, and NEWS_ENTITY names the collection
	 * itself.
	 */
	public static final String NEWS_ID = "Id";
	public static final String NEWS_TITLE = "Title";
	public static final String NEWS_SUMMARY = "Summary";
	public static final String NEWS_THUMBNAILURL = "ThumbnailUrl";
	public static final String NEWS_EXPIRYDATE = "ExpiryDate";
	/**
	 * The publish key is "PublishDate", not the constant's name, and it is kept apart from the
	 * expiry date field.
	 */
	public static final String NEWS_PUBLISHEDDATE = "PublishDate";
	
}
