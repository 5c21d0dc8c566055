/*
 * Base class that stores an id, a label, the raw bracketed attribute string with its parsed enum
 * flags, and a lazily created list of enclosures. setAttribute parses the string once into the
 * EnumSet, and the flag tests read that set. containsAttribute splits the raw string again, so it
 * also finds keys the enum doesn't know. The icons are the first two image enclosures, in the
 * order they were added.
 */
package com.calvetro.mpp.data;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Common base of bookmarks, feeds, bookmark items and news items: an id, a label, the raw
 * attribute string "[k1,k2]" with its known flags, and the enclosures.
 */
public class Group {

	/**
	 * attributeFromKey matches attribute keys to these names without regard to case, so renaming a
	 * constant changes which keys are recognised.
	 */
	public enum Attributes {
		Modal, Browser, Frame,
		Nav1, Nav2, Nav3, Nav4, Nav5, Nav6, Nav7, Nav8, Nav9, Nav10,
		ItemsV1, ItemsV2, ItemsV3, ItemsV4, ItemsV5, ItemsV6, ItemsV7, ItemsV8, ItemsV9, ItemsV10, ItemsV11,
		Webview, Saved, Search, Custom, Feed, Market, Stock, Commodity, Currency, Photo, Schedule,
		Location, Store, CatLeaf, NoLimit, Upgrade,
		Sports, SportsTeams, SportsScore, Soccer, SoccerTeams, SoccerScore, Football
	}

	public String Id = "";
	public String Label = "";
	public String attrs = "";
	public EnumSet<Attributes> attributes = EnumSet.noneOf(Attributes.class);
	/**
	 * Null until the first addImageEnclosure call, so readers must check for null, as the icon
	 * getters do.
	 */
	public ArrayList<Enclosure> enclosures = null;

	/**
	 * Keys are matched to the enum names without regard to case; null if none matches.
	 */
	public static Attributes attributeFromKey(String key)
	{
		// Scans the constants in order and matches whole names only. For example, "webview" gives
		// Webview, while "Web" gives null.
		for(Attributes attr : Attributes.values())
		{
			if(attr.name().equalsIgnoreCase(key))
				return attr;
		}
		return null;
	}

	private static String[] keys(String value)
	{
		// Brackets are removed wherever they occur, not only at the ends. For example, "[Modal,
		// Feed]" gives "Modal" and " Feed", which is why callers trim each key. An empty string
		// gives one empty key, which matches no flag.
		return value.replace("[", "").replace("]", "").split(",");
	}

	/**
	 * Replaces attrs and the flags with the keys of "[k1,k2]". Unknown keys stay in attrs only.
	 */
	public void setAttribute(String value)
	{
		this.attrs = value;
		// A fresh set, so flags from the previous string never linger.
		this.attributes = EnumSet.noneOf(Attributes.class);
		for(String key : keys(value))
		{
			Attributes attr = attributeFromKey(key.trim());
			if(attr != null)
				this.attributes.add(attr);
		}
	}

	public String getAttribute()
	{
		return this.attrs;
	}

	public boolean containsAttribute(String name)
	{
		// Reads the raw string rather than the flag set. For example, "[Modal,Extra]" contains
		// "extra" even though no flag exists for it.
		for(String key : keys(this.attrs))
		{
			if(key.trim().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * The GSAVED id also counts as saved, even without the Saved flag.
	 */
	public boolean isSaved() { return attributes.contains(Attributes.Saved) || "GSAVED".equals(Id); }
	public boolean isSearch() { return attributes.contains(Attributes.Search); }
	public boolean isCustom() { return attributes.contains(Attributes.Custom); }
	public boolean isWebview() { return attributes.contains(Attributes.Webview); }
	public boolean isFeed() { return attributes.contains(Attributes.Feed); }
	public boolean isMarket() { return attributes.contains(Attributes.Market); }
	public boolean isStock() { return attributes.contains(Attributes.Stock); }
	public boolean isCommodity() { return attributes.contains(Attributes.Commodity); }
	public boolean isCurrency() { return attributes.contains(Attributes.Currency); }
	public boolean isPhoto() { return attributes.contains(Attributes.Photo); }
	public boolean isSchedule() { return attributes.contains(Attributes.Schedule); }
	public boolean isLocation() { return attributes.contains(Attributes.Location); }
	public boolean isStore() { return attributes.contains(Attributes.Store); }
	public boolean isCatLeaf() { return attributes.contains(Attributes.CatLeaf); }
	public boolean noLimit() { return attributes.contains(Attributes.NoLimit); }
	public boolean isUpgrade() { return attributes.contains(Attributes.Upgrade); }
	public boolean isSportsTeams() { return attributes.contains(Attributes.SportsTeams); }
	public boolean isSportsScore() { return attributes.contains(Attributes.SportsScore); }
	public boolean isSoccerTeams() { return attributes.contains(Attributes.SoccerTeams); }
	public boolean isSoccerScore() { return attributes.contains(Attributes.SoccerScore); }
	public boolean isSoccerContent() { return attributes.contains(Attributes.Soccer); }
	public boolean isFootballContent() { return attributes.contains(Attributes.Football); }

	/**
	 * Any sports family: the Sports flag, soccer or football.
	 */
	public boolean isSportsContent()
	{
		return attributes.contains(Attributes.Sports) || isSoccerContent() || isFootballContent();
	}

	/**
	 * The first image enclosure added is the default icon, the second the focus icon.
	 */
	public void addImageEnclosure(String url)
	{
		if(this.enclosures == null)
			this.enclosures = new ArrayList<Enclosure>();
		// Passes the group's current Id to the enclosure, so Id should be set before icons are
		// added.
		this.enclosures.add(new Enclosure("image/", url, this.Id));
	}

	public Enclosure getDefaultIcon()
	{
		if(this.enclosures != null && this.enclosures.size() > 0)
			return this.enclosures.get(0);
		return null;
	}

	public Enclosure getFocusIcon()
	{
		if(this.enclosures != null && this.enclosures.size() > 1)
			return this.enclosures.get(1);
		return null;
	}
}
