/*
 * Runs a catalog search for one query string; only q is sent besides the account parameters.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

import java.io.InputStream;

/**
 * A search of the whole catalog (/search): MppRSSHandler puts the results into the search
 * folder, the bookmark of feed F100.
 */
public class MppSearch extends MppServerBase {
	private final String mQuery;

	/** bookmarkId (the folder searched from) and the flag are not sent: the server searches everything. */
	public MppSearch(ISupportProgress listener, String query, String bookmarkId, boolean unused) {
		super(listener);
		mQuery = query;
	}

	@Override
	public int getCallId() {
		return 301;
	}

	@Override
	protected String getPath() {
		return "search";
	}

	@Override
	protected String getParams() {
		return param("q", mQuery);
	}

	@Override
	protected void parse(InputStream in) throws Exception {
		// The default ResponseHandler is not used here; MppRSSHandler, given this call, reads the
		// whole answer.
		parse(in, new MppRSSHandler(this));
	}
}
