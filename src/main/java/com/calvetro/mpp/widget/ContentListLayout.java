/*
 * A pull-to-refresh list that hosts a ContentLayoutAdapter for one bookmark. It styles itself from
 * the bookmark and app configuration and routes refreshes, taps and long presses. initialize must
 * be called before any tap, because onItemClick dereferences mAdapter. A tap goes first to the
 * activity's navigator. If the navigator does not consume it, a group either expands in place
 * (navigator layouts 3 and 4) or opens ContentSubActivity, and any other item is passed to the
 * adapter. A pull-down asks the activity for more stories.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.quamelix.NWFDailyNews.R;

public class ContentListLayout extends PullToRefreshListView implements
		View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IContentLayout, PullToRefreshListView.OnRefreshListener {
	
	protected ContentLayoutAdapter mAdapter = null;

	public ContentListLayout(Context context) {
        this(context, null);
    }

    public ContentListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Wraps width and fills height; the background starts transparent until initialize applies
        // the configured color or drawable.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
        setOnCreateContextMenuListener(this);
        setBackgroundColor(Color.TRANSPARENT);
        this.setOnItemClickListener(this);
        this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.setOnRefreshListener(this);
    }
    
    public ContentLayoutAdapter getAdapter() {
		return mAdapter;
	}

    /**
     * Requests more stories with an empty argument, then sets and clears the refreshing state at
     * once, so the indicator does not wait for the request to finish.
     */
    @Override
    public void onRefresh() {  
    	BaseItemListActivity app = ((BaseItemListActivity) getContext());
    	if (app != null)
    		app.getMoreStories("");  

    	setRefreshing();
    	onRefreshComplete();
    } 

    /**
     * Only navigator_layout values 3 and 4 expand folders inside this list; any other value, for
     * example 0, opens groups in a new ContentSubActivity instead.
     */
    private boolean supportsFolderExpansion() {
    	boolean bExpandable = false;
		
    	int nNavigator = AppSettings.getInstance().navigator_layout();
		switch (nNavigator) {
		// navigator layouts that expand folders in place
		case 3: 
		case 4:
			bExpandable = true;
			break;
		default: // default is no expansion
			bExpandable = false;
		}
    	
		return bExpandable;
    }

	public void initialize(String topBookmark, boolean bInitialAd) {
    	// The bookmark is fetched once and drives both the pull-to-refresh switch and the divider
    	// choice below.
    	Bookmark book = GroupDataCache.getInstance().getBookmarkById(topBookmark);
    	mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
		this.setAdapter(mAdapter);
		
		if (book != null && book.isWebview()) //for webview disable pull down refresh
			this.setPullToRefreshEnabled(false);
		
		String backColor = Configuration.getWindowBackgroundColor(topBookmark);
		// The configured color is hex without a leading '#', so "FF0000" becomes "#FF0000". A
		// value that fails to parse is ignored and leaves the transparent background.
		if (backColor.length() > 0) {
		    try {
			    setBackgroundColor(Color.parseColor("#" + backColor));
		    }catch (Exception e) {
		    }		
		}
		
		if (mAdapter != null) {
			// An adapter that configures its own container skips the divider logic entirely;
			// otherwise the divider is removed or chosen by the bookmark's template.
			if (mAdapter.providesContainerSettings()) { // if adapter implements container settings inteface then it will provide settings
				mAdapter.configureContainer(this);
			} else {
				if (!mAdapter.usesListItemDivider()) // remove divider for adapters that don't use them
					this.setDivider(null);
				else {
					Drawable drawable;
					// A non-empty detail_template property selects the light dialog divider; other
					// bookmarks get the bright horizontal divider.
					if (book != null && book.getProperty("detail_template").length() > 0) // draw light dialog divider for templated detail
						drawable = getContext().getResources().getDrawable(R.drawable.dialog_divider_horizontal_light);
					else 
						drawable = getContext().getResources().getDrawable(R.drawable.divider_horizontal_bright);
					this.setDivider(drawable);
				}
			}
			
            // Applied after the color, so a drawable from the adapter wins over the configured
            // background color.
            Drawable drawable = mAdapter.getBackgroundDrawable(getContext());
            if (drawable != null)
            	setBackgroundDrawable(drawable);    
		}
    }

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {	
		// Only long presses on the list itself are handled. The list position is mapped through
		// mAdapter.getItemPosition into the items adapter's index before that adapter builds the
		// menu.
		super.onCreateContextMenu(menu);
        if (v instanceof ListView && mAdapter != null) {
           	AdapterContextMenuInfo mInfo = (AdapterContextMenuInfo)menuInfo;
           	BaseItemsAdapter bAdapter = mAdapter.getItemsAdapter();
           	if (bAdapter != null) {
           		Object item = bAdapter.getItem(mAdapter.getItemPosition(mInfo.position));
           		bAdapter.onCreateContextMenu(menu, v, menuInfo, item);
           	}
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on disabled rows are ignored entirely.
		if (mAdapter.isEnabled(position)) {
			BaseItemListActivity app = ((BaseItemListActivity) getContext());
			Object item = mAdapter.getItem(position);
			// In expanding layouts the tapped position is saved before the navigator sees the tap,
			// so it is kept even when the navigator consumes it.
			if (supportsFolderExpansion()) 
				app.setListPosition(position);
			
			// A true result means the navigator handled the item and no further routing happens.
			if (app.getNavigator().onItemClicked(item))
				return;
			
			if (item instanceof GroupListItem) {
				if (supportsFolderExpansion()) {
					// ToggleGroupItem returns a row to scroll to, or -1 for none. Afterwards the
					// group position is recorded and the list position cleared to -1.
					int nUpdate = mAdapter.ToggleGroupItem(position);
					if (nUpdate != -1)
						this.setSelectionFromTop(nUpdate, 0);
					
					app.setGroupPosition(mAdapter.getCurrentItemPos());
					app.setListPosition(-1);
				}
				else {
					String bookmarkId = ((GroupListItem)item).getId();
					Bookmark bItem = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		    		// The sub-activity receives the group id as BOOKMARKID and, when the bookmark
		    		// is known, its navigator layout as NAVIGATOR.
		    		Intent intent = new Intent(getContext(), ContentSubActivity.class);
		    		intent.putExtra("BOOKMARKID", bookmarkId);
		    		if (bItem != null)
		    			intent.putExtra("NAVIGATOR", bItem.navigator_layout());
		    		getContext().startActivity(intent);
				}
			} else {
				// The item's index within its own adapter is saved on the activity before the
				// adapter acts on the tap.
				app.setAdapterPosition(mAdapter.getItemAdapterPosition(item));
				mAdapter.onItemClicked(item);
			}
		}
	}

	@Override
	public int getItemPosition() {
		// Uses the ListView selection, which is -1 (INVALID_POSITION) when nothing is selected.
		return super.getSelectedItemPosition();
	}

}
