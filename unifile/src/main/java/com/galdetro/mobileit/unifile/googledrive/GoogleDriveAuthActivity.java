/*
 * Shows Google's OAuth consent page in a WebView inside an AlertDialog and passes the resulting
 * authorization code on to the shared Drive factory. onCreate reads the provider settings map from
 * the launching intent and hands it to LoadGoogleDrive, which builds the code flow, loads its URL
 * and watches navigation. When the redirect URI arrives carrying a code, the dialog is dismissed,
 * the code, flow and settings go to setAuthToken, and the activity finishes. The static
 * GoogleDriveFactory.dismissDialog flag tells the dismiss listener whether the dialog closed after
 * a code or was closed without one.
 */
package com.galdetro.mobileit.unifile.googledrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

/**
 * GoogleDriveAuthActivity class, responsible for displaying google auth page
 */

@SuppressLint("SetJavaScriptEnabled")
public class GoogleDriveAuthActivity extends Activity {

	/**
	 * Created in LoadGoogleDrive; the WebView client dismisses it once a code is captured.
	 */
	AlertDialog alertDialog;
	Context appContext;
	HashMap<String, String> providerSettings;

	protected void onCreate(Bundle savedInstanceState) {

		appContext = this;

		super.onCreate(savedInstanceState);

		providerSettings = (HashMap<String, String>) getIntent()
				.getSerializableExtra("providerSettings");

		LoadGoogleDrive(providerSettings);

	}

	public void LoadGoogleDrive(final HashMap<String, String> providerSettings) {

		try {

			// Requests the full Drive scope; offline access asks Google for a refresh token, and
			// the forced approval prompt shows the consent screen on every run.
			final GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
					GoogleDriveSettings.transport,
					GoogleDriveSettings.jsonFactory,
					GoogleDriveSettings.CLIENT_ID,
					GoogleDriveSettings.CLIENT_SECRET,
					Arrays.asList(new String[] { "https://www.googleapis.com/auth/drive" }))
					.setAccessType("offline")
					.setApprovalPrompt("force").build();

			String url;

			url = flow.newAuthorizationUrl()
					.setRedirectUri(GoogleDriveSettings.REDIRECT_URI).build();

			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

			LinearLayout wrapper = new LinearLayout(appContext);

			final WebView webView = new WebView(appContext);

			// Hidden EditText placed in the dialog layout beside the WebView; nothing reads its
			// contents.
			final EditText keyboardHack = new EditText(appContext);

			keyboardHack.setVisibility(View.GONE);

			webView.getSettings().setJavaScriptEnabled(true);

			alertDialog = builder.create();

			alertDialog.setCanceledOnTouchOutside(false);

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);

				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {

					UnifileDialog unifileDialog = UnifileDialog.getInstance();
					if (unifileDialog != null) {
						unifileDialog.setProgress(100);
					}

					super.onPageStarted(view, url, favicon);

				}

				// Returning true keeps every navigation inside this WebView. A redirect URL
				// containing "code=" ends the flow; any other URL, or a failure while handling the
				// code, is loaded with loadUrl.
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view,
						String url) {

					if (url.contains(GoogleDriveSettings.REDIRECT_URI)) {

						if (url.indexOf("code=") != -1) {

							try {

								String code = extractCodeFromUrl(url);

								alertDialog.dismiss();

								view.clearHistory();

								// Cleared before setAuthToken so the dismiss listener leaves the
								// progress dialog open, because authorization continues in the
								// factory.
								GoogleDriveFactory.dismissDialog = false;

								GoogleDriveSettings.factory.setAuthToken(
										providerSettings
												.get("ProviderName"),
										code, flow, providerSettings);

								finish();

								return true;

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

					view.loadUrl(url);

					return true;

				}

			});

			webView.loadUrl(url);

			wrapper.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			wrapper.setLayoutParams(params);

			wrapper.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			wrapper.addView(keyboardHack,
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			alertDialog.setView(wrapper);

			// Runs on any dismissal. If the flag is still true, no code was captured, so the
			// progress dialog is cancelled. The flag is then reset to true for the next dialog,
			// and the activity finishes.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {

					UnifileDialog unifileDialog = UnifileDialog.getInstance();
					if (unifileDialog != null) {
						if (GoogleDriveFactory.dismissDialog) {
							unifileDialog.setProgress(100);
							unifileDialog.cancel();
						}
						GoogleDriveFactory.dismissDialog = true;
					}

					finish();

				}

			});

			alertDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method extracts the code element from authenticated drive url
	 * 
	 * @param url
	 * @return code element in url
	 * @throws Exception
	 */
	private String extractCodeFromUrl(String url) throws Exception {
		// Drops the first REDIRECT_URI.length() + 7 characters of the URL and URL-decodes the
		// remainder as UTF-8.
		return URLDecoder
				.decode(url.substring(
						7 + GoogleDriveSettings.REDIRECT_URI.length(),
						url.length()), "UTF-8");
	}

}
