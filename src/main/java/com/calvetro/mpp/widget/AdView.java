/*
 * Shows one advertisement slot as a horizontally centred LinearLayout, taking items from the
 * shared AdvertisingCache and building or reusing the network-specific view each item names.
 * createAdView(bookmarkId, keywords) decides whether to fetch a new item, retry the current one or
 * give up, then hands the item to createAdView(item, keywords). That method attaches the view to
 * this layout, stores it back on the item, and asks for fresh content only when the item is
 * expired or this slot was invalidated while the item's refresh is disabled. Items call back
 * through onAdvertisingItemReady, which posts UpdateAd to a handler so the image, the Nexage view
 * and the close button are revealed on the thread that built this view. A close click stops all
 * further loading for the rest of this instance's life.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GeoLocation;
import com.calvetro.mpp.data.LocationUtils;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;
import com.calvetro.xad.XadView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;
import com.quamelix.NWFDailyNews.R;
import com.nexage.android.NexageAdManager;
import com.nexage.android.NexageAdView;
import com.smartadserver.library.SmartAdServerAd;
import com.smartadserver.library.SmartAdServerAdBannerView;

import java.net.URLEncoder;
import java.util.HashMap;

import jp.co.microad.smartphone.sdk.MicroAdLayout;

public class AdView extends LinearLayout implements AdvertisingCache.AdvertisingItemReadyListener
{
	private static final String TAG = "AdView";
	
	/**
	 * Keys of the AdMarvel targeting map; GEOLOCATION is also the prefix of the location debug log
	 * line in every network branch.
	 */
	private static final String KEYWORDS = "KEYWORDS";
	private static final String GEOLOCATION = "GEOLOCATION";
	
	/**
	 * Created with the instance, so it is bound to the looper of the constructing thread;
	 * onAdvertisingItemReady uses it to move item callbacks onto that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Current item: null before the first request and after resetAd. Its failure count decides
	 * between fetching a new item and retrying this one.
	 */
	private AdvertisingCache.AdvertisingItem mAdItem = null;
	private View mCloseButton = null;
	
    private ImageView mImageView = null;
    
	/**
	 * One field per network; normally only the view of the current item's network is attached.
	 */
	private AdMarvelView mAdmarvelView = null;
	private NexageAdView mNexageView = null;
	private WebView mVdopiaView = null;
	private XadView mXadView = null;
	
	/**
	 * Request object rather than a view: created once and kept when the banner view changes,
	 * cleared only by resetAd.
	 */
	private SmartAdServerAd mYOCAd = null;
	private MicroAdLayout mMicroAdView = null;
	private SmartAdServerAdBannerView mYOCView = null;
	private com.google.ads.AdView mDFPView = null;
	
	/**
	 * Keeps the ad click listener from being installed more than once.
	 */
	private boolean mOnClickListenerSet = false;
	/**
	 * Once true, createAdView(String, String) returns at once; only the close listener sets it,
	 * and nothing here clears it.
	 */
	private boolean mOnCloseClicked = false;
	/**
	 * Set only when a new item is fetched, from this view's id; it picks "header" or "footer" in
	 * the AdMarvel keywords and stays false when the id matches neither layout.
	 */
	private boolean isTop;
	
	/**
	 * Passed to the cache's getNextAd; 0 until setAdPlacement is called.
	 */
	private int mAdPlacement = 0;

	/**
	 * Set by invalidateAd, including when an item's existing view is moved here. The last line of
	 * createAdView(item, ...) clears it, so it forces at most one request, and only for items
	 * whose refresh is disabled.
	 */
	private boolean mInvalid = false;
	/**
	 * Constructor context, cast to Activity for the AdMarvel request.
	 */
	private Context activityContext = null;

	/**
	 * Static, so shared by all instances: brand keywords split at commas, loaded from settings on
	 * first Xad use and cycled with mKeywordIndex.
	 */
	private static String[] mKeywords = null;

	/**
	 * Index of the next brand keyword; wraps to 0 after the last one.
	 */
	private static int mKeywordIndex = 0;

	public AdView(Context context) {
		this(context, null);
	}
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_HORIZONTAL);
		this.activityContext = context;
	}

	/**
	 * The listener is installed only on a non-null button; passing null leaves any earlier
	 * button's listener in place.
	 */
	public void setCloseButtonView(View closebtn) {
		mCloseButton = closebtn;
		if(mCloseButton != null) {
			mCloseButton.setOnClickListener(mOnClickClose);
		}
	}
	
	public void setAdPlacement(int placement) {
		mAdPlacement = placement;
	}
	
	/**
	 * Detaches every child and forgets all views and the item, so the next createAdView fetches a
	 * new item. It does not touch mOnCloseClicked, mInvalid or isTop.
	 */
	public void resetAd() {
		removeAllViews();
		mImageView = null;
		mAdmarvelView = null;
		mNexageView = null;
		mVdopiaView = null;
		mXadView = null;
		mYOCAd = null;
		mMicroAdView = null;
		mYOCView = null;
		mDFPView = null;

		mAdItem = null;
	}
	
	// Marks the ad as invalid so the next createAdView call requests a new one
	public void invalidateAd() {
		mInvalid = true;
	}
	
	/**
	 * Example: an item whose failure count is 2 is handed to the second overload again; at 4 the
	 * close listener runs and the slot stays closed. Once a "none" item is stored, the outer test
	 * fails and later calls do nothing until resetAd.
	 */
	public void createAdView(String bookmarkId, String keywords) {
		if(mOnCloseClicked) {
			Diagnostics.d(TAG, "mOnCloseClicked=true, returing...");
			return;
		}
			
		if(mAdItem == null || !mAdItem.isNone()) {
			if(!mOnClickListenerSet) {
				setOnClickListener(mOnClickAdImage);
				mOnClickListenerSet = true;
			}

			// Failure counts of 1 to 3 match neither branch and fall through to retry the same
			// item.
			if(mAdItem == null || mAdItem.getFailureCount() == 0) {
				mAdItem = AdvertisingCache.getInstance().getNextAd(bookmarkId, mAdPlacement);
				if(mAdItem == null) {
					Diagnostics.e(TAG, "mAdItem null");
					return;
				}
				
				if(mAdItem.isNone()) {
					return;
				}
				
				// The position tag comes from which layout id this view has.
				if(getId() == R.id.ad_layout_top) {
					isTop = true;
					mAdItem.setAdPosition("header");
				}
				else if(getId() == R.id.ad_layout_bottom){
					isTop = false;
					mAdItem.setAdPosition("footer");
				}
			}
			else if(mAdItem.getFailureCount() > 3) {
				Diagnostics.w(TAG, "consecutive onFailedToReceiveAd exceeded");
				// The close listener never reads its view argument, so null is passed.
				mOnClickClose.onClick(null);
				return;
			}
			
			createAdView(mAdItem, keywords);
		}
	}
	
	/**
	 * In each network branch the layout is rebuilt only when the held view is null, is not the
	 * item's view, or has another parent. The item's own view is reused if present, otherwise a
	 * new one is built. It is then added at full width and stored back on the item. Exceptions and
	 * Errors from the network branches are printed and swallowed, so a failing network leaves the
	 * slot as it was.
	 */
	public void createAdView(AdvertisingCache.AdvertisingItem adItem, String keywords) {
		mAdItem = adItem;
		
		// An empty string falls back to the item's default keywords.
		if(keywords.length() == 0) {
			keywords = adItem.getDefaultKeywords();
		}
		
		// The image view is always recreated. If the bitmap is not loaded yet, it stays GONE and
		// this view becomes the item's listener so UpdateAd can show it later.
		if(mAdItem.isMppAd()) {
			removeAllViews();
			
			Context context = getContext();

            mImageView = new ImageView(context);
            mAdItem.setAdView(mImageView);

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 5 dp margins above and below, converted to pixels for this display.
            params.bottomMargin = Utils.getPixels(context, 5);
            params.topMargin = Utils.getPixels(context, 5);
            addView(mImageView, params);
            
            Bitmap adimage = mAdItem.getAdImageBitmap();
            if(adimage != null) {
                mImageView.setVisibility(VISIBLE);
                mImageView.setImageBitmap(adimage);
            }
            else {
                mImageView.setVisibility(GONE);
                mAdItem.setListener(this);
            }
		}
		else if(mAdItem.isAdMarvelAd()) {
			try {
				Context context = getContext();
				
				// A reused view may still be attached to another slot; comparing the parent with
				// this catches that case.
				if(mAdmarvelView == null || mAdmarvelView != (AdMarvelView)mAdItem.getAdView() || this != mAdmarvelView.getParent()) {
					removeAllViews();
					
					mAdmarvelView = (AdMarvelView)mAdItem.getAdView();
					if(mAdmarvelView == null) {
						mAdmarvelView = new AdMarvelView(context);
						mAdmarvelView.setBackgroundColor(0);
						mAdmarvelView.setDisableAnimation(true);
						mAdmarvelView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
						
				        mAdmarvelView.setListener(mAdItem);
				        
				        mAdmarvelView.setGravity(Gravity.CENTER_HORIZONTAL);
				        mAdmarvelView.setVisibility(VISIBLE);
					}
					else {
						// Reusing the item's existing view marks the slot invalid, so a request is
						// made below if the item's refresh is disabled.
						invalidateAd();

						// A View can have only one parent; addView below would throw
						// IllegalStateException if it were still attached elsewhere.
						ViewGroup prevParent = (ViewGroup)mAdmarvelView.getParent();
						if(prevParent != null)
							prevParent.removeView(mAdmarvelView);
					}

					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
				
					addView(mAdmarvelView, params);
					
					mAdItem.setAdView(mAdmarvelView);
			        mAdItem.setListener(this);
				}
	
				// No request is made unless both the partner id and the item's site id are
				// non-empty.
				String partnerId = AppSettings.getInstance().admarvel_partnerid();
				String siteId = mAdItem.getSiteId();
				if(partnerId.length() > 0 && siteId.length() > 0) {
			        HashMap<String, String> targetParams = new HashMap<String, String>();
			        
			        // Example: keywords "sports" in the top slot become "sports banner header".
			        keywords += " banner";
			        keywords += isTop ? " header" : " footer";
			        targetParams.put( KEYWORDS, keywords );
			        
				    if(AppSettings.getInstance().ads_send_location()) {
				    	GeoLocation location = LocationUtils.getGeoLocation(context);
				    	if(location != null) {
				    		targetParams.put( GEOLOCATION, location.toString() );
				    		Diagnostics.d(TAG, GEOLOCATION + "=" + location);
				    	}
				    }
				    
					// Same request rule in every network branch: expired content, or an
					// invalidated slot whose item does not refresh itself.
					if(mAdItem.isExpired() || (mInvalid && mAdItem.isRefreshDisabled())) {
						mAdmarvelView.requestNewAd( targetParams, partnerId, siteId, (Activity)activityContext );
						mAdItem.setAdRequested();
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			catch(Error err) {
				err.printStackTrace();
			}
		}
		else if(mAdItem.isNexageAd()) {
			try {
				Context context = getContext();

				if(mNexageView == null || mNexageView != (NexageAdView)mAdItem.getAdView() || this != mNexageView.getParent()) {
					removeAllViews();
					
					mNexageView = (NexageAdView)mAdItem.getAdView();

					if(mNexageView == null) {
						// The mediation URL and edition attribute are set globally on
						// NexageAdManager, and only when a new Nexage view is built.
						NexageAdManager.setMediationURL(Configuration.nexage_mediation_url());
						NexageAdManager.addCustomAttribute( "edition", Configuration.getEdition() );
					      
						mNexageView = new NexageAdView(mAdItem.getAdPosition(), context);
						mNexageView.setBackgroundColor(0);
						mNexageView.setListener(mAdItem);
						mNexageView.setVisibility(VISIBLE);
					    mNexageView.setRefreshInterval(0);
					    mNexageView.setGravity(Gravity.CENTER_HORIZONTAL);
					    mNexageView.setAnimationType("");
					}
					else {
						invalidateAd();

					    ViewGroup prevParent = (ViewGroup)mNexageView.getParent();
						if(prevParent != null)
							prevParent.removeView(mNexageView);
						
						mNexageView.setVisibility(VISIBLE);
					}

					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
				
					addView(mNexageView, params);
					
				    mAdItem.setListener(this);
					mAdItem.setAdView(mNexageView);
				}
					
				if(mAdItem.isExpired() || (mInvalid && mAdItem.isRefreshDisabled())) {
				    // rollover is the Nexage call that loads a new ad into the existing view.
				    mNexageView.rollover();
					mAdItem.setAdRequested();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			catch(Error err) {
				err.printStackTrace();
			}
		}
		else if(mAdItem.isXadAd()) {
			// Listing content is read every time but applied only when the view is (re)attached.
			Object adListing = mAdItem.getAdMediaContent();
			
			Context context = getContext();
			try {
				if(mXadView == null || mXadView != (XadView)mAdItem.getAdView() || this != mXadView.getParent()) {
					removeAllViews();
					
					mXadView = (XadView)mAdItem.getAdView();
					if(mXadView == null) {
						mXadView = new XadView(context);
				        mXadView.setDialEnabled(!Configuration.isTabletLayout());
				        mXadView.setBaseUrl(Configuration.xad_baseurl());
				        mXadView.setBackgroundColor( context.getResources().getColor(R.color.color_tab_not_focus) );
				        mXadView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
				        mXadView.setVisibility(VISIBLE);
				        
				        mXadView.setGravity(Gravity.CENTER_HORIZONTAL);
					}
					else {
						invalidateAd();
						
						ViewGroup prevParent = (ViewGroup)mXadView.getParent();
						if(prevParent != null)
							prevParent.removeView(mXadView);
					}
				
					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
				
					addView(mXadView, params);
					
					mXadView.setListingContent(adListing);
			
					mXadView.setListener(mAdItem);
				    mAdItem.setListener(this);
				    mAdItem.setAdView(mXadView);
				}
		
				String partnerId = AppSettings.getInstance().xad_partnerid();
				if(partnerId.length() > 0) {
					// Rotation example: settings "a,b,c" give "a" on the first request, then "b",
					// then "c"; after "c" the index reaches 3 and resets to 0. With a single
					// keyword the index resets on every call.
					if(mKeywords == null) {
						mKeywords = AppSettings.getInstance().ads_brand_keywords().split(",");
					}
					
			        HashMap<String, String> targetParams = new HashMap<String, String>();
			        String keyword = "";
			        if( mKeywordIndex < mKeywords.length ) {
			        	keyword = mKeywords[mKeywordIndex++];
			        }
			        if( mKeywordIndex >= mKeywords.length ) {
			        	mKeywordIndex = 0;
			        }
			        targetParams.put( "i", keyword );
			        
				    if(AppSettings.getInstance().ads_send_location()) {
				    	GeoLocation location = LocationUtils.getGeoLocation(context);
				    	if(location != null) {
				    		// Latitude and longitude go into the map as the strings GeoLocation
				    		// returns.
				    		targetParams.put( "lat", location.getLatitude() );
				    		targetParams.put( "long", location.getLongitude() );
				    		Diagnostics.d(TAG, GEOLOCATION + "=" + location);
				    	}
				    }
					
					if(mAdItem.isExpired() || (mInvalid && mAdItem.isRefreshDisabled())) {
						mXadView.requestNewAd( targetParams, partnerId);
						mAdItem.setAdRequested();
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			catch(Error err) {
				err.printStackTrace();
			}
		}
		else if(mAdItem.isVdopiaAd()) {
			Context context = getContext();
			if(mVdopiaView == null || mVdopiaView != (WebView)mAdItem.getAdView() || this != mVdopiaView.getParent()) {
				removeAllViews();

				mVdopiaView = (WebView)mAdItem.getAdView();
				if(mVdopiaView == null) {
					mVdopiaView = new WebView(context);
					mVdopiaView.getSettings().setJavaScriptEnabled(true);
					mVdopiaView.setBackgroundColor(0);
					mVdopiaView.setVisibility(VISIBLE);
					mVdopiaView.setPadding(0, 0, 0, 0);
				}
				else {
					invalidateAd();

					ViewGroup prevParent = (ViewGroup)mVdopiaView.getParent();
					if(prevParent != null)
						prevParent.removeView(mVdopiaView);
				}
				
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL;
			
				addView(mVdopiaView, params);
				
			    mAdItem.setAdView(mVdopiaView);
			    mAdItem.setListener(this);
			}
			
			if(mAdItem.isExpired() || (mInvalid && mAdItem.isRefreshDisabled())) {
		        mVdopiaView.loadUrl("https://serve.vdopia.com/adserver/html5/inwapads?version=1.0&ak=AX123&adFormat=vdobanner&output=html");
				mAdItem.setAdRequested();

				mAdItem.setAdView(mVdopiaView);
			}
		}
		else if(mAdItem.isYOCAd()) {
			try {
				Context context = getContext();

				if(mYOCView == null || mYOCView != (SmartAdServerAdBannerView)mAdItem.getAdView() || this != mYOCView.getParent()) {
					removeAllViews();
					
					mYOCView = (SmartAdServerAdBannerView)mAdItem.getAdView();
					// The request object is built once, even when the banner view is later
					// replaced.
					if(mYOCAd == null) {
						mYOCAd = new SmartAdServerAd();
				        mYOCAd.setCreativeType(SmartAdServerAd.SmartAdServerAdType.BANNER.getValue());
				        mYOCAd.setTextColor(context.getResources().getColor(R.color.color_tab_text_focus));
					}
					if(mYOCView == null) {
				        mYOCView = new SmartAdServerAdBannerView(context);
				        mYOCView.setBackgroundColor(Color.WHITE);
				        mYOCView.setDelegate(mAdItem);
				        mYOCView.setGravity(Gravity.CENTER_HORIZONTAL);
				        mYOCView.setVisibility(VISIBLE);
					}
					else {
						invalidateAd();
						
						ViewGroup prevParent = (ViewGroup)mYOCView.getParent();
						if(prevParent != null)
							prevParent.removeView(mYOCView);
					}
					
					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
				
					addView(mYOCView, params);
					
					mAdItem.setAdView(mYOCView);
			        mAdItem.setListener(this);
				}
				
				String pageId = AppSettings.getInstance().yoc_pageid();
				String formatId = AppSettings.getInstance().yoc_formatid();
				String siteId = mAdItem.getSiteId();
				if((pageId.length() > 0) && (siteId.length() > 0) && (formatId.length() > 0)) {
					if(AppSettings.getInstance().ads_send_location()) {
						GeoLocation location = LocationUtils.getGeoLocation(context);
						if(location != null) {
							// A Location with an empty provider name carries the coordinates;
							// parseDouble throws NumberFormatException on non-numeric strings,
							// which the catch below swallows.
							Location fix = new Location("");
							fix.setLatitude(Double.parseDouble(location.getLatitude()));
							fix.setLongitude(Double.parseDouble(location.getLongitude()));
							SmartAdServerAd.setLocation( fix );
							Diagnostics.d(TAG, GEOLOCATION + "=" + location);
						}
					}
					
					if(mAdItem.isExpired() || (mInvalid && mAdItem.isRefreshDisabled())) {
						// The keywords are URL-encoded with the one-argument URLEncoder.encode,
						// which uses the platform default charset.
						mYOCAd.refresh( mYOCView, (Activity)context, siteId, pageId, formatId, "S", URLEncoder.encode(keywords), null );
						mAdItem.setAdRequested();
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			catch(Error err) {
				err.printStackTrace();
			}
		}
		else if(mAdItem.isMicroAd()) {
			try {
				Context context = getContext();

				if(mMicroAdView == null || mMicroAdView != (MicroAdLayout)mAdItem.getAdView() || this != mMicroAdView.getParent()) {
					removeAllViews();
					
					mMicroAdView = (MicroAdLayout)mAdItem.getAdView();
					if(mMicroAdView == null) {
						mMicroAdView = new MicroAdLayout(context);
						// init takes the context as an Activity, so this branch assumes the view
						// sits in an Activity; a reused view is initialised again below.
						mMicroAdView.init((Activity)context);
					}
					else {
						invalidateAd();
						
						ViewGroup prevParent = (ViewGroup)mMicroAdView.getParent();
						if(prevParent != null)
							prevParent.removeView(mMicroAdView);
						
						mMicroAdView.init((Activity)context);
					}
					
					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
				
					addView(mMicroAdView, params);
					
					mAdItem.setAdView(mMicroAdView);
				    mAdItem.setListener(this);
				}
				
				if(mAdItem.isExpired() || (mInvalid && mAdItem.isRefreshDisabled())) {
					mMicroAdView.reload();
	
					mAdItem.setAdRequested();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			catch(Error err) {
				err.printStackTrace();
			}
		}
		else if(mAdItem.isDFPAd()) {
			try {
				Context context = getContext();
				
				if(mDFPView == null || mDFPView != (com.google.ads.AdView)mAdItem.getAdView() || this != mDFPView.getParent()) {
					removeAllViews();
					
					mDFPView = (com.google.ads.AdView)mAdItem.getAdView();
					if(mDFPView == null) {
						// Ad unit path is "/" + site id + "/" + unit name; site "123" and unit
						// "top" give "/123/top".
						String siteid = "/" + mAdItem.getSiteId();
						String topBottom = "/" + mAdItem.getAdUnitName();
						mDFPView = new DfpAdView((Activity)context, AdSize.BANNER, siteid + topBottom);
					}
					else {
						invalidateAd();
						
						ViewGroup prevParent = (ViewGroup)mDFPView.getParent();
						if(prevParent != null)
							prevParent.removeView(mDFPView);
					}
					
					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
				
					addView(mDFPView, params);
					
					mAdItem.setAdView(mDFPView);
				    mAdItem.setListener(this);
				}
				
				if(mAdItem.isExpired() || (mInvalid && mAdItem.isRefreshDisabled())) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// this can only be done on the UI thread
							mDFPView.loadAd(new AdRequest());
							mAdItem.setAdRequested();
						}
					});
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			catch(Error err) {
				err.printStackTrace();
			}
		}
		
		// Reached after every branch, so an invalidation affects exactly one createAdView call.
		mInvalid = false;
	}
	
    /**
     * Clicks anywhere on the layout play the scale animation and open the current item through
     * ContentUtils.
     */
    protected OnClickListener mOnClickAdImage = new OnClickListener() {
        
	    public void onClick(View v) {
			Context context = getContext();
			
			Animation animSet = AnimationUtils.loadAnimation(context, R.anim.wave_scale) ;
			startAnimation(animSet);
			
			ContentUtils.showAd(getContext(), mAdItem);
	    }
	};

    protected OnClickListener mOnClickClose = new OnClickListener() {
        
	    public void onClick(View v) {
			// Only image, AdMarvel, Nexage and Xad views are removed. For other networks the view
			// stays attached, but the close button is hidden and further loading stops. After
			// resetAd there is no item and no view left to remove.
			if(mAdItem != null) {
				if(mAdItem.isMppAd() && mImageView != null) {
					removeView(mImageView);
					mImageView = null;
			    }
				else if(mAdItem.isAdMarvelAd() && mAdmarvelView != null) {
					removeView(mAdmarvelView);
					mAdmarvelView = null;
				}
				else if(mAdItem.isNexageAd() && mNexageView != null) {
					removeView(mNexageView);
					mNexageView = null;
				}
				else if(mAdItem.isXadAd() && mXadView != null) {
					removeView(mXadView);
					mXadView = null;
				}
			}

			if(mCloseButton != null) {
				mCloseButton.setVisibility(View.GONE);
			}

			mOnCloseClicked = true;
	    }
	};
	
	/**
	 * Posted through mHandler. It reveals the Nexage view, shows the image and slides the whole
	 * layout in once a bitmap exists, and fades in the close button whenever an item is held.
	 */
	class UpdateAd implements Runnable {
	    public void run() {
	    	if(mAdItem != null) {
		    	View view = mAdItem.getAdView();
		    	
	    		if(mAdItem.isNexageAd()) {
	    			if(view instanceof NexageAdView) {
	    				view.setVisibility(VISIBLE);
					}
	    		}
	    		
	    		// mImageView is non-null only after an Mpp item was shown; resetAd and the close
	    		// listener both clear it.
	    		if(mImageView != null) {
		            Bitmap adImage = mAdItem.getAdImageBitmap();
		            if(adImage != null) {
		            	mImageView.setImageBitmap(adImage);
		            	mImageView.setVisibility(VISIBLE);
		            	
		            	Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
		            	startAnimation(anim);
		            }
	    		}
	    		
            	if(mCloseButton != null) {
            		mCloseButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_slow));
            		mCloseButton.setVisibility(VISIBLE);
            	}
	    	}
		}
	}
	
	/**
	 * Items may call this from another thread, so the work is posted to mHandler rather than done
	 * here.
	 */
	@Override
	public void onAdvertisingItemReady(AdvertisingCache.AdvertisingItem advertisingItem) {
		mHandler.post(new UpdateAd());
	}
}
