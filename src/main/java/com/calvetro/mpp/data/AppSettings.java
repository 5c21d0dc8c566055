/*
 * Two preference files back this class: user_settings for user state and behaviors for server
 * overrides. User state is written through small typed helpers that commit each change at once.
 * Each override getter reads its behavior by name and falls back to Configuration when the value
 * is empty, parsing ints with Utils.ParseInteger and booleans as "1" for true. Everything needs
 * Configuration's application context: without it, reads give defaults and writes are dropped. The
 * object holds no state of its own, so all values live in the preferences.
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvetro.mpp.util.Utils;

/**
 * The user's state (account, tokens, service logins, choices), kept in SharedPreferences, and the
 * app settings that the server may change: those read Configuration's value unless a root-level
 * server behavior of the same name (kept by handleBehaviorAttributes) says otherwise.
 */
public class AppSettings {
	
	/**
	 * Preference file for the user state below; the behaviors live in their own file.
	 */
	private static final String PREFS_NAME = "user_settings";
	/**
	 * Preference file keyed by behavior name and filled only by handleBehaviorAttributes.
	 */
	private static final String BEHAVIORS_NAME = "behaviors";
	
	/**
	 * Keys inside user_settings; renaming one loses the value stored under the old key.
	 */
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String AUTH_USER = "auth_user";
	private static final String ROOT_TOKEN = "root_token";
	private static final String AUTH_TOKEN = "auth_token";
	private static final String AUTH_WL = "auth_wl";
	private static final String TERMS_ACCEPTED = "terms_accepted";
	private static final String PUSH_ALERTS = "push_alerts";
	private static final String PUSH_OPTIN_SHOWN = "push_optin_shown";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String SAVED_VERSION = "saved_version";
	private static final String UPGRADE_VERSION = "upgrade_version";
	private static final String CATALOG_UPDATED = "catalog_updated";
	private static final String TWITTER_USER = "twitter_user";
	private static final String TWITTER_PASSWORD = "twitter_password";
	private static final String FB_PASSWORD = "fb_password";
	private static final String TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
	private static final String TWITTER_OAUTH_SECRET = "twitter_oauth_secret";
	private static final String FB_OAUTH_TOKEN = "fb_oauth_token";
	private static final String FB_OAUTH_SECRET = "fb_oauth_secret";
	private static final String FB_SESSION = "fb_session";
	private static final String D_USER = "delicious_user";
	private static final String D_PASSWORD = "delicious_password";
	private static final String DOWNLOAD_IMAGES = "download_images";
	private static final String SHOW_IMAGE_CAPTIONS = "show_image_captions";
	
	/** The catalog is fetched again once a day. */
	private static final long CATALOG_TTL = 24 * 60 * 60 * 1000L;
	
	/** The behaviors this class reads (the About screen lists those the server set). */
	private static final String[] BEHAVIORS = {
		"res_config", "link_open_with", "navigator_layout", "items_viewer", "story_detail_layout",
		"ads_provider", "ads_itemview_provider", "ads_details_provider",
		"admarvel_siteid", "admarvel_partnerid", "xad_partnerid", "yoc_siteid", "yoc_pageid", "yoc_formatid",
		"dfp_networkcode", "dfp_adunitname", "ads_brand_keywords", "ads_send_location",
		"ads_auto_refresh_interval", "ads_min_refresh_interval",
		"ads_articles_show", "ads_articles_show_every", "ads_articles_show_offset", "ads_articles_show_max",
		"ads_show_list_top_fixed", "ads_show_list_bottom_fixed", "ads_description_show", "ads_fullstory_show",
		"ads_show_top", "ads_show_detail_top_fixed", "ads_show_detail_bottom_fixed",
		Configuration.share_email, Configuration.share_messaging};
	
	private static AppSettings _SingleInstance = null;
	
	public static synchronized AppSettings getInstance(){
		if(_SingleInstance == null){
			_SingleInstance = new AppSettings();
		}
		return _SingleInstance;
	}
	
	/*	------------------------------------------------
	 * 		Server behaviors
	 *	------------------------------------------------
	 */
	
