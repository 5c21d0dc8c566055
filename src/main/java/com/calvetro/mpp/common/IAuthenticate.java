/*
 * Contract for an optional sign-in step that is checked before account setup: isAuthenticated
 * tells whether to skip it, and doAuthentication launches it.
 */
package com.calvetro.mpp.common;

import android.app.Activity;

/**
 * A sign-in run before the account setup. The class is named by the "authenticate_client"
 * property and needs a public no-arg constructor.
 */
public interface IAuthenticate {
	public boolean isAuthenticated();

	/**
	 * Starts the sign-in over activity, which goes on with the setup when it resumes.
	 */
	public void doAuthentication(Activity activity);
}
