/*
 * Models one football play from an XML element's attributes, turning its "score-attempt-type" text
 * into a numeric code that getActionDesc maps to a localised label.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.Configuration;
import com.quamelix.NWFDailyNews.R;

import org.xml.sax.Attributes;

public class FootballPlay extends FootballAction {
	
	private int mscore_attempt_type = 0;
	
	public FootballPlay() {};
	
	/**
	 * Attributes.getValue returns null for an absent attribute, so each missing attribute leaves
	 * its field null.
	 */
	public FootballPlay(Attributes atts) {
		mperiod_value = atts.getValue("period-value");
		mperiod_time_remaining = atts.getValue("period-time-remaining");
		mcomment = atts.getValue("comment");
		mdown = atts.getValue("down");
		mdistance_for_1st_down = atts.getValue("distance-for-1st-down");
		mfield_side = atts.getValue("field-side");
		mfield_line = atts.getValue("field-line");
		mscore_team = atts.getValue("score-team");
		mscore_team_opposing = atts.getValue("score-team-opposing");
		mteam_in_possession_idref = atts.getValue("team-in-possession-idref");
		setScoreAttemptType(atts.getValue("score-attempt-type"));
	}
	
	// action type id for a play
	public int getActionType() 
	{
		return 8;
	}
	
	/**
	 * Codes 1 to 5 pick a string through the application context from Configuration; code 0, from
	 * an absent or unknown attempt type, returns an empty string.
	 */
	public String getActionDesc() 
	{
		String desc = "";
		
		switch (mscore_attempt_type) {
			
			case 1: 
				desc = Configuration.getApplicationContext().getString(R.string.touchdown);
				break;
			case 2: 
				desc = Configuration.getApplicationContext().getString(R.string.safety);
				break;
			case 3: 
				desc = Configuration.getApplicationContext().getString(R.string.conversion_2pt);
				break;
			case 4: 
				desc = Configuration.getApplicationContext().getString(R.string.field_goal);
				break;
			case 5:
				desc = Configuration.getApplicationContext().getString(R.string.extra_point);
				break;
			default:
				break;
		}
		
		return desc;
	}
	
	public int getScoreAttemptType() 
	{
		return mscore_attempt_type;
	} 

	
	/**
	 * Null or unknown text, including a differently cased one, leaves the code at 0; for example
	 * "field-goal" sets 4.
	 */
	private void setScoreAttemptType (String aCode) {
		if (aCode != null) {
			if (aCode.equals("touchdown")) {
				mscore_attempt_type = 1;
			} else if (aCode.equals("safety")) {
				mscore_attempt_type = 2;
			} else if (aCode.equals("conversion-2pt")) {
				mscore_attempt_type = 3;
			} else if (aCode.equals("field-goal")) {
				mscore_attempt_type = 4;
			} else if (aCode.equals("extra-point")) {
				mscore_attempt_type = 5;
			} 
		}
	}
}
