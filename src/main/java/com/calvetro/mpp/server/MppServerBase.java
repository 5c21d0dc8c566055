/*
 * A subclass supplies its path, its call id and its parameters. run builds the URL and calls
 * request up to one more time than the retry count. request reads the whole body, counts its bytes
 * in the static per-call-id usage table and passes it to parse. The default parse feeds a SAX
 * ResponseHandler that records the error and remain texts in this object and hands other elements
 * to the subclass hooks. Set the timeout and retry count before run, and read isResponseError and
 * getResponseString only after onFinishedProgress.
 */
package com.calvetro.mpp.server;

import android.content.Context;
import android.net.Uri;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.quamelix.NWFDailyNews.R;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * Base of all server calls; each call runs on its own thread. A call is one GET of
 * endpoint + path + query, where the query holds the account and device (user, pass, edition,
 * region, deviceid, version) and the call's own parameters; the answer is a "freenews" XML
 * document. The listener (may be null) hears onStartProgress and onFinishedProgress on the
 * thread that runs the call. The completion code is 200 on success, the HTTP status when it is not 200,
 * 400 when the server answered with an error element, and 0 when no answer could be read
 * (after the retries). All but 200 are response errors.
 */
public abstract class MppServerBase implements Runnable {
	private static final String TAG = "MppServerBase";

	private final ISupportProgress mListener;
	/**
	 * Milliseconds allowed to open the connection; 15 s unless setConnectTimeout changes it.
	 */
	private int mConnectTimeout = 15000;
	/**
	 * 0 means a single try.
	 */
	private int mRetryCount = 0;
	private boolean mResponseError = false;
	private String mResponseString = "";

	/** Bytes sent and received this session, per call id: { sent, received }. */
	private static final TreeMap<Integer, long[]> sUsage = new TreeMap<Integer, long[]>();

	/**
	 * Calls on any thread share this table, hence synchronized. The first use of a call id creates
	 * its pair, starting at zero.
	 */
	private static synchronized void addSessionUsage(int callId, long sent, long received) {
		long[] usage = sUsage.get(callId);
		if (usage == null) {
			usage = new long[2];
			sUsage.put(callId, usage);
		}
		usage[0] += sent;
		usage[1] += received;
	}

	/**
	 * Clears the counts of every call id; counting starts again with the next request that is
	 * read.
	 */
	public static synchronized void clearSessionUsage() {
		sUsage.clear();
	}

	/**
	 * Total bytes sent and received since the last clear, e.g. "1234 bytes".
	 */
	public static synchronized String getSessionUsage() {
		// Adds sent and received over every call id; with nothing recorded the result is "0
		// bytes".
		long total = 0;
		for (long[] usage : sUsage.values())
			total += usage[0] + usage[1];
		return total + " bytes";
	}