	/**
	 * Keeps the root-level behavior attributes of a server answer (a value replaces the one of
	 * the same name; "" clears it). The answer's new bookmark tree, if it brought one, gets them
	 * too on its root G000, as bookmark-level behaviors do on their bookmark, so that lookups
	 * at "G000" (Configuration.getProperty(name, "G000")) see them.
	 */
	public void handleBehaviorAttributes(GroupDataCache cache, saxAttributesWrapper atts){
		// Without a context the values are not stored, but the root bookmark still receives them.
		Context ctx = Configuration.getApplicationContext();
		if(ctx != null){
			SharedPreferences.Editor editor = ctx.getSharedPreferences(BEHAVIORS_NAME, 0).edit();
			int count = atts.getLength();
			for(int i = 0; i < count; i++){
				// Names outside BEHAVIORS are stored too; this class simply never reads them.
				editor.putString(atts.getLocalName(i), atts.getValue(i));
			}
			// commit writes synchronously, so the next getBehavior already sees the new values.
			editor.commit();
		}
		// When the cache has no G000, only the stored values change.
		Bookmark root = cache.getBookmarkById("G000");
		if(root != null){
			root.handleBehaviorAttributes(atts);
		}
	}
	
	/** The server's value for behavior name, or "" when it set none. */
	public String getBehavior(Context ctx, String name){
		// Without a context there are no overrides, so every value falls back to Configuration.
		if(ctx == null)
			return "";
		return ctx.getSharedPreferences(BEHAVIORS_NAME, 0).getString(name, "");
	}
	
	/**
	 * Returns the shared array itself, so a change made by a caller is seen by every later caller.
	 */
	public String[] getBehaviorsSupported(){
		return BEHAVIORS;
	}
	
	/**
	 * Read on every call and never cached, so new server values apply at the next read.
	 */
	private String behavior(String name){
		return getBehavior(Configuration.getApplicationContext(), name);
	}
	
	private String value(String name, String configValue){
		String value = behavior(name);
		// An empty behavior means unset, so the server cannot put an empty string over a
		// configured value.
		return value.length() > 0 ? value : configValue;
	}
	
	private int value(String name, int configValue){
		String value = behavior(name);
		// For example, a behavior "45" gives 45; the configured value is used only when the
		// behavior is empty, whatever ParseInteger makes of a non-number.
		return value.length() > 0 ? Utils.ParseInteger(value) : configValue;
	}
	
	private boolean value(String name, boolean configValue){
		String value = behavior(name);
		// Only "1" is true; "true", "yes" or "0" all give false once a value is set.
		return value.length() > 0 ? value.equals("1") : configValue;
	}
	
	/** 0 modal, 1 browser, 2 frame, as Configuration.link_open_with. */
	public int link_open_with(){
		// Matched by name only; any other value, including a number, falls back to Configuration.
		String value = behavior("link_open_with");
		if(value.equals("modal")) return 0;
		if(value.equals("browser")) return 1;
		if(value.equals("frame")) return 2;
		return Configuration.link_open_with();
	}
	
	public int navigator_layout(){
		return value("navigator_layout", Configuration.navigator_layout());
	}
	
	/** "headline" gives 12 and "default" the news items layout, as Configuration.itemsviewer_layout. */
	public int itemsviewer_layout(){
		String value = behavior(Configuration.items_viewer);
		// For example, a behavior "headline" gives layout 12, whatever the configuration says.
		if(value.equals(Configuration.items_viewer_headline)) return 12;
		if(value.equals(Configuration.items_viewer_default)) return Configuration.newsitems_layout();
		// Any other non-empty value is parsed as a layout number.
		return value(Configuration.items_viewer, Configuration.itemsviewer_layout());
	}
	
	public int detailviewer_layout(){
		return value(Configuration.story_detail_layout, Configuration.detailviewer_layout());
	}
	
	public String ads_provider(){
		return value("ads_provider", Configuration.default_ad_method());
	}
	
	public String ads_itemview_provider(){
		return value("ads_itemview_provider", Configuration.ads_itemview_provider());
	}
	
