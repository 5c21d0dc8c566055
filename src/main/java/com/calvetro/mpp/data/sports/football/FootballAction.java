/*
 * Holds one football action's raw attribute strings in protected fields for subclasses to fill.
 * getActionDesc is where each subclass turns them into display text.
 */
package com.calvetro.mpp.data.sports.football;

/**
 * One action of a football match (a play or a score), as its SportsML element gives it.
 */
public abstract class FootballAction {

	protected String mperiod_value;
	protected String mperiod_time_remaining;
	protected String mcomment;
	protected String mdown;
	protected String mdistance_for_1st_down;
	protected String mfield_side;
	protected String mfield_line;
	protected String mscore_team;
	protected String mscore_team_opposing;
	protected String mteam_in_possession_idref;

	public abstract String getActionDesc();
}
