/*
 * Signs the user in to a share service through a WebView and saves the access token that results.
 * onStart builds the scribe OAuthService from the configured key and secret, then starts
 * mOAuthInvoke on a worker thread. That thread fetches a request token for Twitter only and loads
 * the authorization page on the UI thread. When a finished page's URL contains RedirectURL,
 * OAuthWebviewClient pulls the verifier or code into verifyInfo and starts mOAuthVerify on another
 * thread, which gets the access token, checks it with a signed GET and stores or clears it in
 * AppSettings. The fields verifyInfo, requestToken and OAuthService are shared between the UI
 * thread and these worker threads.
 */
package com.calvetro.mpp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ShareItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.quamelix.NWFDailyNews.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class OAuthActivity extends Activity {
	/**
	 * Intent extra key that carries the int index of the share service; when the extra is absent,
	 * shareServiceType keeps its default of 0.
	 */
	public static final String ShareServiceType = "ShareItem";
	private static final String OAuthTokenName = "oauth_token";
	private static final String OAuthVerifyName = "oauth_verifier";
	private static final String OAuthCodeName = "code";
	/**
	 * Callback URL given to the service builder; onPageFinished tests each loaded URL with
	 * contains, so any page whose URL includes this string starts verification.
	 */
	public static final String RedirectURL = "http://redirect.example/";
	
	private static final String DebugTag = "OAuthActivity";
	// indexes into ShareItem.NativeServiceNames
	private static final int NativeService_Twitter = 2;
	private static final int NativeService_Facebook = 3;
	
	/**
	 * Holds either {verifier, token} or {code}, so index 0 is always the value handed to the
	 * Verifier. It is written on the UI thread in onPageFinished and read on the verify thread.
	 */
	private String[] verifyInfo = null;
	private OAuthService OAuthService = null;
	/**
	 * Stays null for every service except Twitter, and that null is what getAuthorizationUrl and
	 * getAccessToken receive.
	 */
	private Token requestToken = null;
	private AppSettings settings = null;
	private int shareServiceType = 0;
	private LinearLayout layout = null;
	private WebView webview = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.settings = AppSettings.getInstance();
		
		// -1 marks a missing extra and leaves the default index of 0.
		int serviceType = getIntent().getIntExtra(ShareServiceType, -1);
		if (serviceType != -1)
			this.shareServiceType = serviceType;

		this.layout = new LinearLayout(this);
		this.webview = new WebView(this);
		this.webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Without this client the redirect page would never reach onPageFinished here, and no
		// token exchange would start.
		this.webview.setWebViewClient(new OAuthWebviewClient());
		this.layout.addView(this.webview);		
        
		this.setContentView(this.layout);
	}
	
	private class OAuthWebviewClient extends WebViewClient {
		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			super.onPageFinished(view, url);
			
	        if (url.contains(RedirectURL)) {
	        	verifyInfo = getOAuthVerifier(Uri.parse(url));
	        	if (verifyInfo != null)
	        		new Thread(mOAuthVerify).start();
	        }
		}
	}
	
	private String[] getOAuthVerifier(Uri authUrl) {
		String[] verifyInfo = null;
		
		if (authUrl != null) {
			// make sure this is the OAuth callback
			String oAuthToken = authUrl.getQueryParameter(OAuthTokenName);
			String oAuthVerifier = authUrl.getQueryParameter(OAuthVerifyName);
			String oAuthCode = authUrl.getQueryParameter(OAuthCodeName);
			// Both oauth_token and oauth_verifier must be present; a token without a verifier
			// falls through to the code check.
			if (oAuthToken != null && oAuthVerifier != null)
				verifyInfo = new String[] { oAuthVerifier, oAuthToken };
			else if (oAuthCode != null)
				verifyInfo = new String[] { oAuthCode };
		}
		
		return verifyInfo;
	}
	
	private final Runnable mOAuthInvoke = new Runnable() {
		@Override
		public void run() {
			try {
				
				requestToken = null;
				// The request token is kept in the field because mOAuthVerify needs it later to
				// exchange the verifier.
				if (ShareItem.getServiceName(shareServiceType).equals(ShareItem.NativeServiceNames[NativeService_Twitter]))
					requestToken = OAuthService.getRequestToken();

				// "display=touch" is appended with an ampersand to whatever URL the service
				// returns.
				final String authUrl = OAuthService.getAuthorizationUrl(requestToken) + "&display=touch";
				
				// The WebView is used on the UI thread only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webview.loadUrl(authUrl);
					}
				});
			} catch (Exception e) {
				Diagnostics.e(DebugTag, e);
				// no sign-in page to show: say so and end, as a failed verification does
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), getResources().getText(R.string.share_twitter_failed), Toast.LENGTH_SHORT).show();
					}
				});
				finish();
			}
		}
	};
	
	private final Runnable mOAuthVerify = new Runnable() {
		@Override
		public void run() {
			try {
				// An empty array skips the exchange and leaves the activity open; the thread is
				// only started for a non-null array.
				if (verifyInfo != null && verifyInfo.length > 0) {
					Verifier v = new Verifier(verifyInfo[0]);
					
					Token accessToken = OAuthService.getAccessToken(requestToken, v);
					// The signed GET against the service's auth URL checks that the new access
					// token is accepted before anything is saved.
					OAuthRequest request = new OAuthRequest(Verb.GET, ShareItem.getServiceAuthURL(shareServiceType));
					OAuthService.signRequest(accessToken, request);
					
					Response response = request.send();
					// On success, the token and secret are stored for Twitter or Facebook and the
					// result is RESULT_OK. On failure, both are cleared to "". Other services store
					// nothing. Either way the activity finishes.
					if (response.isSuccessful()) {
						if (ShareItem.getServiceName(shareServiceType).equals(ShareItem.NativeServiceNames[NativeService_Twitter])) {
							settings.setTwitterOAuthToken(accessToken.getToken());
							settings.setTwitterOAuthSecret(accessToken.getSecret());
						}
						else if (ShareItem.getServiceName(shareServiceType).equals(ShareItem.NativeServiceNames[NativeService_Facebook])) {
							settings.setFBOAuthToken(accessToken.getToken());
							settings.setFBOAuthSecret(accessToken.getSecret());
						}
						setResult(RESULT_OK);
					}
					else {
						if (ShareItem.getServiceName(shareServiceType).equals(ShareItem.NativeServiceNames[NativeService_Twitter])) {
							settings.setTwitterOAuthToken("");
							settings.setTwitterOAuthSecret("");
						}
						else if (ShareItem.getServiceName(shareServiceType).equals(ShareItem.NativeServiceNames[NativeService_Facebook])) {
							settings.setFBOAuthToken("");
							settings.setFBOAuthSecret("");
						}
					}
		
					finish();
				}
			}
			catch (Exception e) {
				Diagnostics.e(DebugTag, e);
				// toasts need a looper, so show it on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), getResources().getText(R.string.share_twitter_failed), Toast.LENGTH_SHORT).show();
					}
				});
				finish();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		String shareServiceName = ShareItem.getServiceName(shareServiceType);
		// Property names are built from the service name, so a service named "x" reads
		// "share_x_oauth_key" and "share_x_oauth_secret", with the given default when a property
		// is unset.
		String serviceKey = Configuration.getProperty("share_" + shareServiceName + "_oauth_key", "G000");
		String serviceSecret = Configuration.getProperty("share_" + shareServiceName + "_oauth_secret", "G000");
		
		try {
			// The service is built once per activity instance. A later onStart reuses it but still
			// starts a new invoke thread, which fetches a fresh request token and reloads the
			// sign-in page.
			if (OAuthService == null)
				OAuthService = new ServiceBuilder()
								.provider(ShareItem.getProviderClass(shareServiceType))
								.apiKey(serviceKey)
								.apiSecret(serviceSecret)
								.callback(RedirectURL)
								.build();
			
			// The network calls run on this worker thread, not on the UI thread.
			new Thread(mOAuthInvoke).start();
		} catch (Exception e) {
			Diagnostics.e(DebugTag, e);
			// onStart runs on the UI thread, so the toast is shown directly here.
			Toast.makeText(getBaseContext(), getResources().getText(R.string.share_twitter_failed), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
