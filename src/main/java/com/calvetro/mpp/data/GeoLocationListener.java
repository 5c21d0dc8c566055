/*
 * Contract for receiving each new GeoLocation as it changes.
 */
package com.calvetro.mpp.data;

public interface GeoLocationListener {
	void onLocationChanged(GeoLocation location);
}
