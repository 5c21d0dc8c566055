/*
 * Builds a flat row list for one bookmark in steps. updateAvailableItems copies the items from
 * ItemsDataCache, loading the stored ones when memory has none; insertDateSeparators and insertAds
 * may then add separator and ad rows. mItems mixes four kinds of rows, and getItemViewType,
 * isEnabled and getView branch on a row's class, sending item rows to the static getView of the
 * subclass. The context menu and its actions work on BaseItems only, and image callbacks return
 * through a Handler that initHandler makes on the UI thread.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The items of one bookmark as list rows: its BaseItems in the order the BookmarkItem keeps them
 * (newest first), date separators, action rows (such as the "no data" line) and ad rows. It is
 * the nested adapter of ContentLayoutAdapter; createItemsAdapter picks the subclass for a
 * bookmark. Item rows are bound by the static getView of the adapter's layout (getItemView).
 */
public class BaseItemsAdapter extends BaseAdapter implements Enclosure.ImageReadyListener {

	/**
	 * The four view types, 0 to 3, must stay below getViewTypeCount (4) for the list to recycle
	 * rows.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_ACTION = 2;
	private static final int TYPE_AD = 3;

	/**
	 * All rows in display order: BaseItems, GroupSeparators, ListActionItems and AdvertisingItems.
	 */
	protected List<Object> mItems = new ArrayList<Object>();
	/**
	 * The ads placed in the rows, in order; insertAds reuses these before it fetches any new ad.
	 */
	protected List<AdvertisingCache.AdvertisingItem> mAds = new ArrayList<AdvertisingCache.AdvertisingItem>();
	protected String mBookmarkId;
	/**
	 * The adapter that shows this one; onMenuItemSelected passes it the audio completion callback
	 * when it listens for one.
	 */
	protected BaseAdapter mParent;
	protected int mNoItemsStringId;
	protected boolean mShowHeadlineAge;
	/** When the rows were last built; item ages are told from it. */
	protected long mNow = 0;
	/**
	 * The row of the first BaseItem once separators and ads are in; it equals the row count when
	 * there is no item.
	 */
	protected int mFirstContentItemIndex = 0;
	/**
	 * The number of rows taken from the items cache, counted before any separators or ads are
	 * added.
	 */
	protected int mContentItemCount = 0;
	protected BookmarkItem mItemsCache = null;
	protected Handler mHandler = null;

