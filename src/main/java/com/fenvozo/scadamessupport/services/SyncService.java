/*
 * Runs one full sync pass on the IntentService worker thread. It reads a day range from the
 * default shared preferences, downloads several server feeds through CaseManagerAPI and saves each
 * raw response to a local file. It then reads those files back and reconciles them with the
 * content provider. Downloading and processing are separate passes, so each process step works
 * from whatever file is on disk, even one left by an earlier run. The static DAYS field carries
 * the range from onHandleIntent into the download requests. Broadcasts announce when news
 * processing and when the whole pass have finished.
 */
package com.fenvozo.scadamessupport.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.api.CaseManagerAPI;
import com.fenvozo.scadamessupport.data.EventReadStatus;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.data.TicketEventDetails;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.providers.SupportAppContentProvider;
import com.fenvozo.scadamessupport.providers.SupportAppContentProviderHelper;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.FileIO;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService delivers queued intents one at a time to onHandleIntent on its single worker
 * thread, so within one service instance a pass never overlaps another.
 */
public class SyncService extends IntentService {

    /**
     * Public and static, and rewritten at the start of every onHandleIntent. downloadTickets,
     * downloadTicketEvents and downloadVisibleTickets read it as the "days" request parameter;
     * downloadTicketEventReadStatus does not. It is a String because the preference value is
     * passed through unchanged.
     */
    public static String DAYS; // Date Range to sync
    public static boolean isComplete = false;

    public static final String PARAM_IN_MSG = "inMsg";
    /**
     * Extra key for the "Done!" payload in both broadcasts this service sends.
     */
    public static final String PARAM_OUT_MSG = "outMsg";

    private static final String TAG = "SyncService";

    /**
     * The name given to super becomes the name of the IntentService worker thread.
     */
    public SyncService() {
        super("SyncService");
    }

    /**
     * Order matters: every download runs before any processing, and processTickets runs before
     * processTicketEvents. Tickets deleted in processTickets therefore no longer count as local,
     * and their events are skipped in processTicketEvents.
     */
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent Fired");

        // Get The Day Setting
        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "14" when the preference is unset; the string goes to the server as is.
        DAYS = sP.getString("sync_frequency", "14");

