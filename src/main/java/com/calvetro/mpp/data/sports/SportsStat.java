/*
 * Plain holder that Player.setStat creates and fills in place.
 */
package com.calvetro.mpp.data.sports;

/**
 * One statistic of a player: its STAT_ id and the value as the feed gives it.
 */
public class SportsStat {

	public int key;
	public String value;
}
