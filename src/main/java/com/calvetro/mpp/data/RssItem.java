/*
 * Mutable item that the response parser fills one field at a time through setters. Every setter
 * writes straight into BaseItem's fields, and the three quote getters all return the same title
 * field under a name for each quote kind. The string setters for position and timestamp convert
 * through Utils, and enclosures collect in the order they arrive.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;

/**
 * An item as parsed from a server response.
 */
public class RssItem extends BaseItem {

	public RssItem() {}

	public void setItemId(String id) { this.Id = id; }
	public void setBookmarkId(String id) { this.bookmarkId = id; }
	public void setFeedId(String id) { this.feedId = id; }
	public void setTitleRaw(String title) { this.Label = title; }
	public void setTitleId(String hash) { this.titleId = hash; }
	public void setItemLink(String link) { this.link = link; }
	/**
	 * Keeps the text the builder holds at this moment, so later appends to the builder do not
	 * reach the item.
	 */
	public void setAbstract(StringBuilder text) { this.abstractText = text.toString(); }
	public void setAuthor(String author) { this.author = author; }
	public void setGUID(String guid) { this.guid = guid; }
	public void setPaid(boolean value) { this.paid = value; }
	public void setDupItemId(String id) { this.dupItemId = id; }
	public void setDupBookmark(String id) { this.dupBookmark = id; }
	public void setPosition(int position) { this.position = position; }
	public void setPosition(String position) { this.position = Utils.ParseInteger(position); }
	/** Milliseconds since the epoch. */
	public void setTimestamp(long ms) { this.timestamp = ms; }
	/** "yyyy-MM-dd" or "yyyy-MM-dd'T'HH:mm:ssZ"; a bad date gives 0. */
	public void setTimestamp(String date) { this.timestamp = Utils.ParseTimestamp(date).getTime(); }

	/** The name a quote item (stock, index) is known by: its title. */
	public String getCompanyName() { return this.Label; }
	/** The currency pair a currency item quotes: its title. */
	public String getCurrencyDesc() { return this.Label; }
	/** The commodity a commodity item quotes: its title. */
	public String getCommodityDesc() { return this.Label; }

	public void addEnclosure(Enclosure enc)
	{
		// The enclosure list is made on the first add, so an item without enclosures keeps its
		// list null.
		if(this.enclosures == null)
			this.enclosures = new ArrayList<Enclosure>();
		this.enclosures.add(enc);
	}
}
