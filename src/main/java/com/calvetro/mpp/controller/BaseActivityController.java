/*
 * Base for screen logic that runs inside a host activity rather than being an activity itself.
 * onCreate must come first because it stores the host, which the accessors below all delegate to.
 * Before onCreate, getActivity and getContext return null and the other accessors throw
 * NullPointerException. The remaining hooks, including the ISupportProgress callbacks, are empty,
 * so subclasses override only what they need.
 */
package com.calvetro.mpp.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.server.MppServerBase;

/**
 * The logic of a screen, hosted by GenericActivity, GenericDialog or SingleTaskActivity. The host
 * creates it by class name (so subclasses need a public no-arg constructor), sets the layout,
 * calls onCreate and forwards its lifecycle, menu, dialog, key and result calls. Every hook
 * does nothing by default.
 */
public class BaseActivityController implements ISupportProgress {
	/** Created with the controller, so it posts to the UI thread. */
	protected Handler mHandler = new Handler();
	/**
	 * The host, set once in onCreate and null until then.
	 */
	private BaseActivity mActivity = null;

	/**
	 * Called after the host has set the layout.
	 */
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		// Subclasses call super.onCreate before using findViewById, as Help and PushOptin do.
		mActivity = activity;
	}

	public BaseActivity getActivity() {
		return mActivity;
	}

	public Context getContext() {
		return mActivity;
	}

	public Intent getIntent() {
		return mActivity.getIntent();
	}

	public View findViewById(int id) {
		return mActivity.findViewById(id);
	}

	public Resources getResources() {
		return mActivity.getResources();
	}

	public void onStart() {}

	public void onStop() {}

	/**
	 * Builds the dialog for getActivity().showDialog(id).
	 */
	public Dialog onCreateDialog(int id) {
		// Returning null means this controller builds no dialog for id.
		return null;
	}

	/**
	 * Returns true to show the menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Returns true when the item was handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Returns true when the key was handled; otherwise the host handles it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Results of activities started through the host arrive here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * These callbacks may arrive on a worker thread, so overrides post UI work through mHandler.
	 */
	@Override
	public void onStartProgress(MppServerBase ps) {}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {}

	@Override
	public void onCommandCompleted(ISupportSupercall sc) {}

	@Override
	public void onCommandError(ISupportSupercall sc) {}

	@Override
	public void onAccountError(MppServerBase ps) {}
}
