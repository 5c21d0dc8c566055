/*
 * Asks a configured URL shortener for the short form of one link and reports the outcome to a
 * listener. The caller constructs it with the long URL, sets the listener and runs it off the UI
 * thread. run makes one GET, reads the first line of a 200 answer, and calls exactly one of the
 * listener's two methods.
 */
package com.calvetro.mpp.common;

import android.net.Uri;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a short URL for a long one from the shortener at the short_url_host setting: a GET of
 * that address with url=the long URL answers the short URL as plain text. Run it on its own
 * thread; the listener hears on that thread.
 */
public class ShortenUrl implements Runnable {
	private static final String TAG = "ShortenUrl";

	public interface ShortenUrlListener {
		public void onUrlReady(String url);
		public void onUrlFailed();
	}

	private final String mLongUrl;
	/**
	 * Optional; without a listener, run still makes the request but tells no one the result.
	 */
	private ShortenUrlListener mListener = null;

	public ShortenUrl(String longUrl) {
		mLongUrl = longUrl;
	}

	public void setUrlListener(ShortenUrlListener listener) {
		mListener = listener;
	}

	public void run() {
		String shortUrl = null;
		HttpURLConnection conn = null;
		try {
			// The long URL is percent-encoded so that its own ? and & stay inside the url
			// parameter.
			conn = (HttpURLConnection) new URL(Configuration.getShortUrlHost() + "?url=" + Uri.encode(mLongUrl)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				// Only the first line counts; a blank line, a non-200 code or any exception all
				// end in onUrlFailed.
				shortUrl = in.readLine();
				in.close();
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (mListener != null) {
			if (shortUrl != null && shortUrl.trim().length() > 0)
				mListener.onUrlReady(shortUrl.trim());
			else
				mListener.onUrlFailed();
		}
	}
}
