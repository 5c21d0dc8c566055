package com.calvetro.mpp.server;

import static org.junit.Assert.*;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.ThemeCache;

import java.io.ByteArrayInputStream;

import mppserver.MppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MppServerTest {
	private MppServer server;

	@Before
	public void setUp() throws Exception {
		Configuration.getInstance(RuntimeEnvironment.getApplication());
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		server = MppServer.start(0);
		Configuration.SetProperty("mpp-server", "http://localhost:" + server.getPort() + "/");
		new MppNewUser(null, false, false).run();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The titles of the items of bookmark id. */
	private String titles(String id) {
		StringBuilder sb = new StringBuilder();
		for (BaseItem item : ItemsDataCache.getInstance().getBookmarkItemById(id).getItems())
			sb.append(item.getTitle()).append('|');
		return sb.toString();
	}

	@Test
	public void newUserThenRssFillsTheCaches() {
		assertTrue(AppSettings.getInstance().getUser().startsWith("user"));
		new MppRSS(null, true).run();
		GroupDataCache groups = GroupDataCache.getInstance();
		assertEquals("News", groups.getBookmarkById("G001").Label);
		assertEquals("G001", groups.getBookmarkById("G011").getParentId());
		assertEquals("G011", groups.getFeedById("F011").BookmarkId);
		assertNull(groups.getBookmarkById("G003"));
		assertTrue(titles("G011").contains("Harbour city opens new river crossing|"));
		assertTrue(titles("G004").contains("Dunes after the storm|"));
		assertTrue(AppSettings.getInstance().getRootToken().length() > 0);

		new MppCatalog(null, true).run();
		assertTrue(MppCatalog.getCatalog().getBookmarkById("G001").Subscribed);
		assertFalse(MppCatalog.getCatalog().getBookmarkById("G003").Subscribed);
	}

	@Test
	public void resourceFillsThemeCache() {
		new MppResource(null, "res_config").run();
		assertEquals("18", ThemeCache.getInstance().getBehavior("global", "list_headline_font_size"));
		assertEquals("1", ThemeCache.getInstance().getBehavior("photos", "montage_show_captions"));
	}

	@Test
	public void searchFindsAnItemByATitleWord() {
		new MppSearch(null, "Rowing", "G100", true).run();
		Feed results = GroupDataCache.getInstance().getFeedById("F100");
		assertEquals("City rowing team wins the river cup|", titles(results.BookmarkId));
	}

	@Test
	public void contentGivesThePageBody() {
		MppContent content = new MppContent(null, "http://localhost:" + server.getPort() + "/pages/story-1041.html", "");
		content.run();
		assertTrue(content.getStoryHtml().startsWith("<h1>City rowing team wins the river cup</h1>"));
	}

	@Test
	public void serverErrorsReachTheCall() {
		AppSettings.getInstance().setPassword("wrong");
		MppRSS rss = new MppRSS(null, true);
		rss.run();
		assertTrue(rss.isResponseError());
		assertTrue(rss.getResponseString().startsWith("Wrong password for user"));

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

		assertEquals("R1", AppSettings.getInstance().getRootToken());
		assertTrue(handler.getAccountChanged());
		GroupDataCache tree = handler.getNewCache();
		assertEquals("G1", tree.getBookmarkById("G000").getContent());
		assertEquals("Top", tree.getBookmarkById("G1").Label);
		assertEquals(1, tree.getBookmarkById("G1").navigator_layout());
		assertEquals("Top Stories", tree.getFeedById("F1").Label);
		assertEquals("T1", tree.getFeedById("F1").getToken());
		BaseItem item = ItemsDataCache.getInstance().getBookmarkItemById("G1").getItems().get(0);
		assertEquals("Hello", item.getTitle());
		assertEquals("Ann", item.getAuthor());
		assertEquals(1700000000000L, item.getTimestampLong());
		assertEquals("Caption", item.getImages().get(0).getContent());
		assertTrue(owner.isResponseError());
		assertEquals("Try later", owner.getResponseString());
	}
}