	/**
	 * noItemsStringId is the line an empty list shows; 0 gives "no stories".
	 */
	public BaseItemsAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		mBookmarkId = bookmarkId;
		mParent = parent;
		// 0 is never a resource id, so it serves as "not given".
		mNoItemsStringId = (noItemsStringId == 0) ? R.string.no_stories_available : noItemsStringId;
		mShowHeadlineAge = Configuration.show_timestamp_headlines(bookmarkId);
		// adapters that build their rows themselves (ScheduleListAdapter) read it from the start
		mItemsCache = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
	}

	/**
	 * The adapter for a bookmark's items, or null without a bookmark: the saved stories get
	 * SavedItemsAdapter, a schedule ScheduleListAdapter, the others the adapter of their items
	 * layout (Bookmark.itemsviewer_layout: 2 and 4 grids, 3 a lead story, 12 a headline), else
	 * photos PhotosListAdapter and stories NewsItems1Adapter. The grids need the grid of the
	 * folder's own screen (ContentGridLayout), so a folder opened in place in a folder list
	 * (parent has an open group) shows as a list.
	 */
	public static BaseItemsAdapter createItemsAdapter(BaseAdapter parent, Bookmark bookmark) {
		if (bookmark == null)
			return null;
		if (bookmark.isSaved())
			return new SavedItemsAdapter(bookmark.Id, parent);
		if (bookmark.isSchedule())
			return new ScheduleListAdapter(bookmark.Id, parent, 0);
		// A ContentLayoutAdapter whose current item position is not -1 has a folder open in place.
		boolean inPlace = parent instanceof ContentLayoutAdapter && ((ContentLayoutAdapter)parent).getCurrentItemPos() != -1;
		// Layouts 2 and 4 shown in place break out of the switch and reach the photo and story
		// cases below, so a layout-2 photo folder in place gets PhotosListAdapter. Any other
		// layout number falls through the same way.
		switch (bookmark.itemsviewer_layout()) {
		case 2:
			if (!inPlace)
				return new NewsItems2Adapter(bookmark.Id, parent, 0);
			break;
		case 3:
			return new NewsItems3Adapter(bookmark.Id, parent, 0);
		case 4:
			if (!inPlace)
				return new NewsItems4Adapter(bookmark.Id, parent, 0);
			break;
		case 12:
			return new NewsItemsHeadlineAdapter(bookmark.Id, parent, 0);
		}
		if (bookmark.isPhoto())
			return new PhotosListAdapter(bookmark.Id, parent, 0);
		return new NewsItems1Adapter(bookmark.Id, parent, 0);
	}

	public String getBookmarkId() {
		return mBookmarkId;
	}

	/**
	 * Builds the rows again from the bookmark's items. With bRefreshData the ads shown so far are
	 * kept for the new rows; bInsertAds places ads now.
	 */
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		// With bRefreshData, the ads in the old rows are kept in their order. Otherwise mAds
		// starts empty, and insertAds will fetch new ads.
		mAds.clear();
		if (bRefreshData) {
			for (Object item : mItems) {
				if (item instanceof AdvertisingCache.AdvertisingItem)
					mAds.add((AdvertisingCache.AdvertisingItem)item);
			}
		}
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mItems.clear();
		// Taken once per rebuild, so every row of one build measures its age from the same moment.
		mNow = System.currentTimeMillis();

		mItemsCache = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
		if (mItemsCache != null)
			mItems.addAll(mItemsCache.getItems());
		if (mItems.size() == 0)
			onEmptyBookmarkItem();
		// At this point mItems holds items only, because no separators or ads have been added in
		// this rebuild.
		mContentItemCount = mItems.size();

		// Without bInsertAds, the kept ads wait in mAds until insertAds is called.
		if (bInsertAds)
			insertAds();
	}

	/**
	 * No items in memory: the ones stored for the bookmark are read, if not read yet.
	 */
	public void onEmptyBookmarkItem() {
		if (mItemsCache != null) {
			mItemsCache.LoadBookmarkItem(false);
			mItems.addAll(mItemsCache.getItems());
		}
	}

	/**
	 * Puts a separator with the date before the first item of each day, unless the folder turns
	 * date groups off (no_article_date_groups) or is a Location folder, whose screen shows its first
	 * row only (ContentLinearLayout). Undated items and other rows get none.
	 */
	public void insertDateSeparators() {
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		// Both settings are looked up by bookmark id; a bookmark that is not found is not treated
		// as a Location.
		if (!Configuration.articleDateGroupsEnabled(mBookmarkId) || (bookmark != null && bookmark.isLocation()))
			return;
		Context context = Configuration.getApplicationContext();
		String lastDay = "";
		for (int i = 0; i < mItems.size(); i++) {
			Object item = mItems.get(i);
			if (item instanceof BaseItem && !((BaseItem)item).isUndated()) {
				String day = Utils.formatDateSeparator(context, new Date(((BaseItem)item).getTimestampLong()));
				if (!day.equals(lastDay)) {
					// Adding at i shifts the item to i+1, and i++ steps past it, so the loop goes
					// on after that item. For example, items dated Mon, Mon, Tue become [Mon
					// separator, a, b, Tue separator, c].
					mItems.add(i++, new GroupSeparator(day));
					lastDay = day;
				}
			}
		}
		// Separators now come first, so the first content row moves down.
		updateFirstContentItemIndex();
	}

	/**
	 * Places the ads among the rows: the first after ads_articles_show_offset rows, then one
	 * every ads_articles_show_every rows, at most ads_articles_show_max (0: no limit). The ads
	 * placed before are placed again; new ones come from AdvertisingCache when the folder shows
	 * article ads.
	 */
	public void insertAds() {
		// Ads placed earlier are taken out first, so a second call does not show each ad twice and
		// positions are counted without them.
		mItems.removeAll(mAds);
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		if (bookmark == null)
			return;
		// New ads are fetched only when none were kept and the folder shows article ads. Kept ads
		// are placed again even when it does not.
		boolean bNewAds = mAds.size() == 0 && bookmark.ads_articles_show();
		int every = bookmark.ads_articles_show_every();
		int max = bookmark.ads_articles_show_max();
		int position = bookmark.ads_articles_show_offset();
		// Example with offset 3, every 5, no max and 12 rows: an ad goes to row 3 (13 rows), then
		// to row 9 (14 rows); 15 is past the end, so the loop stops, leaving five rows between the
		// ads. position may equal the size, so an ad can close the list.
		for (int i = 0; position <= mItems.size() && (max <= 0 || i < max); i++) {
			// Once the kept ads run out, each further slot needs a new ad; with none, or one
			// marked none, placing stops.
			if (i == mAds.size()) {
				AdvertisingCache.AdvertisingItem ad = bNewAds ? AdvertisingCache.getInstance().getNextAd(mBookmarkId, 0) : null;
				if (ad == null || ad.isNone())
					break;
				ad.setAdPosition("body");
				mAds.add(ad);
			}
			mItems.add(position, mAds.get(i));
			// An every of 0 or less places only the first ad.
			if (every <= 0)
				break;
			position += every + 1;
		}
		updateFirstContentItemIndex();
	}

	private void updateFirstContentItemIndex() {
		mFirstContentItemIndex = 0;
		// Leading separators and ads are skipped, because items are the only content rows.
		while (mFirstContentItemIndex < mItems.size() && !(mItems.get(mFirstContentItemIndex) instanceof BaseItem))
			mFirstContentItemIndex++;
	}

	public void insertItem(int position, Object item) {
		mItems.add(position, item);
	}

	/** Drops all rows. */
	public void clear() {
		mItems.clear();
	}

	/**
	 * The rows are built again from the items cache, so nothing is kept here; adapters with state
	 * of their own keep it.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * The list background; none here.
	 */
	public Drawable getBackgroundDrawable(Context context) {
		return null;
	}

	/**
	 * True for adapters whose rows are not the bookmark's items.
	 */
	public boolean isCustomAdapter() {
		return false;
	}

	/**
	 * True when configureContainer sets up the list (dividers, columns) instead of the list itself.
	 */
	public boolean providesContainerSettings() {
		return false;
	}

	public void configureContainer(ViewGroup container) {
	}

	public boolean usesListItemDivider() {
		return true;
	}

	/**
	 * True when getItemsOrder gives the order of the items for paging through them.
	 */
	public boolean usesCustomSort() {
		return false;
	}

	/**
	 * The item ids in row order, comma-separated, when usesCustomSort.
	 */
	public String getItemsOrder() {
		return "";
	}

	public boolean getDisplayCatImages() {
		return Configuration.categoryImagesEnabled();
	}

	/**
	 * The row of item in this adapter.
	 */
	public int getItemAdapterPosition(Object item) {
		return mItems.indexOf(item);
	}

	/**
	 * A tap on a row: an item opens its story, an ad its target.
	 */
	public boolean onItemClicked(Object item) {
		// Separators and action rows return false, leaving them to the caller.
		Context context = Configuration.getActivityContext();
		if (item instanceof BaseItem) {
			ContentUtils.viewItemDetail(context, item, this);
			return true;
		}
		if (item instanceof AdvertisingCache.AdvertisingItem) {
			ContentUtils.showAd(context, (AdvertisingCache.AdvertisingItem)item);
			return true;
		}
		return false;
	}

	/**
	 * The long-press menu of an item, by its kind. The entries that do not apply are removed:
	 * save or remove, mark read or unread, play or pause, video, share without a link, and the
	 * report entry, which the headlines never offer.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item) {
		// Rows that are not items get no menu.
		if (!(item instanceof BaseItem))
			return;
		BaseItem nItem = (BaseItem)item;
		int menuId = R.menu.headlines_context_menu;
		String title = nItem.getTitle();
		// Currency, commodity, stock and market items take their title from RssItem fields, so
		// items of those kinds must be RssItems for the cast to work.
		if (nItem.isCurrency()) {
			menuId = R.menu.currency_context_menu;
			title = ((RssItem)nItem).getCurrencyDesc();
		}
		else if (nItem.isCommodity()) {
			menuId = R.menu.commodity_context_menu;
			title = ((RssItem)nItem).getCommodityDesc();
		}
		else if (nItem.isStock() || nItem.isMarket()) {
			menuId = nItem.isStock() ? R.menu.stock_context_menu : R.menu.indicie_context_menu;
			title = ((RssItem)nItem).getCompanyName();
		}
		else if (nItem.isPhoto())
			menuId = R.menu.photos_context_menu;
		else if (nItem.isAudio())
			menuId = R.menu.audio_context_menu;
		else if (nItem.isStore())
			menuId = R.menu.store_context_menu;
		else if (nItem.isSoccerContent() || nItem.isFootballContent())
			menuId = R.menu.match_context_menu;
		else if (nItem.isLocation())
			menuId = R.menu.weather_context_menu;

		new MenuInflater(v.getContext()).inflate(menuId, menu);
		menu.setHeaderTitle(title);
		// removeItem ignores ids that are not in the inflated menu, so one list of removals serves
		// every menu.
		menu.removeItem(R.id.report_error);
		menu.removeItem(nItem.isSaved() ? R.id.save_story : R.id.remove_story);
		menu.removeItem(nItem.isStoryRead() ? R.id.mark_item_read : R.id.mark_item_unread);
		// Exactly one of play and pause remains: pause is shown only while this item's own audio
		// plays.
		menu.removeItem(ContentUtils.isPlayingAudio(nItem.getAudioUrl()) ? R.id.playaudio : R.id.pauseaudio);
		if (!nItem.isVideo())
			menu.removeItem(R.id.playvideo);
		if (!nItem.isShareable())
			menu.removeItem(R.id.share_story);
		// share_stock needs a link, whereas share_story depends on isShareable.
		if (nItem.getItemLink().length() == 0)
			menu.removeItem(R.id.share_stock);
	}

	/**
	 * Does what the item's menu entry offers; true when the entry was one of this menu's.
	 */
	public boolean onMenuItemSelected(MenuItem menuItem, Object argItem) {
		if (!(argItem instanceof BaseItem))
			return false;
		BaseItem item = (BaseItem)argItem;
		Context context = Configuration.getActivityContext();
		switch (menuItem.getItemId()) {
		case R.id.open_story:
			// Acts the same as a tap on the row.
			return onItemClicked(item);
		case R.id.save_story:
			ItemsDataCache.getInstance().saveItem(item);
			return true;
		case R.id.remove_story:
			ItemsDataCache.getInstance().removeSavedItem(item);
			return true;
		case R.id.mark_item_read:
			item.setStoryRead(true);
			return true;
		case R.id.mark_item_unread:
			item.setStoryRead(false);
			return true;
		// Both share entries run the same share.
		case R.id.share_story:
		case R.id.share_stock:
			Utils.ShareStory(context, item);
			return true;
		case R.id.playaudio:
			// The list adapter hears the end of the audio, to show the play entry again.
			ContentUtils.playAudio(item.getAudioUrl(), (mParent instanceof MediaPlayer.OnCompletionListener) ? (MediaPlayer.OnCompletionListener)mParent : null);
			return true;
		case R.id.pauseaudio:
			ContentUtils.pauseAudio();
			return true;
		case R.id.playvideo:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(item.getVideoUrl()), "video/*");
			context.startActivity(intent);
			return true;
		}
		// Other ids, report_error included, are left to the caller.
		return false;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		// Out of range gives null instead of throwing; a null row counts as TYPE_ITEM in
		// getItemViewType and is never enabled.
		return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		if (item instanceof GroupSeparator)
			return TYPE_SEPARATOR;
		if (item instanceof ListActionItem)
			return TYPE_ACTION;
		if (item instanceof AdvertisingCache.AdvertisingItem)
			return TYPE_AD;
		return TYPE_ITEM;
	}

	/**
	 * Items, action rows other than the "no data" line, and ads that lead somewhere can be tapped.
	 */
	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		if (item instanceof ListActionItem)
			return !((ListActionItem)item).Id.equals("ActionNoData");
		if (item instanceof AdvertisingCache.AdvertisingItem) {
			AdvertisingCache.AdvertisingItem adItem = (AdvertisingCache.AdvertisingItem)item;
			// Network ads are always enabled; house ads only when they have a click url, which
			// matches what showAd opens.
			return !adItem.isMppAd() || adItem.AdImageClickUrl.length() > 0;
		}
		return item instanceof BaseItem;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		Object item = getItem(position);
		if (item instanceof BaseItem)
			return getItemView(context, (BaseItem)item, position, convertView, parent);

		if (item instanceof AdvertisingCache.AdvertisingItem) {
			// An AdView handed back by the list is filled again with this ad rather than made
			// anew.
			AdView adview = (convertView instanceof AdView) ? (AdView)convertView : new AdView(context);
			adview.setAdPlacement(0);
			adview.createAdView((AdvertisingCache.AdvertisingItem)item, "");
			return adview;
		}

		if (item instanceof GroupSeparator) {
			View view = convertView;
			// A row is reused only when its root id matches; otherwise the layout is inflated
			// again.
			if (view == null || view.getId() != R.id.group_separator)
				view = LayoutInflater.from(context).inflate(R.layout.group_separator, null);
			((TextView)view.findViewById(R.id.group_label)).setText(((GroupSeparator)item).Label);
			return view;
		}

		// Every row that is not an item, an ad or a separator must be a ListActionItem; any other
		// class fails this cast.
		ListActionItem aItem = (ListActionItem)item;
		View view = convertView;
		if (view == null || view.getId() != R.id.action_item)
			view = LayoutInflater.from(context).inflate(R.layout.action_item, null);
		ImageView iView = (ImageView)view.findViewById(R.id.icon);
		// An IconId of zero or less means no icon, and GONE removes the icon's space.
		if (aItem.IconId > 0) {
			iView.setImageResource(aItem.IconId);
			iView.setVisibility(View.VISIBLE);
		}
		else
			iView.setVisibility(View.GONE);
		TextView tView = (TextView)view.findViewById(R.id.label);
		tView.setText(aItem.Label);
		tView.setVisibility(View.VISIBLE);
		// The action layout also contains a searchterm view, which these rows always hide.
		view.findViewById(R.id.searchterm).setVisibility(View.GONE);
		return view;
	}

	/**
	 * An item row, bound by the static getView of the adapter's layout.
	 */
	private View getItemView(Context context, BaseItem item, int position, View convertView, ViewGroup parent) {
		// Adapters that are not listed here get the NewsItems1Adapter rows.
		if (this instanceof NewsItems2Adapter)
			return NewsItems2Adapter.getView(context, item, this, position, convertView, parent);
		if (this instanceof NewsItems3Adapter)
			return NewsItems3Adapter.getView(context, item, this, position, convertView, parent);
		if (this instanceof NewsItems4Adapter)
			return NewsItems4Adapter.getView(context, item, this, position, convertView, parent);
		if (this instanceof NewsItemsHeadlineAdapter)
			return NewsItemsHeadlineAdapter.getView(context, item, this, position, convertView, parent);
		// The photo binder takes the convert view before the position, and no parent.
		if (this instanceof PhotosListAdapter)
			return PhotosListAdapter.getView(context, item, this, convertView, position);
		return NewsItems1Adapter.getView(context, item, this, position, convertView, parent);
	}

	/**
	 * Must run on the UI thread before an image listener is set, so onImageReady can post to it.
	 */
	public void initHandler() {
		// new Handler() binds to the calling thread's looper, hence the UI-thread rule; a second
		// call keeps the first Handler.
		if (mHandler == null)
			mHandler = new Handler();
	}

	/**
	 * An item image has come, maybe on a worker thread: it is shown if its view still shows the
	 * item (the view's tag). A list background image (no view) shows the next time the list is
	 * set up, from the image kept by url.
	 */
	public void onImageReady(final Enclosure item) {
		// Without a handler, or for an image with no view, the callback does nothing.
		if (mHandler == null || item.getView() == null)
			return;
		mHandler.post(new Runnable() {
			public void run() {
				ImageView view = (ImageView)item.getView();
				Bitmap bitmap = item.getBitmap();
				// A recycled view may show another item by now, so the tag check keeps the image
				// off the wrong row. A null bitmap leaves the view as it is.
				if (bitmap != null && item.getItemId().equals(view.getTag()))
					view.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * A failed image leaves the row unchanged.
	 */
	public void onImageError(Enclosure item, int errorcode) {
	}
}
