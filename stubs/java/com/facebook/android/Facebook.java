// Stand-in for the legacy Facebook Android SDK's sign-in and dialogs (the SDK and Facebook are not reachable here).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	/** null while signed out; the stand-in's sessions do not expire. */
	private String mAccessToken = null;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Signs in at once: the session's token is made from the app id and the permissions asked for. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "|" + TextUtils.join(",", permissions);
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "0");
		// onComplete runs before authorize returns, and onCancel and onError are never called; in
		// the SDK the listener is called later, after the user signs in or refuses.
		listener.onComplete(values);
	}

	/** authorize starts no sign-in activity here, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	/** Completes with the parameters it was given, and for "feed" the id of the post, as the dialog does. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle(parameters);
		if (action.equals("feed"))
			values.putString("post_id", mAppId + "_" + System.currentTimeMillis());
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}
}
