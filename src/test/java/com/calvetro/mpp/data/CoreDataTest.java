/*
 * Checks two Bookmark behaviours without a server. The first is how a property lookup climbs the
 * parent chain, falls back to the app's properties, and is overridden by a theme. The second is
 * that Serialize followed by Deserialize reproduces a bookmark's fields. Bookmarks are registered
 * in the shared GroupDataCache so that parents can be found by id.
 */
package com.calvetro.mpp.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

	@Before
	public void setUp() {
		// Configuration must exist before any getProperty call, and both tests make such calls.
		Configuration.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Registers the bookmark in GroupDataCache, because the parent chain is followed by id through
	 * that cache.
	 */
	private Bookmark add(String id, String parent) {
		Bookmark bm = new Bookmark(id, "Label " + id, "");
		bm.setParentId(parent);
		GroupDataCache.getInstance().addBookmark(bm);
		return bm;
	}

	@Test
	public void bookmarkPropertyFollowsTheChainThenTheApp() {
		add("G1", "G000").setProperty("color_window_background", "#102030");
		add("G2", "G1");
		// G3 and G2 hold no value, so the lookup climbs from G3 to G2 to G1.
		assertEquals("#102030", add("G3", "G2").getProperty("color_window_background"));
		assertEquals("#102030", Configuration.getProperty("color_window_background", "G3"));
		// a key no bookmark holds comes from the app's properties
		assertEquals(Configuration.getProperty("termsconditions.link"), Configuration.getProperty("termsconditions.link", "G3"));
		// a theme value wins over the bookmark's own
		ThemeCache.getInstance().setBehavior("blue", "color_window_background", "#0000ff");
		// res_config on G2, a middle link in the chain, names the theme that G3's lookup then
		// uses.
		GroupDataCache.getInstance().getBookmarkById("G2").setProperty("res_config", "blue");
		assertEquals("#0000ff", Configuration.getProperty("color_window_background", "G3"));
	}

	@Test
	public void bookmarkSerializeRoundTrip() throws Exception {
		Bookmark bm = new Bookmark("G7", "Sports", "F1,F2");
		bm.setParentId("G000");
		bm.setAttribute("[Nav9,ItemsV3]");
		bm.setProperty("story_detail_layout", "3");
		bm.addImageEnclosure("http://localhost/icon.png");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.Serialize(new DataOutputStream(out));

		Bookmark back = new Bookmark();
		back.Deserialize(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), 100);
		assertEquals("Sports", back.Label);
		assertEquals("F1,F2", back.getContent());
		assertEquals("G000", back.getParentId());
		// The attribute string supplies layouts 9 and 3 for the navigator and the items viewer,
		// while the detail layout 3 comes from the property.
		assertEquals(9, back.navigator_layout());
		assertEquals(3, back.itemsviewer_layout());
		assertEquals(3, back.detailviewer_layout());
		assertEquals("http://localhost/icon.png", back.getDefaultIcon().getUrl());
	}
}
