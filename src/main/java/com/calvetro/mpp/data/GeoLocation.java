/*
 * Holds a location fix as latitude and longitude strings, together with the time the object was
 * made. isStale compares that time with a 15-minute limit.
 */
package com.calvetro.mpp.data;

/**
 * A location fix, kept as the strings that ad requests send. The no-argument form is an unknown
 * location (e.g. in airplane mode): its coordinates and toString are "".
 */
public class GeoLocation {
	/** A fix older than this is stale and gets refreshed. */
	private static final long STALE_AFTER = 15 * 60 * 1000L;
	
	private String mLatitude = "";
	private String mLongitude = "";
	/**
	 * Set by both constructors, so even an unknown location becomes stale 15 minutes after it was
	 * made.
	 */
	private long mTime = System.currentTimeMillis();
	
	public GeoLocation() {}
	
	public GeoLocation(double latitude, double longitude) {
		mLatitude = String.valueOf(latitude);
		mLongitude = String.valueOf(longitude);
	}
	
	public boolean isStale() {
		return System.currentTimeMillis() - mTime > STALE_AFTER;
	}
	
	public String getLatitude() {
		return mLatitude;
	}
	
	public String getLongitude() {
		return mLongitude;
	}
	
	/** "lat,long", e.g. "40.7,-74.0". */
	@Override
	public String toString() {
		// An unknown location has an empty latitude, so it yields "" rather than ",".
		return mLatitude.length() == 0 ? "" : mLatitude + "," + mLongitude;
	}
}
