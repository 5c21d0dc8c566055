package com.calvetro.mpp.server;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base of all server calls; each call runs on its own thread.
 */
public abstract class MppServerBase implements Runnable {
	/** Bytes sent and received this session, per call id: { sent, received }. */
	private static final TreeMap<Integer, long[]> sUsage = new TreeMap<Integer, long[]>();

	protected static synchronized void addSessionUsage(int callId, long sent, long received) {
		long[] usage = sUsage.get(callId);
		if (usage == null) {
			usage = new long[2];
			sUsage.put(callId, usage);
		}
		usage[0] += sent;
		usage[1] += received;
	}

	public static synchronized void clearSessionUsage() {
		sUsage.clear();
	}

	/**
	 * Total bytes sent and received since the last clear, e.g. "1234 bytes".
	 */
	public static synchronized String getSessionUsage() {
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
		sb.append("total: ").append(getSessionUsage()).append("\n");
		return sb.toString();
	}
}
