/*
 * Tests the Location controller shown in a GenericDialog and the LocationUtils request path, using
 * Robolectric's shadow LocationManager to switch the network provider on or off and to feed fixes.
 * Fixes are delivered on the main looper, so each test idles it before checking the activity's
 * result or what a listener received.
 */
package com.calvetro.mpp.controller.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GeoLocation;
import com.calvetro.mpp.data.GeoLocationListener;
import com.calvetro.mpp.data.LocationUtils;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private LocationManager lm;

	@Before
	public void setUp() {
		// Set for every test, since this class has no AppHost rule.
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private Activity location() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDialog.class);
		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Location");
		intent.putExtra("LAYOUT_ID", R.layout.location);
		// setup() takes the activity through create, start and resume, so the controller has
		// already asked for a location before any fix is simulated.
		return Robolectric.buildActivity(GenericDialog.class, intent).setup().get();
	}

	@Test
	public void locationReturnsTheFirstFix() {
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Activity a = location();
		android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.25);
		shadowOf(lm).simulateLocation(fix);
		// The fix is handed over on the main looper; without idling it the activity would not be
		// finishing yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result joins latitude and longitude with a comma, 51.5 and -0.25 giving
		// "51.5,-0.25".
		assertEquals("51.5,-0.25", shadowOf(a).getResultIntent().getStringExtra("LOCATION_DESC"));
	}

	@Test
	public void withoutLocationItOffersCloseAndIsCancelled() {
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity a = location();
		// With the provider off, the progress view is hidden and the cancel button reads close.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progress).getVisibility());
		Button close = (Button) a.findViewById(R.id.cancel_btn);
		assertEquals(a.getString(R.string.close), close.getText().toString());
		close.performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** A caller that asks again from its own callback gets the next fix too. */
	@Test
	public void aListenerThatAsksAgainGetsTheNextFix() {
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final StringBuilder got = new StringBuilder();
		// The listener asks again only on its first fix, while got is still empty, so the second
		// fix is delivered to that new request.
		GeoLocationListener listener = new GeoLocationListener() {
			public void onLocationChanged(GeoLocation location) {
				if (got.length() == 0)
					LocationUtils.requestGeoLocation(RuntimeEnvironment.getApplication(), this);
				got.append(location).append('|');
			}
		};
		LocationUtils.requestGeoLocation(RuntimeEnvironment.getApplication(), listener);
		for (int i = 1; i <= 2; i++) {
			android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(i);
			fix.setLongitude(i);
			// Both fixes are queued before the looper runs, so the new request made inside the
			// first callback must already be in place when the second fix is delivered.
			shadowOf(lm).simulateLocation(fix);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Each location prints as "lat,lon" with doubles, so fix 1 gives "1.0,1.0".
		assertEquals("1.0,1.0|2.0,2.0|", got.toString());
		assertNotNull(listener); // held to here: the waiting list holds it weakly
	}
}