	public String ads_details_provider(){
		return value("ads_details_provider", Configuration.ads_details_provider());
	}
	
	public String admarvel_siteid(){
		return value("admarvel_siteid", Configuration.admarvel_siteid());
	}
	
	public String admarvel_partnerid(){
		return value("admarvel_partnerid", Configuration.admarvel_partnerid());
	}
	
	public String xad_partnerid(){
		return value("xad_partnerid", Configuration.xad_partnerid());
	}
	
	public String yoc_siteid(){
		return value("yoc_siteid", Configuration.yoc_siteid());
	}
	
	public String yoc_pageid(){
		return value("yoc_pageid", Configuration.yoc_pageid());
	}
	
	public String yoc_formatid(){
		return value("yoc_formatid", Configuration.yoc_formatid());
	}
	
	public String dfp_networkcode(){
		// The network code falls back to the configured dfp_siteid.
		return value("dfp_networkcode", Configuration.dfp_siteid());
	}
	
	public String dfp_adunit(){
		// The behavior name, dfp_adunitname, differs from the method name.
		return value("dfp_adunitname", Configuration.dfp_adunit());
	}
	
	/** Comma-separated keywords. */
	public String ads_brand_keywords(){
		return value("ads_brand_keywords", Configuration.ads_brand_keywords());
	}
	
	public boolean ads_send_location(){
		return value("ads_send_location", Configuration.ads_send_location());
	}
	
	public int ads_auto_refresh_interval(){
		return value("ads_auto_refresh_interval", Configuration.ads_auto_refresh_interval());
	}
	
	public int ads_min_refresh_interval(){
		return value("ads_min_refresh_interval", Configuration.ads_min_refresh_interval());
	}
	
	public boolean ads_articles_show(){
		return value("ads_articles_show", Configuration.ads_articles_show());
	}
	
	public int ads_articles_show_every(){
		return value("ads_articles_show_every", Configuration.ads_articles_show_every());
	}
	
	public int ads_articles_show_offset(){
		return value("ads_articles_show_offset", Configuration.ads_articles_show_offset());
	}
	
	public int ads_articles_show_max(){
		return value("ads_articles_show_max", Configuration.ads_articles_show_max());
	}
	
	public boolean ads_show_list_top_fixed(){
		return value("ads_show_list_top_fixed", Configuration.ads_show_list_top_fixed());
	}
	
	public boolean ads_show_list_bottom_fixed(){
		return value("ads_show_list_bottom_fixed", Configuration.ads_show_list_bottom_fixed());
	}
	
	public boolean ads_description_show(){
		return value("ads_description_show", Configuration.ads_description_show());
	}
	
	public boolean ads_fullstory_show(){
		return value("ads_fullstory_show", Configuration.ads_fullstory_show());
	}
	
	public boolean ads_show_top(){
		return value("ads_show_top", Configuration.ads_show_top());
	}
	
	public boolean ads_show_detail_top_fixed(){
		return value("ads_show_detail_top_fixed", Configuration.ads_show_detail_top_fixed());
	}
	
	public boolean ads_show_detail_bottom_fixed(){
		return value("ads_show_detail_bottom_fixed", Configuration.ads_show_detail_bottom_fixed());
	}
	
	/** On when the value is non-empty and not "disable", as Configuration.emailEnabled. */
	public static boolean emailEnabled(){
		// The configured value is read by property name and may then be overridden; "disable" or
		// an empty value from either source turns email sharing off.
		String value = getInstance().value(Configuration.share_email, Configuration.getProperty(Configuration.share_email));
		return value.length() > 0 && !value.equals("disable");
	}
	
	public static boolean messagingEnabled(){
		// Same rule as emailEnabled, applied to messaging.
		String value = getInstance().value(Configuration.share_messaging, Configuration.getProperty(Configuration.share_messaging));
		return value.length() > 0 && !value.equals("disable");
	}
	
	/*	------------------------------------------------
	 * 		From Configuration only
	 *	------------------------------------------------
	 */
	
