/*
 * Models a baseball participant read from the attributes of an XML element. The Player base reads
 * the shared attributes, then setStats turns each non-empty attribute whose name is in the shared
 * table into a stat. The position is derived lazily from the "position-regular" property, and
 * getPositionDesc turns a position code into a localised label. processStats gathers the stats for
 * a list of keys into a group stored under a node id.
 */
package com.calvetro.mpp.data.sports.baseball;

import android.content.Context;

import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsStat;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class BaseballPlayer extends Player {

	/**
	 * Position codes returned by getPlayerPosition; 0 is kept for a missing or unrecognised code,
	 * so these start at 1.
	 */
	public static final int POSITION_1 = 1;
	public static final int POSITION_2 = 2;
	public static final int POSITION_3 = 3;
	public static final int POSITION_4 = 4;
	public static final int POSITION_5 = 5;
	public static final int POSITION_6 = 6;
	public static final int POSITION_7 = 7;
	public static final int POSITION_8 = 8;
	public static final int POSITION_9 = 9;
	public static final int POSITION_10 = 10;
	public static final int POSITION_dh = 11;	// DH
	public static final int POSITION_ph = 12;	// PH
	public static final int POSITION_pr = 13;	// PR
	public static final int POSITION_manager = 14;
	public static final int POSITION_coach = 15;
	public static final int POSITION_coach_first_base = 16;
	public static final int POSITION_coach_third_base = 17;

	/**
	 * Stat keys passed to setStat; statFromName returns 0 for an unknown name, so no stat uses 0.
	 */
	public static final int STAT_atbats = 1;
	public static final int STAT_atbatsadvance = 2;
	public static final int STAT_average = 3;
	public static final int STAT_walks = 4;
	public static final int STAT_doubles = 5;
	public static final int STAT_errors = 6;
	public static final int STAT_doubleplays = 7;
	public static final int STAT_hits = 8;
	public static final int STAT_homeruns = 9;
	public static final int STAT_leftinscoringposition = 10;
	public static final int STAT_lineuporder = 11;
	public static final int STAT_position = 12;
	public static final int STAT_rbi = 13;
	public static final int STAT_runsscored = 14;
	public static final int STAT_sacbunts = 15;
	public static final int STAT_sacflies = 16;
	public static final int STAT_stolenbases = 17;
	public static final int STAT_caughtstealing = 18;
	public static final int STAT_strikeouts = 19;
	public static final int STAT_triples = 20;


	/**
	 * Raw "position-regular" values; they are compared exactly, so case and hyphens must match.
	 */
	private static final String p_1 = "1";
	private static final String p_2 = "2";
	private static final String p_3 = "3";
	private static final String p_4 = "4";
	private static final String p_5 = "5";
	private static final String p_6 = "6";
	private static final String p_7 = "7";
	private static final String p_8 = "8";
	private static final String p_9 = "9";
	private static final String p_10 = "10";

	private static final String dh = "dh";
	private static final String ph = "ph";
	private static final String pr = "pr";
	private static final String manager = "manager";
	private static final String coach = "coach";
	private static final String coach_first_base = "coach-first-base";
	private static final String coach_third_base = "coach-third-base";

	/**
	 * Cached position code; 0 means not resolved yet, so an unrecognised property is looked up
	 * again on every call.
	 */
	protected int mPlayerPosition = 0;

	public BaseballPlayer () {};

	/**
	 * The base constructor reads the shared attributes first; setStats then walks the same
	 * attribute list for stat values.
	 */
	public BaseballPlayer(Attributes atts) {
		super(atts);
		setStats(atts);
	}

	// participant type id for baseball
	public int getParticipantType() {
		return 8;
	}

	/**
	 * Resolves the position on first use rather than in the constructor; for example a property
	 * value of "dh" gives POSITION_dh, 11, which is kept for later calls.
	 */
	public int getPlayerPosition() {

		if (mPlayerPosition == 0) {
			String positionValue = getPropertyValue("position-regular");
			mPlayerPosition = getPlayerPosition(positionValue);
		}

		return mPlayerPosition;
	}

	/**
	 * Uses the argument, not the cached position, so callers pass getPlayerPosition() to label
	 * this player; any code outside 1 to 17 leaves resId at 0 and returns an empty string.
	 */
	public String getPositionDesc( Context aContext, int aPlayerPosition ) {

		String posDesc = "";
		int resId = 0;

		switch (aPlayerPosition) {
		case POSITION_1:
			resId = R.string.p1;
			break;
		case POSITION_2:
			resId = R.string.p2;
			break;
		case POSITION_3:
			resId = R.string.p3;
			break;
		case POSITION_4:
			resId = R.string.p4;
			break;
		case POSITION_5:
			resId = R.string.p5;
			break;
		case POSITION_6:
			resId = R.string.p6;
			break;
		case POSITION_7:
			resId = R.string.p7;
			break;
		case POSITION_8:
			resId = R.string.p8;
			break;
		case POSITION_9:
			resId = R.string.p9;
			break;
		case POSITION_10:
			resId = R.string.p10;
			break;
		case POSITION_dh:							// dh
			resId = R.string.designated_hitter;
			break;
		case POSITION_ph:							// ph
			resId = R.string.pinch_hitter;
			break;
		case POSITION_pr:							// pr
			resId = R.string.pinch_runner;
			break;
		case POSITION_manager:						// manager
			resId = R.string.manager;
			break;
		case POSITION_coach:						// coach
			resId = R.string.coach;
			break;
		case POSITION_coach_first_base:				// coach-first-base
			resId = R.string.coach_first_base;
			break;
		case POSITION_coach_third_base: 			// coach-third-base
			resId = R.string.coach_third_base;
			break;
		default:
			break;
		}

		if (resId != 0) {
			posDesc = aContext.getResources().getString(resId);
		}

		return posDesc;
	}

	/**
	 * Null, empty or unknown input returns 0, as does a differently cased value such as "DH".
	 */
	private static int getPlayerPosition( String aPositionCode ) 
	{
		int playerPosition = 0;

		if ((aPositionCode != null) && (!(aPositionCode.equals("")))) {
			if ( aPositionCode.equals(p_1) ) {
				playerPosition = POSITION_1;
			} else if ( aPositionCode.equals(p_2) ) {
				playerPosition = POSITION_2;
			} else if ( aPositionCode.equals(p_3) ) {
				playerPosition = POSITION_3;
			} else if ( aPositionCode.equals(p_4) ) {
				playerPosition = POSITION_4;
			} else if ( aPositionCode.equals(p_5) ) {
				playerPosition = POSITION_5;
			} else if ( aPositionCode.equals(p_6) ) {
				playerPosition = POSITION_6;
			} else if ( aPositionCode.equals(p_7) ) {
				playerPosition = POSITION_7;
			} else if ( aPositionCode.equals(p_8) ) {
				playerPosition = POSITION_8;
			} else if ( aPositionCode.equals(p_9) ) {
				playerPosition = POSITION_9;
			} else if ( aPositionCode.equals(p_10) ) {
				playerPosition = POSITION_10;
			} else if ( aPositionCode.equals(dh) ) {
				playerPosition = POSITION_dh;
			} else if ( aPositionCode.equals(ph) ) {
				playerPosition = POSITION_ph;
			} else if ( aPositionCode.equals(pr) ) {
				playerPosition = POSITION_pr;
			} else if ( aPositionCode.equals(manager) ) {
				playerPosition = POSITION_manager;
			} else if ( aPositionCode.equals(coach) ) {
				playerPosition = POSITION_coach;
			} else if ( aPositionCode.equals(coach_first_base) ) {
				playerPosition = POSITION_coach_first_base;
			} else if ( aPositionCode.equals(coach_third_base) ) {
				playerPosition = POSITION_coach_third_base;
			}
		}

		return playerPosition;
	}

	/**
	 * Looks the name up in the shared static table mStatsLUT, first creating an empty table if
	 * none exists; a null or absent name returns 0.
	 */
	private static int statFromName( String key ) {
		int stat = 0;

		if (key != null) {
			if (mStatsLUT == null)
				mStatsLUT = new HashMap<String, Integer>();

			if (mStatsLUT.containsKey(key)) {
				stat = mStatsLUT.get(key);
			}
		}

		return stat;
	}

	/**
	 * Keeps a null entry for each key without a stat, so positions line up with aStatKeys. The
	 * group for aNodeId is created or refilled only if at least one stat exists; otherwise an
	 * existing group keeps its old stats. Clearing first makes a repeat call replace the stats
	 * instead of appending them.
	 */
	private void processStats( int aNodeId, int[] aStatKeys ) {
		if (mStatsMap != null) {
			ArrayList<SportsStat> newStats = new ArrayList<SportsStat>();
			boolean bExists = false;

			for (int statKey:aStatKeys) {
				SportsStat stat = getStatInternal(statKey);
				if (stat != null) {
					bExists = true;
				}
				newStats.add(stat);
			}
			if (bExists) {
				StatGroup sgroup = getStatGroupInternal(aNodeId);
				if (sgroup == null) {
					sgroup = new StatGroup();
					sgroup.key = aNodeId;
					mStatGroups.add(sgroup);
				}
				sgroup.stats.clear();
				sgroup.stats.addAll(newStats);
			}
		}
	}

	/**
	 * Creates the stat map and list before the first setStat call; empty values and names that map
	 * to 0 are skipped, so x="" never yields a stat.
	 */
	private void setStats(Attributes atts) {
		if (mStatsMap == null) {
			mStatsMap = new HashMap<>();
			mStatsList = new ArrayList<>();
		}
		int attscount = atts.getLength();
		for (int i = 0; i < attscount; i++) {
			String statValue = atts.getValue(i);
			if (statValue != null && statValue.length() > 0) {
				String statname = atts.getLocalName(i);
				int statkey   = statFromName(statname);
				if (statkey != 0) {
					setStat(statkey, statValue);
				}
			}
		}
	}
}