        // Any extras passed to the service reset the sync range to the default
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.containsKey(GlobalDefinitions.SERVICE_SYNC_USEMINIMUMDATE);
                // Any non-null extras bundle lands here whatever keys it holds. For example, a
                // preference of "30" plus an intent carrying any extra still gives DAYS "14".
                DAYS = "14";
            }
        }



        Log.i(TAG, "Days to Sync => "+DAYS);

        // Download Calls - Code Section
        downloadNews();
        // The tickets, events and read-status downloads take their lastmodifieddate from rows
        // already stored, read before this pass processes anything. The anchor therefore reflects
        // what earlier runs stored.
        downloadTickets();
        downloadTicketEvents();
        downloadTicketEventReadStatus();
        downloadVisibleTickets();
        downloadProducts();
        downloadAdditionalSettings();


        // Process Calls - Code Section
        processNews();
        // processVisibleTickets comes after processTickets and processTicketEvents. It inserts
        // tickets that are still missing, together with their events, and removes local tickets
        // that the server no longer lists.
        processTickets();
        processTicketEvents();
        processEventReadStatus();
        processVisibleTickets();
        processAdditionalSettings();

        // When completed - send message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_PROCESSALL_SYNC_COMPLETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_OUT_MSG, "Done!");
        sendBroadcast(broadcastIntent);

        Log.d(TAG, "SimpleService Done!");
    }

    /**
     * Updates news rows whose id is already stored and inserts the rest, all in one applyBatch.
     * The update operations carry no selection, so which row they change is left to the provider's
     * UPDATE_URI handling. An unparsable or empty news.json does nothing and sends no news
     * broadcast.
     */
    private void processNews(){
        JSONArray jNewsArray = getDownloadedNews();

        //Handle JSON Processing Here!
        if(jNewsArray!=null){
            if(jNewsArray.length()>0){
                // Loaded once before the loop and never refreshed. If a new id appears twice in
                // the download, both copies become inserts.
                ArrayList<String> existingNewsIds = getExistingNewsIds();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                /* Loop thru downloaded NewsObjects and check whether new objects need to be added OR updated existing objects */
                try {
                    for (int i = 0; i < jNewsArray.length(); i++) {
                        JSONObject jNewsItem = jNewsArray.getJSONObject(i);
                        // A missing id throws JSONException, which leaves the loop before
                        // applyBatch, so none of the operations collected so far are applied.
                        String newsId = jNewsItem.getString(GlobalDefinitions.NEWS_ID);

                        // If exists, update - Else Insert records
                        if (existingNewsIds.contains(newsId)){
                            Log.d(TAG, "Updating existing News record: " + newsId);
                            operations.add(ContentProviderOperation.newUpdate(News.UPDATE_URI)
                                    .withValues(SupportAppContentProviderHelper.getNewsContentValuesFromJSONObject(jNewsItem))
                                    .build());
                        }
                        else {
                            ContentProviderOperation cpo = ContentProviderOperation.newInsert(News.INSERT_URI)
                                    .withValues(SupportAppContentProviderHelper.getNewsContentValuesFromJSONObject(jNewsItem))
                                    .build();
                            operations.add(cpo);
                            Log.d(TAG, "Creating new News record: " + newsId);
                        }
                    }

                    /* Apply update operations */
                    getApplicationContext().getContentResolver().applyBatch(SupportAppContentProvider.AUTHORITY, operations);
                    Log.d(TAG, "processNews NewsContentProvider processed");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                if (operations.size() > 0){
                    operations.add(0, ContentProviderOperation.newDelete(News.DELETE_URI).build());
                    Log.d(TAG, "Deleting existing News record");
                }

                // When completed - send message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_PROCESSNEWS_SYNC_COMPLETED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PARAM_OUT_MSG, "Done!");
                sendBroadcast(broadcastIntent);

                Log.d(TAG, "processNews broadcastIntent Fired");
            }
        }
    }

    /**
     * Only touches tickets that already exist locally: they are either deleted or updated.
     * Downloaded tickets that are not stored yet are skipped here and later inserted by
     * processVisibleTickets from the visible-ticket list.
     */
    private void processTickets(){

        JSONArray jTicketsArray = getDownloadedTickets();
        if(jTicketsArray!=null) {
            if(jTicketsArray.length()>0) {
                // Loop through downloaded json tickets and check if operations should be update/delete
                ArrayList<Integer> existingTicketIds = getExistingTicketIds();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                try {
                    for (int i = 0; i < jTicketsArray.length(); i++) {
                        JSONObject jTicketItem = jTicketsArray.getJSONObject(i);
                        // ticketId is boxed, so contains compares it by value against the stored
                        // Integer ids.
                        Integer ticketId = jTicketItem.getInt(GlobalDefinitions.CASEMANAGER_TICKET_ID);
                        if (existingTicketIds.contains(ticketId)) {
                            // Does the JSON ticket need to be deleted?
                            boolean isDeleted = jTicketItem.getBoolean(GlobalDefinitions.CASEMANAGER_TICKET_ISDELETED);
                            // Operations in a batch run in list order. Read status and details go
                            // first because their selection finds event ids through the
                            // ticketevent table. Deleting the events first would leave that
                            // subquery empty, and those rows would stay behind.
                            if (isDeleted) {
                                // The ticket goes with its events and their read status and
                                // details, as in processVisibleTickets.
                                String[] ticketArgs = new String[]{ticketId.toString()};
                                // Each selection has exactly one placeholder, so the same
                                // one-element argument array serves all of them.
                                String eventsOfTicket = "eventid IN (SELECT eventid FROM ticketevent WHERE ticketid = ?)";
                                operations.add(ContentProviderOperation.newDelete(EventReadStatus.DELETE_URI).withSelection(eventsOfTicket, ticketArgs).build());
                                operations.add(ContentProviderOperation.newDelete(TicketEventDetails.DELETE_URI).withSelection(eventsOfTicket, ticketArgs).build());
                                operations.add(ContentProviderOperation.newDelete(TicketEvents.DELETE_URI).withSelection("ticketid = ?", ticketArgs).build());
                                operations.add(ContentProviderOperation.newDelete(Tickets.DELETE_URI)
                                        .withSelection("ticketid = ?", new String[]{ticketId.toString()})
                                        .build());
                            } else {
                                // Like the news updates, this update has no selection; the
                                // provider decides the target row from the values.
                                operations.add(ContentProviderOperation.newUpdate(Tickets.UPDATE_URI)
                                        .withValues(SupportAppContentProviderHelper.getTicketContentValuesFromJSONObject(jTicketItem))
                                        .build());
                            }
                            // Logged for both the delete and the update branch.
                            Log.d(TAG, "Updating existing Ticket record: " + ticketId.toString());
                        } else {
                                /*
                                 * The ticket is new (does not already exist), therefore has to be inserted by downloading the
                                 * ticket details (including it's corresponding ticket events}
                                 * To avoid custom implementations (to be inserted here),
                                 * The " Get visible tickets" method will handle inserts
                                 */
                        }
                    }

                    /* Apply update operations */
                    getApplicationContext().getContentResolver().applyBatch(SupportAppContentProvider.AUTHORITY, operations);
                    Log.d(TAG, "processTickets TicketsContentProvider processed");

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reconciles downloaded events against stored ones, only for tickets stored locally. A visible
     * event that is already stored is updated, a new one is inserted, and a deleted or private one
     * that is stored is deleted. For example, a private event 7 of stored ticket 3 is deleted if
     * row 7 exists, and ignored otherwise.
     */
    private void processTicketEvents(){

        JSONArray jDownloadedTicketEvents = getDownloadedTicketEvents();

        if(jDownloadedTicketEvents !=null) {
            if(jDownloadedTicketEvents.length()>0) {
                // Loop through downloaded json events and check if they exist - if so, update else insert
                ArrayList<Integer> existingEventIds = getExistingEventIds();
                // Read after processTickets has applied its batch, so tickets deleted there are
                // already gone from this list.
                ArrayList<Integer> existingTicketIds = getExistingTicketIds();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                int cUpdates=0, cDeletes=0, cInserts = 0;
                try {
                    for (int i = 0; i < jDownloadedTicketEvents.length(); i++) {
                        JSONObject jTicketEvent = jDownloadedTicketEvents.getJSONObject(i);

                        // Any missing key in an event throws JSONException and abandons the whole
                        // batch, including operations already collected.
                        Integer ticketId = jTicketEvent.getInt(GlobalDefinitions.CASEMANAGER_EVENT_TICKETID);

                        /* Only events of tickets that already exist locally are processed */
                        if (existingTicketIds.contains(ticketId)) {
                            boolean isDeleted = jTicketEvent.getBoolean(GlobalDefinitions.CASEMANAGER_EVENT_ISDELETED);
                            boolean isPrivate = jTicketEvent.getBoolean(GlobalDefinitions.CASEMANAGER_EVENT_ISPRIVATE);
                            Integer eventId = jTicketEvent.getInt(GlobalDefinitions.CASEMANAGER_EVENT_ID);

                            /*
                             * Events that are deleted or private are removed from the application.
                             */
                            if (!isDeleted && !isPrivate){
                                // Existence is checked against the snapshot taken before the loop.
                                // An event id repeated in the download that is not yet stored
                                // therefore produces two inserts.
                                if(existingEventIds.contains(eventId)){

                                    // Update the event if it exists in the local DB
                                    operations.add(ContentProviderOperation.newUpdate(TicketEvents.UPDATE_URI)
                                            .withValues(SupportAppContentProviderHelper.getTicketEventContentValuesFromJSONObject(jTicketEvent))
                                            .build());
                                    cUpdates++;
                                }
                                else {
                                    // If the event doesn't exist, create a new record
                                    operations.add(ContentProviderOperation.newInsert(TicketEvents.INSERT_URI)
                                            .withValues(SupportAppContentProviderHelper.getTicketEventContentValuesFromJSONObject(jTicketEvent))
                                            .build());
                                    cInserts++;
                                }
                            }else{
                                /*
                                 * Delete if it had been marked as IsDeleted by backend,
                                 * or if the event has been marked as private
                                 */
                                if(existingEventIds.contains(eventId)) {
                                    // If the event exists but marked for delete, delete it from the DB
                                    operations.add(ContentProviderOperation.newDelete(TicketEvents.DELETE_URI)
                                            .withSelection("eventid = ?", new String[]{eventId.toString()})
                                            .build());
                                    cDeletes++;
                                }
                            }
                            // The counters accumulate across the loop, so the last of these log
                            // lines shows the totals for the pass.
                            Log.i(TAG, "processTicketEvents Total: Updates" + " [" + cUpdates + "]" + " Deletes" + " [" + cDeletes + "]" + " Inserts" + " [" + cInserts + "]" + " ");
                        }
                    }

                    /* Apply update operations */
                    getApplicationContext().getContentResolver().applyBatch(SupportAppContentProvider.AUTHORITY, operations);
                    Log.d(TAG, "processTicketEvents TicketEventsContentProvider processed (" + operations.size() + ")");

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts every downloaded read-status entry to ContentValues and hands them all to one
     * bulkInsert on TicketEvents.UPDATE_READSTATUS_URI. Whether that inserts or updates rows is up
     * to the provider. A parse error on any entry aborts before bulkInsert, so nothing is written.
     */
    private void processEventReadStatus(){
        JSONArray jEventReadStatusArray = getDownloadedEventReadStatus();
        if(jEventReadStatusArray!=null) {
            if(jEventReadStatusArray.length()>0) {

                /* Array of content values to bulkInsert */
                ArrayList<ContentValues> contentValues = new ArrayList<>();
                try {
                    for (int i = 0; i < jEventReadStatusArray.length(); i++) {
                        JSONObject jEventReadStatusItem = jEventReadStatusArray.getJSONObject(i);

                        contentValues.add(SupportAppContentProviderHelper.getEventReadStatusContentValuesFromJSONObject(jEventReadStatusItem));
                    }

                    Log.d(TAG, "processEventReadStatus TicketEventsContentProvider processing operations");

                    getContentResolver().bulkInsert(
                            TicketEvents.UPDATE_READSTATUS_URI,
                            contentValues.toArray(new ContentValues[contentValues.size()]));

                    Log.d(TAG, "processEventReadStatus TicketEventsContentProvider processed");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Has two phases. First, ticket ids on the visible list but not stored locally are fetched in
     * full and bulk-inserted together with their events. Then every stored ticket missing from the
     * list is deleted along with its events' read status, details and events. Because the visible
     * list is not incremental, being absent from it is what marks a ticket for removal.
     */
    private void processVisibleTickets(){
        ArrayList<Integer> downloadedVisibleTicketIds = getDownloadedVisibleTickets();
        if (downloadedVisibleTicketIds == null) {
            return;
        }
        ArrayList<Integer> existingTicketIds = getExistingTicketIds();
        // Keeps the order of the visible list; an id listed twice there is requested twice.
        ArrayList<Integer> nonExistingTicketIdsArrayList = getNonExistingTicketIds(downloadedVisibleTicketIds, existingTicketIds);

        // Missing tickets are requested in batches of at most 50 ids
        int itemsRemaining = nonExistingTicketIdsArrayList.size();
        int i = 0;
        while (i < nonExistingTicketIdsArrayList.size())
        {
            // Example with 120 missing ids: the slices are 0 to 50, 50 to 100 and 100 to 120, and
            // itemsRemaining goes 120, 70, 20, 0. The subList is copied because the copy is turned
            // into the request array.
            ArrayList<Integer> requestArrayList = new ArrayList<>(nonExistingTicketIdsArrayList.subList(i,i+ Math.min(50,itemsRemaining)));
            itemsRemaining -= requestArrayList.size();

            i = i + requestArrayList.size();
            // fulltickets.json is the hand-off: each batch overwrites it and reads it straight
            // back on the next line.
            downloadFullTicketsByIds(requestArrayList.toArray(new Integer[requestArrayList.size()]));

            JSONObject  downloadedFullTickets = getDownloadedFullTickets();
            if (downloadedFullTickets != null)
            {
                ArrayList<ContentValues> ticketsBulkInserts = new ArrayList<>();
                ArrayList<ContentValues> ticketEventBulkInserts = new ArrayList<>();

                try
                {
                    // Handling Downloaded Tickets
                    JSONArray downloadedTickets = downloadedFullTickets.getJSONArray("Tickets");

                    for (int j = 0; j < downloadedTickets.length(); j++)
                    {
                        JSONObject downloadedTicket = downloadedTickets.getJSONObject(j);
                        Boolean isDeleted = downloadedTicket.getBoolean(GlobalDefinitions.CASEMANAGER_TICKET_ISDELETED);

                        // Deleted tickets are skipped rather than inserted; the Boolean is unboxed
                        // here.
                        if (!isDeleted)
                            ticketsBulkInserts.add(SupportAppContentProviderHelper
                                    .getTicketContentValuesFromJSONObject(downloadedTicket));
                    }

                    // Tickets are inserted before their events, in separate bulkInsert calls.
                    getContentResolver()
                            .bulkInsert(Tickets.INSERT_URI, ticketsBulkInserts
                                      .toArray(new ContentValues[ticketsBulkInserts.size()]));

                    Log.d(TAG, "processVisibleTickets bulkInsert TicketsContentProvider processed");

                    // Handling Downloaded Events
                    JSONArray downloadedTicketEvents = downloadedFullTickets
                                                                   .getJSONArray("TicketEvents");

                    for (int j = 0; j < downloadedTicketEvents.length(); j++)
                    {
                        JSONObject downloadedTicketEvent = downloadedTicketEvents.getJSONObject(j);

                        Boolean isDeleted = downloadedTicketEvent.getBoolean(GlobalDefinitions.CASEMANAGER_EVENT_ISDELETED);
                        Boolean isPrivate = downloadedTicketEvent.getBoolean(GlobalDefinitions.CASEMANAGER_EVENT_ISPRIVATE);
                        // Uses the same visibility rule as processTicketEvents: deleted or private
                        // events are never stored.
                        if (!isDeleted && !isPrivate)
                            ticketEventBulkInserts.add(SupportAppContentProviderHelper
                                    .getTicketEventContentValuesFromJSONObject(downloadedTicketEvent));
                    }

                    getContentResolver()
                            .bulkInsert(TicketEvents.INSERT_URI, ticketEventBulkInserts
                                    .toArray(new ContentValues[ticketEventBulkInserts.size()]));

                    Log.d(TAG, "processVisibleTickets bulkInsert TicketEventsContentProvider processed");

                } catch (JSONException e)
                {
                    Log.e(TAG, "Error Processing Downloaded Full Tickets");
                    e.printStackTrace();
                }
            }
        }

        // Once all downloaded visible tickets were processed (inserted), delete all absent ticketIds
        for (int d = 0; d < existingTicketIds.size(); d++){
            // existingTicketIds was read before the inserts above, so tickets just inserted are
            // never candidates for deletion. Example: stored [3, 5] and visible [5, 8] means 8 is
            // fetched and inserted and 3 is deleted.
            int curTicketId = existingTicketIds.get(d);
            String strCurTicketId = String.valueOf(curTicketId);

            if (!downloadedVisibleTicketIds.contains(curTicketId)){

                // Delete Existing EventContentProviderRelated Data
                Log.d(TAG, "Deleting data related to CSR: " + strCurTicketId);

                // Get ids of Events associated with this Ticket
                ArrayList<Integer> existingEventIdsOfCurTicket = getExistingEventByTicketId(strCurTicketId);
                // These are separate provider calls, not a batch. Read status and details are
                // removed per event before the event rows, and the ticket row is deleted last.
                for (Integer cItem : existingEventIdsOfCurTicket){
                    String strEventId = String.valueOf(cItem);

                    Log.d(TAG, "Deleting EventReadStatus for EventId: " + strEventId);
                    getContentResolver().delete(EventReadStatus.DELETE_URI, "eventid=?", new String[]{strEventId});

                    Log.d(TAG, "Deleting TicketEventDetails for EventId: " + strEventId);
                    getContentResolver().delete(TicketEventDetails.DELETE_URI, "eventid=?", new String[]{strEventId});
                }

                Log.d(TAG, "Deleting TicketEvents for TicketId: " + strCurTicketId);
                getContentResolver().delete(TicketEvents.DELETE_URI, "ticketid=?", new String[]{strCurTicketId});

                Log.d(TAG, "Deleting Tickets with CSR" + strCurTicketId);
                getContentResolver().delete(Tickets.DELETE_URI, "ticketid=?", new String[]{strCurTicketId});
            }
        }

    }

    /**
     * Iterates thru the downloaded additional settings and stores each value
     * in the application SharedPreferences.
     */
    private void processAdditionalSettings() {
        JSONObject downloadedSettings = getDownloadedAdditionalSettings();
        if (downloadedSettings == null) {
            return;
        }

        // JSONObject keys are Strings, which makes this cast hold.
        Iterator<?> iterator = downloadedSettings.keys();
        while(iterator.hasNext()) {
            String aSettingKey = (String) iterator.next();
            Log.i(TAG, "Updated: " + aSettingKey);
            try {
                // Each key gets its own editor and a synchronous commit. Android's
                // JSONObject.getString turns numbers and booleans into strings, so every value is
                // stored as a string. A downloaded key that matches a preference read elsewhere,
                // such as sync_frequency, replaces it, and the next pass uses the new value.
                SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                sharedPreferencesEditor.putString(aSettingKey, downloadedSettings.getString(aSettingKey)).commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each download method follows the same pattern: call CaseManagerAPI.sharedInstance with the
     * application context, then getSync, then write the body to a file. A null response skips the
     * write, so the matching process step reads whatever that file held before.
     */
    private void downloadNews(){
        Log.i(TAG, "Downloading News...");
        CaseManagerAPI.sharedInstance(getApplicationContext());
        String newsResponseString = CaseManagerAPI.getSync("sync/GetMobileNewsFeed", null);
        if (newsResponseString!=null) {
            FileIO.WriteToFile("news.json", newsResponseString, getApplicationContext());
        }
        Log.i(TAG, "Downloading News Completed!");
    }

    private void downloadProducts(){
        Log.i(TAG, "Downloading Products...");
        CaseManagerAPI.sharedInstance(getApplicationContext());
        // The products file is written here, but nothing in this class reads it back.
        String prodsResponseString = CaseManagerAPI.getSync("sync/getproducts", null);
        if (prodsResponseString!=null) {
            FileIO.WriteToFile(GlobalDefinitions.PRODUCTVERSIONFILENAME, prodsResponseString, getApplicationContext());
        }
        Log.i(TAG, "Downloading Products Completed!");
    }

    private void downloadAdditionalSettings() {
        Log.i(TAG, "Downloading Settings...");
        CaseManagerAPI.sharedInstance(getApplicationContext());
        String addSettingsResponseString = CaseManagerAPI.getSync("sync/getappsettings", null);
        if (addSettingsResponseString!=null) {
            FileIO.WriteToFile(GlobalDefinitions.ADDITIONALSETTINGSFILENAME, addSettingsResponseString, getApplicationContext());
        }
        Log.i(TAG, "Downloading Settings Completed!");
    }

    private void downloadTickets(){
        Log.i(TAG, "Downloading Tickets...");

        // The newest modified date among stored tickets is taken from the provider, so the request
        // asks only for changes since then, within DAYS.
        String strMostRecentLastModifiedDate = CaseManagerHelper.getRecentModifiedDateString(SyncService.this, Tickets.MOSTRECENT_URI, Tickets.TICKET_MAX_RECENTMODIFIED);
        Log.d(TAG, "Ticket LastModifiedDate: " + strMostRecentLastModifiedDate);

        RequestParams params = new RequestParams();
        params.put("lastmodifieddate", strMostRecentLastModifiedDate);
        params.put("days", DAYS);

        CaseManagerAPI.sharedInstance(getApplicationContext());
        String ticketResponseString = CaseManagerAPI.getSync("sync/GetTickets", params);

        Log.d(TAG, "Ticket Response: " + ticketResponseString);
        if (ticketResponseString!=null) {
            FileIO.WriteToFile("tickets.json", ticketResponseString, getApplicationContext());
        }

        Log.i(TAG, "Downloading Tickets Completed!");
    }

    private void downloadTicketEvents(){
        Log.i(TAG, "Downloading TicketEvents...");

        String strMostRecentLastModifiedDate = CaseManagerHelper.getRecentModifiedDateString(SyncService.this, TicketEvents.MOSTRECENT_URI, TicketEvents.TICKETEVENT_MAX_RECENTMODIFIED);
        Log.d(TAG, "TicketEvent LastModifiedDate: " + strMostRecentLastModifiedDate);

        RequestParams params = new RequestParams();
        params.put("lastmodifieddate", strMostRecentLastModifiedDate);
        params.put("days", DAYS);

        CaseManagerAPI.sharedInstance(getApplicationContext());
        String ticketResponseString = CaseManagerAPI.getSync("sync/GetTicketEvents", params);
        if (ticketResponseString!=null) {
            FileIO.WriteToFile("ticketevents.json", ticketResponseString, getApplicationContext());
        }
        Log.i(TAG, "Downloading TicketEvents Completed!");
    }

    private void downloadTicketEventReadStatus(){
        Log.i(TAG, "Downloading EventReadStatus...");

        String strMostRecentLastModifiedDate = CaseManagerHelper.getRecentModifiedDateString(SyncService.this, EventReadStatus.MOSTRECENT_URI, EventReadStatus.EVENTREADSTATUS_MAX_RECENTMODIFIED);
        Log.d(TAG, "EventReadStatus LastModifiedDate: " + strMostRecentLastModifiedDate);

        RequestParams params = new RequestParams();
        // Only lastmodifieddate is sent for read status; the DAYS range is not applied to this
        // feed.
        params.put("lastmodifieddate", strMostRecentLastModifiedDate);

        CaseManagerAPI.sharedInstance(getApplicationContext());
        String ticketResponseString = CaseManagerAPI.getSync("sync/GetEventReadStatus", params);
        if (ticketResponseString!=null) {
            FileIO.WriteToFile(GlobalDefinitions.READSTATUSFILENAME, ticketResponseString, getApplicationContext());
        }
        Log.i(TAG, "Downloading Event ReadStatus Completed!");
    }

    private void downloadVisibleTickets(){
        Log.i(TAG, "Downloading Visible Tickets...");

        RequestParams params = new RequestParams();
        // Only the day range is sent, so the response is the full list of visible ticket ids, not
        // the changes.
        params.put("days", DAYS);

        CaseManagerAPI.sharedInstance(getApplicationContext());
        String ticketResponseString = CaseManagerAPI.getSync("sync/GetVisibleTickets", params);
        if (ticketResponseString!=null) {
            FileIO.WriteToFile("visibletickets.json", ticketResponseString, getApplicationContext());
        }
        Log.i(TAG, "Downloading Visible Tickets Completed!");
    }

    /**
     * Sends the ids as a list parameter. The comma-joined string exists only for the log line.
     */
    private void downloadFullTicketsByIds(Integer[] tickets) {

        StringBuilder strBuilderTicketId = new StringBuilder();
        ArrayList<String> ticketIdArrayList = new ArrayList<>();
        RequestParams params = new RequestParams();
        for (int i=0; i < tickets.length; i++){
            ticketIdArrayList.add(tickets[i].toString());
            strBuilderTicketId.append(tickets[i].toString());
            strBuilderTicketId.append(", ");

        }
        params.put("ids", ticketIdArrayList);

        String strTicketIds = strBuilderTicketId.toString();
        // Strips the trailing ", " separator. For example, ids [4, 9] build "4, 9, " and log "4,
        // 9". An empty array builds "", which fails the length check and is left alone.
        if (strTicketIds.length()>2) {
            strTicketIds = strTicketIds.substring(0, strTicketIds.length()-2);
        }
        Log.i(TAG, "Downloading FulTicketsByIds: [" + strTicketIds + "]");

        CaseManagerAPI.sharedInstance(getApplicationContext());
        String ticketResponseString = CaseManagerAPI.getSync("sync/GetFullTicketsByIds", params);
        if (ticketResponseString!=null) {
            FileIO.WriteToFile("fulltickets.json", ticketResponseString, getApplicationContext());
        }

        Log.i(TAG, "Downloading FulTicketsByIds Completed!");
    }

    /**
     * Returns null when the content is not a JSON array, and processNews then does nothing.
     */
    private JSONArray getDownloadedNews(){
        String strNews = FileIO.ReadFile("news.json", getApplicationContext());
        JSONArray result = null;
        try {
            result = new JSONArray(strNews);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the stored news ids as strings; a null cursor gives an empty list. The cursor is
     * closed after reading.
     */
    private ArrayList<String> getExistingNewsIds(){
        ArrayList<String> result = new ArrayList<>();
        Cursor c = getContentResolver().query(News.CONTENT_URI, new String[] {News.NEWS_ID}, null, null, null);
        if (c != null){
            while(c.moveToNext()){
                int columnIndex = c.getColumnIndex(News.NEWS_ID);
                result.add(c.getString(columnIndex));
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns null when tickets.json does not parse as an array, and processTickets then skips the
     * pass.
     */
    private JSONArray getDownloadedTickets(){
        String strTickets = FileIO.ReadFile("tickets.json", getApplicationContext());
        JSONArray result = null;
        try {
            result = new JSONArray(strTickets);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the file content is not a JSON array. processVisibleTickets then keeps the
     * stored tickets as they are.
     */
    private ArrayList<Integer> getDownloadedVisibleTickets() {
        String strVisibleTickets = FileIO.ReadFile("visibletickets.json", getApplicationContext());
        ArrayList<Integer> result = new ArrayList<>();

        try {
            JSONArray jArray = new JSONArray(strVisibleTickets);
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    int ticketid = Integer.parseInt(jArray.getString(i));
                    result.add(ticketid);
                } catch (NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Returns all stored ticket ids; a null cursor gives an empty list rather than null.
     */
    private ArrayList<Integer> getExistingTicketIds(){
        ArrayList<Integer> result = new ArrayList<>();
        Cursor c = getContentResolver().query(Tickets.CONTENT_URI, new String[] {Tickets.TICKET_ID}, null, null, null);
        if (c != null){
            while(c.moveToNext()){
                int columnIndex = c.getColumnIndex(Tickets.TICKET_ID);
                result.add(c.getInt(columnIndex));
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns the event ids stored for one ticket, with the id bound as the selection argument.
     */
    private ArrayList<Integer> getExistingEventByTicketId(String ticketid){
        ArrayList<Integer> result = new ArrayList<>();
        Cursor c = getContentResolver().query(TicketEvents.CONTENT_URI, new String[] {TicketEvents.TICKETEVENT_ID}, "ticketid=?", new String[] {ticketid}, null);
        if (c != null){
            while(c.moveToNext()){
                int columnIndex = c.getColumnIndex(TicketEvents.TICKETEVENT_ID);
                result.add(c.getInt(columnIndex));
            }
            c.close();
        }
        return result;

    }

    /**
     * Keeps every downloaded id not present locally, in download order. Each contains check scans
     * the whole existing list.
     */
    private ArrayList<Integer> getNonExistingTicketIds(ArrayList<Integer> downloadedTicketIds, ArrayList<Integer> existingTicketIds){
        ArrayList<Integer> nonexistingTicketId = new ArrayList<>();
        for (int i=0; i < downloadedTicketIds.size(); i++){
            Integer downloadedTicketId = downloadedTicketIds.get(i);
            if (!existingTicketIds.contains(downloadedTicketId)){
                nonexistingTicketId.add(downloadedTicketId);
            }
        }
        return nonexistingTicketId;
    }

    /**
     * Returns null on a parse failure, and processTicketEvents then does nothing.
     */
    private JSONArray getDownloadedTicketEvents() {
        String strTicketEvents = FileIO.ReadFile("ticketevents.json", getApplicationContext());
        JSONArray result = null;
        try {
            result = new JSONArray(strTicketEvents);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns every stored event id across all tickets; a null cursor gives an empty list.
     */
    private ArrayList<Integer> getExistingEventIds(){
        ArrayList<Integer> result = new ArrayList<>();
        Cursor c = getContentResolver().query(TicketEvents.CONTENT_URI, new String[] {TicketEvents.TICKETEVENT_ID}, null, null, null);
        if (c != null){
            while(c.moveToNext()){
                int columnIndex = c.getColumnIndex(TicketEvents.TICKETEVENT_ID);
                result.add(c.getInt(columnIndex));
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns null when the file is not a JSON object, and processVisibleTickets then skips that
     * batch.
     */
    private JSONObject getDownloadedFullTickets() {
        String strFullTickets = FileIO.ReadFile("fulltickets.json", getApplicationContext());
        JSONObject jObject = null;

        try {
            jObject = new JSONObject(strFullTickets);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Returns null when the settings file does not parse, and processAdditionalSettings then
     * returns without touching preferences.
     */
    private JSONObject getDownloadedAdditionalSettings() {
        String strAdditionalSettings = FileIO.ReadFile(GlobalDefinitions.ADDITIONALSETTINGSFILENAME, getApplicationContext());
        JSONObject jObject = null;

        try {
            jObject = new JSONObject(strAdditionalSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Returns null on a parse failure, and processEventReadStatus then skips the bulk insert.
     */
    private JSONArray getDownloadedEventReadStatus() {
        String strEventReadStatus = FileIO.ReadFile(GlobalDefinitions.READSTATUSFILENAME, getApplicationContext());
        JSONArray result = null;
        try {
            result = new JSONArray(strEventReadStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
