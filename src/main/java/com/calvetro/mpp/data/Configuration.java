/*
 * Holds the app's configuration as static state: a string map of properties loaded from an XML
 * resource, a list of editions built from a second XML resource or from a regions property, and
 * cached telephony and device values. getInstance seeds this state in a set order: it stores the
 * application context, loads the properties, builds the editions, and then lays the saved edition
 * and region from preferences over the resource values. Most accessors read one key through
 * getProperty, which loads properties lazily and returns "" for absent keys; most boolean flags
 * test for "1". The bookmark-aware lookups place theme behaviors and bookmark attributes above
 * that map. Some settings, such as the edition, the layouts, the upgrade flag and the user agent,
 * are also kept in the app_settings preferences file.
 */
package com.calvetro.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Installation;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member is static; the object handed out by getInstance holds no fields of its own, and its
 * non-null value together with mAppContext is what getInstance checks to decide whether
 * initialization has already run.
 */
public class Configuration {
	
	private static final String TAG = "Configuration";
	
	/**
	 * Name of the private preferences file (mode 0) holding the values this class persists:
	 * edition, upgrade flag, last nag time, layout choices and the cached user agent, plus the
	 * region that getInstance reads back.
	 */
	private static final String PREFS_NAME = "app_settings";
	
	// app config properties
	private static HashMap<String, String> config_properties = null;
	/**
	 * Edition list built by InitializeEditions; it stays null until a context is available, and
	 * supportsEditions, getEditionSelectionCount, getEditionSelection and getCurrentEdition
	 * dereference it directly, so they need getInstance to have run with a non-null context.
	 */
	private static ArrayList<Edition> config_editions = null;
	/**
	 * Set by InitializeEditions when editions.xml yields no editions and the regions fallback is
	 * used; it is never reset, and while true supportsEditions returns false whatever the list
	 * size.
	 */
	private static boolean bContainsRegions = false;
	
	/**
	 * Lazily filled caches for telephony values; once a getter stores a non-null value, including
	 * the "" used when nothing was available, the system service is not queried again for the life
	 * of the process.
	 */
	private static String mDeviceId = null;
	private static String mPhoneNumber = null;
	private static String mOperatorName = null;
	
	/**
	 * Application context used for preferences, resources and system services; many methods check
	 * it and fall back to in-memory values or defaults when it is null, but setEdition,
	 * getVersionCode, isPortrait and parseThemeMeasurementValue use it without a check and need it
	 * set.
	 */
	private static Context mAppContext = null;
	/**
	 * The activity context is only stored and returned here; unlike the application context it
	 * plays no part in initialization.
	 */
	private static Context mActivityContext = null;
	
	public static boolean AirplaneMode = false;
	
	private static Configuration _SingleInstance = null;
	
	private static String mOEMInfo = null;
	
	/**
	 * Rebuilds all static configuration whenever there is no instance yet or the application
	 * context is null, so calling it after mAppContext was cleared reloads properties and editions
	 * from resources.
	 */
	public static Configuration getInstance(Context ctx){
		if(_SingleInstance == null || mAppContext == null){
			// The instance is assigned before setApplicationContext runs, so that method sees a
			// non-null instance and does not call back into getInstance.
			_SingleInstance = new Configuration();
			
			// store the application context
			setApplicationContext(ctx);
			
			// initialize properties and editions
			InitializeProperties();
			// Editions are built after properties because the regions fallback in
			// InitializeEditions reads the regions property from the map.
			InitializeEditions();

			// load edition/region from stored preferences
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			// A saved edition overrides any value from properties.xml; an empty saved value is
			// skipped so the resource value, if any, stays in effect.
			String value = settings.getString(EDITION, "");
			if(value.length() > 0){
				SetProperty(EDITION, value);
			}
			
			// Region gets the same treatment; no method in this class writes the region to
			// preferences.
			value = settings.getString(REGION, "");
			if(value.length() > 0){
				SetProperty(REGION, value);
			}
		}
		return _SingleInstance;
	}
	
	/**
	 * Compares the current display metrics; a square display with equal width and height is
	 * neither portrait nor landscape, so isPortrait and isLandscape can both return false.
	 */
	public static boolean isPortrait(){
		Context context = Configuration.getApplicationContext();
		WindowManager wMgr = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics dm = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(dm);
		
		return dm.heightPixels > dm.widthPixels;
	}
	
	public static boolean isLandscape(){
		Context context = Configuration.getApplicationContext();
		WindowManager wMgr = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics dm = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(dm);
		
		return dm.widthPixels > dm.heightPixels;
	}
	
