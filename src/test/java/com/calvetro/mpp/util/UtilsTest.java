/*
 * Exercises static Utils helpers: relative-time text, timestamp parsing, the Base64 result of
 * hashUnique, the timezone offset string and the more-apps web link. Tests set the default
 * TimeZone or Configuration where a helper reads them, and they restore the time zone afterwards.
 */
package com.calvetro.mpp.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.calvetro.mpp.data.Configuration;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void timeSinceTruncatesToTheUnit() {
		Context ctx = RuntimeEnvironment.getApplication();
		// now is one year of milliseconds, large enough that subtracting 21 days stays positive.
		long now = 1000L * 60 * 60 * 24 * 365;
		long min = 60 * 1000L;
		assertEquals(ctx.getString(com.quamelix.NWFDailyNews.R.string.minuteago), Utils.formatTimeSince(ctx, now, now - min));
		assertEquals(String.format(ctx.getString(com.quamelix.NWFDailyNews.R.string.minuteago_fmt), 5), Utils.formatTimeSince(ctx, now, now - 5 * min));
		// 119 minutes is just under two hours and still reads as one hour, because the unit count
		// is truncated.
		assertEquals(ctx.getString(com.quamelix.NWFDailyNews.R.string.hourago), Utils.formatTimeSince(ctx, now, now - 119 * min));
		assertEquals(String.format(ctx.getString(com.quamelix.NWFDailyNews.R.string.dayago_fmt), 3), Utils.formatTimeSince(ctx, now, now - 3 * 24 * 60 * min));
		// 21 days reads as 3 weeks rather than as days.
		assertEquals(String.format(ctx.getString(com.quamelix.NWFDailyNews.R.string.weekago_fmt), 3), Utils.formatTimeSince(ctx, now, now - 21 * 24 * 60 * min));
	}

	@Test
	public void timestampsParseOrFallToTheMinimum() {
		assertEquals(1262304000000L, Utils.ParseTimestamp("2010-01-01T00:00:00+0000").getTime());
		// Unparsable input and empty input both return the shared MinimumDate rather than null.
		assertEquals(Utils.MinimumDate, Utils.ParseTimestamp("not a date"));
		assertEquals(Utils.MinimumDate, Utils.ParseTimestamp(""));
		// A string with only the date part still parses to a time after the epoch.
		Date d = Utils.ParseTimestamp("2010-01-01");
		assertTrue(d.getTime() > 0);
	}

	@Test
	public void hashUniqueIsTheRsaBlockOfTheKey() {
		BigInteger n = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
		// The Base64 text must decode to 128 bytes. As an unsigned number, those bytes must equal
		// the key's bytes raised to 17 modulo n.
		byte[] block = java.util.Base64.getDecoder().decode(Utils.hashUnique("5551234567"));
		assertEquals(128, block.length);
		assertEquals(new BigInteger(1, "5551234567".getBytes()).modPow(BigInteger.valueOf(17), n), new BigInteger(1, block));
	}

	@Test
	public void timezoneOffsetWestOfUtcHasOneSign() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
			// West of UTC the offset is '-' and four digits. East of UTC it has no '+' but a
			// leading 0, so both forms are five characters.
			assertEquals("-0330", Utils.getTimezoneOffset());
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
			assertEquals("00530", Utils.getTimezoneOffset());
		} finally {
			// Restores the zone even when an assertion fails, so later tests see the usual
			// default.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void moreAppsPageGetsTheReferrerAsItsOwnParameter() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Configuration.getInstance(a.getApplicationContext());
		// The parameter's value carries its own name, and the page link ends up with r_id=7 as a
		// query parameter.
		Configuration.SetProperty("wapStoreMenuLink.param-r_id", "r_id=7");
		Utils.getMoreApps(a, null);
		String url = shadowOf(a).getNextStartedActivity().getStringExtra(Utils.WEBVIEWURL);
		assertEquals("7", Uri.parse(url).getQueryParameter("r_id"));
	}
}
