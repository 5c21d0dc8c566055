/*
 * Server call with id 302 that sends the registration id; it passes no progress listener and reads
 * nothing of the answer itself.
 */
package com.calvetro.mpp.server;

/**
 * Sends the device's push registration id to the server (/push). No caller unregisters: the
 * flag is not used.
 */
public class MppPushRegistration extends MppServerBase {
	private final String mRegId;

	public MppPushRegistration(String regId, boolean unregister) {
		super(null);
		mRegId = regId;
	}

	@Override
	public int getCallId() {
		return 302;
	}

	@Override
	protected String getPath() {
		return "push";
	}

	@Override
	protected String getParams() {
		return param("regid", mRegId);
	}
}
