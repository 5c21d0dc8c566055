/*
 * Hands out ads slot by slot and keeps each ad's state for the session. getNextAd resolves a
 * folder and picks this turn's network by rotating over the folder's provider list. It returns the
 * cached AdvertisingItem for that folder, slot and network, creating it on first use. Each
 * AdvertisingItem listens to the network view that shows it and to the house-ad image download: it
 * counts failures and notifies its listener when an ad arrives. Its request time and failure count
 * decide when it has expired. getNextAd is synchronized on the singleton, but the item callbacks
 * run without a lock.
 */
package com.calvetro.mpp.data;

import android.graphics.Bitmap;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.calvetro.mpp.server.MppAd;
import com.calvetro.xad.XadView;
import com.nexage.android.NexageAdView;
import com.smartadserver.library.SmartAdServerAdBannerView;

import java.util.HashMap;

/**
 * The ads of the session. Each ad slot of a folder's screens (its placement: the screen numbers
 * its slots, e.g. 0 top and 1 bottom) takes in turn the networks that the folder's ads_provider
 * names, one or several comma-separated ("mpp,admarvel"). The item of a slot and network is kept
 * for the session, with its network view, so that a screen shown again reuses it.
 */
public class AdvertisingCache {

	public interface AdvertisingItemReadyListener {
		/** May be called off the UI thread. */
		public void onAdvertisingItemReady(AdvertisingItem advertisingItem);
	}

	/**
	 * Replaced by a fresh instance on the next getInstance call after resetSessionValues.
	 */
	private static AdvertisingCache _SingleInstance = null;

	/** Items by folder, placement and network, e.g. "G002:0:mpp". */
	private final HashMap<String, AdvertisingItem> mItems = new HashMap<String, AdvertisingItem>();
	/** The number of ads handed out by folder and placement, e.g. "G002:0". */
	private final HashMap<String, Integer> mTurns = new HashMap<String, Integer>();

	/**
	 * Synchronized on the class together with resetSessionValues, so a reset and a lookup never
	 * interleave.
	 */
	public static synchronized AdvertisingCache getInstance() {
		if(_SingleInstance == null) {
			_SingleInstance = new AdvertisingCache();
		}
		return _SingleInstance;
	}

	/**
	 * Called at each launch: forgets the items, their requests and failures, and the turns.
	 */
	public static synchronized void resetSessionValues() {
		// Callers still holding the old instance keep its maps; only later getInstance calls see
		// the empty one.
		_SingleInstance = null;
	}

	/**
	 * The next ad of a folder's slot: a "none" item when the folder's ads_provider names no network
	 * ("" or "none"), null for an unknown folder. A house ad ("mpp") is fetched from the server
	 * when it has expired.
	 */
	public synchronized AdvertisingItem getNextAd(String bookmarkId, int placement) {
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		if(bookmark == null) {
			return null;
		}
		// Lower-cased before splitting, so "MPP" matches the "mpp" checks; an empty setting splits
		// into one empty name, which isNone treats as no ad.
		String[] providers = bookmark.ads_provider().toLowerCase().split(",");
		String slot = bookmarkId + ":" + placement;
		Integer turn = mTurns.get(slot);
		// Turns start at 0 for each folder and slot; for example, with "mpp,admarvel" successive
		// calls give mpp, admarvel, mpp, and so on.
		int next = (turn == null) ? 0 : turn.intValue();
		// The turn advances on every call, even when the item is then reused from the map.
		mTurns.put(slot, next + 1);
		
		// trim drops the spaces around names, so "mpp, admarvel" works too.
		String provider = providers[next % providers.length].trim();
		// Keyed by the trimmed name, so the same network at two positions of the list shares one
		// item.
		AdvertisingItem item = mItems.get(slot + ":" + provider);
		if(item == null) {
			item = new AdvertisingItem(bookmark, provider);
			mItems.put(slot + ":" + provider, item);
		}
		// Only house ads are requested here; for other networks the item is returned as it is.
		if(item.isMppAd() && item.isExpired()) {
			// After a failure, the count stays above 0 until an ad arrives, so every call in
			// between requests again.
			item.requestMppAd();
		}
		return item;
	}

