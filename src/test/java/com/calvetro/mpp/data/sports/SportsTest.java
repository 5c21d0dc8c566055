/*
 * Checks that sports content turns into typed events and players. Synced items of the Sports
 * folders parse into football and soccer events. Raw RssItem content parses only when it is well
 * formed and tagged with a sport. Player XML yields a position and only the stats that are
 * present. The teams and stats helpers render results as compact strings, so each check compares
 * one line.
 */
package com.calvetro.mpp.data.sports;

import static org.junit.Assert.*;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.data.sports.baseball.BaseballPlayer;
import com.calvetro.mpp.data.sports.basketball.BasketballPlayer;
import com.calvetro.mpp.data.sports.football.FootballAction;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.football.FootballPlay;
import com.calvetro.mpp.data.sports.soccer.SoccerEvent;
import com.calvetro.mpp.server.MppServerBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {

	/** The event of the first item of folder id, after the user adds the Sports folder and syncs. */
	private SportsEvent syncedEvent(String id) throws Exception {
		// The server is stopped once the account is synced, because the items are already in
		// ItemsDataCache and parsing them needs no network.
		new AppHost().startAccount(true, "G003").server.stop();
		return ItemsDataCache.getInstance().getBookmarkItemById(id).getItems().get(0).getParsedContent();
	}

	private static String teams(SportsEvent event) {
		String text = event.getPeriod();
		// Puts the period first, then "|name score" per participant, so period 3 with two teams
		// reads as 3|A 13|B 5.
		for (int i = 0; i < event.getParticipantCount(); i++)
			text += "|" + event.getParticipantName(i) + " " + event.getParticipantScore(i);
		return text;
	}

	@Test
	public void footballItemParsesIntoAFootballEvent() throws Exception {
		FootballEvent event = (FootballEvent) syncedEvent("G031");
		assertEquals("3|Harbour Hawks 13|Valley Rams 5", teams(event));
		String actions = "";
		// Plays and scores are told apart by type and listed in the order the event holds them.
		for (FootballAction action : event.getActions())
			actions += (action instanceof FootballPlay ? "play " : "score ") + action.getActionDesc() + "|";
		assertEquals("score Touchdown|score Extra point|play Field goal|score Field goal|score Safety|score Touchdown|play Two-point conversion|", actions);
	}

	@Test
	public void soccerItemParsesIntoASoccerEvent() throws Exception {
		SportsEvent event = syncedEvent("G032");
		assertTrue(event instanceof SoccerEvent);
		assertEquals("2|Port United 2|River City 1", teams(event));
	}

	@Test
	public void onlyWellFormedSportsContentParses() {
		RssItem item = new RssItem();
		item.setAbstract(new StringBuilder("<sports-event/>"));
		// Well-formed content alone is not enough: with no attribute, the item yields no event.
		assertNull(item.getParsedContent());
		item.setAttribute("[Football]");
		// Once the attribute names the sport, an empty event parses with zero participants.
		assertEquals(0, ((FootballEvent) item.getParsedContent()).getParticipantCount());
		item.setAbstract(new StringBuilder("<sports-event><team>"));
		// Unclosed tags make parsing fail, and the result is null rather than a partial event.
		assertNull(item.getParsedContent());
	}

	private static ArrayList<Player> players(String xml, final boolean baseball) throws Exception {
		final ArrayList<Player> list = new ArrayList<Player>();
		MppServerBase.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				// Every player element, at any depth, becomes one player built from its
				// attributes.
				if (localName.equals("player"))
					list.add(baseball ? new BaseballPlayer(atts) : new BasketballPlayer(atts));
			}
		});
		return list;
	}

	private static String stats(Player player) {
		String text = "";
		// Probes keys 1 to 20 in order and lists only keys that have a stat, so the expected
		// strings also fix the order of the keys.
		for (int key = 1; key <= 20; key++) {
			SportsStat stat = player.getStatInternal(key);
			if (stat != null)
				text += key + "=" + stat.value + " ";
		}
		return text;
	}

	@Test
	public void playersHavePositionLabelAndStats() throws Exception {
		ArrayList<Player> list = players("<team><player id=\"p1\" position-regular=\"6\" atbats=\"4\" hits=\"2\" homeruns=\"\" points=\"3\"/>"
				+ "<player id=\"p2\" position-regular=\"coach-first-base\"/><player id=\"p3\" position-regular=\"DH\"/></team>", true);
		BaseballPlayer shortstop = (BaseballPlayer) list.get(0);
		assertEquals(BaseballPlayer.POSITION_6, shortstop.getPlayerPosition());
		assertEquals("Shortstop", shortstop.getPositionDesc(RuntimeEnvironment.getApplication(), shortstop.getPlayerPosition()));
		// Neither the empty homeruns nor points yields a stat, so only at-bats and hits appear,
		// and STAT_atbats must be the lower key.
		assertEquals(BaseballPlayer.STAT_atbats + "=4 " + BaseballPlayer.STAT_hits + "=2 ", stats(shortstop));
		BaseballPlayer coach = (BaseballPlayer) list.get(1);
		assertEquals("First base coach", coach.getPositionDesc(RuntimeEnvironment.getApplication(), coach.getPlayerPosition()));
		assertEquals("", stats(coach));
		// An unknown position string maps to 0, and the description of 0 is empty.
		assertEquals(0, ((BaseballPlayer) list.get(2)).getPlayerPosition());
		assertEquals("", coach.getPositionDesc(RuntimeEnvironment.getApplication(), 0));

		BasketballPlayer guard = (BasketballPlayer) players("<player position-regular=\"point-guard\" assists=\"9\" pointsscored=\"21\"/>", false).get(0);
		assertEquals("Point guard", guard.getPositionDesc(RuntimeEnvironment.getApplication(), guard.getPlayerPosition()));
		assertEquals(BasketballPlayer.STAT_assists + "=9 " + BasketballPlayer.STAT_pointsscored + "=21 ", stats(guard));
	}
}
