/*
 * Backs a list for choosing which bookmark group a widget shows, built from the cached bookmark
 * and group data. updateAvailableItems filters and labels the groups, sorts them by label and
 * splits news groups from sports-score groups with separator rows; onChanged reruns it before
 * notifying observers. getView draws separators, group rows with a 30dp icon, and the loading
 * placeholder. When an icon bitmap isn't ready, it registers this adapter, whose onImageReady
 * posts a setThumbnail task to the handler so the row is updated once the image arrives.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetConfigureAdapter extends BaseCustomListAdapter implements Enclosure.ImageReadyListener {
	/**
	 * Returned for every position, although getViewTypeCount reports two types; getView checks a
	 * recycled view's id or class before reusing it.
	 */
	private static final int BookmarkItemViewType = 0;
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Created lazily in getView for the first icon that isn't loaded, on the thread running
	 * getView, and used by onImageReady to post updates back to that thread.
	 */
	private Handler mHandler = null;

	public WidgetConfigureAdapter(Context ctx) {
		mContext = ctx;
		updateAvailableItems();
		mLayoutInflater = LayoutInflater.from(mContext);
		// When the caches yield no groups, a single loading row is shown. Only the constructor
		// adds it; a later rebuild in onChanged does not.
		if (mItems.size() == 0)
		{				
			String label = mContext.getResources().getString(R.string.loading_headlines);
			// Placeholder row while there is no data to show
			ListActionItem actionNoData = new ListActionItem("", "", label, -1);				
			mItems.add(actionNoData);
			
		}		
	}
	public void updateAvailableItems() {
		ItemsDataCache mCache = ItemsDataCache.getInstance();
		GroupDataCache gCache = GroupDataCache.getInstance();
		List<Object> newsItems = new ArrayList<Object>();
		List<Object> scoreItems = new ArrayList<Object>();
    	Bookmark bmark = null;
    	
    	List<BookmarkItem> bItems = mCache.getAllBookmarkItems();
    	for(BookmarkItem bItem : bItems) {
    		bmark = gCache.getBookmarkById(bItem.Id);
    		// Skips groups missing from the cache, groups without feeds, and those for which
    		// isSaved, isStore, noLimit, isSportsTeams, isFootballContent or isUpgrade holds.
    		if (bmark == null || bmark.getFeedCount() <= 0 || bmark.isSaved() || bmark.isStore() || bmark.noLimit() || bmark.isSportsTeams() || bmark.isFootballContent() || bmark.isUpgrade())
    			continue;
    		String parentId = bmark.getParentId();
    		String label = bmark.Label;
    		// Groups whose parent isn't G000 get the parent's label prefixed, e.g. parent "Sports"
    		// and group "Local" become "Sports - Local"; an unknown parent leaves the label
    		// unchanged.
    		if (!parentId.equals("G000"))
    		{
    			Bookmark bParent = gCache.getBookmarkById(parentId);
    			if (bParent != null)
    				label = bParent.Label + " - " + label;
    		}
    		GroupListItem item = new GroupListItem(bmark.Id, label);
			Enclosure enclosure = bmark.getFolderIcon(true);
			item.setImageEnclosure(enclosure);
    		
    		if (bmark.isSportsScore())
    			scoreItems.add(item);
    		else    			
    			newsItems.add(item);
    	}
		Collections.sort(newsItems, new GroupComparator());
    	Collections.sort(scoreItems, new GroupComparator());
    	mItems.clear();    	
    	
    	// Now add to mItems with separators
    	if (!scoreItems.isEmpty())
    		mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_news)));
    	
    	mItems.addAll(newsItems);
    	
    	if (!scoreItems.isEmpty())
    	{
	    	mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_scores)));
	    	mItems.addAll(scoreItems);
    	}	    	

	}
	
	/**
	 * Returns the position of the group row with this id, or 0 when no row matches; separators and
	 * the placeholder are passed over.
	 */
	public int getItemPosition(String groupId)
    {  
		Object item;
        for (int i = 0; i < getCount(); i++) {
        	item = getItem(i);
        	if (item instanceof GroupListItem) {
        		if (groupId.equals(((GroupListItem)item).getId()))
        			return i;      
        	}       	
        }
        return 0;
    }


	public int getItemViewType(int position) {
		return BookmarkItemViewType; 		
    }	
    
	public int getViewTypeCount() {
		return 2;
    }	
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        View newView = null;
        if (item instanceof GroupSeparator)
        {                   	
        	GroupSeparator sItem = (GroupSeparator)item;
        	// A recycled view is reused only if its id matches this row's layout, which stands in
        	// for view types here.
        	if (convertView != null && convertView.getId() == R.id.group_separator)
        		newView = convertView;
        	else
        	{
        		LayoutInflater layout = LayoutInflater.from(mContext);
                newView = layout.inflate(R.layout.group_separator, null);
        	}        	
        	TextView tv = (TextView)newView.findViewById(R.id.group_label);
        	tv.setText(sItem.Label);
        }
        else if (item instanceof GroupListItem)
        {
        	GroupListItem gItem = (GroupListItem)item;
        	if (convertView != null && convertView.getId() == R.id.browse_group)
        		newView = convertView;
        	else
        		newView = mLayoutInflater.inflate(R.layout.group_list_item, null);
        	
        	// Use transparency
    		Drawable bkDrawable = newView.getBackground(); 
    		if (bkDrawable != null)
    		{
    			// Alpha 220 of 255 leaves the row background about 86% opaque.
    			int opacity = 220;
    			bkDrawable.setAlpha(opacity);
    		}		                	          	
        	TextView tView = (TextView)newView.findViewById(R.id.group_title);
        	tView.setMaxLines(1);
        	tView.setText(gItem.getLabel());
        	ImageView imageView = (ImageView)newView.findViewById(R.id.group_image);
			imageView.setTag(gItem.getId());
			Enclosure imageEnclosure = gItem.getImageEnclosure();
			View imageLayout = newView.findViewById(R.id.group_image_layout);
        	if (imageEnclosure != null)
            {        		        		
        		// 30dp converted to pixels is set as the icon size before the bitmap is requested.
        		int pixels = Utils.getPixels(mContext, 30);
        		imageEnclosure.setImageSize(pixels, pixels);
        		Bitmap bitmap = imageEnclosure.getBitmap();
				if(bitmap != null) {
					imageLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(bitmap);											
							
				}
				else {
					// Asychronous task, will be updated when image is available
					if (mHandler == null)
						mHandler = new Handler();
	            	// The enclosure keeps the image view, tagged with the group id, so
	            	// setThumbnail can find it later; the image layout stays hidden until then.
	            	imageEnclosure.setImageReadyListener(this, imageView);
	            	imageLayout.setVisibility(View.GONE); 
	    		}	        		        		        	
        		
            }
        	else if (gItem.getIconResourceId() != 0)
        	{
        		imageView.setImageResource(gItem.getIconResourceId());
        		imageLayout.setVisibility(View.VISIBLE);
        	}
        	else
        		imageLayout.setVisibility(View.GONE);        		        	
        }
        else if (item instanceof ListActionItem)
        {
        	ListActionItem aItem = (ListActionItem)item;
        	// Any recycled TextView is reused for the placeholder row; otherwise a new one is
        	// built with 20sp centred text and a 58dp height.
        	if (convertView != null && convertView instanceof TextView )
        		newView = convertView;
        	else
        	{
        		newView = new TextView(mContext);
        		((TextView)newView).setTextSize(20);
        		((TextView)newView).setHeight(Utils.getPixels(mContext, 58));
        		((TextView)newView).setGravity(Gravity.CENTER);
        		int color = mContext.getResources().getColor(R.color.color_window_text);
        		((TextView)newView).setTextColor(color);
        	}
        	
        	((TextView)newView).setText(aItem.Label);
        }        
        return newView;
    }	

	class GroupComparator implements Comparator<Object> {		 
	    public int compare(Object object1, Object object2) {
	    	// Casts both sides to GroupListItem, so only lists of group rows may be sorted with
	    	// it. String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
	    	GroupListItem g1 = (GroupListItem)object1;
	    	GroupListItem g2 = (GroupListItem)object2;
	        return  g1.getLabel().compareTo(g2.getLabel());
	    }
	}		  

	@Override
	public void onChanged() {
		// Rebuilds the rows from the caches before telling observers, so they read the new list.
		updateAvailableItems();
		if (observers != null) {
			final int size = observers.size();
			for (int i = 0; i < size; i++) {
				observers.get(i).onChanged();
			}
		}
	}	
	
	@Override
	public void onImageReady(Enclosure item) {
		// Called when an enclosure's image has loaded; the update is posted to mHandler, which
		// getView creates before it registers this listener.
		mHandler.post(new setThumbnail(item));
	}
	@Override
	public void onImageError(Enclosure item, int errorcode) {
		
	}	


	/**
	 * Runnable that shows a loaded icon in the image view stored on the enclosure.
	 */
	class setThumbnail implements Runnable {
		Enclosure mEnclosure = null;
		setThumbnail(Enclosure item) {
			mEnclosure = item;
		}
		
		public void run() {
			if (mEnclosure != null) {								
				ImageView imageView = (ImageView)mEnclosure.getView();
				if (imageView != null)
				{
					// Only update the view if it still shows the item the image belongs to
					if (((String)imageView.getTag()).equals(mEnclosure.getItemId()))
					{
						Bitmap bitmap = mEnclosure.getBitmap();
						if (bitmap != null)
						{							
							// Reveals the image view's parent layout, which getView hid while the
							// image was loading.
							View v = (View)imageView.getParent();
							v.setVisibility(View.VISIBLE);
							imageView.setImageBitmap(bitmap);
								
						}
					}
				}
			}
		}
	}
}
