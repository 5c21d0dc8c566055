/*
 * Holds per-widget state in two tiers. Folder and provider class are written to a private
 * preferences file under keys made of a prefix and the widget id. Position, item count, and the
 * play and updating flags sit in in-memory maps and sets that start empty in every process.
 * Getters fall back to 0 or false for widgets with no entry, and removeAllWidgets clears both
 * tiers for every widget of one provider class, found through the stored provider keys.
 */
package com.calvetro.mpp.data;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The state of each home-screen widget, by widget id. Its folder and the class of its provider
 * are kept in preferences, so they outlast the process; the position of the item it shows, the
 * folder's item count, play mode and a running server update last as long as the process, as the
 * play steps and server calls do.
 */
public class WidgetDataCache {
	private static final String PREFS_NAME = "widget_settings";
	private static final String CATEGORY = "category_";
	private static final String PROVIDER = "provider_";

	private static WidgetDataCache _SingleInstance = null;

	private final HashMap<Integer, Integer> mPositions = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Integer> mCounts = new HashMap<Integer, Integer>();
	private final HashSet<Integer> mPlaying = new HashSet<Integer>();
	private final HashSet<Integer> mUpdating = new HashSet<Integer>();

	private WidgetDataCache() {}

	public static synchronized WidgetDataCache getInstance()
	{
		if(_SingleInstance == null)
			_SingleInstance = new WidgetDataCache();
		return _SingleInstance;
	}

	private static SharedPreferences prefs()
	{
		// Needs the application context to be set; mode 0 is Context.MODE_PRIVATE.
		return Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
	}

	/** The widget's folder (bookmark id), "" while none was picked. */
	public String getCategoryId(int widgetId)
	{
		// For widget 42 the key is "category_42".
		return prefs().getString(CATEGORY + widgetId, "");
	}

	/** The picked folder; the widget starts at its first item. */
	public void setCategoryId(int widgetId, String groupId)
	{
		prefs().edit().putString(CATEGORY + widgetId, groupId).commit();
		// A new folder restarts the widget at its first item, so a position from the old folder
		// cannot point past the end of the new one.
		mPositions.put(widgetId, 0);
	}

	/** The widget is one of the provider class's. */
	public void setProvider(int widgetId, String providerClassName)
	{
		prefs().edit().putString(PROVIDER + widgetId, providerClassName).commit();
	}

	/** The ids of the provider class's widgets. */
	public ArrayList<Integer> getWidgetIds(String providerClassName)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(String key : prefs().getAll().keySet())
		{
			// Every stored key is scanned; a key "provider_42" whose value is the class name
			// yields widget id 42, and the prefix test skips category keys.
			if(key.startsWith(PROVIDER) && providerClassName.equals(prefs().getString(key, "")))
				ids.add(Integer.valueOf(key.substring(PROVIDER.length())));
		}
		return ids;
	}

	/** Forgets all the provider class's widgets. */
	public void removeAllWidgets(String providerClassName)
	{
		SharedPreferences.Editor editor = prefs().edit();
		// The ids are gathered before any removal, and the removals are committed together once
		// the loop ends.
		for(Integer id : getWidgetIds(providerClassName))
		{
			editor.remove(CATEGORY + id).remove(PROVIDER + id);
			mPositions.remove(id);
			mCounts.remove(id);
			mPlaying.remove(id);
			mUpdating.remove(id);
		}
		editor.commit();
	}

	/** The index of the shown item in the folder's items. */
	public int getPosition(int widgetId)
	{
		Integer position = mPositions.get(widgetId);
		// A widget with no stored position shows item 0.
		return (position != null) ? position : 0;
	}

	public void setPosition(int widgetId, int position)
	{
		mPositions.put(widgetId, position);
	}

	/** The number of the folder's items at the last update. */
	public int getCount(int widgetId)
	{
		Integer count = mCounts.get(widgetId);
		return (count != null) ? count : 0;
	}

	public void setCount(int widgetId, int count)
	{
		mCounts.put(widgetId, count);
	}

	/** True while the widget steps through its folder's items by itself. */
	public boolean isPlayMode(int widgetId)
	{
		return mPlaying.contains(widgetId);
	}

	public void setPlayMode(int widgetId, boolean play)
	{
		if(play)
			mPlaying.add(widgetId);
		else
			mPlaying.remove(widgetId);
	}

	/** True while the server is fetching the widget's folder. */
	public boolean getServerUpdating(int widgetId)
	{
		return mUpdating.contains(widgetId);
	}

	public void setServerUpdating(int widgetId, boolean updating)
	{
		if(updating)
			mUpdating.add(widgetId);
		else
			mUpdating.remove(widgetId);
	}
}
