/*
 * Shows the EULA HTML in a WebView. It prefers the copy that FileIO caches under "EULA.html", then
 * a fresh download, then the packaged asset. onCreate calls refreshView once. When the cache is
 * empty, refreshView runs downloadEULAFromServer on the shared worker, blocks until it returns,
 * then reads the cache again. When the cache already has content, that content is shown at once
 * and a second download is scheduled five seconds later, so a later opening shows the refreshed
 * file. The progress indicator is hidden only after a loadData call has been reached.
 */
package com.fenvozo.scadamessupport.settings;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.api.BackEnabledSherlockActivity;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;
import com.fenvozo.scadamessupport.utilities.FileIO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Shows the EULA in a WebView, taken from the local cache, the server or the
 * bundled asset, in that order.
 */
public class AboutEULAViewActivity extends BackEnabledSherlockActivity  {
    
    private static final String TAG = "AboutEULAViewActivity";
    /**
     * Static, so one worker thread serves every instance of this activity. Because the executor
     * has a single thread, the blocking download and a scheduled download never run at the same
     * time.
     */
    private final static ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_eulaview);

        // Adjust the requested orientation if not a large size tablet
        if (!CaseManagerHelper.isLargeTablet(this))
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // Runs on the UI thread during creation, so any blocking download inside refreshView
        // delays the first display of the screen.
        refreshView();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
            getSupportMenuInflater().inflate(R.menu.about_eula_view, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the dismiss and refresh items both report the event as handled; any
        // other item gets the superclass's answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.about_eula_dismiss_action:
                finish();
                break;
            case R.id.about_eula_refresh_action:
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }



    private void refreshView () {

       findViewById(R.id.about_eula_progress).setVisibility(View.VISIBLE);

        // Read from cache of the EULA and open in WebView
        String htmlContentString = FileIO.ReadFile("EULA.html", this);


        WebView mWebView = (WebView) findViewById(R.id.about_eula_webview);

        // TextUtils.isEmpty already returns true for null, so this branch covers both a missing
        // and a zero-length cache file.
        if (htmlContentString == null  || TextUtils.isEmpty(htmlContentString)) {

            // Check if we have internet connectivity
            if (CaseManagerHelper.HasInternet(getApplicationContext())) {

                // Get and store the EULA pages on the worker thread, since network calls may not run
                // on the UI thread, and wait for them
                try {
                    // get() blocks the calling thread until the task ends. A runtime exception
                    // thrown inside the task arrives here wrapped in an ExecutionException and is
                    // only logged; the cache is then read again either way.
                    worker.submit(new Runnable() {
                        @Override
                        public void run() {
                            downloadEULAFromServer();
                        }
                    }).get();
                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e);
                }
                // Picks up the file written by downloadEULAFromServer. If the download failed,
                // this stays empty and the asset fallback below runs.
                htmlContentString = FileIO.ReadFile("EULA.html", this);

            }
            
            // Also reached when there is no connectivity, because no download was attempted and
            // the cache is still empty.
            if (htmlContentString == null  || TextUtils.isEmpty(htmlContentString)) {

                
                InputStream is;
                int size;

                try {

                    is = getAssets().open("EULA.html");
                    // available() is taken as the asset's full length, and the whole asset is read
                    // into a buffer of that size with a single read call.
                    size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    // new String(byte[]) decodes with the platform default charset.
                    String mWebContent = new String(buffer);
                    Log.i(TAG, "populating from asset");
                    // The "base64" encoding argument means loadData expects the helper's result to
                    // be base64 text, not raw HTML.
                    mWebView.loadData(CaseManagerHelper.stripInvalidCharatersAndEncode(mWebContent),"text/html; charset=utf-8", "base64");

                    findViewById(R.id.about_eula_progress).setVisibility(View.GONE);

                } catch (IOException e) {
                    // On an IOException nothing is loaded and the progress indicator stays
                    // visible.
                    e.printStackTrace();
                }

            } else {

                Log.i(TAG, "populating from cache");
                // Content here came from the cache file that the blocking download just wrote.
                mWebView.loadData(CaseManagerHelper.stripInvalidCharatersAndEncode(htmlContentString),"text/html; charset=utf-8", "base64");
                findViewById(R.id.about_eula_progress).setVisibility(View.GONE);

            }

        } else {

            Log.i(TAG, "populating from cache");
            // The cached copy is shown immediately, without waiting for the network.
            mWebView.loadData(CaseManagerHelper.stripInvalidCharatersAndEncode(htmlContentString),"text/html; charset=utf-8", "base64");
            findViewById(R.id.about_eula_progress).setVisibility(View.GONE);

            // This refresh only updates the file for later viewings; the WebView is not reloaded
            // when the download ends.
            downloadInBackground();

        }

    }

    void downloadInBackground () {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                downloadEULAFromServer();
            }
        };
        // Runs on the same single worker five seconds later, so it queues behind any task still
        // running there.
        worker.schedule(task, 5, TimeUnit.SECONDS);

    }

	/**
	 * Fetches the address stored under the preference key "EulaURL", or the built-in default, and
	 * writes the raw bytes to "EULA.html" through FileIO. That is the file refreshView reads. The
	 * method is only called from worker tasks. A malformed address raises MalformedURLException,
	 * which is an IOException. Any IOException thrown before the write is logged, and the existing
	 * file is left as it was.
	 */
	private void downloadEULAFromServer () {

        Log.i(TAG, "downloadEULAFromServer");

		try {

            long startTime;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            String urlString = prefs.getString("EulaURL", "http://support.example/mobileapps/EULA_Mobile%20Support%20App_2013-02-18.htm");

            URL url = new URL(urlString);


            URLConnection ucon;
            InputStream is;
            BufferedInputStream bis;

            startTime = System.currentTimeMillis();
            Log.d(TAG, "download begining");
            Log.d(TAG, "download url:" + url);
           	Log.d(TAG, "downloaded EULA");

            ucon = url.openConnection();
            is = ucon.getInputStream();
            bis = new BufferedInputStream(is);

            // ByteArrayBuffer grows past its initial capacity of 50 as bytes are appended, so the
            // capacity does not limit the download size.
            ByteArrayBuffer byteBuffer = new ByteArrayBuffer(50);
            //read bytes (and store them) until there is nothing more to read(-1)
            int current = 0;

            try {
                // Reads one byte per call. The BufferedInputStream keeps each call from reaching
                // the network stream directly.
                while ((current = bis.read()) != -1) {
                	byteBuffer.append((byte) current);
                }
            } finally {
                // closes the connection's stream too
                bis.close();
            }

            //Load the stored bytes into a file.
            FileIO.WriteToFile("EULA.html", byteBuffer, this.getApplicationContext());

            // Integer division gives whole seconds, so a download taking 1800 ms logs as 1 sec.
            Log.d(TAG, "download ready in"
            		+ ((System.currentTimeMillis() - startTime) / 1000)
            		+ " sec");

		} catch (IOException e) {
			Log.d(TAG, "Error: " + e);

		}
	}

}
