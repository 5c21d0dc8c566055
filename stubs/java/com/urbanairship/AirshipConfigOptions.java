// Stand-in for the Urban Airship SDK's configuration (the SDK is not available here).
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Reads nothing, unlike the SDK, which loads airshipconfig.properties from the app's
		// assets.
		return new AirshipConfigOptions();
	}
}
