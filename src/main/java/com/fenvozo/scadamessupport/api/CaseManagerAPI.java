/*
 * Wraps two HTTP clients, one asynchronous and one blocking, that share a persistent cookie store.
 * It exposes static get and post helpers that prefix each relative path with the API base URL. The
 * clients and the store are static fields assigned only in the constructor, so sharedInstance must
 * have run before any static request method. Building another instance replaces all three for
 * every caller.
 */
package com.fenvozo.scadamessupport.api;

import android.content.Context;
import android.util.Log;

import com.fenvozo.scadamessupport.GlobalDefinitions;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class CaseManagerAPI
{

    private static final String TAG = "CaseManagerAPI";
    private static CaseManagerAPI _sharedInstance;
    private static AsyncHttpClient asyncClient;

    private static SyncHttpClient syncClient;

    /**
     * Both clients read and write this one store, so a session cookie set through one is sent by
     * the other and kept across app restarts.
     */
    static PersistentCookieStore myCookieStore;

    public CaseManagerAPI(final Context appContext)
    {
        asyncClient = new AsyncHttpClient();

        // The override logs the failure content and returns null as its result.
        syncClient = new SyncHttpClient()
        {
            @Override
            public String onRequestFailed(final Throwable error, final String content)
            {
                Log.d(TAG, "request failed with message: " + content);
                return null;
            }
        };

        // both clients share one persistent cookie store
        myCookieStore = new PersistentCookieStore(appContext);
        asyncClient.setCookieStore(myCookieStore);
        syncClient.setCookieStore(myCookieStore);
    }

    public static CaseManagerAPI sharedInstance(final Context appContext)
    {
        // The first caller's context builds the instance; contexts passed on later calls are
        // ignored.
        if (_sharedInstance == null)
        {
            _sharedInstance = new CaseManagerAPI(appContext);
        }

        return _sharedInstance;
    }

    public static void dumpCookieString()
    {
        if (myCookieStore != null)
        {
            List<Cookie> cookies = myCookieStore.getCookies();
            Log.i(TAG, "Listing cookies here");
            for (Cookie cookie : cookies)
            {
                // Only cookie names are logged, never their values.
                Log.i(TAG, "name: " + cookie.getName());
            }
        }
    }

    public static void get(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler)
    {
        asyncClient.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler)
    {
        asyncClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJSON(final String url, final JSONObject jsonObject, final AsyncHttpResponseHandler responseHandler)
    {

        try
        {
            final StringEntity strEntity = new StringEntity(jsonObject.toString());
            strEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

            // Null is passed as the context argument, and the JSON text is sent as the request
            // body with content type application/json.
            asyncClient.post(null, getAbsoluteUrl(url), strEntity, "application/json", responseHandler);
        }
        catch (final UnsupportedEncodingException e)
        {
            // On an encoding failure no request is sent and responseHandler is never called.
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until the server answers, so it must not run on the main thread.
     */
    public static String getSync(final String url, final RequestParams params)
    {
        Log.d(TAG, "URL: " + url + " [Params: " + params + "]");

        return syncClient.get(getAbsoluteUrl(url), params);
    }

    public static String postSync(final String url, final RequestParams params)
    {
        return syncClient.post(getAbsoluteUrl(url), params);
    }

    private static String getAbsoluteUrl(final String relativeUrl)
    {
        // Plain concatenation with no separator added, so either the base or the relative path
        // must supply the slash between them; the system property casemanager.api, when set,
        // replaces the built-in base.
        return System.getProperty("casemanager.api", GlobalDefinitions.CaseManagerApiBaseURLString) + relativeUrl;
    }
}