	/** Urban Airship rather than C2DM for push. */
	public boolean getUseUrbanAirshipPush(){
		// Read straight from the configuration, so no server behavior can change it.
		return Configuration.getProperty(Configuration.urbanairship_enabled).equals("1");
	}
	
	public boolean getTermsConditionsAboutEnabled(){
		return Configuration.termsConditionsAboutEnabled();
	}
	
	public String getTermsConditionsLink(){
		return Configuration.getTermsConditionsLink();
	}
	
	public String getUserGeneratedContentEmail(){
		return Configuration.userGeneratedContentEmail();
	}
	
	public String getDistribution(){
		return Configuration.getDistribution();
	}
	
	public boolean upgrade_reset_user(){
		return Configuration.upgrade_reset_user();
	}
	
	public boolean upgrade_clear_cache(){
		return Configuration.upgrade_clear_cache();
	}
	
	/*	------------------------------------------------
	 * 		User state
	 *	------------------------------------------------
	 */
	
	/** Null while no application context is set: reads then give the defaults, writes are lost. */
	private SharedPreferences prefs(){
		Context ctx = Configuration.getApplicationContext();
		return ctx == null ? null : ctx.getSharedPreferences(PREFS_NAME, 0);
	}
	
	private String getString(String key){
		SharedPreferences prefs = prefs();
		// A missing string reads as "", never null.
		return prefs == null ? "" : prefs.getString(key, "");
	}
	
	private void putString(String key, String value){
		SharedPreferences prefs = prefs();
		if(prefs != null)
			prefs.edit().putString(key, value == null ? "" : value).commit();
	}
	
	private boolean getBoolean(String key, boolean def){
		SharedPreferences prefs = prefs();
		// def also applies when there is no context.
		return prefs == null ? def : prefs.getBoolean(key, def);
	}
	
	private void putBoolean(String key, boolean value){
		SharedPreferences prefs = prefs();
		if(prefs != null)
			prefs.edit().putBoolean(key, value).commit();
	}
	
	private long getLong(String key){
		SharedPreferences prefs = prefs();
		// A missing long reads as 0, which isCatalogExpired and isUpgrade rely on.
		return prefs == null ? 0 : prefs.getLong(key, 0);
	}
	
	private void putLong(String key, long value){
		SharedPreferences prefs = prefs();
		if(prefs != null)
			prefs.edit().putLong(key, value).commit();
	}
	
	/** The account name the server gave; "" while there is no account. */
	public String getUser(){ return getString(USER); }
	public void setUser(String value){ putString(USER, value); }
	
	public String getPassword(){ return getString(PASSWORD); }
	public void setPassword(String value){ putString(PASSWORD, value); }
	
	/**
	 * Only written here; this class has no getter for it.
	 */
	public void setAuthUser(String value){ putString(AUTH_USER, value); }
	
	public String getRootToken(){ return getString(ROOT_TOKEN); }
	public void setRootToken(String value){ putString(ROOT_TOKEN, value); }
	
	/**
	 * Only written here; this class has no getter for it.
	 */
	public void setAuthToken(String value){ putString(AUTH_TOKEN, value); }
	
	/** "1" once the server granted an auth token, "0" when it asked for authorization again. */
	public void setAuthWL(String value){ putString(AUTH_WL, value); }
	
	public boolean getTermsConditionsAccepted(){ return getBoolean(TERMS_ACCEPTED, false); }
	/**
	 * Acceptance can only be set to true here; resetTermsConditionsAccepted clears it.
	 */
	public void setTermsConditionsAccepted(){ putBoolean(TERMS_ACCEPTED, true); }
	public void resetTermsConditionsAccepted(){ putBoolean(TERMS_ACCEPTED, false); }
	
	/** The user's choice to receive push alerts; on until turned off. */
	public boolean getPushAlertsEnabled(){ return getBoolean(PUSH_ALERTS, true); }
	/**
	 * PushOptin writes it from the button pressed.
	 */
	public void setPushAlertsEnabled(boolean value){ putBoolean(PUSH_ALERTS, value); }
	
