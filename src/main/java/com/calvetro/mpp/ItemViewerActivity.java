package com.calvetro.mpp;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.ItemsDataCache;

/**
 * The story screen: the title and abstract of the item STORY_ID of the bookmark BOOKMARKID.
 */
public class ItemViewerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(12, 12, 12, 12);
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getIntent().getStringExtra("BOOKMARKID"));
		BaseItem item = (bItem != null) ? bItem.getItemById(getIntent().getStringExtra("STORY_ID")) : null;
		if (item != null) {
			setTitle(item.getTitle());
			String abstractText = item.getAbstractText();
			text.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(item.getTitle()) + "</b><br/><br/>" + (abstractText != null ? abstractText : "")));
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