	/**
	 * Masks the screen-size bits and tests for exactly the large bucket; a small, normal or xlarge
	 * configuration gives false.
	 */
	public static boolean isLargeLayout() {
		Context context = Configuration.getApplicationContext();
		android.content.res.Configuration config = context.getResources().getConfiguration();
	    return ((config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	/**
	 * Always returns false, so isTabletLayout reduces to isLargeLayout.
	 */
	public static boolean isXLargeLayout() {
		return false;
	}
	
	public static boolean isTabletLayout() {
		return isLargeLayout() || isXLargeLayout();
	}
	
	/**
	 * When an instance exists this only swaps the stored context; properties and editions are not
	 * reloaded for it. With no instance it goes through getInstance, which re-enters here once and
	 * then performs the full initialization.
	 */
	public static void setApplicationContext(Context ctx){
		android.util.Log.d(TAG, "Setting Application Context " + ctx);
		mAppContext = ctx;
		
		if(_SingleInstance == null){
			getInstance(ctx);
		}
	}
	
	/**
	 * Logs an error but still returns null; callers that use the result directly require the
	 * context to have been set first.
	 */
	public static Context getApplicationContext(){
		if(mAppContext == null){
			Log.e(TAG, "getApplicationContext() == null");
		}
		return mAppContext;
	}
	
	public static void setActivityContext(Context ctx){
		android.util.Log.d(TAG, "Setting Activity Context " + ctx);
		mActivityContext = ctx;
	}
	
	public static Context getActivityContext(){
		if(mActivityContext == null){
			Log.e(TAG, "getActivityContext() == null");
		}
		return mActivityContext;
	}
	
	public static String sdlocation(){
		return getProperty(sdlocation);
	}
	
	public static String edit_favorites_usage(){
		return getProperty(edit_favorites_usage);
	}
	
	public static String getMppVersion() {
		return getProperty(VERSION);
	}
	
	public static boolean upgrade_clear_cache() {
		// Boolean flags of this form are true only for the exact string "1"; an absent key yields
		// "" and so false, and "true" is false as well.
		return (getProperty(UPGRADE_CLEAR_CACHE).equals("1"));
	}
	
	public static boolean upgrade_reset_user() {
		return (getProperty(UPGRADE_RESET_USER).equals("1"));
	}
	
	public static boolean undated(){
		return getProperty(UNDATED).equals("1");
	}
	
	public static boolean noimage(){
		return getProperty(NOIMAGE).equals("1");
	}
	
	public static boolean noimagelinks(){
		return getProperty(NOIMAGELINKS).equals("1");
	}
	
	public static boolean nothumb(){
		return getProperty(NO_THUMB).equals("1");
	}
	
	public static boolean use_thumb_as_image(){
		return getProperty(USE_THUMB_AS_IMAGE).equals("1");
	}
	
	public static boolean use_image_as_thumb(){
		return getProperty(USE_IMAGE_AS_THUMB).equals("1");
	}
	
	/**
	 * Maps the configured mode to an index: modal gives 0, browser 1, frame 2. Any other value,
	 * including an absent key, also gives 0, so modal is the default.
	 */
	public static int link_open_with(){
		int openwith = 0;
		
		String value = getProperty(LINK_OPEN_WITH);
		if(value.equals("modal")){
			openwith = 0;
		}
		else if(value.equals("browser")){
			openwith = 1;
		}
		else if(value.equals("frame")){
			openwith = 2;
		}
		
		return openwith;
	}
	
	/**
	 * A language-specific key overrides the base URL: with a default locale whose language is fr,
	 * a non-empty help_url_fr is returned instead of help_url. The suffix is joined with an
	 * underscore, unlike the dot used by getTermsConditionsLink.
	 */
	public static String help_url(){
		String url = getProperty(HELP_URL);
		
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage().toLowerCase();
		String help_url_locale = Configuration.getProperty(HELP_URL + "_" + language);
		if( help_url_locale.length() > 0){
			url = help_url_locale;
		}

		return url;
	}
	
	public static String help_faq_url(){
		return getProperty(HELP_FAQ_URL);
	}
	
	public static String refid(){
		return getProperty(REFID);
	}
	
	public static String carrier(){
		return getProperty(CARRIER);
	}
	
	public static String carriers_supported(){
		return getProperty(CARRIERS_SUPPORTED);
	}
	
	public static boolean carrier_detect(){
		return getProperty(CARRIER_DETECT).equals("1");
	}
	
	/**
	 * Writes the flag to preferences when a context exists and always to the in-memory map, so
	 * isOptionalUpgrade and isRequiredUpgrade see it on both of their code paths.
	 */
	public static void setUpgradeFlag(String flag){
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(UPGRADE_FLAG, flag);
			editor.commit();
		}
		SetProperty(UPGRADE_FLAG, flag);
	}
	
	/**
	 * Storing an empty flag makes both upgrade checks false, since neither OPTIONAL nor REQUIRED
	 * matches.
	 */
	public static void clear_upgrade_flag() {
		setUpgradeFlag("");
	}
	
	/**
	 * Throttles the optional-upgrade prompt: it returns true when no time is stored or
	 * Utils.isToday rejects the stored time, and in that case records the current time, so an
	 * immediate second call returns false. Without a context it returns false and stores nothing.
	 */
	public static boolean showUpgradeNag(){
		boolean result = false;
		
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			long ts = settings.getLong(LAST_UPGRADE_NAG, 0);
			Date dt = new Date(ts);
			
			if(ts == 0 || Utils.isToday(dt)==false) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(LAST_UPGRADE_NAG, new Date().getTime());
				editor.commit();
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * True only when no upgrade file URL is configured and a stored flag asks for an upgrade.
	 * Because isOptionalUpgrade is evaluated first, a call here can update the nag timestamp
	 * before isRequiredUpgrade is reached.
	 */
	public static boolean upgrade_exists(){
	
		boolean result;
		
		// without an upgrade file url, use the last stored upgrade flag
		result = (getUpgradesFileUrl().length()==0 && (isOptionalUpgrade() || isRequiredUpgrade()));
		
		return result;
	}
	
	/**
	 * With a context the flag comes from preferences, and OPTIONAL must also pass showUpgradeNag,
	 * which updates the nag timestamp; the && calls it only when the flag matches. Without a
	 * context it reads the in-memory flag and applies no daily limit.
	 */
	public static boolean isOptionalUpgrade(){
		boolean result = false;
		
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			String upgradeFlag = settings.getString(UPGRADE_FLAG, "");
			if(upgradeFlag.equals("OPTIONAL") && showUpgradeNag()){
				result = true;
			}
		}
		else{
			result = getProperty(UPGRADE_FLAG).equals("OPTIONAL");
		}
		
		return result;
	}
	
	/**
	 * Unlike the optional case there is no daily throttle, so a REQUIRED flag reports true on
	 * every call.
	 */
	public static boolean isRequiredUpgrade(){
		boolean result = false;
		
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			String upgradeFlag = settings.getString(UPGRADE_FLAG, "");
			result = upgradeFlag.equals("REQUIRED");
		}
		else{
			result = getProperty(UPGRADE_FLAG).equals("REQUIRED");
		}
		
		return result;
	}
	
	public static boolean userGeneratedContentEnabled(){
		return getProperty(userGeneratedContent_brandEnabled).equals("1");
	}
	
	public static String userGeneratedContentEmail(){
		return getProperty(userGeneratedContent_email);
	}
		
	public static boolean termsConditionsLaunchEnabled(){
		return getProperty(termsConditions_launchPromptEnabled).equals("1");
	}
	
	public static boolean termsConditionsAboutEnabled(){
		return getProperty(termsConditions_aboutEnabled).equals("1");
	}
	
	/**
	 * Same locale override as help_url but with a dot separator: for language es the key is
	 * termsconditions.link.es, and it is used when non-empty.
	 */
	public static String getTermsConditionsLink(){
		String terms_url = getProperty(termsConditions_link);
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage().toLowerCase();
		String url_locale = Configuration.getProperty(termsConditions_link + "." + language);
		if( url_locale.length() > 0){
			terms_url = url_locale;
		}
		return terms_url;
	}
	
	public static String getContentLiscenseLink(){
		return getProperty(contentLiscense_link);
	}
		
	public static String getPlatformVersion(){
		return getProperty(PLATFORM_VERSION);
	}
	
	/**
	 * Ad accessors from here through flurry_partnerid return the raw configured strings, with ""
	 * for unset keys; interpreting them is left to callers.
	 */
	public static String default_ad_method(){
		return getProperty(default_ad_method);
	}

	public static String ads_itemview_provider(){
		return getProperty(ads_itemview_provider);
	}

	public static String ads_details_provider(){
		return getProperty(ads_details_provider);
	}
	
	public static String admarvel_siteid(){
		return getProperty(admarvel_siteid);
	}
	
	public static String rhythm_interstitial_siteid(){
		return getProperty(rhythm_interstitial_siteid);
	}
	
	public static String admarvel_partnerid(){
		return getProperty(admarvel_partnerid);
	}
	
	public static String xad_partnerid(){
		return getProperty(xad_partnerid);
	}
	
	public static String xad_baseurl(){
		return getProperty(xad_baseurl);
	}
	
	public static String admob_co_filter(){
		return getProperty(admob_co_filter);
	}
	
	public static String admob_partnerid(){
		return getProperty(admob_partnerid);
	}
	
	public static String nexage_siteid(){
		return getProperty(nexage_siteid);
	}
	
	public static String nexage_mediation_url(){
		return getProperty(nexage_mediation_url);
	}
	
	public static String yoc_siteid(){
		return getProperty(yoc_siteid);
	}
	
	public static String yoc_formatid(){
		return getProperty(yoc_formatid);
	}
	
	public static String yoc_pageid(){
		return getProperty(yoc_pageid);
	}
	
	public static String dfp_siteid(){
		return getProperty(dfp_siteid);
	}
	
	public static String dfp_adunit(){
		return getProperty(dfp_adunit);
	}
	
	public static String flurry_partnerid(){
		return getProperty(flurry_partnerid);
	}
	
	public static String getWebtrendsState() {
		return getProperty(webtrends_enabled);
	}
	
	public static String getMaxSize() {
		return getProperty(maxsize);
	}
	
	public static int getRatingsDefaultCount() {
		// Numeric settings hand the raw property string to Utils.ParseInteger, so empty or
		// non-numeric values get whatever result that helper gives.
		return Utils.ParseInteger(getProperty(promptToRate_launchCount));
	}
	
	/**
	 * The brand flag must be "1". An empty distenabled list then allows every distribution;
	 * otherwise each comma-separated entry is compared exactly with the distribution property.
	 * Example: list "market,web" with distribution web gives true, and distribution beta gives
	 * false. List "market, web" fails for web because the second entry keeps its leading space.
	 */
	public static boolean rateItSupported() {
		boolean result = false;
		
		String value = getProperty(promptToRate_brandEnabled);
		if(value.equals("1")){
			value = getProperty(promptToRate_distEnabled);
			if(value.length() > 0){
				String[] dists = value.split(",");
				value = getProperty(distribution);
				for(String dist : dists){
					if(dist.equals(value)){
						result = true;
						break;
					}
				}
			}
			else{
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean upgradeResetPromptToRate() {
		boolean result = false;
		
		String value = getProperty(promptToRate_upgradeResetsCounter);
		if(value.equals("1")){
			result = true;
		}
		
		return result;
	}
		
	public static boolean dupItemsEnabled(){
		return getProperty(dupitems_enabled).equals("1");
	}
	
	public static String getEnvironment() {
		return getProperty(ENVIRONMENT);
	}

	public static String getDistribution() {
		return getProperty(distribution);
	}
	
	/**
	 * Catalog names are plain concatenations of prefix, current region and suffix; with mpp-cat
	 * "news_", region "uk" and an empty suffix, getCatalog returns news_uk. An unset region
	 * contributes nothing.
	 */
	public static String getParentCatalog() {
		return getProperty(PARENT) + getRegion() + getProperty(SUFFIX);
	}
	
	public static String getCatalog() {
		return getProperty(CAT) + getRegion() + getProperty(SUFFIX);
	}

	public static String getRegion() {
		return getProperty(REGION);
	}
	
	/**
	 * An empty edition is derived from the device locale only when editions are not offered,
	 * meaning one or none, or regions mode. When a choice is offered it stays "" for the user to
	 * pick. Example: locale en_GB yields en-GB, which setEdition persists, so later calls skip the
	 * derivation. That path needs mAppContext, and supportsEditions needs the edition list built.
	 */
	public static String getEdition() {
		String edition = getProperty(EDITION);
		if(edition.length() == 0 && !supportsEditions()){
			// derive value from the device locale
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage().toLowerCase();
			String country = locale.getCountry().toUpperCase();
			edition = language + "-" + country;
			setEdition(edition);
		}
		return edition;
	}
	
	/**
	 * Takes the part before the first hyphen: en-GB gives en, while a region-style value such as
	 * us has no hyphen and is returned whole.
	 */
	public static String getLanguage() {
		String language = getEdition();
		
		int index = language.indexOf('-');
		if(index != -1){
			language = language.substring(0, index);
		}
		
		return language;
	}
	
	public static void clearEdition(){
		Diagnostics.d(TAG, "clearEdition");
		setEdition("");
	}
	
	/**
	 * Writes the resource defaults into the preference keys that navigator_layout and
	 * detailviewer_layout read first, so any stored user choice is replaced by the configured
	 * default.
	 */
	public static void resetUserInterface(){
		Diagnostics.d(TAG, "clearNavigator");
		setNavigator(Configuration.getProperty(Configuration.navigator_layout));
		
		Diagnostics.d(TAG, "clearStoryDetail");
		setStoryDetail(Configuration.getProperty(Configuration.story_detail_layout));
		
		Diagnostics.d(TAG, "clearItemViewer");
		setItemViewer(Configuration.getProperty(Configuration.items_viewer));
	}
	
	/**
	 * Uses mAppContext without a null check, so the context must be set first. Preferences are
	 * written as well as the map so the choice survives the next getInstance, which reads it back.
	 */
	public static void setEdition(String edition){
		Diagnostics.d(TAG, "setEdition - " + edition);
		
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EDITION, edition);
		editor.commit();
	
		SetProperty(EDITION, edition);
	}
	
	/**
	 * These setters write only to preferences, never to the property map, and do nothing without a
	 * context. navigator_layout and detailviewer_layout consult these keys, while
	 * itemsviewer_layout in this class reads only the map.
	 */
	public static void setNavigator(String value){
		Context context = getApplicationContext();
		if(context != null){
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(navigator_layout, value);
			editor.commit();
		}
	}
	
	public static void setStoryDetail(String value){
		Context context = getApplicationContext();
		if(context != null){
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(story_detail_layout, value);
			editor.commit();
		}
	}
	
	public static void setItemViewer(String value){
		Context context = getApplicationContext();
		if(context != null){
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Configuration.items_viewer, value);
			editor.commit();
		}
	}
	
	public static boolean isEditionSet(){
		String edition = getProperty(EDITION);
		return edition.length() != 0;
	}
	
	/**
	 * True only when editions came from editions.xml and there are at least two; regions mode or a
	 * single edition means no choice is offered.
	 */
	public static boolean supportsEditions(){
		return (!bContainsRegions && config_editions.size() > 1);
	}
	
	public static int getEditionSelectionCount(){
		return config_editions.size();
	}
	
	/**
	 * position must be in [0, getEditionSelectionCount()); ArrayList.get throws
	 * IndexOutOfBoundsException otherwise.
	 */
	public static Edition getEditionSelection(int position){
		return config_editions.get(position);
	}
	
	/**
	 * Linear search for the entry whose locale equals getEdition(). edition is reset to null after
	 * each miss, so a full pass without a match returns null. Calling getEdition here can itself
	 * derive and persist an edition.
	 */
	public static Edition getCurrentEdition(){
		String locale = getEdition();
		Edition edition = null;

		int count = config_editions.size();
		for(int index = 0; index < count; index++){
			edition = config_editions.get(index);
			if(edition.locale.equals(locale)){
				break;
			}
			edition = null;
		}
		
		return edition;
	}
	
	public static String getShortUrlHost(){
		return getProperty(short_url_host);
	}
	
	/**
	 * These keys count as enabled only for the string "true", not the "1" that most other flags
	 * use.
	 */
	public static boolean categoryImagesEnabled(){
		return getProperty("mpp-categoryimages").equals("true");
	}
	
	public static boolean supportInlineImages(){
		return getProperty("mpp-img-inline").equals("true");
	}
	
	public static boolean supportWebView(){
		return getProperty("mpp-support-webview").equals("true");
	}
	
	public static boolean getBrowseSingleFeedFlag(){
		return getProperty(browse_singleFeedFlag).equals("1");
	}
	
	public static boolean accountRecreate(){
		return getProperty("mpp-accountrecreate").equals("true");
	}
	
	public static boolean ads_interstitial_enabled(){
		return(getProperty(ads_interstitial_enabled).equals("1"));
	}
	
	public static int ads_interstitial_session_initial(){
		return Utils.ParseInteger(getProperty(ads_interstitial_session_initial));
	}
	
	public static int ads_interstitial_session_every(){
		return Utils.ParseInteger(getProperty(ads_interstitial_session_every));
	}
	
	public static int ads_interstitial_session_max(){
		return Utils.ParseInteger(getProperty(ads_interstitial_session_max));
	}

	public static int ads_interstitial_limit(){
		return Utils.ParseInteger(getProperty(ads_interstitial_limit));
	}
	
	public static String ads_interstitial_type(){
		return getProperty(ads_interstitial_type);
	}
	
	public static boolean ads_articles_show(){
		return(getProperty(ads_articles_show).equals("1"));
	}
	
	public static boolean ads_show_list_top_inline(){
		return(getProperty(ads_show_list_top_inline).equals("1"));
	}
	
	public static boolean ads_show_list_bottom_inline(){
		return(getProperty(ads_show_list_bottom_inline).equals("1"));
	}
	
	public static boolean ads_show_list_top_fixed(){
		return(getProperty(ads_show_list_top_fixed).equals("1"));
	}
	
	public static boolean ads_show_list_bottom_fixed(){
		return(getProperty(ads_show_list_bottom_fixed).equals("1"));
	}
	
	public static boolean ads_description_show(){
		return(getProperty(ads_description_show).equals("1"));
	}
	
	public static boolean ads_fullstory_show(){
		return(getProperty(ads_fullstory_show).equals("1"));
	}
	
	public static boolean ads_show_top(){
		return(getProperty(ads_show_top).equals("1"));
	}

	public static boolean ads_show_detail_top_fixed(){
		return(getProperty(ads_show_detail_top_fixed).equals("1"));
	}
	
	public static boolean ads_show_detail_bottom_fixed(){
		return(getProperty(ads_show_detail_bottom_fixed).equals("1"));
	}
	
	public static boolean ads_show_detail_top_inline(){
		return(getProperty(ads_show_detail_top_inline).equals("1"));
	}
	
	public static boolean ads_show_detail_bottom_inline(){
		return(getProperty(ads_show_detail_bottom_inline).equals("1"));
	}
	
	public static boolean ads_show_homescreen_top_fixed(){
		return(getProperty(ads_show_homescreen_top_fixed).equals("1"));
	}
	
	public static boolean ads_show_homescreen_bottom_fixed(){
		return(getProperty(ads_show_homescreen_bottom_fixed).equals("1"));
	}
	
	public static boolean ads_show_homescreen_top_inline(){
		return(getProperty(ads_show_homescreen_top_inline).equals("1"));
	}
	
	public static boolean ads_show_homescreen_bottom_inline(){
		return(getProperty(ads_show_homescreen_bottom_inline).equals("1"));
	}
	
	public static boolean ads_show_close_button_detail(){
		return(getProperty(ads_show_close_button_detail).equals("1"));
	}
	
	public static boolean ads_show_close_button_list(){
		return(getProperty(ads_show_close_button_list).equals("1"));
	}
	
	public static int ads_articles_show_every(){
		return Utils.ParseInteger(getProperty(ads_articles_show_every));
	}
	
	public static int ads_articles_show_offset(){
		return Utils.ParseInteger(getProperty(ads_articles_show_offset));
	}
	
	public static int ads_articles_show_max(){
		return Utils.ParseInteger(getProperty(ads_articles_show_max));
	}
	
	public static int ads_min_refresh_interval(){
		return Utils.ParseInteger(getProperty(ads_min_refresh_interval));
	}
	
	public static int ads_auto_refresh_interval(){
		return Utils.ParseInteger(getProperty(ads_auto_refresh_interval));
	}

	public static boolean ads_send_location(){
		return(getProperty(ads_send_location).equals("1"));
	}
	
	public static String ads_brand_keywords(){
		return getProperty(ads_brand_keywords);
	}

	public static String storeUrl(){
		return Configuration.getProperty(store_url);
	}
	
	public static int splash_screen_wait(){
		return Utils.ParseInteger(getProperty(splash_screen_wait));
	}
	
	public static int thumb_image_size(){
		return Utils.ParseInteger(getProperty(thumb_image_size));
	}
	
	public static int cache_monitor_limit(){
		return Utils.ParseInteger(getProperty(cache_monitor_limit));
	}
	
	public static boolean initialcall_send_noitems(){
		return getProperty(initialcall_send_noitems).equals("1");
	}
	
	public static String watch_live_packagename(){
		return getProperty(watch_live_packagename);
	}
	public static int page_indicator_padding(){
		return Utils.ParseInteger(getProperty(page_indicator_padding));
	}
	/**
	 * A stored preference wins over the resource value, and an empty result falls back to "4".
	 * Example: no preference and no property gives 4, and a stored "2" gives 2 whatever
	 * properties.xml says.
	 */
	public static int navigator_layout(){
		String value = Configuration.getProperty(Configuration.navigator_layout);
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(Configuration.navigator_layout, value);
		}
		
		if(value.equals("")){
			value = "4";
		}
		
		return Utils.ParseInteger(value);
	}
	
	public static int newsitems_layout(){
		String value = Configuration.getProperty(Configuration.news_items_layout);
		return Utils.ParseInteger(value);
	}
	
	/**
	 * headline maps to layout 12 and default defers to news_items_layout; any other value, for
	 * example "3", is parsed as a number. Only the property map is consulted, not preferences.
	 */
	public static int itemsviewer_layout(){
		String value = Configuration.getProperty(Configuration.items_viewer);
		if(value.equals(items_viewer_headline)){
			// headline layout
			return 12;	
		} 
		else if (value.equals(Configuration.items_viewer_default)){
			return newsitems_layout();
		}
		return Utils.ParseInteger(value);
	}
	/**
	 * Like navigator_layout it lets a stored preference override the resource value, but an empty
	 * result gets no fallback before parsing.
	 */
	public static int detailviewer_layout(){
		String value = Configuration.getProperty(Configuration.story_detail_layout);
		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(Configuration.story_detail_layout, value);
		}
		return Utils.ParseInteger(value);
	}
	
