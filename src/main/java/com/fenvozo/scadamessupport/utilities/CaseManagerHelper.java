/*
 * Static helpers shared by the support app's screens and services. They cover date formatting,
 * connectivity checks that also broadcast network state, and read-status changes applied to the
 * local content provider and posted to the server. They also cover login and sync orchestration,
 * stored credentials and list positions in default shared preferences, confirmation dialogs, and
 * list and menu tweaks. Process-wide state lives in static fields: the lazily built image loader
 * pieces, the logged-in and in-support flags, and one shared details bundle. performSync ties most
 * of it together: it checks the network, reuses the logged-in flag or logs in again with the
 * stored credentials, refreshes the flags from the response, then starts SyncService.
 */
package com.fenvozo.scadamessupport.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.cache.LruBitmapCache;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.LoginViewActivity;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.SplashActivity;
import com.fenvozo.scadamessupport.api.AuthenticateLoginHandler;
import com.fenvozo.scadamessupport.api.AuthenticationHandlerCompletionTasks;
import com.fenvozo.scadamessupport.api.CaseManagerAPI;
import com.fenvozo.scadamessupport.data.EventReadStatus;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.data.TicketEventDetails;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.providers.SupportAppContentProvider;
import com.fenvozo.scadamessupport.search.SearchFragment;
import com.fenvozo.scadamessupport.services.SyncService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseManagerHelper {

    private final static String TAG = "CaseManagerHelper";
    /**
     * Width and height handed to the tag factory for both the thumbnail and its preview image.
     */
    private final static int THUMB_IMAGE_SIZE = 40;
    /**
     * Created once by getImageManager and kept for the life of the process, built from the context
     * of the first caller.
     */
    private static ImageManager imageManager;
    private static ImageTagFactory imageTagFactory;
    /**
     * Starts false, becomes true only after a login response with Login == 1 in performSync, and
     * is cleared by performLogout and appExitCleanUp; while false, performSync logs in again
     * before syncing.
     */
    private static boolean mIsUserLoggedIn = false;
    /**
     * Starts true, so isUserInSupportWithMessage passes until a successful login sets it from the
     * response's "Support" field.
     */
    private static boolean mIsUserInSupport = true;
    /**
     * One shared bundle for the details screen; the store and clear methods refill this same
     * instance instead of replacing it, so a reference obtained from
     * getStoredDetailsFragmentBundle sees later stores and clears.
     */
    private static Bundle _storedBundle;

    /**
     * Builds the image manager only on the first call; later calls ignore their context. The
     * loader disconnects after each request, caches bitmaps in an LRU cache, waits up to 30000 ms
     * to connect and to read, and runs without async tasks.
     */
    public final static ImageManager getImageManager(Context context) {

        if (imageManager == null) {
            LoaderSettings.SettingsBuilder settingsBuilder = new LoaderSettings.SettingsBuilder();
            settingsBuilder.withDisconnectOnEveryCall(true);
            settingsBuilder.withCacheManager(new LruBitmapCache(context));
            settingsBuilder.withReadTimeout(30000);
            settingsBuilder.withConnectionTimeout(30000);
            settingsBuilder.withAsyncTasks(false);
            LoaderSettings loaderSettings = settingsBuilder.build(context);
            imageManager = new ImageManager(context, loaderSettings);
        }

        return imageManager;
    }

    /**
     * Built once: 40 by 40 tags that show the launcher icon while loading and on error, save
     * thumbnails, and use a preview image of the same size.
     */
    public final static ImageTagFactory getImageTagFactory() {

        if (imageTagFactory == null) {
            imageTagFactory = ImageTagFactory.newInstance(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE, R.drawable.ic_launcher);
            imageTagFactory.setErrorImageId(R.drawable.ic_launcher);
            imageTagFactory.setSaveThumbnail(true);
            imageTagFactory.usePreviewImage(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE, true);
        }

        return imageTagFactory;
    }

    public static String formatDateTime(Context context, String timeToFormat) {

        return formatDateTime(context, timeToFormat, true);
    }

    public static String formatDate(Context context, String timeToFormat) {

        return formatDateTime(context, timeToFormat, false);
    }

    /**
     * Pads the timestamp to the 23-character "yyyy-MM-dd'T'HH:mm:ss.SSS" shape, parses it in the
     * default zone, then adds that zone's offset before formatting, so the text is shown as UTC
     * moved to local time. Example at +2 hours: "...T10:00:00" (19 chars) becomes
     * "...T10:00:00.000", parses, gains two hours and is displayed as "12:00 PM" after the date.
     * Null or unparseable input returns "".
     */
    public static String formatDateTime(Context context, String timeToFormat, boolean includeTime) {

        String finalDateTime = "";
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Date date = null;

        // A 19-character value gets "." and then zeros; values of 20 to 22 characters get zeros
        // only, until the length is 23. Longer values are left as they are.
        while (timeToFormat != null && timeToFormat.length() < 23) // make it same format as iso8601
                                           // Format
        {
            if (timeToFormat.length() == 19)
                timeToFormat += ".";
            else
                timeToFormat += "0";
        }

        if (timeToFormat != null) {
            try {
                date = iso8601Format.parse(timeToFormat);
            } catch (ParseException e) {
                Log.i(TAG, "Error in parsing " + timeToFormat);
                e.printStackTrace();
            }

            if (date != null) {
                long when = date.getTime();
                SimpleDateFormat displayDateFormat;
                if (includeTime) {
                    displayDateFormat = new SimpleDateFormat("dd MMM yyyy   h:mm a");
                } else {
                    displayDateFormat = new SimpleDateFormat("dd MMM yyyy");
                }

                // getOffset(when) is taken at the parsed instant, so any daylight saving in effect
                // at that moment is included.
                finalDateTime = displayDateFormat.format(when + TimeZone.getDefault().getOffset(when));

            }
        }

        return finalDateTime;
    }

    /**
     * Shows emptyText for null or empty text, and "Blank" whenever the resolved text is the
     * literal string "null", including when emptyText itself is "null".
     */
    public static void FillTextView(TextView view, String text, String emptyText) {

        String sText = wrapTextWithNullPlaceholder(text, emptyText);
        if (TextUtils.equals("null", sText))
            sText = "Blank";
        view.setText(sText);

    }

    public static String wrapTextWithNullPlaceholder(String inputText, String nullPlaceHolder) {

        // Only null and zero-length text fall back to the placeholder; whitespace-only text is
        // returned unchanged.
        if (inputText == null || TextUtils.isEmpty(inputText))
            return nullPlaceHolder;
        return inputText;
    }

    /**
     * Same test as HasInternet, plus a short toast when offline; the broadcasts sent by
     * HasInternet still go out either way.
     */
    public static boolean HasInternetWithMessage(Context context) {

        boolean hasInternet = true;

        if (HasInternet(context)) {
            hasInternet = true;
        } else {
            Toast.makeText(context, "This action can only be performed when network is available. Please try again later.",
                    Toast.LENGTH_SHORT).show();
            hasInternet = false;
        }
        return hasInternet;
    }

    /**
     * Walks every network the ConnectivityManager reports and returns true at the first one in
     * CONNECTED state. Every call also broadcasts either network-restored or network-problem, so
     * callers that only test connectivity still notify listeners each time.
     */
    public static boolean HasInternet(Context context) {
        // Mhmm, getting reference to an instance of ConnectivityManager
        // to check if network A V A I L A B L E
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        // Network Restored notification (when Network is available)
                        broadcastIntent(context, GlobalDefinitions.NOTIFICATION_BROADCAST_NETWORK_RESTORED, null, false);
                        return true;
                    }
                }
            }
        }
        // Network Failure notification
        broadcastIntent(context, GlobalDefinitions.NOTIFICATION_BROADCAST_NETWORK_PROBLEM, null, false);
        return false;
    }

    /*
     * Marks the READ flag of news items on the server
     */
    public static void markNewsReadStatusSync(Context appContext, ArrayList<String> newsIds, String status) {

        try {

            JSONArray jsonArrayObj = new JSONArray();
            // Each id becomes {"NewsId": id, "IsRead": status}, with status sent exactly as given;
            // an empty list still posts an empty collection.
            for (String anEventIdString : newsIds) {
                JSONObject j = new JSONObject();

                j.put("NewsId", anEventIdString);
                j.put("IsRead", status);

                jsonArrayObj.put(j);
            }

            markReadStatusSync(appContext, "News/MarkNews", jsonArrayObj);

        } catch (JSONException e) {

            e.printStackTrace();

        }
    }

    /*
     * Marks the READ flag of events on the server
     */
    public static void markEventsReadStatusSync(Context appContext, ArrayList<String> eventIds, String status) {

        try {

            JSONArray jsonArrayObj = new JSONArray();
            // Same shape as the news payload, but keyed by the GlobalDefinitions event-id and
            // is-read names.
            for (String anEventIdString : eventIds) {
                JSONObject j = new JSONObject();

                j.put(GlobalDefinitions.EVENTREADSTATUS_EVENTID, anEventIdString);
                j.put(GlobalDefinitions.EVENTREADSTATUS_ISREAD, status);

                jsonArrayObj.put(j);
            }

            markReadStatusSync(appContext, "Events/MarkEvents", jsonArrayObj);
        } catch (JSONException e) {

            e.printStackTrace();

        }
    }

    /**
     * Wraps the array as {"Collection": [...]} and posts it through CaseManagerAPI, calling
     * sharedInstance with the context first as the other requests here do. The post is
     * asynchronous and its result is only logged, so callers never learn whether the server
     * accepted the change. A JSONException while building the body ends the method with nothing
     * sent.
     */
    public static void markReadStatusSync(final Context appContext, String urlPath, JSONArray jsonArrayObj) {

        try {

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("Collection", jsonArrayObj);

            Log.i(TAG, "markReadStatusSync URL: " + urlPath + " Params: " + jsonParams.toString());

            CaseManagerAPI.sharedInstance(appContext);
            CaseManagerAPI.postJSON(urlPath, jsonParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String response) {

                    Log.d(TAG, "Succeeded: " + response);
                }

                @Override
                public void onFailure(Throwable e, String response) {

                    Log.d(TAG, "Failed: " + e + " " + response);
                }
            });

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    /**
     * Both the event id and the ISREAD value are read from updateValues, so both keys must be
     * present. The asynchronous server post is queued first, then the local row is updated through
     * UPDATE_READSTATUS_URI and the provider's row count is returned; the local update does not
     * wait for the server.
     */
    public static int updateReadStatus(Context appContext, ContentValues updateValues) {

        String eventId = updateValues.getAsString(TicketEvents.TICKETEVENT_ID);
        Log.i(TAG, "updateReadStatus: " + eventId);
        ArrayList<String> eventIdsArrayList = new ArrayList<String>();
        eventIdsArrayList.add(eventId);
        markEventsReadStatusSync(appContext, eventIdsArrayList, updateValues.getAsString(TicketEvents.TICKETEVENT_ISREAD));
        return appContext.getContentResolver().update(TicketEvents.UPDATE_READSTATUS_URI, updateValues, null, null);
    }

    /**
     * Builds one provider update per id, all carrying the same MARKASREAD or MARKASUNREAD value,
     * and applies them as one batch on the app's authority. The server is told only after the
     * batch succeeds; if applyBatch throws, nothing is posted. Example: three ids that each match
     * one row give results 1, 1, 1 and a return of 3.
     */
    public static int updateReadStatus(Context appContext, ArrayList<String> eventIds, boolean status) {

        try {
            String statusString = "";
            if (status) {
                statusString = TicketEvents.MARKASREAD;
            } else {
                statusString = TicketEvents.MARKASUNREAD;
            }

            ArrayList<ContentProviderOperation> toBePerformedUpdates = new ArrayList<ContentProviderOperation>();

            for (String anEventIdString : eventIds) {

                ContentValues updateValues = new ContentValues();
                updateValues.put(TicketEvents.TICKETEVENT_ISREAD, statusString);
                updateValues.put(TicketEvents.TICKETEVENT_ID, anEventIdString);

                Log.i(TAG, "updateReadStatus: " + anEventIdString);

                toBePerformedUpdates.add(ContentProviderOperation.newUpdate(TicketEvents.UPDATE_READSTATUS_URI).withValues(updateValues).build());
            }

            // Returns the rows updated, as the single-event overload does; 0 when the batch fails
            int count = 0;
            for (ContentProviderResult result : appContext.getContentResolver().applyBatch(SupportAppContentProvider.AUTHORITY, toBePerformedUpdates)) {
                count += result.count;
            }
            markEventsReadStatusSync(appContext, eventIds, statusString);
            return count;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean isUserLoggedIn() {

        return CaseManagerHelper.mIsUserLoggedIn;
    }

    public static void setIsUserLoggedIn(boolean status) {

        CaseManagerHelper.mIsUserLoggedIn = status;
    }

    public static boolean isUserInSupport() {

        return CaseManagerHelper.mIsUserInSupport;
    }

    /**
     * Shows the out-of-support prompt as a long toast only when the flag is false, and returns the
     * flag in both cases.
     */
    public static boolean isUserInSupportWithMessage(Context ctx) {

        if (!CaseManagerHelper.mIsUserInSupport) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.message_OUTOFSUPPORTPROMPT), Toast.LENGTH_LONG).show();
        }
        return CaseManagerHelper.mIsUserInSupport;
    }

    public static void setIsUserInSupport(boolean status) {

        CaseManagerHelper.mIsUserInSupport = status;
    }

    /**
     * Queries only tickets whose status starts with "open", projecting just the aggregate unread
     * column, passes the cursor to the counting overload and closes it. sqlEscapeString quotes the
     * LIKE pattern before it is appended to the clause.
     */
    public static void countUnreadTicketsFromTicketCursorAndBroadcast(Context ctx) {
        StringBuilder queryStr = new StringBuilder();
        String tShowOpen = DatabaseUtils.sqlEscapeString("open%");
        queryStr.append("(status LIKE ").append(tShowOpen).append(")");

        Cursor c = ctx.getContentResolver().query(Tickets.CONTENT_URI, new String[] { Tickets.TICKET_AGG_UNREADEVENTS }, queryStr.toString(), null, null);
        CaseManagerHelper.countUnreadTicketsFromTicketCursorAndBroadcast(c, ctx);
        c.close();
    }

    /*
     * Counts tickets that have unread events and broadcasts the count
     */
    public static void countUnreadTicketsFromTicketCursorAndBroadcast(Cursor data, Context ctx) {
        // Saved so the caller's cursor ends at the same row after the scan.
        int origP = data.getPosition();

        int totalUnreads = 0;

        // Counts tickets, not events: a ticket with 5 unread events adds 1 and a ticket with 0
        // adds nothing. Example: aggregates 3, 0, 1 give 2. An empty cursor broadcasts 0.
        if (data.moveToFirst()) {
            if (data.getInt(data.getColumnIndex(Tickets.TICKET_AGG_UNREADEVENTS)) != 0)
                totalUnreads++;

            while (data.moveToNext()) {

                if (data.getInt(data.getColumnIndex(Tickets.TICKET_AGG_UNREADEVENTS)) != 0)
                    totalUnreads++;
            }
        }

        data.moveToPosition(origP);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_UNREADTICKETS_COUNT);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra key says "UnreadTicketEvents" although the value is the number of tickets with
        // unread events; receivers must read this exact key.
        broadcastIntent.putExtra("UnreadTicketEvents", totalUnreads);
        ctx.sendBroadcast(broadcastIntent);

    }

    /**
     * Sends the action with CATEGORY_DEFAULT and copies extras when given; the log line shows only
     * how many extra keys there are, not their values.
     */
    public static void broadcastIntent(Context ctx, String action, Bundle extras, boolean shouldLog) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            broadcastIntent.putExtras(extras);

        ctx.sendBroadcast(broadcastIntent);

        if (shouldLog)
            Log.i(TAG, "Broardcasting " + action + (extras != null ? " payload: " + extras.keySet().size() : ""));
    }

    /*
     * Makes sure the provided DateTime String is of a particular length
     */
    public static String wrapDateStringWithZeros(String input) {

        // Null or empty input is replaced by a fixed timestamp before padding, so the result is
        // never empty and is at least 23 characters. The padding matches formatDateTime: "." after
        // 19 characters, zeros otherwise.
        if (input == null || input.isEmpty())
            input = "2005-01-01T00:00:00.000";

        while (input.length() < 23) // make it same format as iso8601 Format
            input += (input.length() == 19) ? "." : "0";

        return input;
    }

    /*
     * Binds null when the content is null, otherwise binds the string
     */
    public static SQLiteStatement sqlInsertBindNullStringHelper(SQLiteStatement ss, String content, int column) {
        // The statement itself is returned so bind calls can be chained.
        if (content == null)
            ss.bindNull(column);
        else
            ss.bindString(column, content);

        return ss;
    }

    /**
     * Reverses storeUsernamePassword by Base64-decoding the stored value and decrypting it with
     * DES under the same fixed key. When no password preference is stored, "" is returned without
     * any decryption.
     */
    private static String getPasswordStringFromStorage(final Context appContext) {

        String mPasswordStore = PreferenceManager.getDefaultSharedPreferences(appContext).getString("mPassword", "");
        String mPassword = "";
        Log.i(TAG, "mPasswordStore loaded");

        if (!mPasswordStore.isEmpty()) {
            try {

                DESKeySpec keySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                byte[] encrypedPwdBytes = Base64.decode(mPasswordStore, Base64.DEFAULT);

                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] plainTextPwdBytes = (cipher.doFinal(encrypedPwdBytes));
                mPassword = new String(plainTextPwdBytes);

            } catch (Exception e) {
                Log.i(TAG, "decrpted failed, using stored value");
                mPassword = mPasswordStore;
            }
        }

        return mPassword;
    }

    /**
     * Reads the saved username and decrypted password and hands them to LoginHelper with the
     * handler. The outcome arrives later through loginHandler, and the log line masks the
     * password.
     */
    public static void performLoginWithSimpleLoginHandler(Handler handler, final Context appContext, final AuthenticateLoginHandler loginHandler) {

        String mUsername = PreferenceManager.getDefaultSharedPreferences(appContext).getString("mUsername", "");
        String mPassword = getPasswordStringFromStorage(appContext);

        Log.d(TAG, "performLoginWithSimpleLoginHandler with: [" + mUsername + "] - [password]");

        LoginHelper.attemptAuthWithLoginHandler(mUsername, mPassword, handler, loginHandler, appContext);
    }

    /**
     * Bulk inserts into the database within a single transaction
     * 
     * @param db
     *            SQLiteDatabase of the DB to insert to
     * @param tableName
     *            String table name
     * @param allValues
     *            ContentValues[] array of all values to be inserted
     * @return number of rows added
     */
    public static int bulkInsertAllHelper(SQLiteDatabase db, String tableName, ContentValues[] allValues) {

        int rowsAdded = 0;
        try {
            db.beginTransaction();
            for (ContentValues initialValues : allValues) {
                // Each row is inserted from a copy, and a null entry becomes an empty
                // ContentValues. Only positive row ids are counted, so the -1 of a failed insert
                // adds nothing.
                int rowId = (int) db.insert(tableName, null, initialValues == null ? new ContentValues() : new ContentValues(initialValues));
                // rowId is -1 on failure
                if (rowId > 0)
                    rowsAdded++;
            }
            // Reached only when no insert threw; after a caught SQLException it is skipped, so
            // endTransaction in the finally block rolls back the whole batch.
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e1) {
            Log.e(TAG, "There was a SQLiteConstraintException with the bulk insert " + rowsAdded + " / " + allValues.length);
            e1.printStackTrace();
        } catch (SQLException e) {
            Log.e(TAG, "There was a SQLException with the bulk insert " + rowsAdded + " / " + allValues.length);
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return rowsAdded;
    }

    /**
     * Single-button dialog; being cancelable, the back key closes it without calling the listener.
     */
    public static void alertDiaglogBuilder(final Context c, String titleString,
            DialogInterface.OnClickListener positive, String positiveString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setCancelable(true);
        builder.setTitle(titleString);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(positiveString, positive);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-button variant behind every confirmation in this class.
     */
    public static void alertDiaglogYesNoBuilder(final Context c, String titleString,
            DialogInterface.OnClickListener positive, String positiveString, DialogInterface.OnClickListener negative, String negativeString) {

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setCancelable(true);
        builder.setTitle(titleString);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(positiveString, positive);
        builder.setNegativeButton(negativeString, negative);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void alertDiaglogLogout(final Context c, DialogInterface.OnClickListener positive, String titleString) {

        // "Yes" runs positive; "No" only dismisses.
        alertDiaglogYesNoBuilder(c, titleString, positive, "Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, "No");
    }

    /**
     * "Yes" relaunches SplashActivity without a history entry, carrying every extra of the
     * received intent so the splash screen gets the notification payload.
     */
    public static void alertDiaglogPushNotification(final Context c, final Intent i) {

        alertDiaglogYesNoBuilder(c, "New notification received", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intObj = new Intent(c, SplashActivity.class);
                intObj.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                intObj.putExtras(i.getExtras());
                c.startActivity(intObj);
            }
        }, "Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, "No");

    }

    /**
     * HasInternet gates everything and also broadcasts network state; with no network, neither
     * callback of t runs. When already logged in, the service starts and t.onSuccess fires at
     * once, before the sync finishes. Otherwise a login with the stored credentials runs first and
     * its response decides the outcome. On failure, withRedirect chooses between a toast and
     * opening LoginViewActivity with a FLAG extra.
     */
    public static void performSync(final Context c, final boolean withRedirect, final boolean useMinimumDate, final AuthenticationHandlerCompletionTasks t) {

        if (HasInternet(c)) {

            if (isUserLoggedIn()) {

                Log.i(TAG, "starting sync service");
                Intent intent = new Intent(c, SyncService.class);
                if (useMinimumDate)
                    intent.putExtra(GlobalDefinitions.SERVICE_SYNC_USEMINIMUMDATE, true);
                c.startService(intent);
                t.onSuccess();

            } else {

                performLoginWithSimpleLoginHandler(new Handler(), c.getApplicationContext(), new AuthenticateLoginHandler() {

                    @Override
                    public void onAuthenticationResult(JSONObject responseObj) {

                        try {

                            // A null response is treated as an unreachable server and clears the
                            // logged-in flag.
                            if (responseObj == null) {

                                setIsUserLoggedIn(false);

                                if (!withRedirect)
                                    Toast.makeText(c, c.getText(R.string.message_FLAG_SERVER_UNREACHABLE), Toast.LENGTH_SHORT).show();
                                else {
                                    c.startActivity(new Intent(c, LoginViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).putExtra("FLAG",
                                            GlobalDefinitions.FLAG_SERVER_UNREACHABLE));
                                }
                                t.onFailure();

                            } else if (responseObj.getInt("Login") == 1) // Successful Auth
                            {
                                setIsUserLoggedIn(true);
                                // The support flag is refreshed on every successful login.
                                setIsUserInSupport((responseObj.getInt("Support") == 1) ? true : false);

                                Log.i(TAG, "starting sync service");

                                if (useMinimumDate) {
                                    Intent intent = new Intent(c, SyncService.class);
                                    intent.putExtra(GlobalDefinitions.SERVICE_SYNC_USEMINIMUMDATE, true);
                                    c.startService(intent);
                                }

                                else {
                                    c.startService(new Intent(c, SyncService.class));
                                }

                                // The whole login response goes to syncPreference after the
                                // service has been started.
                                LoginHelper.syncPreference(c.getApplicationContext(), responseObj);
                                t.onSuccess();

                            } else {
                                // Any other Login value is a rejected login; unlike the null case,
                                // the logged-in flag is not changed here.
                                if (!withRedirect)
                                    Toast.makeText(c, c.getText(R.string.message_FLAG_SERVER_LOGINFAILED), Toast.LENGTH_LONG).show();
                                else {
                                    c.startActivity(new Intent(c, LoginViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).putExtra("FLAG",
                                            GlobalDefinitions.FLAG_SERVER_LOGINFAILED));
                                }

                                t.onFailure();
                            }
                        } catch (JSONException e) {
                            // Reached when a field of the response is missing or not a number;
                            // handled like an unreachable server.
                            Log.e(TAG, "jSON result not found");

                            if (!withRedirect)
                                Toast.makeText(c, c.getText(R.string.message_FLAG_SERVER_UNREACHABLE), Toast.LENGTH_SHORT).show();
                            else {
                                c.startActivity(new Intent(c, LoginViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).putExtra("FLAG",
                                        GlobalDefinitions.FLAG_SERVER_UNREACHABLE));
                            }
                            t.onFailure();
                        }
                    }
                });
            }

        }

    }

    /**
     * Saves the username as given, then DES-encrypts the UTF-8 password with the fixed key and
     * stores it Base64-encoded under "mPassword", which getPasswordStringFromStorage reverses.
     * Each commit writes to storage before returning.
     */
    public static void storeUsernamePassword(Context appContext, String username, String password) {

        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("mUsername", username).commit();

        // Simple Encryption
        try {
            DESKeySpec keySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] cleartext = password.getBytes("UTF8");

            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            String encrypedPwd = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
            Log.i(TAG, "encrpted password stored");

            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("mPassword", encrypedPwd).commit();

        } catch (Exception e) {
            Log.i(TAG, "encryption failed, storing plain password");
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("mPassword", password).commit();
        }

    }

    /**
     * Asks for confirmation. On "Yes" it logs out with the application context, opens
     * SplashActivity without history and finishes the calling activity.
     */
    public static void prepareForLogout(final Activity ctx) {

        alertDiaglogLogout(ctx, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                CaseManagerHelper.performLogout(ctx.getApplicationContext());

                Intent intObj = new Intent(ctx, SplashActivity.class);
                intObj.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                ctx.startActivity(intObj);
                ctx.finish();
            }
        }, "Do you really want to logout?");

    }

    public static void performLogout(Context appContext) {

        // Clears the flag, the stored credentials, the keep-me-logged-in preference and the
        // profile fields. Cached tickets and news stay in the provider.
        setIsUserLoggedIn(false);
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("mUsername").commit();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("mPassword").commit();

        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("keep_me_logged_in_checkbox").commit();
        /*
         * Clear Stored Profile
         */
        clearProfile(appContext);
    }

    public static void clearProfile(Context appContext) {
        /*
         * Clear Stored Profile
         */
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("ContactFullName").commit();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("Email").commit();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("Phone").commit();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("Company").commit();
    }

    public static void bindDefaultPreferenceValueString(Context appContext, Preference preference,
            String sharedStoredKey, String defaultString) {

        // Checkbox preferences show the stored boolean with a default of true and ignore
        // defaultString; any other preference gets the stored string, or defaultString, as its
        // title.
        if (preference instanceof CheckBoxPreference) {
            // CheckBoxPreference
            CheckBoxPreference cp = (CheckBoxPreference) preference;
            cp.setChecked(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(sharedStoredKey, true));

        } else {
            preference.setTitle(PreferenceManager.getDefaultSharedPreferences(appContext).getString(sharedStoredKey, defaultString));
        }

    }

    public static String loadBlankTemplateWithMessageString(Context ctx, String message) {

        // String.replace substitutes every "{Message Placeholder}" in the template. If the asset
        // cannot be read, the template is "" and so is the result.
        return CaseManagerHelper.loadTemplateStringHelper(ctx, "NoEventSelectedTemplate.html").replace("{Message Placeholder}", message);
    }

    public static String loadTemplateStringHelper(Context ctx, String templateName) {

        // Returns the whole asset as a string, or "" when opening or reading throws IOException.
        String s = "";
        try {
            InputStream is;

            is = ctx.getAssets().open(templateName);

            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            s = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static boolean isDualPane(Activity activity) {

        return false;
    }

    public static boolean isDualPane(View v) {

        return false;
    }

    /*
     * To find the position of an item in the cursor
     */
    public static int findPositionOfInCursor(Cursor data, String toFindStrObject, String columnName, int defaultValue) {

        // Walks from the first row, comparing the column's string with toFindStrObject, and
        // returns the first matching row index, so matches at rows 2 and 5 give 2. defaultValue is
        // returned when data or the target is null, the cursor is empty, or nothing matches. The
        // cursor's position is restored afterwards.
        int initial, position = defaultValue;

        if (data != null && toFindStrObject != null) {

            initial = data.getPosition();

            if (data.moveToFirst()) {
                do {

                    if (TextUtils.equals(toFindStrObject, data.getString(data.getColumnIndex(columnName)))) {
                        position = data.getPosition();
                        break;
                    }

                } while (data.moveToNext());

                data.moveToPosition(initial);
            }
        }

        return position;

    }

    /*
     * Stores the position, filter and value previously selected for a column
     */
    public static void setLastColumnDataPosition(Context appContext, String columnName, String data, String filter, int position) {

        // Three preferences per column, keyed by a prefix plus the column name: "P" for position,
        // "F" for filter, "V" for value. A column "x" uses "Px", "Fx" and "Vx", the keys the
        // getters below read.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("P" + columnName, position).commit();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("F" + columnName, filter).commit();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("V" + columnName, data).commit();
        Log.i(TAG, "setLastColumnDataPosition: P[" + position + "] F[" + filter + "] V[" + data + "]");
    }

    public static void removeLastColumnDataPosition(Context appContext, String columnName) {

        // in order to clear information

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // All three keys are removed only when the "P" key exists; a column with only F or V
        // stored keeps them.
        if (sp != null && sp.contains("P" + columnName)) {
            sp.edit().remove("P" + columnName).commit();
            sp.edit().remove("F" + columnName).commit();
            sp.edit().remove("V" + columnName).commit();
        }
    }

    /*
     * Restores the position previously stored for a column
     */
    public static int getLastPositionOfColumn(Context appContext, String columnName, int defaultValue) {
        // defaultValue is returned for a null context or when no "P" key was ever stored.
        if (appContext == null) {
            return defaultValue;
        }

        int position = defaultValue;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (sp != null && sp.contains("P" + columnName)) {
            position = sp.getInt("P" + columnName, defaultValue);
        }

        return position;
    }

    public static String getLastFilterOfColumn(Context appContext, String columnName, String defaultValue) {
        String initial = defaultValue;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Same lookup on the "F" key; unlike the position getter, no null-context check is made
        // first.
        if (sp != null && sp.contains("F" + columnName)) {
            initial = sp.getString("F" + columnName, defaultValue);
        }

        return initial;
    }

    public static String getLastValueOfColumn(Context appContext, String columnName, String defaultValue) {
        String initial = defaultValue;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Same lookup on the "V" key.
        if (sp != null && sp.contains("V" + columnName)) {
            initial = sp.getString("V" + columnName, defaultValue);
        }

        return initial;
    }

    public static void highLightClick(Context ctx, ListView lv, int cursorPosition) {

        // Paints the row for cursorPosition with the highlight colour and clears every other
        // visible row. Child 0 is skipped as the header, and the +1 accounts for it: scrolled to
        // the top, cursor row 2 is child 3 (0 + 3 == 2 + 1). Rows scrolled off screen are not
        // touched.
        if (lv != null) {

            // Ignore the header
            for (int i = 1; i < lv.getChildCount(); i++) {
                View view = lv.getChildAt(i);

                // Child i shows list position getFirstVisiblePosition() + i
                if (lv.getFirstVisiblePosition() + i == cursorPosition + 1) {
                    view.setBackgroundColor(ctx.getResources().getColor(R.color.schneider_blue_sky));
                    Log.i(TAG, "Highlighting: " + i);
                } else {

                    view.setBackgroundColor(ctx.getResources().getColor(R.color.clear));
                }
            }
        }

    }

    public static boolean isSimplePreferences(Context context) {

        return true;
    }

    public static boolean isLargeTablet(Context context) {

        return false;
    }

    public static void purgeAllDataWithPrompt(final Context ctx) {

        // Toasts, deletes cases and news, then toasts again. The deletes run on the click thread,
        // so the second toast appears only after they finish.
        OnClickListener positive = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(ctx, "Data purging initiated ...", Toast.LENGTH_SHORT).show();
                purgeAllData(ctx);
                Toast.makeText(ctx, "Data purged", Toast.LENGTH_SHORT).show();
            }

        };

        OnClickListener negative = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        };

        alertDiaglogYesNoBuilder(ctx, "Do you wish to purge all data?", positive, "Yes",
                negative, "No");

    }

    public static void syncDataWhenContactId(Context ctx, JSONObject profile) throws JSONException {
        // Purges only the case tables, and only when the profile's ContactId differs from the
        // stored one; news are kept. This method does not store the new id.
        if (profile.has("ContactId")) {

            String contactId = profile.getString("ContactId");
            String storedContactId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ContactId", "");
            if (!TextUtils.equals(contactId, storedContactId)) {
                Log.i(TAG, "Stored contact is not in sync, therefore I am purging database");
                purgeCases(ctx);
            }

        }
    }

    public static void purgeAllData(Context ctx) {

        purgeCases(ctx);
        purgeNews(ctx);
    }

    public static void purgeNews(Context ctx) {
        ctx.getContentResolver().delete(News.DELETE_URI, null, null);
    }

    public static void purgeCases(Context ctx) {
        // Deletes from tickets, events, event details and read status through each table's delete
        // URI, passing no selection.
        ctx.getContentResolver().delete(Tickets.DELETE_URI, null, null);
        ctx.getContentResolver().delete(TicketEvents.DELETE_URI, null, null);
        ctx.getContentResolver().delete(TicketEventDetails.DELETE_URI, null, null);
        ctx.getContentResolver().delete(EventReadStatus.DELETE_URI, null, null);
    }

    public static void performFullSync(final Context ctx, final AuthenticationHandlerCompletionTasks completed) {

        // "Yes" checks the network with a toast, then runs performSync without redirect and
        // without the minimum-date extra, reporting to completed. If the device is offline at that
        // point, completed is never called.
        OnClickListener positive = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (HasInternetWithMessage(ctx)) {
                    Log.i(TAG, "starting FULL sync service");
                    Toast.makeText(ctx, "Performing full sync ...", Toast.LENGTH_LONG).show();
                    performSync(ctx, false, false, completed);
                }

            }

        };

        OnClickListener negative = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        };

        alertDiaglogYesNoBuilder(ctx, "Do you wish to perform a full sync with the server?", positive, "Yes",
                negative, "No");

    }

    public static void configureMenuItemSetEnableForCusor(Menu menu, int menu_item, Cursor cursor, int selection, boolean isUp) {

        // Up is enabled when selection > 0; down when selection lies between 0 and count - 2.
        // Example with 5 rows: selection 3 enables down, while 4 or -1 disables it. Nothing
        // changes for a null cursor.
        if (cursor != null) {
            if (isUp) {
                configureMenuItemSetEnable(menu, menu_item, R.drawable.ic_up, R.drawable.ic_grey_up, (selection > 0) ? true : false);
            } else {
                configureMenuItemSetEnable(menu, menu_item, R.drawable.ic_down, R.drawable.ic_grey_down, (selection < 0 || selection >= (cursor.getCount() - 1)) ? false : true);
            }
        }

    }

    public static void configureMenuItemSetEnable(Menu menu, int menu_item, int rid_draw_enable, int rid_draw_disable, boolean condition) {
        // The icon follows the enabled state; nothing happens when menu is null.
        if (null != menu) {
            menu.findItem(menu_item).setEnabled(condition);
            menu.findItem(menu_item).setIcon(condition ? rid_draw_enable : rid_draw_disable);
        }
    }

    public static void downloadAndUpdateSnippetForTicketEvent(final Context appContext, final String ticketEventId, final TextView snippetTextView) {

        // Offline, the view shows a message and no request is made. Online, Events/GetSnippet is
        // fetched with the event id, and the "Snippet" value is written into that event's row.
        // TicketEvents.CONTENT_URI is then notified once, so the TextView itself is only written
        // on the offline path.
        if (!CaseManagerHelper.HasInternet(appContext)) {

            snippetTextView.setText(appContext.getResources().getString(R.string.message_SNIPPETDOWNLOAD_nointernet));

        } else {
            RequestParams params = new RequestParams();
            params.put("id", ticketEventId);

            CaseManagerAPI.sharedInstance(appContext);
            CaseManagerAPI.get("Events/GetSnippet", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String response) {

                    if (response != null) {

                        try {
                            JSONObject rObject = new JSONObject(response);

                            String tmpSnippet = rObject.getString("Snippet");

                            ContentValues updateValues = new ContentValues();

                            updateValues.put(TicketEvents.TICKETEVENT_SNIPPET, tmpSnippet);
                            // The suppress flag travels in the same values as the snippet; the
                            // explicit notifyChange below is what announces this change.
                            updateValues.put(GlobalDefinitions.SQL_SUPPRESS_NOTIFY_DATA_CHANGE, true);

                            // The id is bound as a selection argument rather than pasted into the
                            // clause.
                            String selectionClause = "eventid= ?";
                            String[] selectionArgs = { ticketEventId };

                            appContext.getContentResolver().update(TicketEvents.UPDATE_SNIPPET_URI, updateValues, selectionClause, selectionArgs);

                            // notify changes in TicketEvents.CONTENT_URI
                            appContext.getContentResolver().notifyChange(TicketEvents.CONTENT_URI, null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Log.d(TAG, "updateSnippetForCell Failed: " + response);
                }
            });
        }

    }

    public static void storeFakeSessionInPreference(Context ctx, String key, String value) {
        // Writes any string preference under the caller's key and commits at once.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    public static String getStoredSessionValue(Context ctx, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Returns null when the key was never stored, so absence can be told apart from a stored
        // empty string.
        if (sp != null && sp.contains(key)) {
            return sp.getString(key, "");
        }

        return null;
    }

    public static void storeDetailsFragmentBundle(Bundle b) {

        // The first call creates the shared bundle as a copy of b. Later calls clear and refill
        // the same instance, so earlier holders of the reference see the new contents.
        if (_storedBundle == null) {
            _storedBundle = new Bundle(b);
        } else {
            Log.i(TAG, "storing " + b.keySet().size());
            _storedBundle.clear();
            _storedBundle.putAll(b);
        }

        CaseManagerHelper.printBundle(TAG, "storeDetailsFragmentBundle", _storedBundle);
    }

    public static void clearDetailsFragmentBundle() {
        // Empties the shared bundle in place, creating one if needed; it is never set back to
        // null.
        if (_storedBundle == null) {
            _storedBundle = new Bundle();
        } else {
            _storedBundle.clear();
        }

        CaseManagerHelper.printBundle(TAG, "clearDetailsFragmentBundle", _storedBundle);
    }

    public static Bundle getStoredDetailsFragmentBundle() {

        // Creates an empty bundle on first use and returns the live shared instance, not a copy,
        // so the caller's changes persist.
        if (_storedBundle == null) {
            _storedBundle = new Bundle();
        } else {
            CaseManagerHelper.printBundle(TAG, "getStoredDetailsFragmentBundle", _storedBundle);
        }
        return _storedBundle;
    }

    public static void printBundle(String tag, String message, Bundle b) {

        if (b == null) {
            Log.i(tag, "Bundle is null");
            return;
        }

        // Logs the key count, then each non-null value's toString; keys holding null are skipped.
        Log.i(tag, message + " printing bundle [" + b.keySet().size() + "]");

        for (String k : b.keySet()) {
            if (b.get(k) != null)
                Log.i(tag, "K: " + k + " V:" + b.get(k).toString());

        }
    }

    public static void broadcastMessage(Context ctx, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The same constant serves as action and extra key; handleBroadcastMessage reads the text
        // back from it.
        broadcastIntent.putExtra(GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE, message);
        ctx.sendBroadcast(broadcastIntent);
        Log.i(TAG, "Notification Message Broardcast!");
    }

    public static void handleBroadcastMessage(Context ctx, Intent intent, boolean isVisible) {

        // Shows the text as a long toast only when the caller is visible, the action matches and
        // the extra is present; any other intent is ignored.
        if (isVisible) {
            if (TextUtils.equals(intent.getAction(), GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey(GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE)) {
                    String messagePayload = bundle.getString(GlobalDefinitions.NOTIFICATION_BROADCAST_MESSAGE);
                    Toast.makeText(ctx, messagePayload, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public static String extractKBTitleFromURL(String url) {

        String s;
        // Returns "Q" plus the text between "KnowledgebaseArticle" and a trailing "aspx" preceded
        // by any one character, since the dot is unescaped. Example:
        // ".../KnowledgebaseArticle12345.aspx" gives "Q12345". Input without a match returns "KB
        // Article".
        Pattern p = Pattern.compile("(\\S+)KnowledgebaseArticle(\\S+).aspx");
        Matcher m = p.matcher(url);
        if (m.find()) {
            // m.group(2) is the article number

            String name = m.group(2);
            s = "Q" + name;

        } else {
            s = "KB Article";
        }
        return s;

    }

    public static String stripInvalidCharatersAndEncode(String content) {

        try {
            // Strip out non ASCII Characters
            content = content.replaceAll("[^\\x00-\\x7F]", " ");

            content = Base64.encodeToString(content.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return content;

    }

    public static void appExitCleanUp(Context ctx) {

        // Forgets saved list positions for news, tickets, events and the search type, and clears
        // the login flag so the next performSync logs in again.
        removeLastColumnDataPosition(ctx, News.NEWS_ID);
        removeLastColumnDataPosition(ctx, Tickets.TICKET_ID);
        removeLastColumnDataPosition(ctx, TicketEvents.TICKETEVENT_ID);
        removeLastColumnDataPosition(ctx, GlobalDefinitions.BUNDLE_KEY_SEARCHTYPE);

        setIsUserLoggedIn(false);
    }

    public static void setEmptyTextForList(SherlockListFragment slf, Cursor result, String msg) {
        // The empty text is set only for a non-null, empty result. The list is shown with
        // animation when the fragment is resumed, and without it otherwise.
        if (result != null && result.getCount() == 0) {
            slf.setEmptyText(msg);
        }

        if (slf.isResumed()) {
            slf.setListShown(true);
        } else {
            slf.setListShownNoAnimation(true);
        }
    }

    public static String getRecentModifiedDateString(Context ctx, Uri uri, String columnName) {

        // Only the first row of the query is read, so the URI decides which date comes back. A
        // non-null value is padded to 23 characters; an empty result or a null value gives
        // CASEMANAGER_MAX_PASTDATE.
        Cursor c = ctx.getContentResolver().query(uri, new String[] { columnName }, null, null, null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            String lastModFromDataString = c.getString(c.getColumnIndex(columnName));

            if (lastModFromDataString != null) {
                c.close();
                return CaseManagerHelper.wrapDateStringWithZeros(lastModFromDataString);
            }
        }

        c.close();
        return GlobalDefinitions.CASEMANAGER_MAX_PASTDATE; // default

    }

    public static void dialogBuilderRequestFailed(Context ctx, OnClickListener onRetry) {

        // Unreachable-server dialog: "Retry" runs onRetry and "Ok" just dismisses.
        alertDiaglogYesNoBuilder(ctx, ctx.getResources().getString(R.string.message_FLAG_SERVER_UNREACHABLE)
                , onRetry, "Retry",
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, "Ok");
    }

    public static void submitNewRequest(final Activity c, final String urlPath, final JSONObject params) {

        // When offline, or when the post fails or returns a null body, a Retry dialog calls this
        // method again with the same arguments, so every retry rechecks the network.
        if (!HasInternet(c)) {

            CaseManagerHelper.dialogBuilderRequestFailed(c, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CaseManagerHelper.submitNewRequest(c, urlPath, params);
                }
            });

        } else {

            CaseManagerAPI.sharedInstance(c);
            CaseManagerAPI.postJSON(urlPath, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String response) {
                    if (response != null) {

                        // Dismissing the success dialog finishes the activity. The sync below
                        // starts at once, while the dialog is still showing, and its outcome is
                        // only logged.
                        CaseManagerHelper.alertDiaglogBuilder(c, c.getResources().getString(R.string.message_SUBMIT_SUCCESS), new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                c.finish();
                            }
                        }, "Ok");

                        performSync(c, false, false, new AuthenticationHandlerCompletionTasks() {

                            @Override
                            public void onSuccess() {
                                Log.i(TAG, "onRefresh Success");
                            }

                            @Override
                            public void onFailure() {
                                Log.i(TAG, "onRefresh Failed");

                            }
                        });

                    } else {
                        Log.d(TAG, "submitNewTicketEvent no JSON Response: " + params.toString());

                        CaseManagerHelper.dialogBuilderRequestFailed(c, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CaseManagerHelper.submitNewRequest(c, urlPath, params);
                            }
                        });

                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Log.d(TAG, "submitNewTicketEvent onFailure: " + response + " params: " + params.toString());

                    CaseManagerHelper.dialogBuilderRequestFailed(c, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CaseManagerHelper.submitNewRequest(c, urlPath, params);
                        }
                    });

                }
            });
        }
    }

    /**
     * Builds the tag under which a view pager adapter stores its fragments, so the fragment can be found by tag.
     * 
     * @param viewId
     * @param index
     * @return the fragment tag
     */
    public static String makeFragmentName(int viewId, int index) {
        // Example: view id 7 and index 2 give "android:switcher:7:2".
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Saves the pager fragment at index into outState under SearchFragment's class name, and saves
     * nothing when no fragment carries that tag. Every call uses the same key, so a later call
     * replaces an earlier one.
     */
    public static void putSavedFragment(Bundle outState, FragmentManager fm, int index) {
        // dont forget to check this fragment is not null

        Fragment aFrag = fm.findFragmentByTag(makeFragmentName(R.id.viewpager, index));
        if (aFrag != null) {
            // this will be saved into outState bundle
            Log.i(TAG, "onSaveInstanceState putFragment " + index);
            fm.putFragment(outState, SearchFragment.class.getName(), aFrag);
        }
    }

    public static void removeSavedFragment(Bundle outState, FragmentManager fm, int index) {
        // dont forget to check this fragment is not null

        Fragment aFrag = fm.findFragmentByTag(makeFragmentName(R.id.viewpager, index));
        if (aFrag != null) {
            // this will be saved into outState bundle
            Log.i(TAG, "onSaveInstanceState putFragment " + index);
            fm.putFragment(outState, SearchFragment.class.getName(), aFrag);
        }
    }

}
