/*
 * Shows a title and loads a link in a web view. Both come from the starting intent's "name" and
 * "link" extras or, after recreation, from the saved state, which onSaveInstanceState writes under
 * the same keys.
 */
package com.telvevel.logocore.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * A wrapper for loading wiki url in web view
 */

public class WikiActivity extends Activity {

	private String title;
	private String link;

	public WikiActivity() {
		super();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			title = savedInstanceState.getString("name");
			link = savedInstanceState.getString("link");
		} else {
			final Intent intent = getIntent();
			title = intent.getStringExtra("name");
			link = intent.getStringExtra("link");
		}

		setContentView(LayoutRes.wiki);
		final TextView titleText = findViewById(IdRes.TextViewTitle);
		if (title != null) {
			titleText.setText(title);
			// Titles longer than 18 characters drop to 18sp, and shorter ones keep the layout's
			// size: a 20-character name shrinks, an 18-character one does not.
			if (title.length() > 18) {
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
		}
		final WebView web = findViewById(IdRes.WebViewWiki);
		// A plain WebViewClient keeps followed links inside this web view instead of passing them
		// to another app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(link);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("name", title);
		outState.putString("link", link);
		super.onSaveInstanceState(outState);
	}

}