	public static boolean isWapStoreEnabled(){
		return getProperty("wapStoreMenuLink.enabled").equals("1");
	}
	
	public static boolean isWapStoreSendPhone(){
		return getProperty("wapStoreMenuLink.passPhone").equals("1");
	}
	
	public static String getWapStoreUrl(){
		return getProperty("wapStoreMenuLink.url");
	}
	
	public static String getWapStoreRFId(){
		return getProperty("wapStoreMenuLink.param-r_id");
	}
	
	public static int max_items_per_folder(){
		return Utils.ParseInteger(getProperty(max_items_per_folder));
	}
	
	public static boolean show_timestamp_headlines(){
		return getProperty(show_timestamp_headlines).equals("1");
	}
	
	/**
	 * The bookmark-aware overloads resolve the key through getProperty(name, bookId), so a theme
	 * or a bookmark attribute can override the app-wide value.
	 */
	public static boolean show_timestamp_headlines(String bookmarkId){
		return getProperty(show_timestamp_headlines, bookmarkId).equals("1");
	}
	
	/**
	 * Keys named no_... are inverted: an absent key, or any value other than "1", means the
	 * feature is enabled.
	 */
	public static boolean articleLinksEnabled(){
		return !Configuration.getProperty(no_links).equals("1");
	}
	
