/*
 * Lets the user pick a news edition from the list in Configuration and applies the choice. In
 * initial-setup mode a pick only stores the edition and returns RESULT_OK. Otherwise the pick
 * stores the edition and clears the root token and group tokens. It then starts a threaded RSS
 * fetch that reports to MyHandler and, depending on the favorites setting, a catalog fetch, and
 * shows a progress dialog. MyHandler's onFinishedProgress either restores the edition held before
 * the pick and shows an error, or closes the dialog and finishes with RESULT_OK.
 */
package com.calvetro.mpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Edition;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.server.MppCatalog;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.widget.BaseCustomListAdapter;
import com.quamelix.NWFDailyNews.R;

public class SelectEditionActivity extends Activity {
	private ProgressDialog mProgressDialog;
	private final MyHandler mHandler = new MyHandler();
	EditionsAdapter mAdapter = null;
	boolean mInitialSetup = false;
	/**
	 * Read when the activity object is created, before any pick, and used to roll back if the
	 * refresh fails.
	 */
	String originalEdition = Configuration.getEdition();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_edition);
        
        // "InitialSetup" is true when the caller only wants the choice stored, with no data
        // refresh done here.
        mInitialSetup = getIntent().getBooleanExtra("InitialSetup", false);
        
        mAdapter = new EditionsAdapter(this, false);
		ListView lView = (ListView) findViewById(R.id.content);
		lView.setOnItemClickListener(itemClickListener);
		lView.setAdapter(mAdapter);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Edition edition = (Edition) mAdapter.getItem(position);
			
			// The edition is stored before the refresh starts; onFinishedProgress puts
			// originalEdition back if the RSS fetch fails.
			Configuration.setEdition(edition.locale);

			if ( !mInitialSetup )
			{
				// reset app state
				AppSettings.getInstance().setRootToken("");

				// now, get the newsgroups
				GroupDataCache.getInstance().clearTokens();
				// The RSS fetch reports its outcome to mHandler, while the catalog fetch gets null
				// and reports nowhere, so only the RSS result decides success.
				final MppRSS r = new MppRSS(mHandler, true);
				new Thread(r).start();

				// also refresh the catalog unless favorites usage is "always" or "never"
				if ( !(Configuration.edit_favorites_usage().equals("always") || Configuration.edit_favorites_usage().equals("never")) )
				{
					final MppCatalog c = new MppCatalog(null, true);
					new Thread(c).start();
				}
				
				// show a progress dialog
				showProgressDialog();
			}
			else
			{
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		}
	};
	
	private ProgressDialog showProgressDialog() {
		// could have been already instantiated from a previous call
		if (mProgressDialog == null) {
			final int dialogTitleId = R.string.select_edition_title;
			final int dialogMessageId = R.string.select_edition_progress;
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(dialogTitleId);
			dialog.setMessage(getResources().getString(dialogMessageId));
			dialog.setIndeterminate(true);
			// No cancel listener is set, so cancelling only closes the dialog; the fetch keeps
			// running and onFinishedProgress still acts on its result.
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog() {
		// dialog cannot be dismissed if it is not attached to a window
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
		catch (IllegalArgumentException e) {}
	}
	
	class EditionsAdapter extends BaseCustomListAdapter {
		private LayoutInflater mLayoutInflater = null;
		
		public EditionsAdapter(Context ctx, boolean bUseRegions) {
			// Adds one row per edition selection, at indexes 0 to count - 1, in Configuration's
			// order.
			int count = Configuration.getEditionSelectionCount();
			for (int i = 0; i < count; i++ ) {
				Edition item = Configuration.getEditionSelection(i);
				mItems.add(item);
			}
	        mLayoutInflater = LayoutInflater.from(ctx);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Edition edition = (Edition) getItem(position);
			
			View newView;
			// A recycled view is reused only when it is a LinearLayout; otherwise a new edition
			// row is inflated.
			final boolean isGroup = (convertView instanceof LinearLayout);
    		if (isGroup) {
    			newView = convertView;
    		}
    		else {
				newView = mLayoutInflater.inflate(R.layout.edition_list_item, null);
    		}
    		
			TextView tView = (TextView) newView.findViewById(R.id.edition_title);
			tView.setText(edition.Label);
			
			return newView;
		}
	}
	
	private class MyHandler extends Handler implements ISupportProgress {
		@Override
		public void onStartProgress(MppServerBase server) {}

		@Override
		public void onFinishedProgress(MppServerBase server, int completionCode) {
			// Only code 200 counts as success; any other code is handled as a failure.
			if (completionCode != 200) {
				// error
				Configuration.setEdition(originalEdition);
				// The toast and dialog work is posted with runOnUiThread so that it runs on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(SelectEditionActivity.this, R.string.edition_change_failed, Toast.LENGTH_LONG).show();
						dismissProgressDialog();
					}
				});
			}
			else {
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						// The caller receives RESULT_OK only after the RSS fetch has succeeded.
						setResult(Activity.RESULT_OK, new Intent());
						finish();
					}
				});
			}
		}

		@Override
		public void onCommandCompleted(ISupportSupercall command) {}
		@Override
		public void onCommandError(ISupportSupercall command) {}
		@Override
		public void onAccountError(MppServerBase server) {}
	}
}
