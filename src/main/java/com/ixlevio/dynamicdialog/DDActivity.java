/*
 * Shows a locally stored HTML dialog file in a transparent, initially hidden WebView, and treats
 * navigations to the "dynamicdialog" scheme as commands from the page. onCreate resolves the
 * "filename" extra under the app's files directory, the same place DynamicDialog stores downloaded
 * dialogs. The WebViewClient reveals the page and calls DD_eventDisplayed once loading finishes,
 * and closes the activity on a load error. processURL parses a command URL into a name and a
 * parameter map and dispatches it to a command method. Popup button clicks are reported back
 * through DD_eventPopup using the tag held in popupTag.
 */
package com.ixlevio.dynamicdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@SuppressLint("SetJavaScriptEnabled")
public class DDActivity extends Activity {
	
	/* Private variables */
	private RelativeLayout screen;
	private WebView webView;
	/**
	 * Holds the tag of the latest popup and is read only when a button is clicked, so a second
	 * popup command before a click changes the tag the first dialog reports.
	 */
	private String popupTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String filename = getIntent().getStringExtra("filename");
		
		String filePath = getFilesDir().getAbsolutePath() + "/" + filename;
		File file = new File(filePath);
		// Finishing before any view is built means a missing file never shows an empty overlay.
		if (file.exists() == false) {
			finish();
			return;
		}
		
		screen = new RelativeLayout(this);
		FrameLayout.LayoutParams lpScreen = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		screen.setLayoutParams(lpScreen);
		screen.setBackgroundColor(Color.TRANSPARENT);
		
		webView = new WebView(this);
		FrameLayout.LayoutParams lpWebView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(lpWebView);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Stays hidden until onPageFinished makes it visible.
		webView.setVisibility(View.INVISIBLE);
		webView.setFocusableInTouchMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the URL; processURL returns false
				// only for parseable URLs with another scheme, so those load normally.
				return processURL(url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				view.setVisibility(View.VISIBLE);
				view.loadUrl("javascript:DD_eventDisplayed()");
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error closes the whole activity.
				finish();
			}
		});
		screen.addView(webView);
		
		setContentView(screen);
		
		webView.loadUrl("file:///" + filePath);
	}
	
	private boolean processURL(String urlStr) {
		try {
			URI uri = new URI(urlStr);
			// A URL without a scheme makes getScheme() return null, and the resulting exception is
			// caught and swallowed below.
			if (uri.getScheme().equalsIgnoreCase("dynamicdialog") == false) {
				return false;
			}
			
			String command = uri.getAuthority();
			if (command != null) {
				List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
				HashMap<String, String> mapParams = new HashMap<String, String>();
				for (NameValuePair nvp : params) {
					String key = nvp.getName();
					String value = nvp.getValue();
					// If a key repeats, the later value replaces the earlier one.
					mapParams.put(key, value);
				}
				
				if (command.equalsIgnoreCase("background_color")) {
					commandBackgroundColor(mapParams);
				} else if (command.equalsIgnoreCase("dismiss")) {
					commandDismiss(mapParams);
				} else if (command.equalsIgnoreCase("url")) {
					commandURL(mapParams);
				} else if (command.equalsIgnoreCase("popup")) {
					commandPopup(mapParams);
				} else if (command.equalsIgnoreCase("scrolling")) {
					commandScrolling(mapParams);
				} else {
					// Unknown commands are logged but still consumed.
					Log.v("DEBUG", "Invalid command: " + command);
				}
				
				return true;
			}
		} catch (Exception e) {
			// Failed to handle the url
		}
		
		// Unparseable or command-less urls are still swallowed
		return true;
	}
	
	private void commandBackgroundColor(HashMap<String, String> params) {
		// Each component is a fraction scaled by 255 and truncated, so r=0.5 gives 127; a missing
		// component is 0, so leaving out "a" makes the background fully transparent. A non-numeric
		// value throws and is caught in processURL.
		int red = (int)((params.get("r") == null ? 0f : Float.parseFloat(params.get("r"))) * 255f);
		int green = (int)((params.get("g") == null ? 0f : Float.parseFloat(params.get("g"))) * 255f);
		int blue = (int)((params.get("b") == null ? 0f : Float.parseFloat(params.get("b"))) * 255f);
		int alpha = (int)((params.get("a") == null ? 0f : Float.parseFloat(params.get("a"))) * 255f);
		screen.setBackgroundColor(Color.argb(alpha, red, green, blue));
	}
	
	private void commandDismiss(HashMap<String, String> params) {
		finish();
	}
	
	private void commandURL(HashMap<String, String> params) {
		String urlValue = params.get("url") == null ? "" : params.get("url");
		// A missing or empty url does nothing; otherwise the link is handed to whatever app
		// handles ACTION_VIEW.
		if (urlValue.length() > 0)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlValue));
			startActivity(browserIntent);
		}
	}
	
	private void commandPopup(HashMap<String, String> params) {
		// Missing fields become empty strings, and empty ones are left off the dialog; with no
		// buttons it can only be cancelled, which sends no event to the page.
		popupTag = params.get("tag") == null ? "" : params.get("tag");
		String title = params.get("title") == null ? "" : params.get("title");
		String message = params.get("message") == null ? "" : params.get("message");
		String cancel_button = params.get("cancel_button") == null ? "" : params.get("cancel_button");
		String action_button = params.get("action_button") == null ? "" : params.get("action_button");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setInverseBackgroundForced(true);
		
		if (title.length() > 0)
			builder.setTitle(title);
		
		if (message.length() > 0)
			builder.setMessage(message);
		
		if (action_button.length() > 0)
		{
			builder.setPositiveButton(action_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The second argument is false for the action button and true for the cancel
					// button.
					webView.loadUrl("javascript:DD_eventPopup('" + addSlashes(popupTag) + "', false);");
				}
			});
		}
		
		if (cancel_button.length() > 0)
		{
			builder.setNegativeButton(cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					webView.loadUrl("javascript:DD_eventPopup('" + addSlashes(popupTag) + "', true);");
				}
			});
		}
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void commandScrolling(HashMap<String, String> params) {
		String enabled = params.get("enabled") == null ? "" : params.get("enabled");
		// Only "true", in any case, enables scroll bars; any other or missing value disables them.
		if (enabled.equalsIgnoreCase("true") == true) {
			webView.setVerticalScrollBarEnabled(true);
			webView.setHorizontalScrollBarEnabled(true);
		} else {
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
		}
	}
	
	/**
	 * Escapes a value for a single-quoted JavaScript string: "it's" becomes "it\'s". Backslashes
	 * are handled first so the ones added later are not doubled.
	 */
	private String addSlashes(String value) {
		if (value == null)
			value = "";
		
		value = value.replace("\\", "\\\\");
		value = value.replace("\"", "\\\"");
		value = value.replace("'", "\\'");
		value = value.replace("\n", "\\n");
		value = value.replace("\r", "\\r");
		value = value.replace("\f", "\\f");
		
		return value;
	}
}