	public static boolean articleDateGroupsEnabled(){
		return !Configuration.getProperty(no_article_date_groups).equals("1");
	}
	
	public static boolean articleDateGroupsEnabled(String bookmarkId){
		return !Configuration.getProperty(no_article_date_groups, bookmarkId).equals("1");
	}
	
	/**
	 * Only these four channels count; messaging and shareAll are not part of this check.
	 */
	public static boolean shareEnabled(){
		return emailEnabled() || faceBookEnabled() || twitterEnabled() || deliciousEnabled();
	}
	
	/**
	 * A share channel is on when its value is non-empty and not "disable", so any other text, such
	 * as "1" or "true", enables it. The null test covers a map entry that was stored with a null
	 * value.
	 */
	public static boolean emailEnabled(){
		String value = getProperty(share_email);
		return value != null && value.length() > 0 && value.equals("disable") == false;
	}
	
	public static boolean faceBookEnabled(){
		String value = getProperty(share_facebook);
		return value != null && value.length() > 0 && value.equals("disable") == false;
	}
	
	private static final String facebook_app_id = "facebook_app_id";
	public static String facebookAppId(){
		// Trimmed so that a whitespace-only id counts as absent in the SDK check below.
		return getProperty(facebook_app_id).trim();
	}
	
	public static boolean facebookSDKEnabled(){
		return facebookAppId().length() > 0;
	}
	
