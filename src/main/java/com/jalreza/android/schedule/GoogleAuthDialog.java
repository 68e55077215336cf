package com.jalreza.android.schedule;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.service.CalendarSynchronizer;

import java.util.Collections;

/**
 * Google OAuth2 web sign-in for one scope. The WebView shows Google's page; the redirect to
 * REDIRECT_URI carries the code, which is exchanged for tokens off the UI thread. The tokens are
 * stored in Settings (Drive: "settings_drive_access_token", Calendar:
 * "settings_calendar_access_token") and the dialog dismisses itself. Callers check the token in
 * their dismiss listener.
 */
public class GoogleAuthDialog extends Dialog {
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	public static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
	private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
	private static final String REDIRECT_URI = "http://localhost";
	
	private MainActivity mActivity;
	private String scope;
	private boolean codeReceived = false;
	
	public GoogleAuthDialog(MainActivity activity, String scope) {
		super(activity);
		mActivity = activity;
		this.scope = scope;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(REDIRECT_URI)) {
					// The redirect is answered here and never loaded. Without a code (access
					// denied) the dialog just closes.
					String code = Uri.parse(url).getQueryParameter("code");
					if (code == null) {
						dismiss();
					} else if (!codeReceived) {
						codeReceived = true;
						new TokenTask().execute(code);
					}
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// offline access gives the refresh token that isAccessTokenEnable requires; prompt=consent
		// makes Google send it again after a logout.
		webView.loadUrl(new AuthorizationCodeRequestUrl(AUTH_URL, CLIENT_ID)
				.setRedirectUri(REDIRECT_URI)
				.setScopes(Collections.singleton(scope))
				.set("access_type", "offline")
				.set("prompt", "consent")
				.build());
	}
	
	/**
	 * Every way of closing (success, failure, back) hides the progress bar the callers showed.
	 */
	@Override
	protected void onStop() {
		mActivity.hideGlobalProgressBar();
		super.onStop();
	}
	
	private class TokenTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				TokenResponse response = new AuthorizationCodeTokenRequest(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
						new GenericUrl(TOKEN_URL), params[0])
						.setRedirectUri(REDIRECT_URI)
						.setClientAuthentication(new ClientParametersAuthentication(CLIENT_ID, CLIENT_SECRET))
						.execute();
				
				AccessTokenResponse token = new AccessTokenResponse();
				token.accessToken = response.getAccessToken();
				token.refreshToken = response.getRefreshToken();
				token.expiresIn = response.getExpiresInSeconds();
				token.scope = scope;
				
				Settings settings = Settings.getInstance(mActivity);
				if (scope.endsWith("/drive")) {
					settings.dict.put("settings_drive_access_token", token);
					settings.save();
				} else {
					settings.dict.put("settings_calendar_access_token", token);
					settings.save();
					// stores the account name under SETTINGS_SERVICES_SYNC_GCAL_LOGIN
					CalendarSynchronizer.getInstance(mActivity).initAccount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismiss();
		}
	}
}
