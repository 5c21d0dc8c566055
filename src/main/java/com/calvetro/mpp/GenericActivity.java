package com.calvetro.mpp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.calvetro.mpp.controller.BaseActivityController;

/**
 * Hosts the controller named by the "ACTIVITYCONTROLLER" extra (fully qualified class name) with
 * the layout of the "LAYOUT_ID" extra (-1: none), and forwards its calls to it.
 */
public class GenericActivity extends BaseActivity {
	protected BaseActivityController mController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String name = getIntent().getStringExtra("ACTIVITYCONTROLLER");
		try {
			mController = (BaseActivityController) Class.forName(name).newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot create controller " + name, e);
		}
		setActivityLayoutId(getIntent().getIntExtra("LAYOUT_ID", -1));
		super.onCreate(savedInstanceState);
		mController.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mController.onStart();
	}

	@Override
	protected void onStop() {
		mController.onStop();
		super.onStop();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return mController.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return mController.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mController.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mController.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mController.onActivityResult(requestCode, resultCode, data);
	}
}