	private static final String no_external_browser = "no_external_browser"; 
	public static boolean externalBrowserEnabled(){
		return !Configuration.getProperty(no_external_browser).equals("1");
	}
	
	private static final String no_fullstory_branded_content = "no_fullstory_branded_content"; 
	public static boolean isFullStorySupported(){
		return !Configuration.getProperty(no_fullstory_branded_content).equals("1");
	}
	
	private static final String no_fullstory_button = "no_fullstory_button"; 
	public static boolean isFullStoryButtonSupported(){
		return !Configuration.getProperty(no_fullstory_button).equals("1");
	}
	
	public static boolean twitterEnabled(){
		String value = getProperty(share_twitter);
		return value != null && value.length() > 0 && value.equals("disable") == false;
	}
	
	public static boolean deliciousEnabled(){
		String value = getProperty(share_delicious);
		return value != null && value.length() > 0 && value.equals("disable") == false;
	}
	
	public static boolean messagingEnabled(){
		String value = getProperty(share_messaging);
		return value != null && value.length() > 0 && value.equals("disable") == false;
	}
	
	public static boolean shareAllEnabled(){
		String value = getProperty(shareAll_enabled);
		return value != null && value.length() > 0 && value.equals("disable") == false;
	}
	
	public static boolean dataSettingsEnabled(){
		return getProperty(dataSettings_enabled).equals("1");
	}
	
	/**
	 * Requires both the flag and API level 8 or above, with the level obtained by parsing the
	 * string Build.VERSION.SDK.
	 */
	public static boolean pushEnabled(){
		return getProperty(push_enabled).equals("1") && Integer.parseInt(Build.VERSION.SDK) >= 8;
	}
	
	public static boolean pushPromptEnabled(){
		return getProperty(push_promptEnabled).equals("1");
	}
	
	public static boolean pushMultiFeed(){
		return getProperty(push_multiFeed).equals("1");
	}
	
	public static String pushSenderId(){
		return(getProperty(push_senderid));
	}
	
	public static boolean userRegistrationEnabled(){
		return getProperty(userRegistration_enabled).equals("1");
	}
	
	public static String launchScreen(){
		return getProperty(launch_screen);
	}
	
	public static boolean userRegistrationEnabledInSettings(){
		return getProperty(userRegistration_enabledInSettings).equals("1");
	}
	
	public static boolean userRegistrationEnableTrials(){
		return getProperty(userRegistration_enableTrials).equals("1");
	}
	
	public static boolean userRegistrationEnableLostPassword(){
		return getProperty(userRegistration_enableLostPassword).equals("1");
	}

	public static String userRegistrationLostPasswordURL(){
		return getProperty(userRegistration_lostPasswordURL);
	}
	
	public static String userRegistrationSubscribeURL(){
		return getProperty(userRegistration_subscribeURL);
	}
	
	public static boolean userRegistrationEnableItemSubscribeControlTop(){
		return getProperty(userRegistration_enableItemSubscribeControlTop).equals("1");
	}
	
	public static boolean userRegistrationEnableItemSubscribeControlBottom(){
		return getProperty(userRegistration_enableItemSubscribeControlBottom).equals("1");
	}
	
	/**
	 * Tries the network operator name, then the SIM operator name, then the numeric network
	 * operator code, and takes the first non-empty one. The result is cached, and null becomes ""
	 * so callers never receive null.
	 */
	public static String getOperatorName() {
		if(mOperatorName == null && mAppContext != null) {
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tMgr != null) {
				mOperatorName = tMgr.getNetworkOperatorName();
				if(mOperatorName ==null || mOperatorName.length()==0)
				{
					mOperatorName = tMgr.getSimOperatorName();
				}
				
				if(mOperatorName == null || mOperatorName.length()==0)
				{
					mOperatorName = tMgr.getNetworkOperator();
				}
				
			}
		}

		// make it non-null
		if(mOperatorName == null) {
			mOperatorName = "";
		}
		

