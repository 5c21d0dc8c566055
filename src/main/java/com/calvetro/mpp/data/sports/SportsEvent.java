/*
 * SAX handler that turns SportsML text into parallel name and score lists, one slot per team, plus
 * the period string. parse runs the whole document through MppServerBase.parse with this object as
 * handler, and the getters read the lists afterwards. Subclasses override startElement for their
 * own elements and pass the rest here.
 */
package com.calvetro.mpp.data.sports;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppServerBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A match read from a sports item's SportsML content: the teams with their scores, and the
 * period from the event's metadata.
 *
 * <sports-event><event-metadata period-value="2"/>
 * <team><team-metadata team-key="t1" alignment="home"><name full="Hawks"/></team-metadata>
 * <team-stats score="14"/></team> ...</sports-event>
 */
public class SportsEvent extends DefaultHandler {

	private static final String TAG = "SportsEvent";

	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<String> mScores = new ArrayList<String>();
	private String mPeriod = "";

	/**
	 * Reads the content; false if it is not well-formed XML.
	 */
	public boolean parse(String content) {
		try {
			MppServerBase.parse(new ByteArrayInputStream(content.getBytes("UTF-8")), this);
			return true;
		} catch (Exception e) {
			// Whatever was read before the failure stays in the lists.
			Diagnostics.w(TAG, e);
			return false;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equals("event-metadata")) {
			String period = atts.getValue("period-value");
			if (period != null)
				mPeriod = period;
		} else if (localName.equals("team-metadata")) {
			// Each team-metadata opens a slot in both lists at once, so a team's name and score
			// share an index; in the example, Hawks and 14 land at index 0, and a missing
			// attribute leaves null in its slot.
			mNames.add("");
			mScores.add("");
		} else if (localName.equals("name") && mNames.size() > 0) {
			mNames.set(mNames.size() - 1, atts.getValue("full"));
		} else if (localName.equals("team-stats") && mScores.size() > 0) {
			mScores.set(mScores.size() - 1, atts.getValue("score"));
		}
	}

	public int getParticipantCount() {
		return mNames.size();
	}

	public String getParticipantName(int index) {
		return mNames.get(index);
	}

	public String getParticipantScore(int index) {
		return mScores.get(index);
	}

	public String getPeriod() {
		return mPeriod;
	}
}
