/*
 * Callbacks that a single server call uses to report its start, finish and account errors, and
 * that multi-call commands use to report their outcome. BaseActivityController implements all of
 * them as no-ops.
 */
package com.calvetro.mpp.common;

import com.calvetro.mpp.server.MppServerBase;

/**
 * Listener of server calls. The calls report from their worker thread, so UI work must be posted
 * to the UI thread.
 */
public interface ISupportProgress {
	public void onStartProgress(MppServerBase ps);

	/**
	 * completionCode is HTTP-like: 200 is success.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode);

	public void onCommandCompleted(ISupportSupercall sc);

	public void onCommandError(ISupportSupercall sc);

	public void onAccountError(MppServerBase ps);
}