		return mOperatorName;
	}
	
	public static String getDeviceID(){
		
		// Without an application context there is no id yet: null is returned and nothing cached.
		if(mDeviceId == null && mAppContext != null){
			if(mAppContext != null){
				TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
				if(tMgr != null){
					mDeviceId = tMgr.getDeviceId();
				}
				// The regex matches when at least one character is not '0', so a null id, an empty
				// id or an id made only of '0' characters falls back to Installation.id.
				if(mDeviceId == null || (mDeviceId != null && mDeviceId.matches(".*[^0].*") == false)){
					mDeviceId = Installation.id(mAppContext);
				}
			}
			
			// The id is replaced by "H" plus the hex form of its SHA-1 digest over ISO-8859-1
			// bytes. Because the result is cached in mDeviceId, hashing happens once and later
			// calls return the digest form rather than hashing it again. If the digest or the
			// encoding cannot be obtained, the exception is printed and the raw id is cached as it
			// is.
			MessageDigest mesd = null;
			byte[] bytes = null;
			try{
				mesd = MessageDigest.getInstance("SHA-1");
				bytes = mDeviceId.getBytes("iso-8859-1");
			} 
			catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			}
			catch (NoSuchAlgorithmException nsae){
				nsae.printStackTrace();
			}
			if(mesd != null && bytes != null) {
				mesd.update(bytes, 0, bytes.length);
				byte[] sha1hash = mesd.digest();
				mDeviceId = "H" + Utils.convertToHex(sha1hash);
			}
		}
		return mDeviceId;
	}
	
	public static String getOEMInfo()
	{
		// Built once per process: spaces in the model name become '+', so a model named "Model X
		// 2" yields the fixed prefix followed by Model+X+2.
		if(mOEMInfo == null){
			mOEMInfo = "palmos-" + Build.MODEL.replace(' ', '+');
		}
		return mOEMInfo;
	}
	
	/**
	 * A missing number is cached as "", so the warning is logged only on the first call and the
	 * service is not asked again.
	 */
	public static String getPhoneNumber() {
		if(mPhoneNumber == null && mAppContext != null) {
		TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tMgr != null) {
			mPhoneNumber = tMgr.getLine1Number();
			}
		}
		if(mPhoneNumber == null ){
			Diagnostics.w(TAG,"No phone number available.");
			mPhoneNumber="";
		}
		return mPhoneNumber;
	}
	
	/**
	 * With an edition such as en-GB, the text after the hyphen, GB, is returned. With no hyphen,
	 * or a hyphen at the end, it looks up a property keyed by the edition string itself (us reads
	 * property us). If that is empty, it takes the network country code from TelephonyManager.
	 * Without a context the edition string is returned unchanged.
	 */
	public static String getCountry(){
		String country = getEdition();
		int index = country.indexOf('-');
		if(index != -1 && index != country.length() - 1){
			country = country.substring(index+1);
		}
		else if(mAppContext != null){
			country = getProperty(country);
			
			// fall back to the network country
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tMgr != null && country.equals("")){
				country = tMgr.getNetworkCountryIso();
			}
		}

		return country;
	}
	
	/**
	 * Returns 0 if the package lookup fails; the application context must be set before calling.
	 */
	public static int getVersionCode() {
		int version = 0;
        try {
        	Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return version;
	}
		
	/**
	 * Joins versionName, a dot and the svn-directory property. getProperty returns "" for a
	 * missing key, so the dot is appended even without a directory. Example: 2.1 and branches/rel
	 * give 2.1.branches/rel. A failed package lookup returns "".
	 */
	public static String getBuildLocation(){
		StringBuilder	version = new StringBuilder();			
		try {
        	Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version.append(pi.versionName).append(".");
			
			String svn_dir = Configuration.getProperty(SVN_DIRECTORY);
			if(svn_dir != null) {
				version.append(Configuration.getProperty(SVN_DIRECTORY));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version.toString();
	}
	
	/**
	 * Keeps only the text after the last slash, so 2.1.branches/rel becomes rel; a slash at index
	 * 0 is not stripped because the test requires a position above 0.
	 */
	public static String getShortBuildLocation(){
		String buildLocation = Configuration.getBuildLocation();
		if(buildLocation.lastIndexOf('/') > 0){
			buildLocation = buildLocation.substring(buildLocation.lastIndexOf('/')+1, buildLocation.length());
		}
		
		return buildLocation;
	}
	
	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getVersionName(){
		StringBuilder	version = new StringBuilder();			
		try {
			Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version.append(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version.toString();
	}
	
	public static String getWindowBackgroundColor(String bookId){
		return Configuration.getProperty(color_window_background, bookId);
	}
		
	private static final String show_timestamp_headlines = "show_timestamp_headlines";
	private static final String no_links = "no_links";
	private static final String no_article_date_groups = "no_article_date_groups";
	public static final String story_detail_layout = "story_detail_layout";
	/**
	 * The field and the method navigator_layout() share a name; Java keeps fields and methods in
	 * separate namespaces, so Configuration.navigator_layout always means this key string.
	 */
	private static final String navigator_layout = "navigator_layout";
	private static final String news_items_layout = "news_items_layout";
	public static final String items_viewer = "items_viewer";
	public static final String items_viewer_headline = "headline";
	public static final String items_viewer_default = "default";
	public static final String items_viewer_montage = "montage";
	
	private static final String PLATFORM_VERSION = "platform-version";
	
	private static final String SVN_DIRECTORY = "svn-directory";
	
	private static final String UPGRADE_FLAG = "upgrade_flag";

	private static final String UPGRADE_CLEAR_CACHE = "upgrade_clear_cache";
	private static final String UPGRADE_RESET_USER = "upgrade_reset_user";
	
	private static final String LAST_UPGRADE_NAG = "last_upgrade_nag";
	
	private static final String release_num_code = "release-num-code";
	
	private static final String default_ad_method = "default_ad_method";
	private static final String ads_itemview_provider = "ads_itemview_provider"; 
	private static final String ads_details_provider = "ads_details_provider"; 
	private static final String admarvel_siteid = "admarvel_siteid";
	private static final String rhythm_interstitial_siteid = "rhythm_interstitial_siteid";
	private static final String admarvel_partnerid = "admarvel_partnerid";
	private static final String xad_partnerid = "xad_partnerid";
	private static final String xad_baseurl = "xad_baseurl";
	private static final String admob_co_filter = "admob_co_filter";
	private static final String admob_partnerid = "admob_partnerid";
	private static final String nexage_siteid = "nexage_siteid";
	private static final String nexage_mediation_url = "nexage_mediation_url";
	private static final String yoc_siteid = "yoc_siteid";
	private static final String yoc_formatid = "yoc_formatid";
	private static final String yoc_pageid = "yoc_pageid";
	/**
	 * The field names differ from the stored keys: dfp_siteid() reads dfp_networkcode and
	 * dfp_adunit() reads dfp_adunitname.
	 */
	private static final String dfp_siteid = "dfp_networkcode";
	private static final String dfp_adunit = "dfp_adunitname";
	private static final String flurry_partnerid = "flurry_partnerid";
	private static final String webtrends_enabled = "webtrends_enabled";
	private static final String maxsize = "mpp-maxsize";
	private static final String promptToRate_brandEnabled = "prompttorate.brandenabled";
	private static final String promptToRate_upgradeResetsCounter = "prompttorate.upgraderesetscounter";
	private static final String promptToRate_distEnabled = "prompttorate.distenabled";
	private static final String promptToRate_launchCount = "prompttorate.launchcount";
	private static final String dupitems_enabled = "dupitemenabled";
	
	private static final String userGeneratedContent_brandEnabled = "usergeneratedcontent.brandenabled";
	private static final String userGeneratedContent_email = "usergeneratedcontent.email";
	
	private static final String termsConditions_launchPromptEnabled = "termsconditions.launchpromptenabled";
	private static final String termsConditions_aboutEnabled = "termsconditions.aboutenabled";
	private static final String termsConditions_link = "termsconditions.link";
	private static final String contentLiscense_link = "contentliscense.link";

	private static final String ENVIRONMENT = "mpp-environment";
	private static final String PARENT = "mpp-parent";
	private static final String SUFFIX = "mpp-suffix";
	private static final String CAT = "mpp-cat";
	private static final String REGION = "mpp-region";
	private static final String EDITION = "mpp-edition";
	private static final String ADDFEEDS = "mpp-addfeeds";
	private static final String short_url_host = "short_url_host";
	
	private static final String edit_favorites_usage = "edit_favorites_usage";
	private static final String sdlocation = "sdlocation";
	
	// properties that determine app behavior
	private static final String VERSION = "mpp-version";
	private static final String UNDATED = "undated";
	private static final String NOIMAGE = "noimage";
	private static final String NOIMAGELINKS = "noimagelinks";
	private static final String NO_THUMB = "nothumb";
	private static final String USE_THUMB_AS_IMAGE = "use_thumb_as_image";
	private static final String USE_IMAGE_AS_THUMB = "use_image_as_thumb";
	private static final String LINK_OPEN_WITH = "link_open_with";
	private static final String CARRIER = "carrier";
	private static final String CARRIER_DETECT = "carrier_detect";
	private static final String CARRIERS_SUPPORTED = "carriers_supported";
	private static final String REFID = "refid";
	private static final String HELP_URL = "help_url";
	private static final String HELP_FAQ_URL = "help_faq_url";
	private static final String distribution = "distribution";
	private static final String edition = "edition";
	/**
	 * Element name matched by InitializeProperties; each such element supplies one name and value
	 * pair.
	 */
	private static final String property = "property";

	public static final String share_email = "share_email";
	public static final String share_facebook = "share_facebook";
	public static final String share_twitter = "share_twitter";
	public static final String share_delicious = "share_delicious";
	public static final String share_messaging = "share_messaging";
	private static final String shareAll_enabled= "shareall.enabled";
	
	private static final String dataSettings_enabled = "datasettings.enabled";
	
	private static final String color_window_background = "color_window_background";
	
	private static final String push_enabled= "push.enabled";
	private static final String push_promptEnabled= "push.promptenabled";
	private static final String push_multiFeed= "push.multifeed";
	private static final String push_senderid= "push.senderid";
	private static final String max_items_per_folder = "max-items-per-folder";
	
	public static final String urbanairship_enabled = "urbanairship_enabled";
	public static final String urbanairship_key = "urbanairship_key";
	public static final String urbanairship_secret = "urbanairship_secret";
	
	private static final String userRegistration_enabled= "userregistration.enabled";
	private static final String launch_screen = "launch_screen";
	private static final String userRegistration_enabledInSettings= "userregistration.enabledinsettings";
	private static final String userRegistration_enableTrials= "userregistration.enabletrials";
	private static final String userRegistration_enableLostPassword= "userregistration.enablelostpassword";
	private static final String userRegistration_lostPasswordURL= "userregistration.lostpasswordurl";
	private static final String userRegistration_subscribeURL= "userregistration.subscribeurl";
	private static final String userRegistration_enableItemSubscribeControlTop = "userregistration.enableitemsubscribecontroltop";
	private static final String userRegistration_enableItemSubscribeControlBottom = "userregistration.enableitemsubscribecontrolbottom";
	
	// app preferences
	private static final String upgrade_xml_url = "upgrade_xml_url";
	/**
	 * Preference key under which getUserAgent caches the WebView user agent string.
	 */
	private static final String user_agent = "user_agent";
	
	private static final String debug = "debug";
	
	/**
	 * Comma-separated region list read by InitializeEditions when editions.xml provides no
	 * editions.
	 */
	private static final String regions = "regions";
	
	private static final String ads_interstitial_enabled = "ads_interstitial_enabled"; 
	private static final String ads_interstitial_session_initial = "ads_interstitial_session_initial";
	private static final String ads_interstitial_session_every = "ads_interstitial_session_every";
	private static final String ads_interstitial_limit = "ads_interstitial_limit";
	private static final String ads_interstitial_session_max = "ads_interstitial_session_max";
	private static final String ads_interstitial_type = "ads_interstitial_type";
	private static final String ads_articles_show = "ads_articles_show";
	private static final String ads_show_list_top_inline = "ads_show_list_top_inline";
	private static final String ads_show_list_bottom_inline = "ads_show_list_bottom_inline";
	private static final String ads_show_list_top_fixed = "ads_show_list_top_fixed";
	private static final String ads_show_list_bottom_fixed = "ads_show_list_bottom_fixed";
	private static final String ads_description_show = "ads_description_show";
	private static final String ads_fullstory_show = "ads_fullstory_show";
	private static final String ads_show_top = "ads_show_top";
	private static final String ads_show_detail_top_fixed = "ads_show_detail_top_fixed";
	private static final String ads_show_detail_bottom_fixed = "ads_show_detail_bottom_fixed";
	private static final String ads_show_detail_top_inline = "ads_show_detail_top_inline";
	private static final String ads_show_detail_bottom_inline = "ads_show_detail_bottom_inline";
	private static final String ads_show_homescreen_top_fixed = "ads_show_homescreen_top_fixed";
	private static final String ads_show_homescreen_bottom_fixed = "ads_show_homescreen_bottom_fixed";
	private static final String ads_show_homescreen_top_inline = "ads_show_homescreen_top_inline";
	private static final String ads_show_homescreen_bottom_inline = "ads_show_homescreen_bottom_inline";
	private static final String ads_show_close_button_detail = "ads_show_close_button_detail";
	private static final String ads_show_close_button_list = "ads_show_close_button_list";
	private static final String ads_articles_show_every = "ads_articles_show_every";
	private static final String ads_articles_show_offset = "ads_articles_show_offset";
	private static final String ads_articles_show_max = "ads_articles_show_max";
	private static final String ads_min_refresh_interval = "ads_min_refresh_interval";
	private static final String ads_auto_refresh_interval = "ads_auto_refresh_interval";
	private static final String ads_send_location = "ads_send_location";
	private static final String ads_brand_keywords = "ads_brand_keywords";

	// store url
	private static final String store_url = "store_url";

	// watch live activity package name
	private static final String watch_live_packagename = "watch-live-packagename";

	private static final String splash_screen_wait = "splash_screen_wait";
	
	private static final String cache_monitor_limit = "cache_monitor_limit";
	private static final String initialcall_send_noitems = "initialcall-send-noitems";

	private static final String page_indicator_padding ="page-indicator-padding";
	private static final String thumb_image_size ="thumb_image_size";
	
	private static final String montage_show_captions = "montage_show_captions";
	private static final String montage_caption_font_size = "montage_caption_font_size";
	
	private static final String browse_singleFeedFlag = "browse.singlefeedflag";

	// properties from properties.xml
	public static void InitializeProperties() {
		// Walks the properties resource event by event and stores the first attribute of each
		// property element as the name and the second as the value. Attributes are taken by
		// position, not by name, so their order in the XML matters. Later duplicates overwrite
		// earlier ones, the map is not cleared first, and a parse error leaves the pairs read so
		// far in place. Without a context nothing is loaded.
		Context context = Configuration.getApplicationContext();
		if(context != null){
			XmlResourceParser xpp = null;
			// set initial properties from properties.xml
			try{
				xpp = context.getResources().getXml(R.xml.properties);
				if(xpp != null){
					while(xpp.getEventType() != XmlPullParser.END_DOCUMENT){

						// handle property elements
						if(xpp.getEventType() == XmlPullParser.START_TAG) {
							if(xpp.getName().equals(property)) {
								String name = xpp.getAttributeValue(0);
								String value = xpp.getAttributeValue(1);
								SetProperty(name, value);
							}
						}
						
						// Advancing outside the START_TAG test moves past every event type;
						// without it the loop would make no progress on the first non-start event.
						xpp.next();
					}
				}
			} catch (XmlPullParserException e) {
				Diagnostics.e(TAG, e);
			} catch (IOException e) {
				Diagnostics.e(TAG, e);
			} finally {
				// The parser is closed in finally so the resource is released after a parse error
				// as well.
				if(xpp != null)
					xpp.close();
			}
		}
	}
	
	/**
	 * Formats each entry as the key, a newline, "=value", then a blank line; null values are
	 * skipped, and the order follows HashMap iteration, which is unspecified.
	 */
	public static String getPropertyList(){
		StringBuilder builder = new StringBuilder("");
		if(config_properties != null){
			Set<String> set = config_properties.keySet();
			Iterator<String> itr = set.iterator();
			String key;
			String item;
			while(itr.hasNext()){
				key = itr.next();
				item = config_properties.get(key);
				if(item != null){
					builder.append(key).append("\n").append("=").append(item).append("\n").append("\n");
				}
			}
		}
		return builder.toString();
	}
	
	/**
	 * Returns the map's live key-set view, or null before any property exists; removing a key
	 * through the set also removes it from the map.
	 */
	public static Set<String> getPropertySet(){
		Set<String> result=null;
		if(config_properties != null) {
			result = config_properties.keySet();
		}
		return result;
	}
	public static int getPropertyInt(String name) {
		return Utils.ParseInteger(getProperty(name));
	}
	
	/**
	 * Loads properties on first use if the map does not exist yet. A missing key yields "" rather
	 * than null, which lets most callers call equals or length directly.
	 */
	public static String getProperty(String name) {
		
    	if(config_properties == null){
    		InitializeProperties();
    	}
		
		String value = "";
		if(config_properties != null && config_properties.containsKey(name)){
			value = config_properties.get(name);
		}
		
		return value;
	}
	
	/**
	 * Returns "" for a null or empty theme; otherwise it returns the ThemeCache result, which can
	 * be null, so callers test for both null and length.
	 */
	public static String getThemeValue(String theme, String name){
		String value = "";
		
		if(theme != null && theme.length() > 0){
			value = ThemeCache.getInstance().getBehavior(theme, name);
			if(value != null && value.length() > 0){
			}
		}
		return value;
	}
	
	public static int getPropertyInt(String name, String bookId) {
		return Utils.ParseInteger(getProperty(name, bookId));
	}
	
	/**
	 * An unknown bookId skips every theme and bookmark layer and goes straight to the app-wide
	 * property.
	 */
	public static String getProperty(String name, String bookId) {
		// lookup order: bookmark theme, global theme, bookmark attribute, app property

		Bookmark bm0 = GroupDataCache.getInstance().getBookmarkById(bookId);

		if(bm0!=null){
			// look for context theme behaviors;
			String theme = bm0.getProperty("res_config");
			Bookmark bm = bm0;
			// Climbs parent bookmarks while res_config is empty, stopping at the first non-empty
			// value, or with null when a parent is missing. A null res_config on the starting
			// bookmark skips the climb. Example: child "" with parent "dark" gives theme dark.
			while (theme != null && theme.length()==0){
				bm = GroupDataCache.getInstance().getBookmarkById(bm.getParentId());
				if(bm!=null)
				{
					theme = bm.getProperty("res_config");
				}
				else {
					theme=null;
				}
			}
			// When no theme is found up the chain, the app-level res_config behavior from
			// AppSettings is used.
			if(theme == null || theme.length()==0){
				theme = AppSettings.getInstance().getBehavior(getApplicationContext(), "res_config");
			}

			String value = getThemeValue(theme, name);
			if(value != null && value.length() > 0)
				return value;

			// look for global theme behaviors;
			value = getThemeValue("global", name);
			if(value != null && value.length() > 0)
				return value;

			//look for context behavior
			if(bm0!=null){
				value = bm0.getProperty(name);
				// An attribute that is present but empty counts as enabled ("1"). An empty value
				// falls through to the app property.
				if(value.length() == 0 && bm0.containsAttribute(name)){
					value = "1";
				}
				if(value.length() > 0)
					return value;
			}	
		}
		return getProperty(name);
	}
    
	/**
	 * Creates the map on first write. Once the map exists, getProperty no longer calls
	 * InitializeProperties, so a write made before properties are loaded stops the lazy load;
	 * getInstance loads properties before it makes its own writes.
	 */
	public static void SetProperty(String name, String value) {
    	if(config_properties == null){
    		config_properties = new HashMap<String, String>();
    	}
    	config_properties.put(name, value);
	}
	
	/**
	 * Starts a fresh list on each run, then keeps only edition elements with a non-empty locale
	 * (first attribute) and label (second attribute). If none qualify, it falls back to the
	 * regions property and labels only us, uk and india, matched exactly; other entries are
	 * ignored.
	 */
	private static void InitializeEditions(){
		String[] aregions;

		Context context = Configuration.getApplicationContext();
		if(context != null){
			XmlResourceParser xpp = null;
			try{
				config_editions = new ArrayList<Edition>();
				
				// check editions.xml
				xpp = context.getResources().getXml(R.xml.editions);
				if(xpp != null){
					while(xpp.getEventType() != XmlPullParser.END_DOCUMENT){
		
						// handle relevant elements
						if(xpp.getEventType() == XmlPullParser.START_TAG) {
							if(xpp.getName().equals("edition")) {
								Edition edition = new Edition();
								edition.locale = xpp.getAttributeValue(0);
								edition.Label = xpp.getAttributeValue(1);
								if(edition.locale.length() != 0 && edition.Label.length() != 0){
									config_editions.add(edition);
									Diagnostics.d(TAG, edition.toString());
								}
							}
						}
						xpp.next();
					}
				}
				
				// if none found, check properties for regions
				if(config_editions.size() == 0){
					// load list of regions that we support
					aregions = getProperty(regions).split(",");
					// String.split on an empty property returns one empty element, so this branch
					// runs and sets bContainsRegions even when no regions are configured, though
					// no edition is added in that case.
					if(aregions != null && aregions.length > 0){
						bContainsRegions = true;
						for(String region : aregions){
							
							if(region.equals("us")){
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "United States";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if(region.equals("uk")){
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "United Kingdom";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if(region.equals("india")){
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "India";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
						}
					}
				}
			}
			catch (XmlPullParserException e) {
				// A parse or read exception skips the regions fallback and leaves whatever
				// editions were read before it.
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if(xpp != null)
					xpp.close();
			}
		}
	}
	
	// determine if SD Card is available
	public static boolean getSDCardStatus(){
		// True only for the fully mounted state; a read-only mount and every other state report
		// false.
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	// get the root of the SDCard
	public static String getSDCardRoot(){
		File root = Environment.getExternalStorageDirectory();
		return root.getAbsolutePath();
	}
	
	// determine if app should display menu item for my feeds
	public static boolean isMyFeedsEnabled(){
		return getProperty(ADDFEEDS).equals("true");
	}
	
	// retrieve the user agent value
	public static String getUserAgent(){
		// The user agent is cached in preferences. On a miss a WebView is created to read it; if
		// that throws, the error is logged, "" is returned and nothing is stored, so the next call
		// tries again. Without a context it returns "" at once.
		String value = "";

		if(mAppContext != null){
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, 0);
			value = settings.getString(user_agent, value);
			if(value.length() == 0){
				try{
					// create a webview and extract value
					WebView wv = new WebView(getApplicationContext());
					value = wv.getSettings().getUserAgentString();

					// attempt to store it for later re-use
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(user_agent, value);
					editor.commit();
				}
				catch(Exception ex){
					Diagnostics.e(TAG, ex);
				}
			}
		}
		
		return value;
	}
	
	public static String getUpgradesFileUrl(){
		return getProperty(upgrade_xml_url);
	}
	
	public static boolean getDebugBuild(){
		return getProperty(debug).equals("1");
	}
	
	public static int parseThemeMeasurementValue(String s){
		// The lookahead splits just before a unit without consuming it, so "12px" becomes
		// ["12","px"], while a plain "15" stays one segment and is parsed as a whole number.
		String[] segments = s.split("(?=px|%|cm)");
		int result = 0;

		if(segments.length > 1){
			Context context = Configuration.getApplicationContext();
			WindowManager wMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wMgr.getDefaultDisplay().getMetrics(dm);
			if(segments[1].compareTo("px") == 0){
				result = Integer.parseInt(segments[0]);
			}
			else if(segments[1].compareTo("cm") == 0){
				// Centimetres become pixels through the screen density: 2cm is 20 mm, and at 160
				// dpi 20 × 160 / 25.4 ≈ 125.98, which the cast truncates to 125.
				float cms = Float.parseFloat(segments[0]);
				double mms = cms * 10.0;
				float dens = dm.densityDpi;
				double dots = (mms * dens)/25.4;
				result = (int)dots;
			}
			else if(segments[1].compareTo("%") == 0){
				// Percentages are of the display width in pixels, so 50% of 480 gives 240. px and
				// % values must be integers; a decimal such as "1.5px" makes Integer.parseInt
				// throw NumberFormatException.
				int percent = Integer.parseInt(segments[0]);
				result = (dm.widthPixels * percent)/100;
			}
		}
		else{
			result = Integer.parseInt(segments[0]);
		}
		
		return result;
	}
	
	public static boolean update_markup_enabled(){
		return getProperty("update_markup_enabled").equals("1");
	}
	
	/**
	 * Accepts both "true" and "1", unlike the single-form flags elsewhere.
	 */
	public static boolean showMontageCaptions(){
		String propValue = getProperty(montage_show_captions);
		return propValue.equals("true") || propValue.equals("1");
	}
	
	/**
	 * An unset value gives 12; any other text is parsed as a float, and non-numeric text makes the
	 * Float constructor throw NumberFormatException.
	 */
	public static float getMontageCaptionFontSize(){
		String propValue = getProperty(montage_caption_font_size);
		if((propValue == null) || propValue.equals("")){
			// default to 12f if not defined
			return 12f;
		} else {
			return new Float(propValue);
		}
	}
}
