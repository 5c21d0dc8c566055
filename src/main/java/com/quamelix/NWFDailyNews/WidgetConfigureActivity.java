/*
 * Lets the user choose the folder an app widget shows. onCreate reads the widget id from the
 * launching intent, fills the list from WidgetConfigureAdapter and scrolls to the widget's current
 * folder. If only the loading row is there, it starts an RSS fetch on a new thread; the fetch ends
 * in onFinishedProgress, which posts to the main thread to refresh the adapter. A tap on a folder
 * row saves it in WidgetDataCache under the widget id, redraws the widget through UpdateService
 * and finishes with RESULT_OK.
 */
package com.quamelix.NWFDailyNews;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.widget.ListActionItem;
import com.calvetro.mpp.widget.WidgetConfigureAdapter;

/**
 * Lists the folders a widget can show, its own folder selected. The pick is stored for the widget,
 * which then shows the folder's newest item and fetches the folder anew.
 */
public class WidgetConfigureActivity extends Activity implements ISupportProgress {
	/**
	 * Built on the main thread along with the activity, so work posted through it runs there even
	 * when it is sent from the fetch thread.
	 */
	private final Handler mHandler = new Handler();
	private WidgetConfigureAdapter mAdapter = null;
	private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration.setApplicationContext(getApplicationContext());
		// Leaving without a pick changes nothing.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_configure);
		mWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		mAdapter = new WidgetConfigureAdapter(this);
		ListView lView = (ListView) findViewById(R.id.content);
		lView.setAdapter(mAdapter);
		lView.setOnItemClickListener(itemClickListener);
		// This only scrolls: getItemPosition turns the widget's stored category id into a row
		// index, and nothing is picked until a tap.
		lView.setSelection(mAdapter.getItemPosition(WidgetDataCache.getInstance().getCategoryId(mWidgetId)));

		// Only the loading row: no folder's items are in memory yet (the app has not run in this
		// process), so they are fetched.
		if (mAdapter.getItem(0) instanceof ListActionItem)
			new Thread(new MppRSS(this, false)).start();
	}

	/**
	 * Taps on rows that are not GroupListItem, such as the loading row, do nothing and the screen
	 * stays open.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Object item = mAdapter.getItem(position);
			if (item instanceof GroupListItem) {
				WidgetDataCache.getInstance().setCategoryId(mWidgetId, ((GroupListItem) item).getId());
				UpdateService.update(WidgetConfigureActivity.this, mWidgetId, 0, true);

				Intent result = new Intent();
				// The host keeps the widget only on RESULT_OK carrying its id; backing out leaves
				// the RESULT_CANCELED set in onCreate.
				result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	};

	public void onStartProgress(MppServerBase ps) {
	}

	/** The fetch ended: the list shows the folders it brought. */
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		// This is called on the fetch thread while the adapter belongs to the main thread, hence
		// the post. completionCode is not checked, so the list refreshes after a failed fetch too.
		mHandler.post(new Runnable() {
			public void run() {
				mAdapter.onChanged();
			}
		});
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}

	public void onAccountError(MppServerBase ps) {
	}
}