	public boolean getPushOptinShown(){ return getBoolean(PUSH_OPTIN_SHOWN, false); }
	/**
	 * Paired with resetPushOptinShown, so the question can be put again.
	 */
	public void setPushOptinShown(){ putBoolean(PUSH_OPTIN_SHOWN, true); }
	public void resetPushOptinShown(){ putBoolean(PUSH_OPTIN_SHOWN, false); }
	
	/** Launches counted for the prompt to rate. */
	public void incrementLaunchCount(){ putLong(LAUNCH_COUNT, getLong(LAUNCH_COUNT) + 1); }
	/**
	 * Sets the count back to zero.
	 */
	public void resetLaunchCount(){ putLong(LAUNCH_COUNT, 0); }
	
	/**
	 * True when the app's version code differs from the one saved by updateSavedVersion, at the
	 * first check of that version only, so that the resets of one version change run once.
	 */
	public boolean isUpgrade(){
		// For example, with 40 saved and the app at 41, the first call stores 41 as the upgrade
		// version and returns true; later calls return false until a newer version code appears.
		long version = Configuration.getVersionCode();
		if(getLong(SAVED_VERSION) == version || getLong(UPGRADE_VERSION) == version)
			return false;
		// Stored before updateSavedVersion runs, so a relaunch before that call does not report
		// the same upgrade twice.
		putLong(UPGRADE_VERSION, version);
		return true;
	}
	
	public void updateSavedVersion(){
		// Once saved, the first test of isUpgrade returns false for this version.
		putLong(SAVED_VERSION, Configuration.getVersionCode());
	}
	
	/** True when the catalog was never fetched or was fetched more than a day ago. */
	public boolean isCatalogExpired(){
		// A catalog never fetched reads 0, so the difference equals the current time and always
		// exceeds a day.
		return System.currentTimeMillis() - getLong(CATALOG_UPDATED) > CATALOG_TTL;
	}
	
	public void setCatalogUpdated(){
		putLong(CATALOG_UPDATED, System.currentTimeMillis());
	}
	
	public String getTwitterUser(){ return getString(TWITTER_USER); }
	public void setTwitterUser(String value){ putString(TWITTER_USER, value); }
	public String getTwitterPassword(){ return getString(TWITTER_PASSWORD); }
	public void setTwitterPassword(String value){ putString(TWITTER_PASSWORD, value); }
	
	public String getTwitterOAuthToken(){ return getString(TWITTER_OAUTH_TOKEN); }
	public void setTwitterOAuthToken(String value){ putString(TWITTER_OAUTH_TOKEN, value); }
	
	public String getTwitterOAuthSecret(){ return getString(TWITTER_OAUTH_SECRET); }
	public void setTwitterOAuthSecret(String value){ putString(TWITTER_OAUTH_SECRET, value); }
	
	public String getFBOAuthToken(){ return getString(FB_OAUTH_TOKEN); }
	public void setFBOAuthToken(String value){ putString(FB_OAUTH_TOKEN, value); }
	
	public String getFBOAuthSecret(){ return getString(FB_OAUTH_SECRET); }
	public void setFBOAuthSecret(String value){ putString(FB_OAUTH_SECRET, value); }
	
	/** The Facebook login session; "" when not logged in. */
	public String getFBSession(){ return getString(FB_SESSION); }
	/**
	 * LoginActivity stores the typed user name here.
	 */
	public void setFBSession(String value){ putString(FB_SESSION, value); }
	public String getFBPassword(){ return getString(FB_PASSWORD); }
	public void setFBPassword(String value){ putString(FB_PASSWORD, value); }
	
	/** The Delicious login. */
	public String getDUser(){ return getString(D_USER); }
	public void setDUser(String value){ putString(D_USER, value); }
	
	public String getDPassword(){ return getString(D_PASSWORD); }
	public void setDPassword(String value){ putString(D_PASSWORD, value); }
	
	/**
	 * Only read by this class; true when unset.
	 */
	public boolean getDownloadImages(){ return getBoolean(DOWNLOAD_IMAGES, true); }
	
	/**
	 * Only read by this class; true when unset.
	 */
	public boolean getShowImageCaptions(){ return getBoolean(SHOW_IMAGE_CAPTIONS, true); }
}
