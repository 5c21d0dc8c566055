/*
 * Collects a user name and password for one share service and stores them as that service's login.
 * onCreate strips the authentication flags from the action extra so that only the service number
 * is left. It then titles the dialog with the service's name and wires the two buttons. OK writes
 * to AppSettings and answers RESULT_OK, while cancel finishes without setting a result.
 */
package com.calvetro.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.ShareItem;
import com.quamelix.NWFDailyNews.R;

/**
 * Asks for the user name and password of the share service named by the "action" extra
 * (ShareItem's action, with or without its authentication flags: 2 Twitter, 5 Delicious, 3
 * Facebook), keeps them in AppSettings and answers RESULT_OK. Cancel answers RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
	/**
	 * The service number without flags; any value other than the Twitter or Delicious action is
	 * handled as Facebook.
	 */
	private int mService = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		// For example, TwitterAction with OAuthEnabledService set still equals TwitterAction after
		// this mask.
		mService = getIntent().getIntExtra("action", 0) & ~(ShareItem.OAuthEnabledService | ShareItem.WebEnabledService);
		int name;
		if (mService == ShareItem.TwitterAction)
			name = R.string.share_twitter;
		else if (mService == ShareItem.DeliciousAction)
			name = R.string.share_delicious;
		else
			name = R.string.share_facebook;
		((TextView) findViewById(R.id.dialog_title)).setText(getString(R.string.login_title, getString(name)));

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed, but the password is kept exactly as typed.
				String user = ((EditText) findViewById(R.id.user)).getText().toString().trim();
				String password = ((EditText) findViewById(R.id.password)).getText().toString();
				AppSettings settings = AppSettings.getInstance();
				if (mService == ShareItem.TwitterAction) {
					settings.setTwitterUser(user);
					settings.setTwitterPassword(password);
				}
				else if (mService == ShareItem.DeliciousAction) {
					settings.setDUser(user);
					settings.setDPassword(password);
				}
				else {
					// Facebook: the session is the account signed in with.
					settings.setFBSession(user);
					settings.setFBPassword(password);
				}
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No setResult is called here, so the caller receives RESULT_CANCELED, the
				// platform default.
				finish();
			}
		});
	}
}
