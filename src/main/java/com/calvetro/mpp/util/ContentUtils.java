/*
 * Static helpers that turn an item, an ad or a folder into an Intent for the matching screen, plus
 * one shared MediaPlayer for item audio. The audio fields are static, so all lists share one
 * player: playing a new url releases the old player, and isPlayingAudio lets a menu choose between
 * play and pause.
 */
package com.calvetro.mpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.widget.BaseItemsAdapter;

/**
 * Helpers that open an item's content: its story, its images, an ad's target; and a folder.
 */
public class ContentUtils {
	private static final String TAG = "ContentUtils";

	// The one audio of an item that plays or is paused, and its url.
	private static MediaPlayer sAudioPlayer = null;
	private static String sAudioUrl = "";

	/**
	 * True while the audio at url plays.
	 */
	public static boolean isPlayingAudio(String url) {
		// A paused player gives false, so a paused audio is offered play again.
		return sAudioPlayer != null && sAudioPlayer.isPlaying() && sAudioUrl.equals(url);
	}

	/**
	 * Plays the audio at url once it has loaded, or goes on with it after a pause; another audio
	 * stops. The listener hears when it ends.
	 */
	public static void playAudio(String url, MediaPlayer.OnCompletionListener listener) {
		// Same url and a player already made: it resumes, and the completion listener moves to the
		// new caller instead of the url being loaded again.
		if (sAudioPlayer != null && sAudioUrl.equals(url)) {
			sAudioPlayer.setOnCompletionListener(listener);
			sAudioPlayer.start();
			return;
		}
		// For another url, the old player is released before the new one takes its place, so only
		// one player holds resources at a time.
		if (sAudioPlayer != null)
			sAudioPlayer.release();
		sAudioPlayer = new MediaPlayer();
		sAudioUrl = url;
		sAudioPlayer.setOnCompletionListener(listener);
		// prepareAsync returns at once, and playback starts here once the data has loaded.
		sAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			sAudioPlayer.setDataSource(url);
			sAudioPlayer.prepareAsync();
		} catch (Exception e) {
			// After a bad url or state the player is dropped, so the next playAudio builds a new
			// player, even for this url. sAudioUrl keeps the failed url, but with no player
			// isPlayingAudio stays false.
			Diagnostics.w(TAG, e);
			sAudioPlayer.release();
			sAudioPlayer = null;
		}
	}

	public static void pauseAudio() {
		if (sAudioPlayer != null && sAudioPlayer.isPlaying())
			sAudioPlayer.pause();
	}

	/**
	 * Opens the item of the adapter's list: a photo in the photo viewer, any other story in the
	 * story screen, which pages through the adapter's folder (in the adapter's order when it has
	 * its own).
	 */
	public static void viewItemDetail(Context ctx, Object item, BaseItemsAdapter adapter) {
		// The cast fails for anything that is not a BaseItem; onItemClicked checks the type before
		// calling.
		if (((BaseItem) item).isPhoto())
			viewFullImages(ctx, item, adapter);
		else
			ctx.startActivity(itemIntent(ctx, ItemViewerActivity.class, (BaseItem) item, adapter));
	}

	/**
	 * Opens the photo viewer on the photos of the adapter's folder, at the item's.
	 */
	public static void viewFullImages(Context ctx, Object item, BaseItemsAdapter adapter) {
		ctx.startActivity(itemIntent(ctx, ImageViewerActivity.class, (BaseItem) item, adapter));
	}

	private static Intent itemIntent(Context ctx, Class<?> viewer, BaseItem item, BaseItemsAdapter adapter) {
		Intent intent = new Intent(ctx, viewer);
		// From the application context the viewer needs a task of its own.
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only ids go into the Intent. ITEMS_ORDER is added only for adapters with their own sort,
		// so the other viewers get no custom order.
		intent.putExtra("BOOKMARKID", adapter.getBookmarkId());
		intent.putExtra("STORY_ID", item.getId());
		if (adapter.usesCustomSort())
			intent.putExtra("ITEMS_ORDER", adapter.getItemsOrder());
		return intent;
	}

	/**
	 * Opens the photo viewer on the images of the story storyId of bookmarkId, at imageIndex.
	 */
	public static void viewFullImages(Context ctx, String bookmarkId, String storyId, int imageIndex) {
		Intent intent = new Intent(ctx, ImageViewerActivity.class);
		intent.putExtra("BOOKMARKID", bookmarkId);
		intent.putExtra("STORY_ID", storyId);
		intent.putExtra("IMAGE_INDEX", imageIndex);
		ctx.startActivity(intent);
	}

	/**
	 * Opens the folder in a screen of its own, with the navigator it asks for, as a navigator opens
	 * one of its folders (the HTML navigator, the drawer).
	 */
	public static void viewFolder(Context ctx, Bookmark bookmark) {
		Intent intent = new Intent(ctx, ContentSubActivity.class);
		intent.putExtra("BOOKMARKID", bookmark.Id);
		intent.putExtra("SUBNAVIGATOR", false);
		// The navigator layout comes from the bookmark itself, not from the screen that opens it.
		intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
		ctx.startActivity(intent);
	}

	/**
	 * A tap on an ad: a house ad opens its page in the browser. Network ads open their own pages,
	 * and a house ad that has not come yet has none, so these open nothing.
	 */
	public static void showAd(Context context, AdvertisingCache.AdvertisingItem item) {
		// A non-empty click url goes to whatever app handles ACTION_VIEW for it.
		if(item.AdImageClickUrl.length() > 0) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.AdImageClickUrl)));
		}
	}
}