	/**
	 * One line per call id with its bytes sent and received, then the total.
	 */
	public static synchronized String getSessionUsageDetailed() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, long[]> e : sUsage.entrySet())
			sb.append("call ").append(e.getKey()).append(": sent ").append(e.getValue()[0])
					.append(", received ").append(e.getValue()[1]).append("\n");
		// getSessionUsage is static synchronized on the same class, so this thread takes the lock
		// it already holds again without blocking.
		sb.append("total: ").append(getSessionUsage()).append("\n");
		return sb.toString();
	}

	protected MppServerBase(ISupportProgress listener) {
		mListener = listener;
	}

	/** The base URL of the server, ending with "/". */
	public static String getServerEndpoint() {
		return Configuration.getProperty("mpp-server");
	}

	/**
	 * The key of this call in the session usage table; different classes may return the same id,
	 * and their bytes are then added together.
	 */
	public abstract int getCallId();

	/** The call's path under the endpoint, e.g. "rss". */
	protected abstract String getPath();

	/** The call's own parameters, each made by param(). */
	protected String getParams() {
		return "";
	}

	/** Reads the answer; by default only its error and remain texts, and onElement/onElementText. */
	protected void parse(InputStream in) throws Exception {
		// A subclass that needs another handler overrides this method, as MppSearch does.
		parse(in, new ResponseHandler());
	}

	/** An element of the answer (for the default parse). */
	protected void onElement(String name, Attributes atts) {
	}

	/** The text of an element of the answer at its end (for the default parse). */
	protected void onElementText(String name, String text) {
	}

	/** "&name=value", the value URL-encoded. */
	protected static String param(String name, String value) {
		// Uri.encode escapes spaces and reserved characters, e.g. param("q", "a b") gives
		// "&q=a%20b". Every parameter starts with "&", so the pieces can follow the "?version="
		// part in any number.
		return "&" + name + "=" + Uri.encode(value);
	}

	/** A namespace-aware SAX parse, as MppRSSHandler and SportsEvent need. */
	public static void parse(InputStream in, DefaultHandler handler) throws Exception {
		// A new factory and parser are made for each parse, so calls on different threads share no
		// parser. Namespace awareness makes SAX report local names, which the handlers compare
		// with "error", "theme" and so on.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(in, handler);
	}

	public void setConnectTimeout(int ms) {
		mConnectTimeout = ms;
	}

	/** Further tries when no answer could be read. */
	public void setRetryCount(int count) {
		// This counts further tries: 2 allows up to 3 requests in all.
		mRetryCount = count;
	}

	/** True when the server answered with an error element, or the call failed. */
	public boolean isResponseError() {
		return mResponseError;
	}

	/** The server's error or remain message, or why the call failed; "" if none. */
	public String getResponseString() {
		return mResponseString;
	}

	/**
	 * Package-private, so handlers in this package can report a server error too. request turns
	 * the flag into code 400.
	 */
	void setErrorResponse(StringBuilder sb) {
		mResponseError = true;
		mResponseString = sb.toString();
	}

	void setResponseString(StringBuilder sb) {
		mResponseString = sb.toString();
	}

	public void run() {
		if (mListener != null)
			mListener.onStartProgress(this);
		AppSettings settings = AppSettings.getInstance();
		// The query opens with version after "?", and every later piece, getParams included,
		// brings its own "&". The credentials are read at this point, on the call's thread, so the
		// run uses the settings as they are when it starts.
		String url = getServerEndpoint() + getPath() + "?version=" + Uri.encode(Configuration.getMppVersion())
				+ param("user", settings.getUser()) + param("pass", settings.getPassword())
				+ param("edition", Configuration.getEdition()) + param("region", Configuration.getRegion())
				+ param("deviceid", Configuration.getDeviceID()) + getParams();
		// Only 0 (no answer read) is retried. For example, with mRetryCount 1, a failure followed
		// by a 200 makes two requests, while an HTTP 500 on the first try stops at once.
		int code = 0;
		for (int i = 0; i <= mRetryCount && code == 0; i++)
			code = request(url);
		// No answer, or an HTTP error: a response error that tells the user the network is unavailable.
		if (code != 200 && code != 400) {
			// Without an application context the message stays empty, but the error flag is still
			// set.
			Context ctx = Configuration.getApplicationContext();
			mResponseError = true;
			mResponseString = ctx == null ? "" : ctx.getString(R.string.networkunavailable);
		}
		// The listener gets the final code, which is 0 after the last failed try.
		if (mListener != null)
			mListener.onFinishedProgress(this, code);
	}

	private int request(String url) {
		HttpURLConnection conn = null;
		try {
			// Each try opens a new connection, and the finally block disconnects it on every path,
			// including a status other than 200.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(mConnectTimeout);
			// Any status but 200 returns without reading the body; run then reports it as the
			// network-unavailable error.
			int status = conn.getResponseCode();
			if (status != 200)
				return status;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream. The whole body is held in memory before
			// parsing starts.
			for (int n; (n = in.read(buffer)) > 0; )
				data.write(buffer, 0, n);
			in.close();
			// Only answers read in full are counted: the URL's length in characters counts as
			// sent, and the body size as received.
			addSessionUsage(getCallId(), url.length(), data.size());
			// A parse exception goes to the catch and gives 0, so a malformed answer is retried
			// the same way as a lost one.
			parse(new ByteArrayInputStream(data.toByteArray()));
			// An error element turns a readable answer into 400, and run then leaves the server's
			// own error text in place.
			return mResponseError ? 400 : 200;
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
			return 0;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Keeps the error and remain texts and hands every element to onElement/onElementText. */
	private class ResponseHandler extends DefaultHandler {
		/**
		 * The text of the element being read. It is cleared at every start and end, so only a leaf
		 * element's text arrives whole; a parent's text that comes before a child is lost.
		 */
		private final StringBuilder mText = new StringBuilder();

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			mText.setLength(0);
			onElement(name, atts);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may split one text across several calls, so the pieces are appended until the
			// element ends.
			mText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			// name is the local name, because parse makes the parser namespace-aware. The error
			// and remain texts are not passed on to onElementText.
			if (name.equals("error"))
				setErrorResponse(mText);
			else if (name.equals("remain"))
				setResponseString(mText);
			else
				onElementText(name, mText.toString());
			mText.setLength(0);
		}
	}
}
