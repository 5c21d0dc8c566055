/*
 * Static helpers shared across the app: numeric and date parsing that falls back to 0 or
 * MinimumDate instead of throwing, localized date and elapsed-time formatting built from string
 * resources, email, share, help and web launches, and lookup of drawables by name through
 * reflection on R.drawable. The launch helpers start GenericActivity or GenericDialog and pass the
 * controller class name in the ACTIVITYCONTROLLER extra and the layout in LAYOUT_ID. Two pieces of
 * static state persist between calls: the feed-name and subject lists filled on the first
 * getSubjectFromFeedId call, and the density flag cached by isHighDensity. Several methods take
 * the application context from Configuration rather than a parameter.
 */
package com.calvetro.mpp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvetro.mpp.GenericActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.common.Base64;
import com.calvetro.mpp.crypto.RSAEngine;
import com.calvetro.mpp.crypto.RSAKeyParameters;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppServerBase;
import com.quamelix.NWFDailyNews.R;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils
{
	private static final String TAG = "Utils";
	/**
	 * The epoch is the failure value of every Parse*Date method here, and formatDateShort and
	 * formatDateLong print an empty string for a date whose getTime() is 0, so a failed parse
	 * shows up as a blank date.
	 */
	public static final Date MinimumDate = new Date((long)0);
	public static final Date MaximumDate = new Date(9999, 12, 31, 23, 59);
	
	/**
	 * Shared parsers used by ParseTimestamp, ParseDateTime and ParseDate. The Z pattern expects a
	 * numeric zone such as "-0500", and the three formats without a zone read the text in the
	 * default time zone.
	 */
	private static final SimpleDateFormat gFormatTS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final SimpleDateFormat gFormatTSNoTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final SimpleDateFormat gFormatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat gFormatDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Keys for Intent extras that the share and web launch methods below put on their intents.
	 */
	public static final String STORYTITLE = "StoryTitle";
	public static final String STORYBODY = "StoryBody";
	public static final String STORYBODYSHORT = "StoryBodyShort";
	public static final String STORYURL = "StoryUrl";
	public static final String STORYTHUMBURL = "StoryThumbUrl";
	public static final String SHARE_ACTION = "ShareAction";
	public static final String BOOKMARKID = "BookmarkId";
	public static final String ITEMID = "ItemId";
	public static final String STORYTITLE_ARRAY = "StoryTitle_array";
	public static final String STORYURL_ARRAY = "StoryUrl_array";
	public static final String SHAREALL = "share_all";
	public static final String SHAREAPP = "share_app";
	public static final String SHAREITEM = "share_item";
	public static final String WEBVIEWURL = "WebViewUrl";
	public static final String DIALOGTITLEID = "DialogTitleId";
	
	/**
	 * True once isHighDensity has read real display metrics. Until then isHighDensity recomputes
	 * on every call.
	 */
	private static boolean bDensitySet = false;
	private static boolean isHighDensity = false;
	/**
	 * Parallel lists: entry i of feedList is a feed name whose subject id is entry i of subjList.
	 * Both are filled together on the first getSubjectFromFeedId call and kept for the process
	 * lifetime.
	 */
	private static ArrayList<String> feedList = new ArrayList<String>();
	private static ArrayList<String> subjList = new ArrayList<String>();

	/**
	 * Produces two lowercase hex digits per byte, high nibble first, so an empty array gives "".
	 * For the byte 0xA5 the high nibble 10 becomes 'a' and the low nibble 5 becomes '5', giving
	 * "a5".
	 */
	public static String convertToHex(byte[] data)
	{
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++)
	    {
	        // The byte is sign-extended to int before the shift, so the mask is required to keep
	        // only four bits. For 0xA5 (-91) the shift leaves the upper bits set, and & 0x0F
	        // reduces the value to 10.
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do
	        {
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        }
	        while(two_halfs++ < 1);
	    }
	    return buf.toString();
	}
	
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connMgr = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, so that case reports false
		// without dereferencing.
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		return ((info != null) && info.isConnected());
	}
	
	public static Runnable getNetworkUnavailableToast(Context context)
	{
		final Context toastContext;
		
		// A null context falls back to the application context, so callers with no Activity at
		// hand can still get a toast.
		if (context == null)
			toastContext = Configuration.getApplicationContext();
		else
			toastContext = context;
		
		return new Runnable() 
		{
			@Override
			public void run()
			{
				// Nothing is shown until the Runnable runs, and it must run on a thread with a
				// Looper.
				Toast.makeText(toastContext, R.string.networkunavailable, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	/**
	 * Overwrites the locale on the shared Configuration object of these Resources and pushes it
	 * back with updateConfiguration. Later string lookups through the same Resources then use that
	 * language. The code is lowercased first, so "EN" and "en" behave the same.
	 */
	public static void ChangeLocale(Context ctx, String language_code)
	{
		Resources res = ctx.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = new Locale(language_code.toLowerCase());
		res.updateConfiguration(conf, dm);
	}
	
	public static Locale getLocale(Context ctx)
	{
		Resources res = ctx.getResources();
		android.content.res.Configuration conf = res.getConfiguration();
		return conf.locale;
	}
	
	/**
	 * Keeps only major.minor as a float. For "2.5.1" the first dot is at 1 and the second at 3, so
	 * "2.5" is parsed to 2.5. A string with no dot, even "3", returns 0, and unparsable text
	 * returns 0 through ParseFloat.
	 */
	public static float getVersionFromString(String ver)
	{
		float version = 0;
		int idx = ver.indexOf(".");
		if (idx != -1)
		{
			idx = ver.indexOf(".", idx+1);
			// a version with a single dot is parsed whole
			version = ParseFloat((idx == -1) ? ver : ver.substring(0, idx));
		}
		return version;
	}
	
	public static String getTimezoneOffset()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The zone offset plus the daylight offset in effect right now gives the current distance
		// from UTC in milliseconds.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		int seconds = offset / 1000;
		int tot_minutes = seconds / 60;
		int tot_hours = tot_minutes / 60;
		// Integer division truncates toward zero, so for a western zone both tot_hours and
		// rem_minutes come out negative. Only the minutes are made positive below, which leaves
		// the sign on the hours.
		int rem_minutes = tot_minutes - tot_hours * 60;
		// Hours take three places (a "-" west of UTC counts as one) and minutes two. For a +5:30
		// zone the offset is 330 minutes, so tot_hours is 5, rem_minutes is 30, and the result is
		// "00530"; a -3:30 zone gives "-0330".
		String tz_offset = String.format("%03d%02d", tot_hours, Math.abs(rem_minutes));
		return tz_offset;
	}
	
	public static boolean isCurrencyNotSupported()
	{
		// Only the exact lowercase value "true" disables currency. Any other value, including
		// "TRUE", keeps it enabled.
		return Configuration.getProperty("mpp-nocurrency").equals("true");
	}
	
	public static boolean isToday(Date dt)
	{
		return isSameDay(new Date(), dt);
	}
	
	public static boolean isThisMonth(Date dt)
	{
		return isSameMonth(new Date(), dt);
	}
	
	/**
	 * Compares the year first and then the day of year in the default time zone. Any earlier year
	 * counts as past, a time earlier today does not, and any later year or later day is not past.
	 */
	public static boolean isDayPast(Date dt)
	{
		boolean isPast = true;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int day1 = cal.get(Calendar.DAY_OF_YEAR);
		int year1 = cal.get(Calendar.YEAR);
		cal.setTime(dt);
		int day2 = cal.get(Calendar.DAY_OF_YEAR);
		int year2 = cal.get(Calendar.YEAR);
		if (year1 > year2)
		{
			isPast = true;
		}
		else if (year1 == year2)
		{
			isPast = day2 < day1;
		}
		else // year1 < year2
		{
			isPast = false;
		}
		return isPast;
	}
	
	/**
	 * Day of year comes from Calendar and the year from Date.getYear, both in the default time
	 * zone. Jan 5 2020 and Jan 5 2021 share day-of-year 5, but their years differ, so the result
	 * is false.
	 */
	public static boolean isSameDay(Date dt1, Date dt2)
	{
		// return day has not changed from dt1 to dt2
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt1);
		int day1 = cal.get(Calendar.DAY_OF_YEAR);
		cal.setTime(dt2);
		int day2 = cal.get(Calendar.DAY_OF_YEAR);
		return ((day1 == day2) && (dt1.getYear() == dt2.getYear()));
	}
	
	/**
	 * Both the month and the year must match, so March of two different years is not the same
	 * month.
	 */
	public static boolean isSameMonth(Date dt1, Date dt2)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt1);
		int month1 = cal.get(Calendar.MONTH);
		cal.setTime(dt2);
		int month2 = cal.get(Calendar.MONTH);
		return ((month1 == month2) && (dt1.getYear() == dt2.getYear()));
	}
	
	/**
	 * Always writes a leading "&", so the builder must already hold a URL with a query part. The
	 * single-argument URLEncoder.encode uses the platform default encoding.
	 */
	public static void addParam(StringBuilder sb, String key, String value)
	{
		sb.append("&");
		sb.append(key);
		sb.append("=");
		sb.append(URLEncoder.encode(value));
	}
	
	/**
	 * Despite the name, this is RSA encryption of the key's default-charset bytes under the fixed
	 * public modulus and exponent 17, followed by Base64 encoding, and not a digest. Any exception
	 * is logged and null is returned.
	 */
	public static String hashUnique(final String uniqueKey)
	{
		final BigInteger PUBMODULUS = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
		final BigInteger PUBEXPONENT = new BigInteger("17");

		String s = null;
		
		try
        {
            RSAKeyParameters params = new RSAKeyParameters(false, PUBMODULUS, PUBEXPONENT);
            RSAEngine engine = new RSAEngine();
            engine.init(params);
            byte [] block = uniqueKey.getBytes();

            // The whole input goes through processBlock as a single block, so the result depends
            // on the key fitting within one RSA block.
            byte [] outBlock = engine.processBlock(block, 0, block.length);
			s = new String(Base64.encode(outBlock));
        }
		catch(Exception e)
        {
            Diagnostics.e(TAG, e);
        }
		
		return s;
	}

	/**
	 * Builds "h:mm <am/pm string> <zone>" from the default time zone. For 00:07 Calendar.HOUR is
	 * 0, which is shown as 12, giving "12:07" plus the AM string.
	 */
	public static String formatTime(Context context, Date dt)
	{
		Resources res = context.getResources();
		String strAMPM;
		String strTime;
		String sTZ;
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int am_pm = cal.get(Calendar.AM_PM);
		int dst = cal.get(Calendar.DST_OFFSET);
		int hour = cal.get(Calendar.HOUR);
		int min = cal.get(Calendar.MINUTE);
		if (hour == 0)
			hour = 12;
		if (am_pm == Calendar.AM)
			strAMPM = res.getString(R.string.am);
		else
			strAMPM = res.getString(R.string.pm);
		// The daylight variant of the short zone name is chosen only when the given date falls in
		// daylight time, so one zone can print different names in summer and winter.
		sTZ = TimeZone.getDefault().getDisplayName((dst > 0), TimeZone.SHORT);
		strTime = String.format("%d:%02d", hour, min);
		return strTime + " " + strAMPM + " " + sTZ;
	}

	/**
	 * Returns "<month> <day of month>" using the month-name resources. The epoch, which is the
	 * parse-failure value, becomes "".
	 */
	public static String formatDateShort(Context context, Date dt)
	{
		String strdt;
		
		if (dt.getTime() == 0)
		{
			strdt = "";
		}
		else
		{
			String month = "";
	
			Resources res = context.getResources();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			switch(cal.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				month = res.getString(R.string.january);
				break;
			case Calendar.FEBRUARY:
				month = res.getString(R.string.february);
				break;
			case Calendar.MARCH:
				month = res.getString(R.string.march);
				break;
			case Calendar.APRIL:
				month = res.getString(R.string.april);
				break;
			case Calendar.MAY:
				month = res.getString(R.string.may);
				break;
			case Calendar.JUNE:
				month = res.getString(R.string.june);
				break;
			case Calendar.JULY:
				month = res.getString(R.string.july);
				break;
			case Calendar.AUGUST:
				month = res.getString(R.string.august);
				break;
			case Calendar.SEPTEMBER:
				month = res.getString(R.string.september);
				break;
			case Calendar.OCTOBER:
				month = res.getString(R.string.october);
				break;
			case Calendar.NOVEMBER:
				month = res.getString(R.string.november);
				break;
			case Calendar.DECEMBER:
				month = res.getString(R.string.december);
			}
			strdt = month + " " + cal.get(Calendar.DAY_OF_MONTH);
		}
		return strdt;
	}
	
	/**
	 * Returns "<day abbreviation> <month> <day>" and appends ", <year>" only when bIncludeYear is
	 * set. The epoch becomes "" here as well.
	 */
	public static String formatDateLong(Context context, Date dt, boolean bIncludeYear)
	{
		String strdt;
		
		if (dt.getTime() == 0)
		{
			strdt = "";
		}
		else
		{
			String dow = "";
			String month = "";
	
			Resources res = context.getResources();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			switch(cal.get(Calendar.DAY_OF_WEEK))
			{
			case Calendar.SUNDAY:
				dow = res.getString(R.string.sunday_abbr);
				break;
			case Calendar.MONDAY:
				dow = res.getString(R.string.monday_abbr);
				break;
			case Calendar.TUESDAY:
				dow = res.getString(R.string.tuesday_abbr);
				break;
			case Calendar.WEDNESDAY:
				dow = res.getString(R.string.wednesday_abbr);
				break;
			case Calendar.THURSDAY:
				dow = res.getString(R.string.thursday_abbr);
				break;
			case Calendar.FRIDAY:
				dow = res.getString(R.string.friday_abbr);
				break;
			case Calendar.SATURDAY:
				dow = res.getString(R.string.saturday_abbr);
			}
			switch(cal.get(Calendar.MONTH))
			{
			case Calendar.JANUARY:
				month = res.getString(R.string.january);
				break;
			case Calendar.FEBRUARY:
				month = res.getString(R.string.february);
				break;
			case Calendar.MARCH:
				month = res.getString(R.string.march);
				break;
			case Calendar.APRIL:
				month = res.getString(R.string.april);
				break;
			case Calendar.MAY:
				month = res.getString(R.string.may);
				break;
			case Calendar.JUNE:
				month = res.getString(R.string.june);
				break;
			case Calendar.JULY:
				month = res.getString(R.string.july);
				break;
			case Calendar.AUGUST:
				month = res.getString(R.string.august);
				break;
			case Calendar.SEPTEMBER:
				month = res.getString(R.string.september);
				break;
			case Calendar.OCTOBER:
				month = res.getString(R.string.october);
				break;
			case Calendar.NOVEMBER:
				month = res.getString(R.string.november);
				break;
			case Calendar.DECEMBER:
				month = res.getString(R.string.december);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(dow); sb.append(" "); 
			sb.append(month); sb.append(" "); 
			sb.append(cal.get(Calendar.DAY_OF_MONTH));
			if (bIncludeYear)
			{
				sb.append(","); sb.append(" ");
				sb.append(cal.get(Calendar.YEAR));
			}
			strdt = sb.toString();
		}
		return strdt;
	}
	
	/**
	 * Same text as formatDateLong without the year, but with no epoch check, so a failed parse
	 * prints the epoch's date in the default zone.
	 */
	public static String formatDateSeparator(Context context, Date dt)
	{
		String month = "";
		String dow = "";

		Resources res = context.getResources();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		switch(cal.get(Calendar.DAY_OF_WEEK))
		{
		case Calendar.SUNDAY:
			dow = res.getString(R.string.sunday_abbr);
			break;
		case Calendar.MONDAY:
			dow = res.getString(R.string.monday_abbr);
			break;
		case Calendar.TUESDAY:
			dow = res.getString(R.string.tuesday_abbr);
			break;
		case Calendar.WEDNESDAY:
			dow = res.getString(R.string.wednesday_abbr);
			break;
		case Calendar.THURSDAY:
			dow = res.getString(R.string.thursday_abbr);
			break;
		case Calendar.FRIDAY:
			dow = res.getString(R.string.friday_abbr);
			break;
		case Calendar.SATURDAY:
			dow = res.getString(R.string.saturday_abbr);
		}
		switch(cal.get(Calendar.MONTH))
		{
		case Calendar.JANUARY:
			month = res.getString(R.string.january);
			break;
		case Calendar.FEBRUARY:
			month = res.getString(R.string.february);
			break;
		case Calendar.MARCH:
			month = res.getString(R.string.march);
			break;
		case Calendar.APRIL:
			month = res.getString(R.string.april);
			break;
		case Calendar.MAY:
			month = res.getString(R.string.may);
			break;
		case Calendar.JUNE:
			month = res.getString(R.string.june);
			break;
		case Calendar.JULY:
			month = res.getString(R.string.july);
			break;
		case Calendar.AUGUST:
			month = res.getString(R.string.august);
			break;
		case Calendar.SEPTEMBER:
			month = res.getString(R.string.september);
			break;
		case Calendar.OCTOBER:
			month = res.getString(R.string.october);
			break;
		case Calendar.NOVEMBER:
			month = res.getString(R.string.november);
			break;
		case Calendar.DECEMBER:
			month = res.getString(R.string.december);
		}
		int day = cal.get(Calendar.DAY_OF_MONTH);
		return dow + " " + month + " " + day;

	}

	/**
	 * Month header text "<month> <year>" built from the same month resources.
	 */
	public static String formatDateSeparatorByMonth(Context context, Date dt)
	{
		String month = "";

		Resources res = context.getResources();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		switch(cal.get(Calendar.MONTH))
		{
		case Calendar.JANUARY:
			month = res.getString(R.string.january);
			break;
		case Calendar.FEBRUARY:
			month = res.getString(R.string.february);
			break;
		case Calendar.MARCH:
			month = res.getString(R.string.march);
			break;
		case Calendar.APRIL:
			month = res.getString(R.string.april);
			break;
		case Calendar.MAY:
			month = res.getString(R.string.may);
			break;
		case Calendar.JUNE:
			month = res.getString(R.string.june);
			break;
		case Calendar.JULY:
			month = res.getString(R.string.july);
			break;
		case Calendar.AUGUST:
			month = res.getString(R.string.august);
			break;
		case Calendar.SEPTEMBER:
			month = res.getString(R.string.september);
			break;
		case Calendar.OCTOBER:
			month = res.getString(R.string.october);
			break;
		case Calendar.NOVEMBER:
			month = res.getString(R.string.november);
			break;
		case Calendar.DECEMBER:
			month = res.getString(R.string.december);
		}
		int year = cal.get(Calendar.YEAR);
		return month + " " + year;
	}

	/**
	 * Cascades from minutes to hours, days and weeks with truncating division, using the singular
	 * string when the count is 1 or less and the format string otherwise. 150 minutes becomes 2
	 * hours and uses hourago_fmt. 90 minutes becomes 1 hour and uses hourago. 14 days becomes
	 * 20160 minutes, then 336 hours, then 14 days, then 2 weeks.
	 */
	public static String formatTimeSince(Context context, long now, long date)
	{
		long diff = (now - date) / 1000 / 60; // minutes
		String strTS;
		Resources res = context.getResources();
		// A date in the future gives a zero or negative difference and falls into the "minute ago"
		// branch.
		if (diff <= 1)
		{
			strTS = res.getString(R.string.minuteago);
		}
		else if (diff < 60)
		{
			String strFormat = res.getString(R.string.minuteago_fmt);
			strTS = String.format(strFormat, diff);
		}
		else
		{
			diff /= 60; // hours
			if (diff <= 1)
			{
				strTS = res.getString(R.string.hourago);
			}
			else if (diff < 24)
			{
				String strFormat = res.getString(R.string.hourago_fmt);
				strTS = String.format(strFormat, diff);
			}
			else
			{
				diff /= 24; // days
				if (diff <= 1)
				{
					strTS = res.getString(R.string.dayago);
				}
				else if (diff < 7)
				{
					String strFormat = res.getString(R.string.dayago_fmt);
					strTS = String.format(strFormat, diff);
				}
				else
				{
					// Weeks are the last unit, so any age of 7 days or more is reported in weeks
					// without an upper bound.
					diff /= 7; // weeks
					if (diff <= 1)
					{
						strTS = res.getString(R.string.weekago);
					}
					else
					{
						String strFormat = res.getString(R.string.weekago_fmt);
						strTS = String.format(strFormat, diff);
					}
				}
			}
		}
		
		return strTS;
	}
	
	/**
	 * Same unit cascade and thresholds as formatTimeSince, drawing on the abbreviated resource
	 * strings instead.
	 */
	public static String formatTimeSinceAbbreviated(Context context, long now, long date)
	{
		long diff = (now - date) / 1000 / 60; // minutes
		String strTS;
		Resources res = context.getResources();
		if (diff <= 1)
		{
			strTS = res.getString(R.string.minuteabv);
		}
		else if (diff < 60)
		{
			String strFormat = res.getString(R.string.minuteabv_fmt);
			strTS = String.format(strFormat, diff);
		}
		else
		{
			diff /= 60; // hours
			if (diff <= 1)
			{
				strTS = res.getString(R.string.hourabv);
			}
			else if (diff < 24)
			{
				String strFormat = res.getString(R.string.hourabv_fmt);
				strTS = String.format(strFormat, diff);
			}
			else
			{
				diff /= 24; // days
				if (diff <= 1)
				{
					strTS = res.getString(R.string.dayabv);
				}
				else if (diff < 7)
				{
					String strFormat = res.getString(R.string.dayabv_fmt);
					strTS = String.format(strFormat, diff);
				}
				else
				{
					diff /= 7; // weeks
					if (diff <= 1)
					{
						strTS = res.getString(R.string.weekabv);
					}
					else
					{
						String strFormat = res.getString(R.string.weekabv_fmt);
						strTS = String.format(strFormat, diff);
					}
				}
			}
		}
		
		return strTS;
	}
	
	/**
	 * A period that parses to 0 is shown verbatim when it is nonzero text, such as "Final", and as
	 * the in-progress string when it is "" or "0". Style 1 counts halves and style 2 counts
	 * quarters, and periods beyond those count as overtime. Any other style prints the raw number.
	 */
	public static String formatPeriodShort(Context context, String period, int eventStyle)
	{
		StringBuilder sb = new StringBuilder();
		int per = Utils.ParseInteger(period);
		if (per == 0)
		{
			if ((period.length() > 0) && (!period.equals("0")))
				sb.append(period);
			else
				sb.append(context.getString(R.string.sports_inprogress));
		}
		else if (eventStyle == 1)
		{
			switch(per)
			{
			case 1:
			case 2:
				sb.append(context.getResources().getString(R.string.sports_h));
				sb.append(per);
				break;
			default:
				// Overtime is numbered from the regular periods. In style 1, period 3 gives ot_per
				// 1 and prints only the OT string, while period 4 prints "2" followed by OT.
				int ot_per = per - 2;
				if (ot_per > 1)
					sb.append(ot_per);
				sb.append(context.getResources().getString(R.string.sports_ot));
			}
		}
		else if (eventStyle == 2)
		{
			switch(per)
			{
			case 1:
			case 2:
			case 3:
			case 4:
				sb.append(context.getResources().getString(R.string.sports_q));
				sb.append(per);
				break;
			default:
				int ot_per = per - 4;
				if (ot_per > 1)
					sb.append(ot_per);
				sb.append(context.getResources().getString(R.string.sports_ot));
			}
		}
		else
		{
			sb.append(per);
		}
		return sb.toString();
	}
	
	public static int getPixels(Context context, int dips)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// The scaled value is truncated, not rounded: 10 dips at density 1.5 gives 15, and 3 dips
		// at 1.5 gives 4.
		return (int)(dips * density);
	}
	
	public static String ParseHTML(String htmlText)
	{
		// Html.fromHtml drops tags and decodes entities, and toString keeps only the plain text.
		Spanned spanned = Html.fromHtml(htmlText);
		return spanned.toString();
	}
	
	/**
	 * Convienence method that parses an integer string and returns 0 if there is an error
	 */
	public static int ParseInteger(String s)
	{
		int val = 0;
		if ((s != null) && (!s.equals("")))
		{
			try { val = Integer.parseInt(s); }
			catch(NumberFormatException nfe) { Diagnostics.w(TAG, nfe); }
		}
		return val;
	}
	
	/**
	 * Convienence method that parses an integer string and returns the default value or if there is an error
	 */
	public static int ParseInteger(String s, int defaultValue)
	{
		// Null or empty input returns the default without logging. Malformed text is logged as a
		// warning and also returns the default.
		int val = defaultValue;
		if ((s != null) && (!s.equals("")))
		{
			try { val = Integer.parseInt(s); }
			catch(NumberFormatException nfe) { Diagnostics.w(TAG, nfe); }
		}
		return val;
	}
	
	/**
	 * Convienence method that parses an long string and returns 0 if there is an error
	 */
	public static long ParseLong(String s)
	{
		long val = 0;
		if ((s != null) && (!s.equals("")))
		{
			try { val = Long.parseLong(s); }
			catch(NumberFormatException nfe) { Diagnostics.w(TAG, nfe); }
		}
		return val;
	}
	
	/**
	 * Convienence method that parses a float string and returns 0 if there is an error
	 */
	public static float ParseFloat(String s)
	{
		float val = 0f;
		if ((s != null) && (!s.equals("")))
		{
			try { val = Float.parseFloat(s); }
			catch(NumberFormatException nfe) { Diagnostics.w(TAG, nfe); }
		}
		return val;
	}
	
	/**
	 * Convienence method that parses a double string and returns 0 if there is an error
	 */
	public static double ParseDouble(String s)
	{
		double val = 0d;
		if ((s != null) && (!s.equals("")))
		{
			try { val = Double.parseDouble(s); }
			catch(NumberFormatException nfe) { Diagnostics.w(TAG, nfe); }
		}
		return val;
	}
	
	/**
	 * Convienence method that parses a timestamp string and returns a default Date object if there is an error
	 * Defaults to MinimumDate so if a Date is not present we know it wasn't illegally parsed.
	 */
	public static Date ParseTimestamp(String s)
	{
		Date val = MinimumDate;
		if ((s != null) && (!s.equals("")))
		{
			try 
			{ 
				// Exactly ten characters is taken as a date-only "yyyy-MM-dd". Anything else must
				// carry a numeric zone, as in "2012-03-07T10:15:00-0500", or it falls back to
				// MinimumDate.
				if (s.length() == 10)
				{
					val = gFormatDate.parse(s);
				}
				else
				{
					val = gFormatTS.parse(s); 
				}
			}
			catch(ParseException pe) { Diagnostics.w(TAG, pe); }
			catch(RuntimeException re) { Diagnostics.w(TAG, re); }
		}
		return val;
	}

	/**
	 * Chooses among three layouts. Ten characters is a date only. Nineteen characters containing
	 * 'T' is "yyyy-MM-dd'T'HH:mm:ss" in local time. Anything else is "yyyy-MM-dd HH:mm:ss". Unlike
	 * ParseTimestamp, only ParseException is caught here.
	 */
	public static Date ParseDateTime(String s)
	{
		Date val = MinimumDate;
		if ((s != null) && (!s.equals("")))
		{
			try 
			{ 
				if (s.length() == 10)
				{
					val = gFormatDate.parse(s);
				}
				else if ((s.indexOf('T') != -1) && (s.length() == 19))
				{
					val = gFormatTSNoTZ.parse(s);
				}
				else
				{
					val = gFormatDateTime.parse(s); 
				}
			}
			catch(ParseException pe) { Diagnostics.w(TAG, pe); }
		}
		return val;
	}

	public static Date ParseDate(String s)
	{
		Date val = MinimumDate;
		if ((s != null) && (!s.equals("")))
		{
			try 
			{ 
				// DateFormat.parse(String) ignores text after the matched date, so
				// "2012-03-07T10:00" yields midnight of March 7.
				val = gFormatDate.parse(s);
			}
			catch(ParseException pe) { Diagnostics.w(TAG, pe); }
		}
		return val;
	}
	
	/**
	 * Return age in years from birthday in mm/dd/yyyy format
	 */
	public static String getAgeFromDOB(String date)
	{
		String s;
        try
        {
	        Calendar birth = new GregorianCalendar();
	        Calendar today = Calendar.getInstance();
	        Date birthDate = new SimpleDateFormat("MM/dd/yyyy").parse(date);
	        birth.setTime(birthDate);
	        
	        // Takes the difference in years and subtracts one when today's day of year is before
	        // the birthday's. Born 1990-06-15 and checked on 2020-03-01: 2020 - 1990 = 30, and day
	        // 61 is before day 166, so the result is "29".
	        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
	
	        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
	        {
	        	age--;
	        }
	
	        s = String.valueOf(age);
        }
        catch (ParseException e)
        {
        	Diagnostics.i(TAG, "getAgeFromDOB '" + date + "' not in format mm/dd/yyyy");
        	s = "";
        }
        
        return s;
	}	
	
	/**
	 * Indicators come in pages of ten around the absolute index selNdx. Calling this again
	 * replaces the previous contents, because the layout is emptied first.
	 */
	public static void setProgressBar(LinearLayout lView, int selNdx, int totalcount, Context ctx)
	{
		boolean bPrevArrow = false;
		boolean bNextArrow = false;
		int count;
		int ndx;
		int nMod = selNdx % 10;
		int nDiv = selNdx / 10;
		
		// set padding between page indicators
		int padding = getPixels(ctx, Configuration.page_indicator_padding());

		// create a paging indicator
		if (totalcount <= 10)
		{
			ndx = selNdx;
			count = totalcount;
		}
		else
		{
			// Shows the indicators left from the current page onward, capped at ten. With selNdx
			// 33 and 37 items, nDiv is 3, so count = 37 - 30 = 7 and dot 3 is focused. With selNdx
			// 23, the 17 remaining items are capped to 10.
			count = totalcount - (nDiv * 10);
			if (count > 10)
				count = 10;
			ndx = nMod;
		}
		
		// if last page, no right arrow
		boolean isLastPage = false;
		// A page is the last one when its end, (nDiv + 1) * 10, reaches the total. Any total of
		// ten or less is therefore always a single page with no arrows.
		if ((nDiv + 1) * 10 >= totalcount)
			isLastPage = true;
		
		// if page > 1, show left arrow
		if (nDiv > 0)
			bPrevArrow = true;

		// if not on last page, show right arrow
		if (!isLastPage)
			bNextArrow = true;
		
		// empty the progress bar
		lView.removeAllViews();
		
		// left arrow
		if (bPrevArrow)
		{
			ImageView view = new ImageView(ctx);
			view.setImageResource(R.drawable.left_indicator);
			view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Configured padding is applied only on the left and right, and only when it is
			// nonzero.
			if (padding != 0)
				view.setPadding(padding, 0, padding, 0);
			lView.addView(view);
		}
		
		// page indicators
		for (int i = 0; i < count; i++)
		{
			ImageView view = new ImageView(ctx);
			view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			if (i == ndx)
			{
				view.setImageResource(R.drawable.page_indicator_focused);
			}
			else
			{
				view.setImageResource(R.drawable.page_indicator);
			}
			if (padding != 0)
				view.setPadding(padding, 0, padding, 0);
			lView.addView(view);
		}
		
		// right arrow
		if (bNextArrow)
		{
			ImageView view = new ImageView(ctx);
			view.setImageResource(R.drawable.right_indicator);
			view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (padding != 0)
				view.setPadding(padding, 0, padding, 0);
			lView.addView(view);
		}
	}

	/**
	 * Opens an email chooser to the support address. The body starts below two blank lines with
	 * the app version, user account, device model, OS release and build display, followed by the
	 * item's title and abstract.
	 */
	public static void SendReport(Context ctx, BaseItem item)
	{
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] mailto = { "support@vendor.example" };
        String separator = "\n";
        String versionName = Configuration.getVersionName();
        String user = AppSettings.getInstance().getUser();
        String strModel = android.os.Build.MODEL;
        String strRelease = android.os.Build.VERSION.RELEASE;
        String strDisplay = android.os.Build.DISPLAY;
        String title = item.getTitle();
        String abstractText = item.getAbstractText();
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getString(R.string.feedback_subj));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n--------------ver:" + versionName + separator + "acct:" + user + separator + separator + "p:" + strModel + separator + "os:" + strRelease + separator + "build#:" + strDisplay + 
        			"\n\n" + title + "\n" + abstractText);
        sendIntent.setType("message/rfc822");

        try
        {
        	// When no app can handle the send, the ActivityNotFoundException is swallowed and
        	// nothing is shown to the user.
        	ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.feedback_subj)));
        }
        catch(android.content.ActivityNotFoundException ex)
        {
        }
	}	
	
	/**
	 * The recipient, template and comments come from string resources. The body appends version,
	 * build location, platform, device model and OS release under the system-info heading.
	 */
	public static void SendFeedBack(Context ctx)
	{
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        String[] mailto = { ctx.getString(R.string.feedback_email) };
        String feedback_template = ctx.getString(R.string.feedback_template);
        String system_info = ctx.getString(R.string.system_info);
        String versionName = Configuration.getVersionName();
        String strBranch = Configuration.getShortBuildLocation();
        String strModel = android.os.Build.MODEL;
        String strRelease = android.os.Build.VERSION.RELEASE;
        String feedback_comments = ctx.getString(R.string.feedback_comments);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getString(R.string.feedback_subj));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, feedback_template + "\n\n" + system_info +
                "\nVersion: " + versionName + "\nBranch: " + strBranch + "\nPlatform: Android" +
                "\nDevice: " + strModel + "\nOS: " + strRelease +
                "\n" + feedback_comments + "\n");
        sendIntent.setType("message/rfc822");

        try
        {
        	ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.feedback_subj)));
        }
        catch(android.content.ActivityNotFoundException ex)
        {
        }
	}
	
	/**
	 * Emails the detailed session data usage from MppServerBase. Any launch failure is logged
	 * rather than swallowed, and the chooser title is a fixed English string.
	 */
	public static void SendUsage(Context ctx)
	{
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        String[] mailto = { "support@vendor.example" };
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Data Usage for " + ctx.getString(R.string.namelong));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, MppServerBase.getSessionUsageDetailed());
        sendIntent.setType("message/rfc822");

        try
        {
        	ctx.startActivity(Intent.createChooser(sendIntent, "Data Usage Report"));
        }
        catch(Exception e)
        {
        	Diagnostics.e(TAG, "Unable to send report: " + e.getMessage());
        }
	}
	
	/**
	 * Same structure as SendFeedBack, but uses the support address, template, comments and subject
	 * resources.
	 */
	public static void SendContactSupport(Context ctx)
	{
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        String[] mailto = { ctx.getString(R.string.support_email) };
        String support_template = ctx.getString(R.string.support_template);
        String system_info = ctx.getString(R.string.system_info);
        String versionName = Configuration.getVersionName();
        String strBranch = Configuration.getShortBuildLocation();
        String strModel = android.os.Build.MODEL;
        String strRelease = android.os.Build.VERSION.RELEASE;
        String support_comments = ctx.getString(R.string.support_comments);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getString(R.string.support_subj));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, support_template + "\n\n" + system_info +
                "\nVersion: " + versionName + "\nBranch: " + strBranch + "\nPlatform: Android" +
                "\nDevice: " + strModel + "\nOS: " + strRelease +
                "\n" + support_comments + "\n");
        sendIntent.setType("message/rfc822");

        try
        {
        	ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.support_subj)));
        }
        catch(android.content.ActivityNotFoundException ex)
        {
        }
	}
	
	public static void SendUserGeneratedContent(Context ctx)
	{
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The recipient comes from AppSettings rather than from resources.
        String[] mailto = { AppSettings.getInstance().getUserGeneratedContentEmail() };
        String body = ctx.getString(R.string.usercontent_body);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getString(R.string.usercontent_subject));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body + "\n");
        sendIntent.setType("message/rfc822");

        try
        {
        	ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.usercontent_subject)));
        }
        catch(android.content.ActivityNotFoundException ex)
        {
        }
	}

	public static void showHelp(Context ctx, String catID)
	{
		// Help runs inside GenericActivity, with the Help controller named by class in
		// ACTIVITYCONTROLLER and its layout in LAYOUT_ID.
		Intent intent = new Intent(ctx, GenericActivity.class);
		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Help");
		intent.putExtra("LAYOUT_ID", R.layout.help);
		ctx.startActivity(intent);
	}

	public static void getMoreApps(Context ctx, String catID)
	{
		// The store URL is followed by "&" and the store id, then by the phone parameters when
		// they apply, and then by "&" and the id again.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(Configuration.getWapStoreUrl());
		strBuilder.append("&");
		strBuilder.append(Configuration.getWapStoreRFId());
		
		String phone = Configuration.getPhoneNumber();
		// The phone number and its hashUnique form are added only when the configuration allows
		// sending the phone and the number is non-empty.
		if ((Configuration.isWapStoreSendPhone()) && (!phone.equals("")))
		{
			addParam(strBuilder, "phn", phone);
			addParam(strBuilder, "enc_phn", hashUnique(phone));
		}

		strBuilder.append("&");
		strBuilder.append(Configuration.getWapStoreRFId());
		
		Intent intent = new Intent(ctx, GenericActivity.class);
		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
		intent.putExtra("LAYOUT_ID", R.layout.webview_activity);
		// The finished URL is handed to the Web controller through the WEBVIEWURL extra.
		intent.putExtra(WEBVIEWURL, strBuilder.toString());
		ctx.startActivity(intent);
	}
	
	/**
	 * Every share launch opens GenericDialog with the Share controller and the share_story layout.
	 * SHARE_ACTION tells which extras follow, and this single-item variant passes caller-supplied
	 * text in place of a BaseItem.
	 */
	public static void ShareCustomStory(Context ctx, String title, String shortMsg, String fullMsg, String url, String thumbUrl)
	{
		Intent intent = new Intent(ctx, GenericDialog.class);

		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Share");
		intent.putExtra("LAYOUT_ID", R.layout.share_story);
		
		intent.putExtra(Utils.SHARE_ACTION, Utils.SHAREITEM);
		intent.putExtra(Utils.STORYTITLE, title);
		intent.putExtra(Utils.STORYBODYSHORT, shortMsg);
		intent.putExtra(Utils.STORYBODY, fullMsg);
		intent.putExtra(Utils.STORYURL, url);
		intent.putExtra(Utils.STORYTHUMBURL, thumbUrl);
		
		ctx.startActivity(intent);
	}
	
	public static void ShareStory(Context ctx, BaseItem item)
	{
		Intent intent = new Intent(ctx, GenericDialog.class);

		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Share");
		intent.putExtra("LAYOUT_ID", R.layout.share_story);
		
		intent.putExtra(Utils.SHARE_ACTION, Utils.SHAREITEM);
		intent.putExtra(Utils.STORYTITLE, item.getTitle());
		intent.putExtra(Utils.STORYURL, item.getItemLink());

		intent.putExtra(Utils.BOOKMARKID, item.getBookmarkId());
		intent.putExtra(Utils.ITEMID, item.getId());

		// An item with no thumbnail sends "" rather than omitting the extra.
		String urlThumb = "";

		Enclosure thumb = item.getThumbnail();
		if (thumb != null)
			urlThumb = thumb.getUrl();
		intent.putExtra(Utils.STORYTHUMBURL, urlThumb);
		
		ctx.startActivity(intent);
	}

	public static void ShareApp(Context ctx)
	{
		Intent intent = new Intent(ctx, GenericDialog.class);

		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Share");
		intent.putExtra("LAYOUT_ID", R.layout.share_story);
		
		// Only the action is sent, with no story extras.
		intent.putExtra(Utils.SHARE_ACTION, Utils.SHAREAPP);
		
		ctx.startActivity(intent);
	}

	public static void ShareAllItems(Context ctx, String bookmarkid)
	{
		// An unknown bookmark id makes this a no-op.
		BookmarkItem itemscache = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkid);
		
		if (itemscache != null)
		{
			ArrayList<String> titles = new ArrayList<String>();
			ArrayList<String> links = new ArrayList<String>();
			
			itemscache.LoadBookmarkItem(false);
			
			ArrayList<BaseItem> items = itemscache.getItems();
			// Only shareable items are collected. titles and links grow together, so the same
			// index in both arrays refers to the same item.
			for (BaseItem item : items)
			{
				if (item.isShareable())
				{
					titles.add(item.getTitle());
					links.add(item.getItemLink());
				}
			}
			
			if (titles.size() > 0)
			{
				// only show dialog if there is at least one shareable story
				Intent intent = new Intent(ctx, GenericDialog.class);
		
				intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Share");
				intent.putExtra("LAYOUT_ID", R.layout.share_story);
				
				intent.putExtra(Utils.SHARE_ACTION, Utils.SHAREALL);
				int ndx;
				ndx = 0;
				String[] title_array = new String[titles.size()];
				for (String title : titles)
				{
					title_array[ndx++] = title;
				}
				intent.putExtra(Utils.STORYTITLE_ARRAY, title_array);
				
				ndx = 0;
				String[] link_array = new String[links.size()];
				for (String link : links)
				{
					link_array[ndx++] = link;
				}
				intent.putExtra(Utils.STORYURL_ARRAY, link_array);
				
				ctx.startActivity(intent);
			}
		}
	}
	
	/**
	 * Works out a subject id for the bookmark and maps it to a drawable field name. "GSAVED" uses
	 * subject "0". Otherwise the subject of the bookmark's first feed is used, and an unknown
	 * bookmark stays "1". Subject "1" selects "thumb", any other becomes "s<subject>", with
	 * "_mono" appended for headlines except on the default.
	 */
	public static int getDrawableResource(Context context, String bookmarkId, boolean bForHeadline)
	{
		String subject = "1";
		int res = 0;
		
		if (bookmarkId.equals("GSAVED"))
		{
			subject = "0";
		}
		else
		{
			Bookmark b = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			if (b != null)
			{
				Feed cat = GroupDataCache.getInstance().getFeedById(b.firstFeed());
				if (cat != null)
				{
					// A feed with no subject gets one from the feed-name table, written back onto
					// the cached Feed so later lookups skip the mapping.
					if (cat.SubjectId.length() == 0)
						cat.SubjectId = getSubjectFromFeedId(context, cat.Label);
					subject = cat.SubjectId;
				}
				else
					subject = getSubjectFromFeedId(context, b.Label);
			}
		}
		
		boolean defaultImage = subject.equals("1");

		String resName;
		if (defaultImage)
			resName = "thumb";
		else
			resName = "s" + subject;
		if (bForHeadline && !defaultImage)
			resName = resName + "_mono";

		Class<R.drawable> drawables = R.drawable.class;
		try
		{
			Field field = drawables.getField(resName); 
			// For a static field the argument to getInt is ignored. A missing name is logged, and
			// 0 is returned.
			res = field.getInt(field);
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		
		return res;
	}
	
	/**
	 * Ids starting with "G" are resolved as bookmarks and all others as feed ids. Unlike
	 * getDrawableResource, subject "1" maps to "s1", not "thumb".
	 */
	public static Drawable getDrawableFromCategory(Context context, String id, boolean bForHeadline)
	{
		String subject = "1";

		if (id.equals("GSAVED"))
		{
			subject = "0";
		}
		else if (id.startsWith("G"))
		{
			Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
			if (b != null)
			{
				Feed cat = GroupDataCache.getInstance().getFeedById(b.firstFeed());
				if (cat != null)
				{
					if (cat.SubjectId.length() == 0)
						cat.SubjectId = getSubjectFromFeedId(context, cat.Label);
					subject = cat.SubjectId;
				}
				else
					subject = getSubjectFromFeedId(context, b.Label);
			}
		}
		else
		{
			Feed cat = GroupDataCache.getInstance().getFeedById(id);
			if (cat != null)
			{
				if (cat.SubjectId.length() == 0)
					cat.SubjectId = getSubjectFromFeedId(context, cat.Label);
				subject = cat.SubjectId;
			}
		}
		
		return getDrawableFromSubject(context, subject, bForHeadline);
	}

	public static Drawable getDrawableFromSubject(Context context, String subject, boolean bForHeadline)
	{
		// Subject "12" with bForHeadline set gives "s12_mono".
		String resName = "s" + subject;
		if (bForHeadline)
			resName = resName + "_mono";
		
		return getDrawable(context, resName);
	}

	/**
	 * Returns 0 when R.drawable has no field with this name.
	 */
	public static int getDrawableResourceId(Context context, String name)
	{
		Class<R.drawable> drawables = R.drawable.class;
	    int id = 0;
	    
	    try
		{
			Field field = drawables.getField(name); 
			id = field.getInt(field);
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e);
		}

		return id;
	}

	/**
	 * Returns null on any failure. An out-of-memory error is logged and a garbage collection is
	 * requested, while a missing name is logged only as a warning.
	 */
	public static Drawable getDrawable(Context context, String name)
	{
		Class<R.drawable> drawables = R.drawable.class;
		Drawable drawable = null;

		try
		{
			Field field = drawables.getField(name); 
			int resId = field.getInt(field);
			drawable = context.getResources().getDrawable(resId); 
		}
		catch (OutOfMemoryError e)
		{
			Diagnostics.e(TAG, e);
			System.gc();
		}
		catch (NoSuchFieldException e)
		{
			Diagnostics.w(TAG, e.getMessage());
		}
		catch(Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		return drawable;
	}
	
	/**
	 * Loads the feed_names and subject_ids arrays once into the parallel lists, relying on them
	 * lining up by position. If feed_names is empty, the loading repeats on every call.
	 */
	public static String getSubjectFromFeedId(Context ctx, String feed)
	{
		if (feedList.size() == 0)
		{
			String[] fArray = ctx.getResources().getStringArray(R.array.feed_names);
			for (int i = 0; i < fArray.length; i++)
			{
				feedList.add(fArray[i]);
			}
			
			String[] sArray = ctx.getResources().getStringArray(R.array.subject_ids);
			for (int i = 0; i < sArray.length; i++)
			{
				subjList.add(sArray[i]);
			}
		}
		
		// indexOf returns the first match, so a duplicated feed name always maps to its first
		// subject. Names not found give the default subject "1".
		return (feedList.contains(feed)) ? subjList.get(feedList.indexOf(feed)) : "1";
	}
	
	public static boolean isHighDensity()
	{
		// The value is cached only after an application context was available. Before that, false
		// is returned without caching.
		if (!bDensitySet)
		{
			Context context = Configuration.getApplicationContext();
			if (context != null)
			{
				// Only the exact high-density bucket counts, so screens of any other density
				// report false.
				isHighDensity = (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH);
				bDensitySet = true;
			}
		}
		return isHighDensity;
	}
	
	public static int getDisplayWidth()
	{
		WindowManager wMgr = (WindowManager)Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// Reads the default display at call time, so the width and height follow the current
		// orientation.
		wMgr.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	public static int getDisplayHeight()
	{
		WindowManager wMgr = (WindowManager)Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	public static boolean isIntentAvailable(Context context, String action)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		// True when at least one activity accepts the bare action with the default category.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}
	
	public static void rateApp(Context ctx)
	{
		try
		{
			// Opens the store listing for this package through a market URI. If nothing handles
			// it, the exception is logged as a warning.
			String uri = "market://details?id=" + ctx.getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ctx.startActivity(intent);
		}
		catch (Exception e)
		{
			Diagnostics.w(TAG, e);
		}
	}
	
	/**
	 * Returns false whenever Wi-Fi is enabled and has an IP address. Otherwise it reports true
	 * only when the phone's current network type is 1xRTT.
	 */
	public static boolean only1xRttAvailable()
	{
		Context context = Configuration.getApplicationContext();

		boolean available = false;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
			WifiInfo info = wifi.getConnectionInfo();
			// A nonzero IP address means Wi-Fi is associated, so mobile network type does not
			// matter.
			if ((info != null) && (info.getIpAddress() != 0))
				return available;
		}
		
		TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_1xRTT)
			available = true;
		return available;
	}
}
