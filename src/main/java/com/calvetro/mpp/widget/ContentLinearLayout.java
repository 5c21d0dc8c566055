/*
 * A vertical layout that shows one item at a time from a ContentLayoutAdapter and keeps the shown
 * index in step with the host BaseItemListActivity. initialize must run first, because
 * invalidateViews, updateView and the context menu all dereference mAdapter. initialize reads the
 * saved index back from the activity, and updateView swaps in the adapter's view for a new index
 * and writes that index back. A long press builds a context menu chosen by the kind of item shown.
 * Unrelated entries are then removed to match that item's state.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.RssItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.ContentUtils;
import com.quamelix.NWFDailyNews.R;

public class ContentLinearLayout extends LinearLayout implements
		View.OnCreateContextMenuListener, IContentLayout {
	
	/**
	 * Tag passed to Diagnostics when logging selection changes.
	 */
	private  static final String TAG = "ContentLinearLayout";
	
	/**
	 * Created in initialize and null before it; every other method here except getAdapter relies
	 * on it being set.
	 */
	protected ContentLayoutAdapter mAdapter = null;
	/**
	 * Index of the item currently shown; -1 means none chosen yet, which invalidateViews treats as
	 * 0.
	 */
	private int mPosition = -1;
	/**
	 * Last view returned by the adapter, handed back to it as convertView so it can be reused on
	 * the next updateView.
	 */
	private View mStoryView;

	public ContentLinearLayout(Context context) {
        this(context, null);
    }

    public ContentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Fills the parent's width, wraps its height, and pads 5 pixels on every side except the
        // bottom.
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        setOrientation(VERTICAL);
        setPadding(5, 5, 5, 0);
        // Registering itself as listener and being clickable is what lets a long press raise
        // onCreateContextMenu.
        setOnCreateContextMenuListener(this);
        
		this.setClickable(true);
    }
    
    public ContentLayoutAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * The context must be a BaseItemListActivity, because its saved list position seeds mPosition.
	 */
	public void initialize(String topBookmark, boolean bInitialAd) {
    	mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
    	BaseItemListActivity app = ((BaseItemListActivity) getContext());
		mPosition = app.getListPosition();
    	// A saved index past the end, for example 7 when the adapter holds 5 items, is reset to -1
    	// so the next invalidateViews shows item 0.
    	if (mPosition >= mAdapter.getItemsCount())
    		mPosition = -1;
    	
		if (mAdapter != null) {	    	
            // The adapter's drawable replaces the background only when it returns one; otherwise
            // the current background stays.
            Drawable drawable = mAdapter.getBackgroundDrawable(getContext());
            if (drawable != null)
            	setBackgroundDrawable(drawable);    
		}
    	
    }

	/**
	 * The menu is built for the item at mPosition, which is the one currently shown, not the view
	 * pressed. Nothing is added when that item is not a BaseItem. Within a menu, toggle pairs such
	 * as save/remove, play/pause and read/unread are trimmed so only the one matching the item's
	 * state remains.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {	
		
		super.onCreateContextMenu(menu);
		Object item = mAdapter.getItem(mPosition);
		
		if (item instanceof BaseItem) {
			BaseItem nItem = (BaseItem)item;
			Context ctx = getContext();
			Activity activity = (Activity)ctx;
			MenuInflater inflater = activity.getMenuInflater();
			
			// Market-data items are read as RssItem for their descriptive names. Currency is
			// tested first, then commodity, then stock; any remaining market item gets the index
			// menu.
			if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency()) {
				RssItem rssitem = (RssItem)nItem;
				if (nItem.isCurrency()) {
					inflater.inflate(R.menu.currency_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCurrencyDesc());
				}	
				else if (nItem.isCommodity()) {
					inflater.inflate(R.menu.commodity_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCommodityDesc());
				}
				else if (nItem.isStock()) {
					inflater.inflate(R.menu.stock_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCompanyName());
				}
				else { 
					inflater.inflate(R.menu.indicie_context_menu, menu);
					menu.setHeaderTitle(rssitem.getCompanyName());
				}
				
				// An empty item link removes the share entry from whichever market menu was
				// inflated.
				if (nItem.getItemLink().equals(""))
					menu.removeItem(R.id.share_stock);
			}
			else {
				if (nItem.isPhoto()) {
					inflater.inflate(R.menu.photos_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());
					if (nItem.isSaved())
						menu.removeItem(R.id.save_story);
					else 
						menu.removeItem(R.id.remove_story);
					
					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
				}		
				else if (nItem.isAudio()) {
					inflater.inflate(R.menu.audio_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());
					// Shows pause while this item's audio URL is the one playing, otherwise play.
					if (ContentUtils.isPlayingAudio(nItem.getAudioUrl()))
						menu.removeItem(R.id.playaudio);
					else
						menu.removeItem(R.id.pauseaudio);
					
					if (nItem.isSaved())
						menu.removeItem(R.id.save_story);
					else 
						menu.removeItem(R.id.remove_story);

					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
				}		
				else if (nItem.isStore()) {
					inflater.inflate(R.menu.store_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());
					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
				}
				else if (!nItem.isSoccerContent() && !nItem.isFootballContent()) {
					if (nItem.isLocation()) {
						inflater.inflate(R.menu.weather_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());
					}
					else {
						inflater.inflate(R.menu.headlines_context_menu, menu);
						menu.setHeaderTitle(nItem.getTitle());
						// The headlines menu never offers report_error here; playvideo stays only
						// for video items.
						menu.removeItem(R.id.report_error);
						if (!nItem.isVideo())
							menu.removeItem(R.id.playvideo);					
						
						if (nItem.isStoryRead())
							menu.removeItem(R.id.mark_item_read);
						else 
							menu.removeItem(R.id.mark_item_unread);
						
						if (nItem.isSaved())
							menu.removeItem(R.id.save_story);
						else 
							menu.removeItem(R.id.remove_story);

						if (!nItem.isShareable())
							menu.removeItem(R.id.share_story);
					}
				} 
				else {
					inflater.inflate(R.menu.match_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());

					if (nItem.isSaved())
						menu.removeItem(R.id.save_story);
					else 
						menu.removeItem(R.id.remove_story);

					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
				}
			}
		}		
	}

	/**
	 * Does nothing; the shown item changes only through updateView.
	 */
	@Override
	public void setSelectionFromTop(int position, int y) {
		
	}

	@Override
	public void invalidateViews() {
		// With no item chosen yet (-1), the first item is shown.
		updateView(mPosition < 0 ? 0 : mPosition);
	}

	public void updateView(int position) {
		Diagnostics.i(TAG, "Set selection: "+position);
		
		// Removing children first detaches the old story view, so passing it back as convertView
		// and adding it again does not fail for already having a parent.
		this.removeAllViews();
		mStoryView = mAdapter.getView(position, mStoryView, this);
		// If the adapter returns null the layout stays empty, but the index is still recorded
		// below.
		if (mStoryView != null)
			this.addView(mStoryView);
		
		mPosition = position;
		// The index is mirrored into the host activity, which is where initialize reads it back
		// from.
		BaseItemListActivity app = ((BaseItemListActivity) getContext());
		app.setListPosition(position);
	}

	/**
	 * Reports the shown item's index rather than a list selection, since only one item is ever
	 * displayed.
	 */
	@Override
	public int getItemPosition() {
		return mPosition;
	}
	
}
