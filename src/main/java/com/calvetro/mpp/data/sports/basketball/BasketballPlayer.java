/*
 * Models a basketball participant read from the attributes of an XML element. The Player base
 * reads the shared attributes, then setStats stores each non-empty attribute whose name is in the
 * shared table as a stat. The position comes lazily from the "position-regular" property, and
 * getPositionDesc maps a position code to a localised label.
 */
package com.calvetro.mpp.data.sports.basketball;

import android.content.Context;

import com.calvetro.mpp.data.sports.Player;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class BasketballPlayer extends Player {

	/**
	 * Position codes from getPlayerPosition; 0 stands for a missing or unrecognised value.
	 */
	public static final int POSITION_guard = 1;
	public static final int POSITION_point_guard = 2;
	public static final int POSITION_shooting_guard = 3;
	public static final int POSITION_forward = 4;
	public static final int POSITION_power_forward = 5;
	public static final int POSITION_small_forward = 6;
	public static final int POSITION_center = 7;
	public static final int POSITION_coach = 8;
	public static final int POSITION_assistant_coach = 9;

	/**
	 * Stat keys for setStat; 0 is what statFromName returns for an unknown name.
	 */
	public static final int STAT_assists = 1;
	public static final int STAT_blocks = 2;
	public static final int STAT_fga = 3;
	public static final int STAT_fgm = 4;
	public static final int STAT_fta = 5;
	public static final int STAT_ftm = 6;
	public static final int STAT_pf = 7;
	public static final int STAT_pointsscored = 8;
	public static final int STAT_defrebounds = 9;
	public static final int STAT_offrebounds = 10;
	public static final int STAT_totalrebounds = 11;
	public static final int STAT_steals = 12;
	public static final int STAT_threeptattempts = 13;
	public static final int STAT_threeptmade = 14;
	public static final int STAT_turnovers = 15;

	/**
	 * Exact "position-regular" values, matched case-sensitively.
	 */
	private static final String guard = "guard";
	private static final String point_guard = "point-guard";
	private static final String shooting_guard = "shooting-guard";
	private static final String forward = "forward";
	private static final String power_forward = "power-forward";
	private static final String small_forward = "small-forward";
	private static final String center = "center";
	private static final String coach = "coach";
	private static final String assistant_coach = "assistant-coach";

	/**
	 * Cached position; 0 means unresolved, so an unrecognised value is looked up on every call.
	 */
	protected int mPlayerPosition = 0;

	public BasketballPlayer () {};

	public BasketballPlayer(Attributes atts) {
		super(atts);
		setStats(atts);
	}

	// participant type id for basketball
	public int getParticipantType() {
		return 6;
	}

	/**
	 * For example "point-guard" resolves to POSITION_point_guard, 2, which is kept for later
	 * calls.
	 */
	public int getPlayerPosition() {

		if (mPlayerPosition == 0) {
			String positionValue = getPropertyValue("position-regular");
			mPlayerPosition = getPlayerPosition(positionValue);
		}

		return mPlayerPosition;
	}

	/**
	 * Labels the code passed in, not this player's cached one; a code outside 1 to 9 returns an
	 * empty string without using the resources.
	 */
	public String getPositionDesc( Context aContext, int aPlayerPosition ) {

		String posDesc = "";
		int resId = 0;
		switch (aPlayerPosition) {
		case POSITION_guard:							// guard
			resId = R.string.guard;
			break;
		case POSITION_point_guard:							// point-guard
			resId = R.string.point_guard;
			break;
		case POSITION_shooting_guard:							// shooting-guard
			resId = R.string.shooting_guard;
			break;
		case POSITION_forward:							// forward
			resId = R.string.forward;
			break;
		case POSITION_power_forward:
			resId = R.string.power_forward;
			break;
		case POSITION_small_forward:
			resId = R.string.small_forward;
			break;
		case POSITION_center:						// center
			resId = R.string.center;
			break;
		case POSITION_coach:
			resId = R.string.coach;						// coach
			break;
		case POSITION_assistant_coach:
			resId = R.string.assistant_coach;			// assistant-coach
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
	 * Null, empty or unknown input, including a differently cased value, returns 0.
	 */
	private static int getPlayerPosition( String aPositionCode ) 
	{
		int playerPosition = 0;

		if ((aPositionCode != null) && (!(aPositionCode.equals("")))) {
			if ( aPositionCode.equals(guard) ) {
				playerPosition = POSITION_guard;
			} else if ( aPositionCode.equals(point_guard) ) {
				playerPosition = POSITION_point_guard;
			} else if ( aPositionCode.equals(shooting_guard) ) {
				playerPosition = POSITION_shooting_guard;
			} else if ( aPositionCode.equals(forward) ) {
				playerPosition = POSITION_forward;
			} else if ( aPositionCode.equals(power_forward) ) {
				playerPosition = POSITION_power_forward;
			} else if ( aPositionCode.equals(small_forward) ) {
				playerPosition = POSITION_small_forward;
			} else if ( aPositionCode.equals(center) ) {
				playerPosition = POSITION_center;
			} else if ( aPositionCode.equals(coach) ) {
				playerPosition = POSITION_coach;
			} else if ( aPositionCode.equals(assistant_coach) ) {
				playerPosition = POSITION_assistant_coach;
			}
		}

		return playerPosition;
	}

	/**
	 * Creates an empty shared table if none exists; a null or absent name returns 0.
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
	 * Builds the stat map and list before any setStat call; empty values and names that map to 0
	 * are skipped.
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
