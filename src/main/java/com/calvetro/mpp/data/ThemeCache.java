/*
 * Keeps a map from theme name to that theme's name/value map. It is loaded once from a private
 * file when the singleton is first made and is written back only when SaveToCache is called. Reads
 * and writes go through the synchronized instance methods, and setBehavior creates a theme on its
 * first value, so a theme exists only once something was set in it. The file holds an int theme
 * count, then for each theme its UTF name, an int value count and UTF name/value pairs, and load
 * must read them in exactly that order.
 */
package com.calvetro.mpp.data;

import android.content.Context;

import com.calvetro.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named themes, each a set of name=value behaviors (colours, fonts, margins...). The server's
 * "res_config" resource fills them; a bookmark or the app names its theme through the
 * "res_config" property or behavior, and "global" applies everywhere. SaveToCache keeps them in
 * a file of the app's files dir, which is read back on first use.
 */
public class ThemeCache {
	private static final String TAG = "ThemeCache";
	private static final String FILE_NAME = "theme_cache";
	
	private static ThemeCache _SingleInstance = null;
	
	private final HashMap<String, HashMap<String, String>> mThemes = new HashMap<String, HashMap<String, String>>();
	
	public static synchronized ThemeCache getInstance(){
		if(_SingleInstance == null){
			_SingleInstance = new ThemeCache();
			// Loaded while the class lock is held, so no caller sees the instance before the file
			// is read.
			_SingleInstance.load();
		}
		return _SingleInstance;
	}
	
	/** The value of name in theme, or null when either is absent. */
	public synchronized String getBehavior(String theme, String name){
		HashMap<String, String> values = mThemes.get(theme);
		return values == null ? null : values.get(name);
	}
	
	public synchronized void setBehavior(String theme, String name, String value){
		HashMap<String, String> values = mThemes.get(theme);
		if(values == null){
			values = new HashMap<String, String>();
			mThemes.put(theme, values);
		}
		values.put(name, value);
	}
	
	/** The theme names. */
	public synchronized Set<String> getPropertySet(){
		// HashMap.keySet is a view of the map, not a copy, so themes added later show up in it.
		return mThemes.keySet();
	}
	
	/** The values of one theme, or null if there is no such theme. */
	public synchronized HashMap<String, String> getTheme(String theme){
		return mThemes.get(theme);
	}
	
	public static void SaveToCache(){
		getInstance().save();
	}
	
	private synchronized void save(){
		Context ctx = Configuration.getApplicationContext();
		if(ctx == null)
			return;
		try{
			DataOutputStream out = new DataOutputStream(ctx.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			// For one theme "global" holding two values, the stream is 1, "global", 2, name,
			// value, name, value.
			out.writeInt(mThemes.size());
			for(Map.Entry<String, HashMap<String, String>> theme : mThemes.entrySet()){
				out.writeUTF(theme.getKey());
				out.writeInt(theme.getValue().size());
				for(Map.Entry<String, String> value : theme.getValue().entrySet()){
					out.writeUTF(value.getKey());
					out.writeUTF(value.getValue());
				}
			}
			out.close();
		}
		catch(IOException e){
			Diagnostics.e(TAG, e);
		}
	}
	
	private void load(){
		Context ctx = Configuration.getApplicationContext();
		// Without a context or a file, the cache starts empty.
		if(ctx == null || !ctx.getFileStreamPath(FILE_NAME).exists())
			return;
		try{
			DataInputStream in = new DataInputStream(ctx.openFileInput(FILE_NAME));
			int themes = in.readInt();
			for(int i = 0; i < themes; i++){
				String theme = in.readUTF();
				int count = in.readInt();
				for(int j = 0; j < count; j++){
					String name = in.readUTF();
					setBehavior(theme, name, in.readUTF());
				}
			}
			in.close();
		}
		catch(IOException e){
			// Values read before a failure stay in the cache, and the rest are lost.
			Diagnostics.e(TAG, e);
		}
	}
}
