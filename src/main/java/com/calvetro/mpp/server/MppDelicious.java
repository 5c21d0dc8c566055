/*
 * Server call with id 309 that only sends parameters: the stored Delicious user and password plus
 * the item's fields. It reads nothing of the answer itself, leaving that to MppServerBase.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.DeliciousItem;

/**
 * Posts a bookmark to Delicious through the server (/delicious) with the Delicious login kept in
 * AppSettings. The server answers a remain message, or an error when there is no login.
 */
public class MppDelicious extends MppServerBase {
	private final DeliciousItem mItem;

	public MppDelicious(ISupportProgress listener, DeliciousItem item) {
		super(listener);
		mItem = item;
	}

	@Override
	public int getCallId() {
		return 309;
	}

	@Override
	protected String getPath() {
		return "delicious";
	}

	@Override
	protected String getParams() {
		AppSettings settings = AppSettings.getInstance();
		// The parameters are joined in this order by plain concatenation, and Shared goes in as
		// its string form.
		return param("duser", settings.getDUser()) + param("dpass", settings.getDPassword())
				+ param("title", mItem.Title) + param("url", mItem.Url) + param("description", mItem.Description)
				+ param("tags", mItem.Tags) + param("note", mItem.Notes) + param("shared", "" + mItem.Shared);
	}
}
