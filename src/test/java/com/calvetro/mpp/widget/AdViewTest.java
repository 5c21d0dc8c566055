/*
 * Checks ad banners on folder and story screens. House ads load from the local server, show, open
 * their page and close. List screens insert ad rows. Networks take turns per slot and stop after
 * repeated failures. Settings come from folder properties in GroupDataCache and from app-wide ones
 * in Configuration. AdvertisingCache hands out the AdvertisingItem for each folder and slot, and
 * banner contents are waited for by polling through the host.
 */
package com.calvetro.mpp.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AdvertisingCache.AdvertisingItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	@Rule
	public final AppHost host = new AppHost();

	/** A launch's account (News, Business with house ads, Photos, Search) and a new ad session. */
	@Before
	public void setUp() throws Exception {
		host.startAccount(true);
		// Clears per-session ad state, so turns and failure counts from an earlier test do not
		// carry over.
		AdvertisingCache.resetSessionValues();
	}

	/** Opens the screen of a folder; its top banner. */
	private AdView open(String bookmarkId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentSubActivity.class);
		intent.putExtra("BOOKMARKID", bookmarkId);
		host.start(intent);
		// The top banner is returned as soon as the screen starts, so it may still be empty.
		return (AdView) host.current().findViewById(R.id.ad_layout_top);
	}

	/** Ads of these networks, comma-separated, in the top banner of News (G001). */
	private void setAds(String provider) {
		GroupDataCache.getInstance().getBookmarkById("G001").setProperty("ads_provider", provider);
		// The flag is app-wide, so every list screen asks for a top banner, while only G001's
		// provider changes.
		Configuration.SetProperty("ads_show_list_top_fixed", "1");
	}

	@Test
	public void aFoldersHouseAdShowsTheServersImageOpensItsPageAndCloses() throws Exception {
		Configuration.SetProperty("ads_show_close_button_list", "1");
		final AdView ad = open("G002"); // Business: ads_provider=mpp ads_show_list_top_fixed=1
		final View close = host.current().findViewById(R.id.ad_close_top);
		// One visible image child together with a visible close button marks a finished load.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ad.getChildCount() == 1 && ad.getChildAt(0).getVisibility() == View.VISIBLE && close.getVisibility() == View.VISIBLE;
			}
		}, 20000));
		Bitmap image = ((BitmapDrawable) ((ImageView) ad.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(320, image.getWidth());
		assertEquals(0xFF2E7D32, image.getPixel(10, 10)); // ad-business.png
		// Business asks only for the fixed top banner, so the bottom banner stays empty.
		assertEquals(0, ((AdView) host.current().findViewById(R.id.ad_layout_bottom)).getChildCount());

		ad.performClick();
		Intent opened = shadowOf(host.current()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The click URL is the house ad's page on the local server, at the port the host chose.
		assertEquals("http://localhost:" + host.server.getPort() + "/pages/ad-business.html", opened.getDataString());

		close.performClick();
		assertEquals(0, ad.getChildCount());
		// Closing empties the banner and hides the button, and a pause and resume does not bring
		// the ad back.
		assertEquals(View.GONE, close.getVisibility());
		host.top().pause().resume();
		assertEquals(0, ad.getChildCount());
	}

	@Test
	public void aListShowsAnAdRowEveryNStoriesUpToTheMax() throws Exception {
		Bookmark business = GroupDataCache.getInstance().getBookmarkById("G002");
		business.setProperty("ads_articles_show", "1");
		// Asks for one ad after every story, capped at 2, so however many stories are laid out,
		// the count stops at two.
		business.setProperty("ads_articles_show_every", "1");
		business.setProperty("ads_articles_show_max", "2");
		open("G002");
		// Lets the list lay out its rows before counting; only rows built on screen are counted.
		host.idle();
		AbsListView list = (AbsListView) host.current().findViewById(R.id.content);
		int ads = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof AdView)
				ads++;
		assertEquals(2, ads);
	}

	/** Business shows its house ad at the top of its stories, not at the bottom. */
	@Test
	public void aStoryShowsTheBannersItsFolderAsksFor() throws Exception {
		// The story screen reads the folder's detail setting, not the list setting.
		GroupDataCache.getInstance().getBookmarkById("G002").setProperty("ads_show_detail_top_fixed", "1");
		host.start(new Intent(RuntimeEnvironment.getApplication(), ItemViewerActivity.class)
				.putExtra("BOOKMARKID", "G002").putExtra("STORY_ID", "1021"));
		final AdView top = (AdView) host.current().findViewById(R.id.ad_layout_top);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return top.getChildCount() == 1 && top.getChildAt(0).getVisibility() == View.VISIBLE;
			}
		}, 20000));
		assertEquals(0, ((AdView) host.current().findViewById(R.id.ad_layout_bottom)).getChildCount());
	}

	@Test
	public void adsOffShowNone() throws Exception {
		Configuration.SetProperty("ads_show_list_top_fixed", "1");
		AdView ad = open("G001");
		// The condition is never true, so this only runs the host for 500 ms to give any ad load
		// time to appear.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 500);
		assertEquals(0, ad.getChildCount());
		// G001 has no provider set here, which yields an item marked none, while an unknown folder
		// yields null.
		assertTrue(AdvertisingCache.getInstance().getNextAd("G001", 0).isNone());
		assertNull(AdvertisingCache.getInstance().getNextAd("G999", 0));
	}

	@Test
	public void networksTakeTurnsPerSlot() throws Exception {
		setAds("mpp, admarvel");
		AdvertisingCache cache = AdvertisingCache.getInstance();
		// Each call for a slot advances that slot's turn through the provider list, and the space
		// after the comma makes no difference.
		AdvertisingItem first = cache.getNextAd("G001", 0);
		assertTrue(first.isMppAd());
		assertTrue(cache.getNextAd("G001", 0).isAdMarvelAd());
		assertTrue(cache.getNextAd("G001", 1).isMppAd());
		// With two networks, the turn wraps on the third call and returns the very first item
		// again, so items are reused rather than rebuilt.
		assertSame(first, cache.getNextAd("G001", 0));
	}

	@Test
	public void aNetworkBannerIsItsViewAndClosesAfterItsFourthFailure() throws Exception {
		Configuration.SetProperty("admarvel_partnerid", "p1");
		Configuration.SetProperty("admarvel_siteid", "s1");
		Configuration.SetProperty("xad_partnerid", "p1");
		for (String network : new String[] { "admarvel", "xad" }) {
			setAds(network);
			AdView ad = open("G001");
			// Each pause and resume counts one more failed showing, and after the fourth the
			// banner holds no child.
			for (int shown = 1; shown <= 4; shown++) {
				// The banner's child is the network's own view, recognised by its class name.
				assertTrue(network, ad.getChildAt(0).getClass().getSimpleName().toLowerCase().startsWith(network));
				host.top().pause().resume();
			}
			assertEquals(network, 0, ad.getChildCount());
		}
	}

	@Test
	public void aYocBannerOnTheNextScreenRequestsItsAdAgain() throws Exception {
		Configuration.SetProperty("yoc_siteid", "s1");
		Configuration.SetProperty("yoc_pageid", "p1");
		Configuration.SetProperty("yoc_formatid", "f1");
		setAds("yoc");
		open("G001");
		AdvertisingItem item = AdvertisingCache.getInstance().getNextAd("G001", 0);
		// Opening the screen already counts one failed request.
		assertEquals(1, item.getFailureCount());
		AdView next = open("G001");
		// The next screen reuses the same view rather than creating one, and it requests again,
		// raising the count to 2.
		assertSame(item.getAdView(), next.getChildAt(0));
		assertEquals(2, item.getFailureCount());
	}

	@Test
	public void aBannerClosesAfterAResetAndRedrawsWhenInvalidated() throws Exception {
		Configuration.SetProperty("ads_show_close_button_list", "1");
		AdView ad = open("G002");
		final View close = host.current().findViewById(R.id.ad_close_top);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return close.getVisibility() == View.VISIBLE;
			}
		}, 20000));
		ad.resetAd();
		// The close button still hides after resetAd.
		close.performClick();
		assertEquals(View.GONE, close.getVisibility());

		AdView bottom = (AdView) host.current().findViewById(R.id.ad_layout_bottom); // no ad, nothing animates
		bottom.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		// Drawing the empty bottom banner clears its dirty state and schedules no redraw; only an
		// explicit invalidate marks it dirty again.
		assertFalse(bottom.isDirty());
		bottom.invalidate();
		assertTrue(bottom.isDirty());
	}

	@Test
	public void aHouseAdFailsWhenTheServerIsDown() throws Exception {
		host.server.stop();
		// Asking for the slot starts the image load, which fails against the stopped server.
		final AdvertisingItem item = AdvertisingCache.getInstance().getNextAd("G002", 0);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return item.getFailureCount() == 1;
			}
		}, 30000));
		// A failed load leaves no bitmap and an empty click URL, and marks the item expired.
		assertNull(item.getAdImageBitmap());
		assertEquals("", item.AdImageClickUrl);
		assertTrue(item.isExpired());
	}
}
