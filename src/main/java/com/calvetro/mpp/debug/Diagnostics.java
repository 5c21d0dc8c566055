/*
 * Static logging wrappers around android.util.Log plus a singleton that holds the diagnostics
 * switch. The switch is read lazily from a private preferences file the first time a context is
 * available. setEnabled can override it for the process or store it, and every query ORs it with
 * the debug build flag.
 */
package com.calvetro.mpp.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calvetro.mpp.data.Configuration;

/**
 * Logging facade and the diagnostics switch. Diagnostics are on when the user turned them on
 * (About screen) or when the "debug" property is "1". The levels callers pass to isEnabled(int)
 * are categories (server traces, item dumps, data usage...) that the one switch turns on together.
 */
public class Diagnostics {
	
	private static final String PREFS_NAME = "diagnostics";
	private static final String ENABLED = "enabled";
	
	private static Diagnostics _SingleInstance = null;
	
	/** Null until read from the preferences, which needs the application context. */
	private Boolean mEnabled = null;
	
	public static synchronized Diagnostics getInstance(){
		if(_SingleInstance == null){
			_SingleInstance = new Diagnostics();
		}
		return _SingleInstance;
	}
	
	public boolean isEnabled(){
		if(mEnabled == null){
			Context ctx = Configuration.getApplicationContext();
			// Without a context, mEnabled stays null and the preferences are tried again on the
			// next call.
			if(ctx != null){
				mEnabled = ctx.getSharedPreferences(PREFS_NAME, 0).getBoolean(ENABLED, false);
			}
		}
		// A debug build reports enabled even when the user switched diagnostics off.
		return (mEnabled != null && mEnabled) || Configuration.getDebugBuild();
	}
	
	public boolean isEnabled(int level){
		return isEnabled();
	}
	
	/**
	 * With persist the choice is kept in the preferences for later launches; otherwise it lasts
	 * for this process only.
	 */
	public void setEnabled(boolean on, boolean persist){
		// The process value is set even when nothing can be stored, so the choice holds until the
		// process ends.
		mEnabled = on;
		Context ctx = Configuration.getApplicationContext();
		if(persist && ctx != null){
			SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_NAME, 0).edit();
			editor.putBoolean(ENABLED, on);
			editor.commit();
		}
	}
	
	// android.util.Log refuses a null message, so it is logged as "null"
	public static void d(String tag, String msg){
		Log.d(tag, String.valueOf(msg));
	}
	
	public static void i(String tag, String msg){
		Log.i(tag, String.valueOf(msg));
	}
	
	public static void v(String tag, String msg){
		Log.v(tag, String.valueOf(msg));
	}
	
	public static void w(String tag, String msg){
		Log.w(tag, String.valueOf(msg));
	}
	
	public static void w(String tag, Throwable t){
		// The message is the throwable's string form, and the throwable itself is passed so Log
		// prints its stack trace.
		Log.w(tag, String.valueOf(t), t);
	}
	
	public static void e(String tag, String msg){
		Log.e(tag, String.valueOf(msg));
	}
	
	public static void e(String tag, Throwable t){
		Log.e(tag, String.valueOf(t), t);
	}
}
