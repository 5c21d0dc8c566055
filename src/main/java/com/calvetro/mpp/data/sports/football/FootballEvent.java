/*
 * Extends the match parser by catching the two action elements and keeping them in a list that
 * getActions returns as it is.
 */
package com.calvetro.mpp.data.sports.football;

import com.calvetro.mpp.data.sports.SportsEvent;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A football match: its teams, scores and quarter, and its plays and scores in feed order
 * (action-american-football-play and action-american-football-score elements).
 */
public class FootballEvent extends SportsEvent {

	private ArrayList<FootballAction> mActions = new ArrayList<FootballAction>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Action elements become FootballPlay or FootballScore objects in document order; every
		// other element goes to SportsEvent, so teams, scores and period are still read.
		if (localName.equals("action-american-football-play"))
			mActions.add(new FootballPlay(atts));
		else if (localName.equals("action-american-football-score"))
			mActions.add(new FootballScore(atts));
		else
			super.startElement(uri, localName, qName, atts);
	}

	public ArrayList<FootballAction> getActions() {
		return mActions;
	}
}
