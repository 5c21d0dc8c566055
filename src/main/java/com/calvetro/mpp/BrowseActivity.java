package com.calvetro.mpp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.server.MppCatalog;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.server.MppSubscribe;
import com.calvetro.mpp.util.Utils;
import com.calvetro.mpp.widget.BaseCustomListAdapter;
import com.calvetro.mpp.widget.ContentWrapper;
import com.quamelix.NWFDailyNews.R;

/**
 * Edit favorites: the catalog (MppCatalog) as a tree of folders and feeds. The top rows can be
 * ticked or unticked; on leaving, the changes go to the server and the user's folders are synced
 * again (MppRSS) before the screen closes.
 */
public class BrowseActivity extends BaseActivity {
	private final MyHandler mHandler = new MyHandler();
	private final BrowseAdapter mAdapter = new BrowseAdapter();
	private GroupDataCache mCatalog;
	private ProgressDialog mProgressDialog;
	private boolean mFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(R.string.browse_title);
		ListView list = new ListView(this);
		list.setId(R.id.content);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ContentWrapper item = (ContentWrapper) mAdapter.getItem(position);
				if (item.Type == ContentWrapper.ItemType.Group)
					mAdapter.toggleGroup(position);
				else if (item.Level == 0)
					mAdapter.toggleFavorite(item);
			}
		});
		setContentView(list);

		// The catalog is kept in memory only, so it may be gone while still counted as fresh.
		if (MppCatalog.getCatalog().getBookmarkById("G000") == null || AppSettings.getInstance().isCatalogExpired()) {
			showProgressDialog(R.string.browse_loading);
			new Thread(new MppCatalog(mHandler, true)).start();
		} else
			showCatalog();
	}

	private void showCatalog() {
		mCatalog = MppCatalog.getCatalog();
		mAdapter.addChildren("G000", 0, 0);
		mAdapter.onChanged();
	}

	/** Sends the ticks and unticks, then syncs the folders; closes at once when nothing changed. */
	@Override
	public void onBackPressed() {
		StringBuilder adds = new StringBuilder();
		StringBuilder deletes = new StringBuilder();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			ContentWrapper item = (ContentWrapper) mAdapter.getItem(i);
			// A folder shown as its single feed is sent as that folder.
			Feed feed = mCatalog.getFeedById(item.Id);
			String id = (feed != null) ? feed.BookmarkId : item.Id;
			if (item.IsRequestedAdd)
				adds.append(adds.length() > 0 ? "," : "").append(id);
			if (item.IsRequestedDelete)
				deletes.append(deletes.length() > 0 ? "," : "").append(id);
		}
		if (adds.length() == 0 && deletes.length() == 0) {
			finish();
			return;
		}
		final String addIds = adds.toString();
		final String deleteIds = deletes.toString();
		showProgressDialog(R.string.browse_saving);
		new Thread(new Runnable() {
			public void run() {
				if (addIds.length() > 0)
					new MppSubscribe(mHandler, addIds, true).run();
				if (deleteIds.length() > 0)
					new MppSubscribe(mHandler, deleteIds, false).run();
				// the next visit shows the new ticks
				new MppCatalog(null, true).run();
				new MppRSS(mHandler, true).run();
			}
		}).start();
	}

	private void showProgressDialog(int messageId) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(messageId));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	class BrowseAdapter extends BaseCustomListAdapter {

		/** Inserts the rows of folder id's elements at position; returns how many. */
		int addChildren(String id, int position, int level) {
			int count = 0;
			for (String child : mCatalog.getBookmarkById(id).getContent().split(",")) {
				ContentWrapper item = new ContentWrapper(mCatalog, child, level);
				if (item.Type != null)
					mItems.add(position + count++, item);
			}
			return count;
		}

		void toggleGroup(int position) {
			ContentWrapper group = (ContentWrapper) mItems.get(position);
			if (group.Expanded) {
				while (position + 1 < mItems.size() && ((ContentWrapper) mItems.get(position + 1)).Level > group.Level)
					mItems.remove(position + 1);
			} else
				addChildren(group.Id, position + 1, group.Level + 1);
			group.Expanded = !group.Expanded;
			onChanged();
		}

		void toggleFavorite(ContentWrapper item) {
			if (item.IsFavorite)
				item.IsRequestedDelete = !item.IsRequestedDelete;
			else
				item.IsRequestedAdd = !item.IsRequestedAdd;
			onChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return ((ContentWrapper) getItem(position)).LayoutId == R.layout.browse_group ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ContentWrapper item = (ContentWrapper) getItem(position);
			Context ctx = BrowseActivity.this;
			View view = (convertView != null) ? convertView : LayoutInflater.from(ctx).inflate(item.LayoutId, parent, false);
			view.setPadding(Utils.getPixels(ctx, 10 + 20 * item.Level), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			((TextView) view.findViewById(R.id.browse_label)).setText(item.Label);
			TextView expand = (TextView) view.findViewById(R.id.browse_expand);
			if (expand != null)
				expand.setText(item.Expanded ? "-" : "+");
			// Only top folders can be added or removed.
			CheckBox check = (CheckBox) view.findViewById(R.id.browse_check);
			check.setVisibility(item.Level == 0 ? View.VISIBLE : View.GONE);
			check.setChecked(item.IsRequestedAdd || (item.IsFavorite && !item.IsRequestedDelete));
			check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleFavorite(item);
				}
			});
			return view;
		}
	}

	private class MyHandler extends Handler implements ISupportProgress {
		public void onStartProgress(MppServerBase server) {}

		public void onFinishedProgress(final MppServerBase server, final int completionCode) {
			if (server instanceof MppSubscribe) {
				mFailed |= completionCode != 200;
				return;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					mProgressDialog.dismiss();
					if (completionCode != 200 || mFailed)
						Toast.makeText(BrowseActivity.this, R.string.networkunavailable, Toast.LENGTH_LONG).show();
					if (server instanceof MppCatalog && completionCode == 200)
						showCatalog();
					else
						finish();
				}
			});
		}

		public void onCommandCompleted(ISupportSupercall command) {}
		public void onCommandError(ISupportSupercall command) {}
		public void onAccountError(MppServerBase server) {}
	}
}
