package com.fenvozo.scadamessupport.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.api.AuthenticateLoginHandler;
import com.fenvozo.scadamessupport.api.CaseManagerAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for login, preference sync and push registration.
 */
public class LoginHelper {
    private static final String TAG = "LoginHelper";

    // Authentication URL's
    public static final String BASE_URL = "https://www.vendor-support.example";
    public static final String AUTH_URI = BASE_URL + "/mobile/api/account/login";

    // Login request parameter names
    public static final String PARAM_USERNAME = "Username";
    public static final String PARAM_PASSWORD = "Password";

    // User Agent constant to report to the server
    public static final String USER_AGENT = "AuthenticationService/1.0";

    // Connection timeout, in milliseconds.
    public final static int REGISTRATION_TIMEOUT = 30 * 1000;

    /**
     * Created lazily and shared by every caller.
     */
    private static HttpClient mHttpClient;

    public LoginHelper() {
    }

    /**
     * Creates an instance of an Apache-HTTP client that is valid for input authentication/registration.
     */
    public static void maybeCreateHttpClient() {
        // Only the first call builds the client. Later calls keep its settings.
        if (mHttpClient == null) {
            mHttpClient = new DefaultHttpClient();
            final HttpParams params = mHttpClient.getParams();
            // All three timeouts are 30 * 1000 = 30000 ms: for connecting, for waiting on data,
            // and for getting a pooled connection.
            HttpConnectionParams.setConnectionTimeout(params, REGISTRATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, REGISTRATION_TIMEOUT);
            ConnManagerParams.setTimeout(params, REGISTRATION_TIMEOUT);
        }
    }

