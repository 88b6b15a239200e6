/*
 * Loads one web page into a web view, taking the page address and an optional title from the
 * launching intent, and hides a progress view once the page finishes loading.
 */
package com.fenvozo.scadamessupport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvozo.scadamessupport.api.BackEnabledSherlockActivity;

/**
 * Shows the knowledge base page at BUNDLE_KEY_KB_URL, titled by BUNDLE_KEY_KB_TITLE when given.
 */
public class KnowledgebaseViewActivity extends BackEnabledSherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_knowledgebase_view);

		final String title = getIntent().getStringExtra(GlobalDefinitions.BUNDLE_KEY_KB_TITLE);
		// A missing or empty title leaves the activity's default title in place.
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}

		final View progress = findViewById(R.id.knowledgebase_progress);
		final WebView webView = (WebView) findViewById(R.id.knowledgebase_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		// The client is set before loading so that the first page's finish reaches it and hides
		// the progress view.
		webView.loadUrl(getIntent().getStringExtra(GlobalDefinitions.BUNDLE_KEY_KB_URL));
	}
}
