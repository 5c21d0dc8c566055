/*
 * Sends comma-separated stock symbols for one folder to the stocks path and keeps the server's
 * list of symbols it did not know. Call addStocksItem before run, because the symbols are read
 * when the URL is built. Read getInvalidStocks after the call finishes.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

/**
 * Adds stock symbols to the stocks folder bookmarkId (/stocks): the server makes quote items of
 * the symbols it knows and sends back the others.
 */
public class MppRSSStocks extends MppServerBase {
	private final String mBookmarkId;
	private String mSymbols = "";
	private String mInvalidStocks = "";

	public MppRSSStocks(ISupportProgress listener, String bookmarkId) {
		super(listener);
		mBookmarkId = bookmarkId;
	}

	/** The symbols to add, comma-separated, e.g. "MSFT,IBM". */
	public void addStocksItem(String symbols) {
		// A later call replaces the earlier value; it does not add to it.
		mSymbols = symbols;
	}

	/** The symbols the server did not know, comma-separated; "" if none. */
	public String getInvalidStocks() {
		return mInvalidStocks;
	}

	@Override
	public int getCallId() {
		return 314;
	}

	@Override
	protected String getPath() {
		return "stocks";
	}

	@Override
	protected String getParams() {
		return param("bookmark", mBookmarkId) + param("symbols", mSymbols);
	}

	@Override
	protected void onElementText(String name, String text) {
		// Only the text of an "invalid" element is kept. If several come, the last one wins; if
		// none comes, the value stays at its starting value.
		if (name.equals("invalid"))
			mInvalidStocks = text;
	}
}
