/*
 * Server call with id 305. The answer's user element stores the new name and password in
 * AppSettings, and parse then drops the local folders when asked, as long as the answer is not an
 * error.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.GroupDataCache;

import org.xml.sax.Attributes;

import java.io.InputStream;

/**
 * Creates an account (/newuser) and stores its user name and password in AppSettings.
 */
public class MppNewUser extends MppServerBase {
	private final boolean mClearBookmarks;

	/** The first flag is not used by this server; clearBookmarks drops the local folders once the account exists. */
	public MppNewUser(ISupportProgress listener, boolean unused, boolean clearBookmarks) {
		super(listener);
		mClearBookmarks = clearBookmarks;
	}

	/** Forgets the account: user, password and root token. */
	public void ClearUserData() {
		AppSettings settings = AppSettings.getInstance();
		settings.setUser("");
		settings.setPassword("");
		// Clearing the root token as well means the next /rss call sends an empty token.
		settings.setRootToken("");
	}

	@Override
	public int getCallId() {
		return 305;
	}

	@Override
	protected String getPath() {
		return "newuser";
	}

	@Override
	protected void onElement(String name, Attributes atts) {
		if (name.equals("user")) {
			AppSettings.getInstance().setUser(atts.getValue("name"));
			AppSettings.getInstance().setPassword(atts.getValue("pass"));
		}
	}

	@Override
	protected void parse(InputStream in) throws Exception {
		// The base parse runs first, so the account is stored before the folders are dropped; an
		// error answer keeps the folders.
		super.parse(in);
		if (mClearBookmarks && !isResponseError())
			GroupDataCache.getInstance().clearBookmarks();
	}
}