	/**
	 * One ad of one network for a folder. It hears its network view's results: a failure adds to
	 * the failure count, an ad resets it and tells the listener.
	 */
	public static class AdvertisingItem implements AdMarvelView.AdMarvelViewListener, NexageAdView.NexageListener,
			XadView.XadListener, SmartAdServerAdBannerView.Delegate, Enclosure.ImageReadyListener {
		private final String mBookmarkId;
		private final String mProvider;
		private final String mKeywords;
		/**
		 * The site id of the item's own network; "" for networks that have none here.
		 */
		private final String mSiteId;
		private final String mAdUnitName;
		/** Ms after a request when the ad is due again; 0 when the ad does not refresh. */
		private final long mRefreshInterval;
		
		/**
		 * Time of the last request in milliseconds; 0 means never requested, which isExpired
		 * treats as expired.
		 */
		private long mRequested = 0;
		/**
		 * Only onReady resets it.
		 */
		private int mFailureCount = 0;
		private String mPosition = "";
		/**
		 * Set only by the Xad success callback.
		 */
		private Object mMediaContent = null;
		private View mAdView = null;
		private Enclosure mImage = null;
		private AdvertisingItemReadyListener mListener = null;
		
		/** The page a tap on the house ad opens; "" until the ad has come. */
		public String AdImageClickUrl = "";

		/**
		 * The refresh interval is the folder's ads_auto_refresh_interval (seconds), at least its
		 * ads_min_refresh_interval; the keywords are the folder's label.
		 */
		AdvertisingItem(Bookmark bookmark, String provider) {
			mBookmarkId = bookmark.Id;
			mProvider = provider;
			mKeywords = bookmark.Label;
			if(provider.equals("admarvel"))
				mSiteId = bookmark.admarvel_siteid();
			else if(provider.equals("yoc"))
				mSiteId = bookmark.yoc_siteid();
			else if(provider.equals("dfp"))
				mSiteId = bookmark.dfp_siteid();
			else
				mSiteId = "";
			// Every item keeps the folder's dfp ad unit, whatever its network.
			mAdUnitName = bookmark.dfp_adunit();
			int auto = bookmark.ads_auto_refresh_interval();
			// For example, auto 30 and minimum 60 give 60000 ms, auto 90 and minimum 60 give 90000
			// ms, and auto 0 or less disables refresh whatever the minimum.
			mRefreshInterval = (auto > 0) ? 1000L * Math.max(auto, bookmark.ads_min_refresh_interval()) : 0;
		}
		
		public boolean isNone() { return mProvider.length() == 0 || mProvider.equals("none"); }
		public boolean isMppAd() { return mProvider.equals("mpp"); }
		public boolean isAdMarvelAd() { return mProvider.equals("admarvel"); }
		public boolean isNexageAd() { return mProvider.equals("nexage"); }
		public boolean isXadAd() { return mProvider.equals("xad"); }
		public boolean isVdopiaAd() { return mProvider.equals("vdopia"); }
		public boolean isYOCAd() { return mProvider.equals("yoc"); }
		public boolean isMicroAd() { return mProvider.equals("microad"); }
		public boolean isDFPAd() { return mProvider.equals("dfp"); }

		/** Failures since the last ad came. */
		public int getFailureCount() {
			return mFailureCount;
		}

		/** True when the ad was never requested, its last request failed, or its refresh is due. */
		public boolean isExpired() {
			// A failure makes the ad expired at once; with refresh disabled, an ad that arrived
			// never expires.
			return mRequested == 0 || mFailureCount > 0
					|| (!isRefreshDisabled() && System.currentTimeMillis() - mRequested >= mRefreshInterval);
		}

		public boolean isRefreshDisabled() {
			return mRefreshInterval == 0;
		}

		public void setAdRequested() {
			mRequested = System.currentTimeMillis();
		}

		/** "header", "footer" or "body". */
		public void setAdPosition(String position) {
			mPosition = position;
		}

		public String getAdPosition() {
			return mPosition;
		}

		public String getDefaultKeywords() {
			return mKeywords;
		}

		public String getSiteId() {
			return mSiteId;
		}

		public String getAdUnitName() {
			return mAdUnitName;
		}

		/** The Xad listing of the last ad, or null. */
		public Object getAdMediaContent() {
			return mMediaContent;
		}

		/** The network view that shows this ad, reused by the next AdView that shows it. */
		public View getAdView() {
			return mAdView;
		}

		public void setAdView(View view) {
			mAdView = view;
		}

		/** The house ad's image, or null while it is not downloaded. */
		public Bitmap getAdImageBitmap() {
			// Copied to a local so that the field cannot change between the null check and the
			// call.
			Enclosure image = mImage;
			return (image == null) ? null : image.getBitmap();
		}

		public void setListener(AdvertisingItemReadyListener listener) {
			mListener = listener;
		}

		/** Fetches the house ad of the folder, then its image, on a worker thread. */
		void requestMppAd() {
			// Stamped before the thread starts, so a request in flight already counts as recent.
			setAdRequested();
			new Thread(new Runnable() {
				public void run() {
					// Runs synchronously on this worker thread, so its results are read right
					// after.
					MppAd call = new MppAd(null, mBookmarkId);
					call.run();
					// An empty image URL means no ad came; it counts as a failure, and the
					// listener is not told.
					if(call.getImageUrl().length() == 0) {
						onFailed();
						return;
					}
					AdImageClickUrl = call.getClickUrl();
					mImage = new Enclosure("image", call.getImageUrl(), mBookmarkId);
					// onImageReady or onImageError then finishes the request through this item.
					mImage.setImageReadyListener(AdvertisingItem.this, null);
				}
			}).start();
		}

		private void onReady() {
			mFailureCount = 0;
			// Copied to a local so that a concurrent setListener(null) cannot clear it between the
			// check and the call.
			AdvertisingItemReadyListener listener = mListener;
			if(listener != null) {
				listener.onAdvertisingItemReady(this);
			}
		}

		private void onFailed() {
			mFailureCount++;
		}

		/**
		 * Every network's success and failure callbacks funnel into onReady and onFailed.
		 */
		public void onReceiveAd(AdMarvelView adMarvelView) { onReady(); }
		public void onFailedToReceiveAd(AdMarvelView adMarvelView) { onFailed(); }
		public void onReceiveAd(NexageAdView adView) { onReady(); }
		public void onFailedToReceiveAd(NexageAdView adView) { onFailed(); }
		public void onReceiveAd(SmartAdServerAdBannerView view) { onReady(); }
		public void onFailedToReceiveAd(SmartAdServerAdBannerView view) { onFailed(); }
		public void onFailedToReceiveAd(XadView adView) { onFailed(); }

		public void onReceiveAd(XadView adView, Object listing) {
			// The listing is kept for getAdMediaContent before the listener is told.
			mMediaContent = listing;
			onReady();
		}

		public void onImageReady(Enclosure item) {
			onReady();
		}

		public void onImageError(Enclosure item, int errorcode) {
			onFailed();
		}
	}
}
