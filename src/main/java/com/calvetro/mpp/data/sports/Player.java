/*
 * Base for a sport's player. Its constructor copies the element's attributes into a private map,
 * and subclasses turn stat names into ids through the shared mStatsLUT and store values with
 * setStat. setStat keeps both an id lookup and a list in first-set order. Subclasses also fill
 * mStatGroups and read it back through the internal getters.
 */
package com.calvetro.mpp.data.sports;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A participant of a sports event, made from the attributes of its player element. The stats are
 * kept by STAT_ id, in the order they were first set.
 */
public abstract class Player {

	/**
	 * A group of stats under one key, as a sport's subclass groups them.
	 */
	public static class StatGroup {
		public int key;
		public ArrayList<SportsStat> stats = new ArrayList<SportsStat>();
	}

	/**
	 * Stat name (the attribute's local name) to STAT_ id. The names are those of the sports'
	 * STAT_ constants, which differ between the sports, so one table serves them all.
	 */
	protected static HashMap<String, Integer> mStatsLUT = new HashMap<String, Integer>();

	static {
		String[] baseball = { "atbats", "atbatsadvance", "average", "walks", "doubles", "errors",
				"doubleplays", "hits", "homeruns", "leftinscoringposition", "lineuporder", "position",
				"rbi", "runsscored", "sacbunts", "sacflies", "stolenbases", "caughtstealing",
				"strikeouts", "triples" };
		String[] basketball = { "assists", "blocks", "fga", "fgm", "fta", "ftm", "pf", "pointsscored",
				"defrebounds", "offrebounds", "totalrebounds", "steals", "threeptattempts",
				"threeptmade", "turnovers" };
		// Ids start at 1 in array order, so "atbats" is 1 and "triples" is 20 for baseball, while
		// "assists" is 1 and "turnovers" is 15 for basketball; the two sports share the same
		// numbers.
		for (int i = 0; i < baseball.length; i++)
			mStatsLUT.put(baseball[i], i + 1);
		for (int i = 0; i < basketball.length; i++)
			mStatsLUT.put(basketball[i], i + 1);
	}

	protected HashMap<Integer, SportsStat> mStatsMap = null;
	protected ArrayList<SportsStat> mStatsList = null;
	protected ArrayList<StatGroup> mStatGroups = new ArrayList<StatGroup>();

	private HashMap<String, String> mProperties = new HashMap<String, String>();

	public Player() {}

	public Player(Attributes atts) {
		int count = atts.getLength();
		for (int i = 0; i < count; i++) {
			// Copied because a SAX parser may reuse the Attributes object after startElement; a
			// repeated local name keeps its last value.
			mProperties.put(atts.getLocalName(i), atts.getValue(i));
		}
	}

	/**
	 * The value of the element's attribute name, or null.
	 */
	public String getPropertyValue(String name) {
		return mProperties.get(name);
	}

	protected void setStat(int statKey, String value) {
		// mStatsMap and mStatsList start null, so a subclass must create both before its first
		// setStat; a later set for the same key replaces the value without adding to the list.
		SportsStat stat = mStatsMap.get(statKey);
		if (stat == null) {
			stat = new SportsStat();
			stat.key = statKey;
			mStatsMap.put(statKey, stat);
			mStatsList.add(stat);
		}
		stat.value = value;
	}

	protected SportsStat getStatInternal(int statKey) {
		return mStatsMap.get(statKey);
	}

	protected StatGroup getStatGroupInternal(int key) {
		for (StatGroup group : mStatGroups) {
			if (group.key == key)
				return group;
		}
		return null;
	}
}
