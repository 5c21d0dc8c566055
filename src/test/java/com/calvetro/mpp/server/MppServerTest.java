/*
 * Runs the server calls and the RSS document handler against the host's local server. Setup
 * creates a fresh account. The tests then run MppRSS, MppCatalog and MppResource on the test
 * thread and read what they left in the GroupDataCache, ItemsDataCache and AppSettings singletons.
 * Other tests feed hand-written XML straight to MppRSSHandler to see where each element lands.
 */
package com.calvetro.mpp.server;

import static org.junit.Assert.*;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MppServerTest {
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() throws Exception {
		host.startAccount(false);
	}

	/** The titles of the items of bookmark id. */
	private String titles(String id) {
		StringBuilder sb = new StringBuilder();
		// Each title is followed by '|', so a contains check on a title plus '|' matches where
		// that title ends.
		for (BaseItem item : ItemsDataCache.getInstance().getBookmarkItemById(id).getItems())
			sb.append(item.getTitle()).append('|');
		return sb.toString();
	}

	@Test
	public void newUserThenRssFillsTheCaches() {
		assertTrue(AppSettings.getInstance().getUser().startsWith("user"));
		// Fetches the folder tree and the items into the caches on the test thread.
		new MppRSS(null, true).run();
		GroupDataCache groups = GroupDataCache.getInstance();
		assertEquals("News", groups.getBookmarkById("G001").Label);
		assertEquals("G001", groups.getBookmarkById("G011").getParentId());
		assertEquals("G011", groups.getFeedById("F011").BookmarkId);
		// G003 exists in the catalog but is not subscribed, so the RSS tree leaves it out.
		assertNull(groups.getBookmarkById("G003"));
		assertTrue(titles("G011").contains("Harbour city opens new river crossing|"));
		assertTrue(titles("G004").contains("Dunes after the storm|"));
		assertTrue(AppSettings.getInstance().getRootToken().length() > 0);

		// The catalog is fetched separately and marks which folders the account holds.
		new MppCatalog(null, true).run();
		assertTrue(MppCatalog.getCatalog().getBookmarkById("G001").Subscribed);
		assertFalse(MppCatalog.getCatalog().getBookmarkById("G003").Subscribed);
	}

	@Test
	public void serverErrorsReachTheCall() {
		// A wrong password is reported in the call's response rather than thrown.
		AppSettings.getInstance().setPassword("wrong");
		MppRSS rss = new MppRSS(null, true);
		rss.run();
		assertTrue(rss.isResponseError());
		assertTrue(rss.getResponseString().startsWith("Wrong password for user"));

		// An unknown user fails a resource request the same way.
		AppSettings.getInstance().setUser("nobody");
		MppResource res = new MppResource(null, "res_config");
		res.run();
		assertTrue(res.isResponseError());
		assertTrue(res.getResponseString().startsWith("Unknown user 'nobody'"));
	}

	@Test
	public void handlerReadsADocument() throws Exception {
		String xml = "<freenews token=\"R1\"><bookmark id=\"G1\" u=\"http://localhost/i.png\"><title> Top </title>"
				+ "<behavior Nav1=\"1\"/><feed id=\"F1\" p1=\"Top Stories\" hl=\"1\"/></bookmark>"
				+ "<channel id=\"F1\" token=\"T1\" ttl=\"15\"><item id=\"7\" t=\"1700000000\"><title>Hello</title>"
				+ "<link>http://localhost/7</link><description>Body</description><author>Ann</author>"
				+ "<enclosure t=\"image\" u=\"http://localhost/p.png\">Caption</enclosure></item></channel>"
				+ "<error>Try later</error></freenews>";
		MppRSS owner = new MppRSS(null, false);
		MppRSSHandler handler = new MppRSSHandler(owner);
		MppServerBase.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);

		// The token on the root element goes into AppSettings, not into the new cache.
		assertEquals("R1", AppSettings.getInstance().getRootToken());
		assertTrue(handler.getAccountChanged());
		GroupDataCache tree = handler.getNewCache();
		// Top-level bookmarks become the content of the root G000, and the title's surrounding
		// spaces are trimmed.
		assertEquals("G1", tree.getBookmarkById("G000").getContent());
		assertEquals("Top", tree.getBookmarkById("G1").Label);
		assertEquals(1, tree.getBookmarkById("G1").navigator_layout());
		assertEquals("Top Stories", tree.getFeedById("F1").Label);
		// The channel's token is stored on the feed with the same id.
		assertEquals("T1", tree.getFeedById("F1").getToken());
		// Items of channel F1 are filed under G1, the bookmark that holds feed F1.
		BaseItem item = ItemsDataCache.getInstance().getBookmarkItemById("G1").getItems().get(0);
		assertEquals("Hello", item.getTitle());
		assertEquals("Ann", item.getAuthor());
		// t is given in seconds and stored in milliseconds: 1700000000 * 1000.
		assertEquals(1700000000000L, item.getTimestampLong());
		assertEquals("Caption", item.getImages().get(0).getContent());
		// An error element sets the owner's response error and its message.
		assertTrue(owner.isResponseError());
		assertEquals("Try later", owner.getResponseString());
	}

	/** A recreate error before the folder tree and a feed outside any folder leave the tree whole. */
	@Test
	public void handlerTakesTheTreeAfterARecreateErrorAndALooseFeed() throws Exception {
		String xml = "<freenews><error action=\"recreate\">Gone</error><feed id=\"F9\" p1=\"Loose\"/>"
				+ "<bookmark id=\"G1\"><feed id=\"F1\" p1=\"Top\"/></bookmark></freenews>";
		MppRSSHandler handler = new MppRSSHandler(new MppRSS(null, false));
		MppServerBase.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		AppHost.awaitWorkers();

		GroupDataCache tree = handler.getNewCache();
		// The recreate error does not stop the bookmark from being read. The loose feed stays out
		// of every bookmark's content but can still be found by id.
		assertEquals("G1", tree.getBookmarkById("G000").getContent());
		assertEquals("F1", tree.getBookmarkById("G1").getContent());
		assertEquals("Loose", tree.getFeedById("F9").Label);
	}
}
