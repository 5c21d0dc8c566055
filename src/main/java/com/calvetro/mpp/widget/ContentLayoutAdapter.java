/*
 * Presents one list that mixes a folder's own rows (group headings, folder ads and action rows
 * held in mItems) with the rows of a nested BaseItemsAdapter, which are spliced in directly below
 * the expanded group at mCurrentItem. initAdapter fills mItems from the cached bookmark tree, or
 * hands the whole list to a nested adapter when the id names a feed, a search or a leaf bookmark;
 * ToggleGroupItem swaps the nested adapter as groups open and close. Every position-based method
 * splits the index using mCurrentItem and mItemOffset, so both must be recomputed whenever the
 * nested adapter or its row count changes. Clicks, menu actions, saved state and ads go to the
 * nested adapter when one exists, and stale data triggers a background refresh through
 * onCheckStaleData.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.BrowseActivity;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppSearch;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the image listener for group icons and as a media completion listener that
 * invalidates the list.
 */
public class ContentLayoutAdapter extends BaseAdapter implements Enclosure.ImageReadyListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = "ContentLayoutAdapter";
	
	public static final int TYPE_GROUP = 0;
	
	/**
	 * Decides whether initAdapter asks for a folder banner and whether nested adapters it builds
	 * insert ads.
	 */
	private boolean mInitialAd = false;
    /**
     * Index in mItems of the expanded group, or -1 when no group is expanded; the nested adapter's
     * rows follow this index.
     */
    private int mCurrentItem; 
    /**
     * Last list position covered by nested rows: mCurrentItem plus the nested count, or just the
     * nested count with no expanded group. Rows past it map back into mItems by subtracting the
     * nested count.
     */
    private int mItemOffset = 0;
    
    private String mContentId = "";
    private Bookmark mCurrentBookmark = null;
    
	/**
	 * Folder-level rows in display order: GroupListItem, AdvertisingCache.AdvertisingItem or
	 * ListActionItem objects.
	 */
	private final List<Object> mItems = new ArrayList<Object>();
    
    /**
     * Adapter for the rows of the expanded group or of the whole content; null when only mItems
     * are shown.
     */
    private BaseItemsAdapter mItemsAdapter = null;
    
    /**
     * Set by initAdapter when a folder banner should be added; insertAds consumes it once.
     */
    private boolean mNeedFolderAd = false;

    /**
     * Created lazily on the calling thread; a Handler binds to that thread's Looper, so the first
     * creation must happen on the UI thread for the posted toast and thumbnail updates to run
     * there.
     */
    protected Handler mHandler = null;

    /**
     * mCurrentItem is reset before initAdapter because initAdapter compares it against row indices
     * to decide whether to re-expand a group.
     */
    public ContentLayoutAdapter(Context ctx, String id, boolean bInitialAd) {
		mCurrentItem = -1;
		mInitialAd = bInitialAd;
        initAdapter(id);
    }
    
    public void onSaveInstanceState(Bundle outState) {
    	
    	if (mItemsAdapter != null) {
    		mItemsAdapter.onSaveInstanceState(outState);
    	}
    }
    
    public void onRestoreInstanceState(Bundle outState) {
    	
    	if (mItemsAdapter != null) {
    		mItemsAdapter.onRestoreInstanceState(outState);
    	}
    }
    
    public Drawable getBackgroundDrawable(Context context) {
    	return (mItemsAdapter != null) ? mItemsAdapter.getBackgroundDrawable(context) : null;
    }
    
    public boolean isCustomAdapter() {
    	return (mItemsAdapter != null) ? mItemsAdapter.isCustomAdapter() : false;
    }
    
    public boolean providesContainerSettings() {
    	return (mItemsAdapter != null) ? mItemsAdapter.providesContainerSettings() : false;
    }
    
    public void configureContainer(ViewGroup container) {
    	
    	if (mItemsAdapter != null) {
    		mItemsAdapter.configureContainer(container);
    	}
    }
    
    /**
     * Delegates to the nested adapter when present; otherwise only action rows react, each
     * starting the screen that matches its Id. In that branch the result stays false whichever
     * action starts.
     */
    public boolean onItemClicked(Object item) {
    	
		boolean handled = false;
		if (mItemsAdapter != null) {
			handled = mItemsAdapter.onItemClicked(item);
		}
		else if (item instanceof ListActionItem) {
				
			Context context = Configuration.getActivityContext();
				
			handled = false;
			if (((ListActionItem)item).Id.equals("ActionEditFavs")) {
				
				Intent iIntent = new Intent(context, BrowseActivity.class);
				context.startActivity(iIntent);
			}
			if (((ListActionItem)item).Id.equals("ActionAddFeed")) {

				Intent iIntent = new Intent(context, GenericDialog.class);
				iIntent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.AddAtomFeed");
				iIntent.putExtra("LAYOUT_ID", R.layout.add_feed);
				// mCurrentBookmark is the bookmark initAdapter assigned when it created this
				// action row.
				iIntent.putExtra("BOOKMARKID", mCurrentBookmark.Id);
				context.startActivity(iIntent);
			}
			if (((ListActionItem)item).Id.equals("ActionAddItem")) {

				Intent iIntent = new Intent(context, GenericDialog.class);
				iIntent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.AddSymbols");
				iIntent.putExtra("LAYOUT_ID", R.layout.add_symbols);
				// A context that is not a BaseActivity gets FLAG_ACTIVITY_NEW_TASK, as Android
				// requires for starts made outside an activity.
				if (!(context instanceof BaseActivity)) {
					iIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				// The dialog's result comes back to the activity under request code 101.
				iIntent.putExtra("BOOKMARKID", mCurrentBookmark.Id);
				((Activity)context).startActivityForResult(iIntent, 101);		
			}
		}
		
		return handled;
    }
    
    public boolean onMenuItemSelected(MenuItem menuItem, Object argItem) {
    	
		boolean handled = false;
		if (mItemsAdapter != null) {
			handled = mItemsAdapter.onMenuItemSelected(menuItem, argItem);
		}
		
		return handled;
    }
    
    /**
     * Dividers are shown by default when there is no nested adapter.
     */
    public boolean usesListItemDivider() {
    	
		boolean bUses = true;
		if (mItemsAdapter != null) {
			bUses =	mItemsAdapter.usesListItemDivider();
		}
		
		return bUses;
    }
    
    public boolean usesCustomSort() {
    	
		boolean bUses = false;
		if (mItemsAdapter != null) {
			bUses =	mItemsAdapter.usesCustomSort();
		}
		
		return bUses;
    }
    
    public BaseItemsAdapter getItemsAdapter() {
    	
    	return mItemsAdapter;
    }
    
    public String getItemsOrder() {
    	
    	return (mItemsAdapter != null) ? mItemsAdapter.getItemsOrder() : "";
    }
    
    public int getCurrentItemPos() {
    	
    	return mCurrentItem;
    }
    
    public String getContentId() {
    	
    	return mContentId;
    }
    
    public int getItemsCount() {
    	
    	return (mItemsAdapter != null) ? mItemsAdapter.getCount() : 0;
    }
    
    /**
     * Returns the id of the expanded group row if one is open, otherwise the bookmark behind the
     * nested adapter, falling back to the content id; refreshItemAdapter rebuilds from this id.
     */
    public String getItemsBookmark() {
    	
    	if (mItems.size() > 0 && mCurrentItem != -1) {
    		
    		Object item = mItems.get(mCurrentItem);
    		if (item instanceof GroupListItem) {
	    		GroupListItem gItem = (GroupListItem)item;
	    		return gItem.getId();
    		}
    	}

    	return (mCurrentBookmark != null) ? mCurrentBookmark.Id : mContentId;
    }
    
    /**
     * Maps a list position to a nested-adapter index. Example: group 2 expanded, list position 4
     * gives nested index 1; with nothing expanded the position is used as is.
     */
    public int getItemPosition(int position) {
    	
    	return (mCurrentItem >= 0) ? position-mCurrentItem-1 : position;
    }
    
    public int getItemAdapterPosition(Object item) {
    	
    	return (mItemsAdapter != null) ? mItemsAdapter.getItemAdapterPosition(item) : 0;
    }
    
    /**
     * Refreshes the nested adapter's bookmark when the items cache reports it stale. Custom
     * bookmarks ask CustomDataManager first, the GSAVED id is never fetched, and anything not
     * handled is fetched by MppRSS on a new thread. The activity context is cast to
     * ISupportProgress for progress reporting, so it must implement that interface.
     */
    public void onCheckStaleData() {
    	
    	if (mItemsAdapter != null) {

    		String id = mItemsAdapter.getBookmarkId();

	        BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(id);
	        if (bItem != null  && bItem.isStale()) {
	        	
	        	// A last-updated time and TTL both zero means the bookmark has never loaded, so a
	        	// short progress toast is posted.
	        	if (bItem.getLastUpdated() == 0 && bItem.getTTL() == 0) {
		        	if (mHandler == null) mHandler = new Handler();		        				
					mHandler.post(onLoadingContent);
	        	}
	        	
				boolean bHandled = false;
				
				Context context = Configuration.getActivityContext();
				if (bItem.isCustom()) {
					
					Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bItem.Id);
					if (bmark != null) {
						bHandled = CustomDataManager.getInstance().requestDataUpdate(bmark.getAttribute(), (ISupportProgress)context);
					}
				}
				if (bItem.Id.equals("GSAVED")) {
					bHandled = true;
				}
				if (!bHandled) {

		    		// Marked pending before the thread starts, so the bookmark records a fetch
		    		// under way from this point.
		    		bItem.setLastUpdatedPending();
					MppRSS ps = new MppRSS((ISupportProgress)context, bItem.Id, true);
					new Thread(ps).start();
				}
	        }
    	}
    }

    /**
     * Shows the edition-progress text through the application context, so it does not depend on
     * the current activity.
     */
    private Runnable onLoadingContent = new Runnable() {
        public void run() {
        	Context context = Configuration.getApplicationContext();
        	Toast toast = Toast.makeText(context, context.getResources().getText(R.string.select_edition_progress), Toast.LENGTH_SHORT);
        	toast.show();
        }
    };

    public void initAdapter() {
    	
    	initAdapter(mContentId);
    }
    
    /**
     * Rebuilds mItems for the given id. A feed id or a search bookmark routes every row to a
     * nested adapter; a folder gets one group row per child bookmark; a bookmark with no children
     * gets a nested adapter or one action row suited to its kind.
     */
    public void initAdapter(String id) {
    	
    	mItems.clear();
    	mContentId = id;
    	
    	mNeedFolderAd = false;

    	Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);

    	// For a feed id the nested adapter comes from the feed's parent bookmark, because
    	// setItemAdapter builds from mCurrentBookmark unless it can reuse the existing adapter.
    	if (GroupDataCache.getInstance().getFeedById(id) != null) {
    		Feed feed = GroupDataCache.getInstance().getFeedById(id);
    		if (feed != null) {
    			mCurrentBookmark = GroupDataCache.getInstance().getBookmarkById(feed.BookmarkId);
    			setItemAdapter(id, 0, mInitialAd);
    		}
    	}
    	else {
	    	// Search bookmarks take their nested rows from the bookmark that owns feed F100;
	    	// mItems stays empty.
	    	if (bookmark != null && bookmark.isSearch()) {
	    		Feed feed = GroupDataCache.getInstance().getFeedById("F100");
	    		if (feed != null) {
	    			mCurrentBookmark = GroupDataCache.getInstance().getBookmarkById(feed.BookmarkId);
	    			setItemAdapter(feed.BookmarkId, 0, mInitialAd);
	    			
	    			// If the nested list starts with an action row that is not already the search
	    			// row, a search row is inserted at index 0 so the query field leads the list.
	    			if (bookmark.isSearch() && mItemsAdapter != null) {
			    		ListActionItem lai = null;
			    		if (mItemsAdapter.getItem(0) instanceof ListActionItem)
			    			lai = (ListActionItem)mItemsAdapter.getItem(0);
			    		if (lai != null && !lai.Id.equals("ActionSearch")) {
			    			mItemsAdapter.insertItem(0, new ListActionItem(id, "ActionSearch", Configuration.getApplicationContext().getResources().getString(R.string.search), R.drawable.add_action_item));
			    		}	    						
	    			}
	    			// Returning here keeps the empty-list handling below from adding a second
	    			// action row.
	    			return;
		    	}    		
	    	}
	    	else {
	    		ArrayList<Bookmark> aBookmarks = GroupDataCache.getInstance().getChildBookmarks(id);
	    		
				// A folder banner is requested only with the initial-ad flag, at least one child
				// and article ads enabled in settings; insertAds adds it later.
				if (mInitialAd && aBookmarks != null && aBookmarks.size() > 0 && 
					AppSettings.getInstance().ads_articles_show()) {
		    		mNeedFolderAd = true;
				}
	    		
	    		for (Bookmark bItem : aBookmarks) {
	    			
	    			GroupListItem item = new GroupListItem(bItem.Id, bItem.Label);
	    			item.setImageEnclosure(bItem.getDefaultIcon());
	    			
	    			// Re-expands the previously open group on rebuild: when mCurrentItem equals
	    			// the index this child is about to take, the nested adapter is refreshed and
	    			// the row is marked expanded.
	    			if (mCurrentItem != -1 && mCurrentItem == mItems.size()) {

	    				if (mItemsAdapter != null)
	    					mItemsAdapter.updateAvailableItems(true, true);
	    				item.Expanded = true;
	    			}
	    			mItems.add(item);
	    		}
	    	}
	    	
	    	// Reached with no rows when the bookmark has no children, or when a search setup found
	    	// no F100 feed.
	    	if (mItems.size() == 0) {
	    		if (bookmark != null) {
	    			
	    			mCurrentBookmark = bookmark;
	    			
	    			// Bookmarks with feeds, custom data or a web view get their rows from a nested
	    			// adapter without ads; others show a single action row chosen by kind.
	    			if (bookmark.feedsExist() || bookmark.isCustom()) {
	    					
	    					setItemAdapter(id, 0, false);
	    			}
		    		else if (bookmark.isWebview()) {
						setItemAdapter(id, 0, false);
		    		}	    			
		    		else {
						Context context = Configuration.getApplicationContext();

						// Feed bookmarks offer adding a feed, market and stock bookmarks adding
						// symbols, search bookmarks a query field, and everything else a link to
						// more categories.
						if (bookmark.isFeed()) {
							mItems.add(new ListActionItem(id, "ActionAddFeed", context.getResources().getString(R.string.feed_add_header), R.drawable.add_action_item));
						}
						else if (bookmark.isMarket() || bookmark.isStock()) {
							mItems.add(new ListActionItem(id, "ActionAddItem", context.getResources().getString(R.string.addstocks), R.drawable.add_action_item));
						}
						else {
							if (bookmark.isSearch()) {
					    		mItems.add(new ListActionItem(id, "ActionSearch", context.getResources().getString(R.string.search), R.drawable.add_action_item));
					    	}
					    	else {
					    		mItems.add(new ListActionItem(id, "ActionEditFavs", context.getResources().getString(R.string.more_categories), R.drawable.add_action_item));
					    	}
						}		    				
		    		}
	    		}
	    		else {
	        		Diagnostics.e(TAG, "Something is WRONG. initAdapter() passed a bookmark that cannot be found!");
	    		}
	    	}
    	}
    }
    
    /**
     * Expand/collapse icons are shown only for navigator layouts 3 and 4.
     */
    private boolean supportsFolderExpansion() {
    	int nNavigator = AppSettings.getInstance().navigator_layout();
    	switch (nNavigator) {
    		case 3:
    		case 4:
    			return true;
    	}
    	return false;
    }
    
    /**
     * Builds the view for a folder-level row: a group heading, a folder ad or an action row.
     * Returns null for any other item, including a position that resolves to nothing.
     */
    private View getItemView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        View view = null;

        // Positions past the nested rows shift back by the nested count; example: mCurrentItem 2,
        // three nested rows, mItemOffset 5, position 6 becomes mItems index 3.
        if (mItemOffset > 0 && position > mItemOffset) {
        	position -= getItemsCount();
        }

        Object item = null;
        
        if (position >= 0 && position < mItems.size()) {
        	item = mItems.get(position);
        }
        else if (mItemsAdapter != null && mCurrentItem == -1) {
        	item = mItemsAdapter.getItem(position);
        }

        if (item instanceof GroupListItem) {
        	
        	GroupListItem gItem = (GroupListItem)item;
	        
        	// A recycled view is reused only if its id matches the group layout; otherwise a fresh
        	// one is inflated.
        	if (convertView != null && convertView.getId() == R.id.browse_group) {
	        	view = convertView;
	        } else {
	            view = LayoutInflater.from(context).inflate(R.layout.group_list_item, null);
            }
            
	        // Alpha 220 of 255 leaves the row background slightly translucent.
	        Drawable bkDrawable = view.getBackground();
	        if (bkDrawable != null)
	        	bkDrawable.setAlpha(220);

            TextView label = (TextView)view.findViewById(R.id.group_title);
            label.setText(gItem.getLabel());
            
            ImageView imageView = (ImageView)view.findViewById(R.id.group_image);
            // The tag holds the group id so setThumbnail can tell whether this recycled ImageView
            // still belongs to the same group when the image arrives.
            imageView.setTag(gItem.getId());
            Enclosure imageEnclosure = gItem.getImageEnclosure();
            View imageLayout = view.findViewById(R.id.group_image_layout);
            if (imageEnclosure != null) {
	            int pixels = Utils.getPixels(context, 30);
	            imageEnclosure.setImageSize(pixels, pixels);

	            Bitmap bitmap = imageEnclosure.getBitmap();
	            if (bitmap != null) {            	
	        		imageLayout.setVisibility(View.VISIBLE);
	        		imageView.setVisibility(View.VISIBLE);
	        		imageView.setImageBitmap(bitmap);
	            }
	            else {
	            	// mHandler must exist before the listener is registered, since onImageReady
	            	// posts through it; the image area stays hidden until setThumbnail shows it.
	            	if (mHandler == null) mHandler = new Handler();
	            	imageEnclosure.setImageReadyListener(this, imageView);
	        		imageLayout.setVisibility(View.GONE);
	            }
            }
            else {
            	
            	// Without an image enclosure: a resource icon if set, otherwise an expand/collapse
            	// indicator where the navigator layout supports it, otherwise no image area.
            	if (gItem.getIconResourceId() != 0) {
            		imageView.setImageResource(gItem.getIconResourceId());
            		imageLayout.setVisibility(View.VISIBLE);
            	}
            	else if (supportsFolderExpansion()) {
            		imageView.setImageResource(gItem.Expanded ? R.drawable.group_expanded : R.drawable.group_collapsed);
            		imageLayout.setVisibility(View.VISIBLE);
            	}
            	else {
            		imageLayout.setVisibility(View.GONE);
            	}
            }
        }
        else if (item instanceof AdvertisingCache.AdvertisingItem) {
        	AdView adview = null;

        	// Ad views are recycled by type rather than by id, then filled with this ad at
        	// placement 0.
        	if (convertView != null && convertView instanceof AdView) {
	        	adview = ((AdView)convertView);
	        }
        	else {
        		adview = new AdView(context);
        	}
			adview.setAdPlacement(0);
			adview.createAdView((AdvertisingCache.AdvertisingItem)item, "");
			
			view = adview;
        }
        else if (item instanceof ListActionItem) {
        	
        	ListActionItem aItem = (ListActionItem)item;
        	
        	// The search row hides its label and icon and shows a text field; a new editor-action
        	// listener is attached on each bind, replacing the one a recycled view carried.
        	if (aItem.Id.equals("ActionSearch")) {
	            if (convertView != null && convertView.getId() == R.id.action_item) {
		        	view = convertView;
		        } else {
		        	LayoutInflater layout = LayoutInflater.from(context);
			        view = layout.inflate(R.layout.action_item, null);
		        }
		        TextView tView = (TextView)view.findViewById(R.id.label);
		        tView.setVisibility(View.GONE);
		        
		        ImageView iView = (ImageView)view.findViewById(R.id.icon);
		        iView.setVisibility(View.GONE);
		        
		        EditText searchView = (EditText)view.findViewById(R.id.searchterm);
		        searchView.setVisibility(View.VISIBLE);

		        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						
						Diagnostics.i(TAG, "MppSearch for query: " + v.getText().toString());
						
    					String bookmarkId = "";
    					if (mCurrentBookmark != null) {

        	    			bookmarkId = mCurrentBookmark.Id;
        	    			// The current bookmark's elements are cleared before the search thread
        	    			// starts; bookmarkId stays empty when no bookmark is current.
        	    			mCurrentBookmark.clearElements();
    					}
    					
    					// the screen shows the results when the search ends
    					MppSearch ps = new MppSearch((ISupportProgress)Configuration.getActivityContext(), v.getText().toString(), bookmarkId, true);
    					new Thread(ps).start();
    					
    					Context context = Configuration.getActivityContext();
    					if (context != null) {
				            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);    					
    					}
    					
    					// When mItems holds rows, index 0 is removed and the list redrawn; for a
    					// bookmark whose only row is the search action, that drops the query
    					// field.
    					if (mItems.size() > 0) {
							mItems.remove(0);
							notifyDataSetChanged();
    					}
						
						return true;
					}
		        });
        	}
        	else {
        		if (convertView != null && convertView.getId() == R.id.action_item) {
		        	view = convertView;
		        } else {
		        	LayoutInflater layout = LayoutInflater.from(context);
			        view = layout.inflate(R.layout.action_item, null);
		        }
		        
		        ImageView iView = (ImageView)view.findViewById(R.id.icon);
		        iView.setImageResource(aItem.IconId);
		        
		        TextView tView = (TextView)view.findViewById(R.id.label);
		        tView.setText(aItem.Label);
        	}
        }
        
        return view;
    }
    
    /**
     * Opens the group at a list position, or closes it if already open, and returns its mItems
     * index, or -1 when the bookmark was opened in ContentSubActivity instead. The nested adapter,
     * offset and current bookmark are dropped first, so any new nested adapter is built from
     * scratch.
     */
    public int ToggleGroupItem(int position) {

	    // The conversion to an mItems index must come before mItemOffset is zeroed, because it
	    // reads the old offset and nested count.
	    if (mItemOffset > 0 && position > mItemOffset) {
        	position -= getItemsCount();
        }
        
	    mItemsAdapter = null;
	    mItemOffset = 0;
	    mCurrentBookmark = null;
	    
        Object item = null;

        if (mCurrentItem != position) {

        	if (mCurrentItem != -1) {
        		
        		item = mItems.get(mCurrentItem); 
        		if (item instanceof GroupListItem) {
	        		GroupListItem gItem = (GroupListItem)item;
	        		gItem.Expanded = false;
        		}
        	}
        	
        	if (position < mItems.size()) {
        		item = mItems.get(position); 
        	}
        	else {
        		Diagnostics.e(TAG, "position < mItems.size() FAILED");
        	}
        	
        	if (item instanceof GroupListItem) {
	         	GroupListItem gItem = (GroupListItem)item;
	         	
				Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(gItem.getId());
				if (bookmark != null) {
	
					boolean bReloadAdapter = true;
					
					if (bookmark != null) {

						// mCurrentItem and mCurrentBookmark are set before setItemAdapter, which
						// builds the nested adapter from mCurrentBookmark and derives mItemOffset
						// from mCurrentItem.
						if (bookmark.feedsExist()) {
							mCurrentBookmark = bookmark;
							mCurrentItem = position;
							
			        		gItem.Expanded = true;
			        		setItemAdapter(gItem.getId(), 0, true);
			        		notifyDataSetChanged();
			        		bReloadAdapter = false;
						}
						else if (bookmark.getContent().length() > 0) {
							// launch to new activity.
							Context context = Configuration.getActivityContext();
							Intent intent = new Intent(context, ContentSubActivity.class);
							intent.putExtra("BOOKMARKID", bookmark.Id);
							intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
							context.startActivity(intent);
							bReloadAdapter = false;
							// The list does not expand here; -1 tells the caller an activity was
							// started instead. The group open before has lost its items above.
							position = -1;
							mCurrentItem = -1;
							notifyDataSetChanged();
						}
					}
					
					// Groups with neither feeds nor content still expand, with a nested adapter
					// and a no-items string chosen by bookmark kind.
					if (bReloadAdapter) {
						mCurrentBookmark = bookmark;
						mCurrentItem = position;
				         
		        		gItem.Expanded = true;
						int noItemsId = R.string.no_stories_available;
						if (bookmark.isPhoto()) {
							noItemsId = R.string.no_photos_available;
						}
						else if (bookmark.isSchedule()) {
							noItemsId = R.string.no_schedules_available;
						}
						else if (bookmark.isSoccerTeams()) {
							noItemsId = R.string.no_standings_available;
						}
						else if (bookmark.isSoccerScore()) {
							noItemsId = R.string.no_scores_available;
						}
						setItemAdapter(gItem.getId(), noItemsId, true);
		        		notifyDataSetChanged();
					}
				}

        	}
        }
        else {
        	
        	// Selecting the open group again collapses it; its nested adapter was already dropped
        	// above.
        	if (mCurrentItem != -1) {
        		
        		item = mItems.get(mCurrentItem); 
        		if (item instanceof GroupListItem) {
	        		GroupListItem gItem = (GroupListItem)item;
	        		gItem.Expanded = false;
        		}
        	}
        	mCurrentItem = -1;

        	notifyDataSetChanged();
        }
        
        return position;
    }

	/**
	 * Adds the folder banner once at index 0 of mItems and clears the flag, or else asks the
	 * nested adapter to insert its ads; either way the list is notified.
	 */
	public void insertAds() {

		Diagnostics.i(TAG, "insertAds");
		if (mNeedFolderAd) {
    		if (mHandler == null) mHandler = new Handler();
    		AdvertisingCache.AdvertisingItem adItem = AdvertisingCache.getInstance().getNextAd(mContentId, 0);
    		adItem.setAdPosition("body"); // the folder banner is always placed in the body
    		mItems.add(0, adItem);

			notifyDataSetChanged();
			
			mNeedFolderAd = false;
		}
		else if (mItemsAdapter != null) {
			mItemsAdapter.insertAds();
			notifyDataSetChanged();
		}
	}
    
	public boolean refreshItemAdapter() {
		
		return setItemAdapter(getItemsBookmark(), 0, false);
	}

    /**
     * Installs or refreshes the nested adapter. A search bookmark gets a new adapter over the
     * cached search bookmark; an adapter already showing this id is refreshed in place; otherwise
     * a new one is built from mCurrentBookmark, so callers set that first. The result is always
     * true.
     */
    private boolean setItemAdapter(String id, int noItemsId, boolean bInsertAds) {

		boolean bContent = true;
		boolean bRefreshData = false;
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);

		if (bookmark != null && bookmark.isSearch()) {
			mItemsAdapter = null;
			mItemsAdapter = BaseItemsAdapter.createItemsAdapter(this, GroupDataCache.getInstance().getSearchBookmark());
		}
		else if (mItemsAdapter != null && mItemsAdapter.getBookmarkId().equals(id)) {
        	bRefreshData = true;
		}
		else {
			mItemsAdapter = null;
			mItemsAdapter = BaseItemsAdapter.createItemsAdapter(this, mCurrentBookmark);
		}
		if (mItemsAdapter != null)
			mItemsAdapter.updateAvailableItems(bRefreshData, bInsertAds);

		// Recomputed after updateAvailableItems because the nested count may have changed;
		// example: group 1 open with 4 nested rows gives mItemOffset 5.
		mItemOffset = (mCurrentItem == -1) ? getItemsCount() : mCurrentItem + getItemsCount();
		// Only a newly built adapter checks for stale data, so refreshing an existing one does not
		// start another fetch.
		if (!bRefreshData)
			onCheckStaleData();

		return bContent;
	}
	
	/**
	 * Call after the nested adapter's row count changes outside setItemAdapter, or position
	 * mapping drifts.
	 */
	public void refreshAdapterOffsets() {
		mItemOffset = (mCurrentItem == -1) ? getItemsCount() : mCurrentItem + getItemsCount();
	}

	public boolean isEmpty() {
		return getCount() == 0;
    }

	/**
	 * Total rows are folder rows plus nested rows; five groups with three nested rows give 8.
	 */
	public int getCount() {
        return mItems.size() + getItemsCount();
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * With nothing expanded every position goes to the nested adapter; otherwise nested rows defer
     * at their nested index and folder rows are enabled. Without a nested adapter, an ad row is
     * enabled unless isMppAd is true and its click URL is empty.
     */
    public boolean isEnabled(int position) {
    	
    	boolean enabled = true;
    	if (mItemsAdapter != null) {
	    	if (mCurrentItem == -1) {
	    		enabled = mItemsAdapter.isEnabled(position);
	    	}
	    	else if (position > mCurrentItem && position <= mItemOffset) {
	    		enabled = mItemsAdapter.isEnabled(position-mCurrentItem-1);
	    	}
    	}
    	else {
	        Object item = getItem(position);

	        if (item instanceof AdvertisingCache.AdvertisingItem) {
	        	AdvertisingCache.AdvertisingItem adItem = (AdvertisingCache.AdvertisingItem)item;
	        	enabled = (!adItem.isMppAd() || adItem.AdImageClickUrl.length() > 0);
	        }
    	}
    	
        return enabled;
    }

	public boolean hasStableIds() {
        return true;
    }

	@Override
	public int getViewTypeCount() {
		
		// One extra type is counted while a group is expanded, for folder rows mixed among nested
		// rows; those rows report type 0.
		int count = 1;
		if (mItemsAdapter != null) {
			count = (mCurrentItem == -1) ? mItemsAdapter.getViewTypeCount() 
					  					 : mItemsAdapter.getViewTypeCount() + 1;
		}
		
		return count;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		int type = 0;
		if (mItemsAdapter != null) {
			if (mCurrentItem == -1) {
				type = mItemsAdapter.getItemViewType(position);
			}
			else if (position <= mItemOffset && position > mCurrentItem) {
				type = mItemsAdapter.getItemViewType(position - mCurrentItem - 1);
			}
		}

		return type;
	}

	/**
	 * Resolves a position in three bands around the expanded group: up to mCurrentItem from
	 * mItems, up to mItemOffset from the nested adapter, and beyond that from mItems shifted back
	 * by the nested count. With nothing expanded and a nested adapter, every position is a nested
	 * row. Positions past mItems give null.
	 */
	public Object getItem(int position) {

		Object item = null;

		if (mItemsAdapter != null) {
			if (mCurrentItem == -1) {
				item = mItemsAdapter.getItem(position);
			}
			else if (position <= mCurrentItem) {
				item = mItems.get(position);
			}
			else if (position <= mItemOffset) {
				item = mItemsAdapter.getItem(position - mCurrentItem - 1);
			}
			else {
				if (mItemOffset > 0 && position > mItemOffset) {
					position -= getItemsCount();
		        }
				if (position < mItems.size())
					item = mItems.get(position);
			}
		}
		else {
	        if (position < mItems.size())
	        	item = mItems.get(position);
		}

		return item;
	}

    /**
     * Routes each position to the nested adapter or to getItemView using the same bands as
     * getItem.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
 
    	if (mItemsAdapter != null) {
	    	if (mCurrentItem == -1) {
	    		// the search row that initAdapter puts among the nested rows gets its field below
	    		Object item = mItemsAdapter.getItem(position);
	    		if (!(item instanceof ListActionItem && ((ListActionItem)item).Id.equals("ActionSearch")))
	    			return mItemsAdapter.getView(position, convertView, parent);
	    	}
	    	else if (position <= mCurrentItem) {
	    		return getItemView(position, convertView, parent);
	    	}
	    	else if (position <= mItemOffset) {
	    		return mItemsAdapter.getView(position-mCurrentItem-1, convertView, parent);
	    	}
    	}

    	return getItemView(position, convertView, parent);
    }

	/**
	 * Called when a group icon finishes loading; the view update is posted to mHandler's thread.
	 */
	@Override
	public void onImageReady(Enclosure item) {
		mHandler.post(new setThumbnail(item));
	}
	
	@Override
	public void onImageError(Enclosure item, int errorcode) {
	}

	/**
	 * Finished playback invalidates the whole list so every row redraws.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyDataSetInvalidated();
	}

    /**
     * Applies a loaded bitmap to the ImageView stored on the enclosure, but only if the view's tag
     * still equals the enclosure's item id; a recycled view now showing another group is left
     * alone.
     */
    class setThumbnail implements Runnable {
       	
    	Enclosure mEnclosure;
    	public setThumbnail(Enclosure item) {
    		mEnclosure = item;
    	}

    	public void run() {

    		if (mEnclosure != null) {
	    		ImageView imageView = (ImageView)mEnclosure.getView();
	    		if (imageView != null) {
	    				
	    			String tag = (String)imageView.getTag();
					if (tag.equals(mEnclosure.getItemId())) {
		    			Bitmap bitmap = mEnclosure.getBitmap();
		    			if (bitmap != null) {
		    				((View)imageView.getParent()).setVisibility(View.VISIBLE);
		    				// The parent image area was hidden while loading, so it is made
		    				// visible along with the bitmap.
		    				imageView.setImageBitmap(bitmap);
		    			}	    				
					}
	    		}
    		}
    	}
    }
}
