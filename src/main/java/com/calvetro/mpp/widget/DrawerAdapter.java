/*
 * A drawer list adapter that mirrors the items of a NavigatorAdapter into its own list and renders
 * each one as a category row. Each row shows a label and an optional category image. onChanged
 * first re-copies the navigator's items and then notifies its own observers, so the drawer follows
 * changes in the navigator. Every item is cast to Bookmark when drawn.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

public class DrawerAdapter extends BaseCustomListAdapter {

	private Context mContext = null;
	private NavigatorAdapter mNavAdapter = null;
	LayoutInflater mLayoutInflater = null;
	private boolean bDisplayCatImg;
	/**
	 * The only view type getItemViewType ever returns.
	 */
	private final static int BookmarkItemViewType = 0;
	
	public DrawerAdapter(Context ctx, NavigatorAdapter navAdapter) {
		super();
		mContext = ctx;		
		mNavAdapter = navAdapter;
		updateAvailableItems();
		bDisplayCatImg = Configuration.categoryImagesEnabled(); 
		mLayoutInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Rebuilds mItems as a snapshot of the navigator's current items; with no navigator adapter
	 * the list stays empty.
	 */
	public void updateAvailableItems() {
		mItems.clear();
		if (mNavAdapter != null) {
			int navCount = mNavAdapter.getCount();
			for (int i = 0; i < navCount; ++i)
				mItems.add(mNavAdapter.getItem(i));
		}
	}
	
    @Override
    public int getItemViewType(int position) {
        return BookmarkItemViewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	Bookmark bItem = (Bookmark)getItem(position);
        View view;
        // A recycled view is reused only when its id is category_layout; any other view gets a
        // fresh category row.
        if (convertView != null && convertView.getId() == R.id.category_layout) {
            view = convertView;          
        } else {
            view = mLayoutInflater.inflate(R.layout.category, null);
        }
        
        TextView tView = (TextView)view.findViewById(R.id.category_title);
        tView.setText(bItem.Label);

		ImageView iView = (ImageView)view.findViewById(R.id.category_image);
		// The image flag is read once in the constructor. Without images, the row gets 5 pixels of
		// vertical padding and the image view is hidden.
		if (bDisplayCatImg)
			iView.setImageDrawable(Utils.getDrawableFromCategory(mContext, bItem.Id, false));
		else {
			view.setPadding(0, 5, 0, 5); // 5 p text padding
			iView.setVisibility(View.GONE);
		}

		return view;
	}

    @Override
    public void onChanged() {
    	// The items are refreshed before the observers are told, so they read the new contents.
    	updateAvailableItems();
    	
		if (observers != null) {
			int nCount = observers.size();
			for (int i = 0; i < nCount; ++i)
				observers.get(i).onChanged();
		}
    }
}