    /**
     * Executes the network requests on a separate thread.
     *
     * @param runnable The runnable instance containing network transactions. to be made
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        // Each call starts a new thread and returns it so the caller can join or interrupt it.
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    /**
     * Connects to the Case Manager server and authenticates the provided username and password.
     * The result is delivered to the context, which must implement AuthenticateLoginHandler;
     * null is delivered if there is no internet connection or the request fails.
     *
     * @param username The Email address use to log in to the Case Manager website
     * @param password The Password use to log in to the Case Manager website
     * @param handler  The Handler for the main thread.
     * @param context  The context of the authenticating Activity.
     */
    public static void authenticate(final String username, final String password, final Handler handler,
                                    final Context context) {
        // ====================================================================================
        // The following uses the standard Case Manager SharedInstance class
        RequestParams params = new RequestParams();
        Context appContext = null;
        params.put(LoginHelper.PARAM_USERNAME, username);
        params.put(LoginHelper.PARAM_PASSWORD, password);
        Log.d(TAG, "Login with: [" + username + "] - [" + "password" + "]");
        try {
            // Without internet no request is made and null is delivered at once.
            if (CaseManagerHelper.HasInternet(context)) {
                appContext = context.getApplicationContext();
                CaseManagerAPI.sharedInstance(appContext);
                // postSync blocks, so this must run off the UI thread, as attemptAuth arranges.
                String loginResponseString = CaseManagerAPI.postSync("account/login", params);
                Log.d(TAG, "Login Response: " + loginResponseString);
                // A response that is not a JSON object throws, and the catch delivers null.
                JSONObject responseObj = new JSONObject(loginResponseString);
                sendResult(responseObj, handler, context);
            } else {
                sendResult(null, handler, context);
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception when getting authtoken", e);
            sendResult(null, handler, context);
        }

    }

    /**
     * Connects to the Case Manager server and authenticates the provided username and password.
     * The result is delivered to the given AuthenticateLoginHandler; null is delivered if the
     * request fails.
     *
     * @param username     The Email address use to log in to the Case Manager website
     * @param password     The Password use to log in to the Case Manager website
     * @param handler      The Handler for the main thread.
     * @param loginHandler The receiver of the authentication result.
     * @param appContext   The application context of the authenticating Activity.
     */
    public static void authenticate(final String username, final String password, final Handler handler,
                                    final AuthenticateLoginHandler loginHandler, final Context appContext) {
        // ====================================================================================
        // The following uses the standard Case Manager SharedInstance class
        RequestParams params = new RequestParams();
        params.put(LoginHelper.PARAM_USERNAME, username);
        params.put(LoginHelper.PARAM_PASSWORD, password);
        Log.d(TAG, "Login with: [" + username + "] - [" + "password" + "]");
        try {
            // This overload has no internet check. A failed request reaches the catch and delivers
            // null.
            CaseManagerAPI.sharedInstance(appContext);
            String loginResponseString = CaseManagerAPI.postSync("account/login", params);
            Log.d(TAG, "Login Response: " + loginResponseString);

            JSONObject responseObj = new JSONObject(loginResponseString);
            sendResult(responseObj, handler, loginHandler);
        } catch (Exception e) {
            Log.v(TAG, "Exception when getting authtoken", e);
            sendResult(null, handler, loginHandler);
        }

    }

    /**
     * The context must implement AuthenticateLoginHandler, or the cast fails when the runnable
     * runs on the handler's thread. If handler or context is null, the result is dropped.
     */
    private static void sendResult(final JSONObject result, final Handler handler, final Context context) {
        if (handler != null && context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((AuthenticateLoginHandler) context).onAuthenticationResult(result);
                }
            });
        }
    }

    /**
     * If handler or loginContext is null, the result is dropped without any callback.
     */
    private static void sendResult(final JSONObject result, final Handler handler, final AuthenticateLoginHandler loginContext) {
        if (handler != null && loginContext != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loginContext.onAuthenticationResult(result);
                }
            });
        }
    }

    /**
     * Attempts to authenticate the user credentials on the server.
     *
     * @param username The user's username
     * @param password The user's password to be authenticated
     * @param handler  The main UI thread's handler instance.
     * @param context  The context of the authenticating Activity.
     */
    public static Thread attemptAuth(final String username, final String password, final Handler handler,
                                     final Context context) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                authenticate(username, password, handler, context);
            }
        };
        // The callback arrives on the handler's thread, not on the returned thread.
        return performOnBackgroundThread(runnable);
    }

    /**
     * Attempts to authenticate the user credentials on the server.
     * This version makes use of the AuthenticateLoginHandler that enables usage of the
     * onAuthenticationResult() callback
     *
     * @param username The user's username
     * @param password The user's password to be authenticated
     * @param handler   The main UI thread's handler instance.
     * @param appContext The context of the authenticating Activity.
     */
    public static Thread attemptAuthWithLoginHandler(final String username, final String password, final Handler handler,
                                                 final AuthenticateLoginHandler loginHandler, final Context appContext) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                authenticate(username, password, handler, loginHandler, appContext);
            }
        };
        return performOnBackgroundThread(runnable);
    }

    /**
     * Synchronize devices preferences from the Case Manager server
     *
     * @param result     The response from the authentication attempt.
     * @param appContext The application context of the current activity
     */
    public static void syncPreference(Context appContext, JSONObject result) throws JSONException {
        CaseManagerHelper.syncDataWhenContactId(appContext, result);

        // Every top-level key of the response is stored as a string preference under the same
        // name. A nested object is stored as its JSON text.
        Iterator<?> iter = result.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = result.getString(key);
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            sharedPrefs.edit().putString(key, value).commit();
        }
        Log.i(TAG, "Preferences sync count: " + result.length());

        // These run after the copy, so if the response holds a ContactId, the requests below send
        // it.
        logDeviceInfo(appContext);
        // A null feedback context is passed to the registration.
        deviceRegistration(appContext, null);
    }

    /**
     * Log device details with the Server
     *
     * @param appContext The application context
     */
    public static void logDeviceInfo(Context appContext) {
        JSONObject jDeviceInfo = new JSONObject();
        JSONObject jDataDictionary = new JSONObject();
        try {
            // "-1" is sent when no ContactId has been stored.
            jDeviceInfo.put("ContactId", PreferenceManager.getDefaultSharedPreferences(appContext).getString("ContactId", "-1"));
            jDeviceInfo.put("Device", android.os.Build.MODEL);
            jDeviceInfo.put("OSVersion", android.os.Build.VERSION.RELEASE);
            jDeviceInfo.put("AppName", "SCADA & MES Support App for Android");
            PackageInfo pInfo = null;
            try {
                pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                String appVersion = pInfo.versionName;
                jDeviceInfo.put("AppVersion", appVersion);
            } catch (PackageManager.NameNotFoundException e) {
                jDeviceInfo.put("AppVersion", "Unknown");
            }
            // The "Z" pattern gives the current offset of the default zone, for example "+0100".
            DateFormat sdf = new SimpleDateFormat("Z");
            jDeviceInfo.put("TimeZoneOffset", sdf.format(new Date()));
            jDeviceInfo.put("Country", Locale.getDefault().getCountry());
            jDataDictionary.put("DataDictionary", jDeviceInfo);
        } catch (JSONException e) {
            // Even after this exception the request below is still sent, possibly without
            // DataDictionary.
            e.printStackTrace();
        }

        CaseManagerAPI.sharedInstance(appContext);
        // The call is asynchronous, and its result is only logged.
        CaseManagerAPI.postJSON("Sync/LogDeviceData", jDataDictionary, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String returnJson) {
                Log.d(TAG, "logDeviceInfo Succeeded: " + returnJson);
            }

            @Override
            public void onFailure(Throwable t, String returnJson) {
                Log.d(TAG, "logDeviceInfo Failed: " + returnJson);
            }
        });
    }

    /**
     * Register GCM Device Id with the Server
     *
     * @param appContext The application context of the current activity
     */
    public static void deviceRegistration(Context appContext, Context feedbackContext) {
        // If the device or manifest check fails, nothing is registered and no broadcast is sent.
        try {
            // Check if the device has the proper dependencies.

            GCMRegistrar.checkDevice(appContext);
            // Check if the manifest has the proper permissions.
            GCMRegistrar.checkManifest(appContext);

        } catch(Exception e) {
            Log.e(TAG, "Device registration failed");
            return;
        }

        String regIdString = GCMRegistrar.getRegistrationId(appContext);
        Log.i(TAG, "deviceRegistration:  " + regIdString);
        // An empty ID means the device is not registered yet. register() is asynchronous, so the
        // ID read again below may still be empty.
        if (regIdString.equals("")) {
            GCMRegistrar.register(appContext, GlobalDefinitions.GOOGLE_API_SENDER_ID);
        } else {
            Log.v(TAG, "Already registered");
        }

        // Get the GCM Device ID
        regIdString = GCMRegistrar.getRegistrationId(appContext);

        // Register each notification type: 1 = case updates, 2 = news updates, 0 = background data
        performDeviceRegistrationOnServer(appContext, feedbackContext, regIdString, GlobalDefinitions.NOTIFICATION_REGISTRATION_CASES, (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("case_update_checkbox", true))?"true":"false");
        // Each type is its own request. With an empty ID all three calls send nothing.
        performDeviceRegistrationOnServer(appContext, feedbackContext, regIdString, GlobalDefinitions.NOTIFICATION_REGISTRATION_NEWS, (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("news_update_checkbox", true))?"true":"false");

        ConnectivityManager mgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Type 0 reports the system background-data setting, not a stored preference.
        boolean bgData = mgr.getBackgroundDataSetting();
        performDeviceRegistrationOnServer(appContext, feedbackContext, regIdString, GlobalDefinitions.NOTIFICATION_REGISTRATION_GENERIC, bgData?"true":"false");

        // The broadcast is sent even when no ID existed, and before the asynchronous requests
        // complete.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(GlobalDefinitions.NOTIFICATION_REGISTRATION_COMPLETE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("Message", "Done!");
        appContext.sendBroadcast(broadcastIntent);

        Log.d(TAG, "performDeviceRegistrationOnServer completed!");
    }

    /**
     * Register GCM Device Id with the Server
     *
     * @param appContext The application context
     */
    public static void performDeviceRegistrationOnServer(Context appContext, Context feedbackContext, String regIdString, int notificationTypeId, String allow) {
        String deviceType = "ANDROID";
        // An empty or null ID sends no request at all.
        if (!TextUtils.isEmpty(regIdString)) {
            Log.i(TAG, "deviceRegistration: SE Server " + regIdString);
            JSONObject jDeviceInfo = new JSONObject();
            try {
                jDeviceInfo.put("DeviceId", regIdString);
                jDeviceInfo
                        .put("ContactId", PreferenceManager.getDefaultSharedPreferences(appContext).getString("ContactId", "-1"));
                jDeviceInfo.put("DeviceType", deviceType);
                // allow is the string "true" or "false". NotificationType is sent as a number.
                jDeviceInfo.put("RegisterForPushNotification", allow);
                jDeviceInfo.put("NotificationType", notificationTypeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CaseManagerAPI.sharedInstance(appContext);
            CaseManagerAPI.postJSON("PushNotification/RegisterDevice", jDeviceInfo, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String returnJson) {
                    Log.d(TAG, "deviceRegistration Succeeded: " + returnJson);
                }

                @Override
                public void onFailure(Throwable t, String returnJson) {
                    Log.d(TAG, "deviceRegistration Failed: " + returnJson);
                }
            });


        }
    }
}
