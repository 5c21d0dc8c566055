/*
 * Runs text searches through ItemsDataCache and lists the matches as they arrive. A query from the
 * search intent, the search button or the text field's editor action reaches doSearchWithQuery,
 * which clears the list and registers a new ResultsHandler with requestSearch. The handler gets
 * message 0 when a search starts and 1 for each result, which ResultsAdapter appends. It gets 3
 * when the search ends, and then the title shows the count and the list is sorted newest first.
 * ResultsAdapter renders the title, or the story text around the match, with matched words wrapped
 * in link tags. onPause copies the typed text back into the intent's QUERY extra, and onDestroy
 * and onNewIntent unregister the latest handler.
 */
package com.calvetro.mpp;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.ItemsDataCache.SearchContext;
import com.calvetro.mpp.data.ItemsDataCache.SearchOffset;
import com.calvetro.mpp.data.ItemsDataCache.SearchResult;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;
import com.calvetro.mpp.widget.BaseItemsAdapter;
import com.calvetro.mpp.widget.ThumbnailImageView;
import com.quamelix.NWFDailyNews.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SearchQueryResults extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "SearchQueryResults";
	protected static final String STORYID = "StoryID";
	protected static final String ITEMSCOUNT = "ItemsCount";
	protected static final String ITEMPOSITION = "ItemPosition";
	protected static final String CATEGORYID = "CategoryID";
	private static final int MENU_SEARCH = 24;
	private static final int MENU_SAVE = 25;
	
	private ListView mListView = null;
	private ResultsAdapter mAdapter = null;
	/**
	 * Handler for the most recent search; each new search replaces it, and only the current one is
	 * removed from the cache's listeners.
	 */
	private ResultsHandler mHandler = null;
	
	public SearchQueryResults() {
		super();
		// The layout id is given in the constructor, so it is set before onCreate runs.
		this.setActivityLayoutId(R.layout.search_query_results);
	}
	
    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setTitleText(R.string.search_label);
		// Typing while no view takes the keys starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		mAdapter = new ResultsAdapter();
		mListView = (ListView) findViewById(R.id.results_list);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
        Drawable divider = getResources().getDrawable(R.drawable.divider_horizontal_bright);
        mListView.setDivider(divider);

		View searchButton = findViewById(R.id.btn_search);
		searchButton.setOnClickListener(mOnClickSearch);
		
		TextView tv = (TextView) findViewById(R.id.search_text);
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				TextView tv = (TextView) findViewById(R.id.search_text);
				// Any editor action, not just a search key, runs the query; returning true
				// consumes the event.
				doSearchWithQuery(tv.getText().toString());
				return true;
			}
		});

		Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		// Only an ACTION_SEARCH launch starts a search; any other launch shows an empty list.
		if (Intent.ACTION_SEARCH.equals(queryAction))
			doSearchWithIntent(queryIntent);
	}

    @Override
	protected void onDestroy() {
    	ItemsDataCache.getInstance().removeSearchListener(mHandler);
   		super.onDestroy();
	}

    @Override
	protected void onPause() {
		Intent queryIntent = getIntent();
		// Stores the typed text in the launching intent, so its QUERY extra holds what was in the
		// field when the activity paused.
		queryIntent.putExtra(SearchManager.QUERY, ((TextView) findViewById(R.id.search_text)).getText().toString());
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Unregisters the current handler before a new search, so results from the old search stop
		// arriving.
		ItemsDataCache.getInstance().removeSearchListener(mHandler);
		
    	final String queryAction = intent.getAction();
    	if (Intent.ACTION_SEARCH.equals(queryAction))
    		doSearchWithIntent(intent);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_SEARCH, 0, R.string.search).setAlphabeticShortcut('s');
		
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId()) {
			case MENU_SEARCH: onSearchRequested(); break;
		}
    	
		return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final SearchResult r = (SearchResult) mAdapter.getItem(position);
		ContentUtils.viewItemDetail(SearchQueryResults.this, r.mStory, mAdapter);
	}
	
	protected View.OnClickListener mOnClickSearch = new View.OnClickListener() {
		public void onClick(View v) {
			TextView tv = (TextView) findViewById(R.id.search_text);
			doSearchWithQuery(tv.getText().toString());
			
			// clear any notice of 'no matches found'
			tv = (TextView) findViewById(R.id.matches);
			tv.setText("");
		}
	};
	
	private void doSearchWithIntent(Intent queryIntent) {
		final String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
		doSearchWithQuery(queryString);
	}
	
	private void doSearchWithQuery(String query) {
		Diagnostics.d(TAG, "doSearchWithQuery " + query);
		
		// A null or empty query does nothing and leaves earlier results on screen.
		if (query != null && !query.equals("")) {
			mAdapter.clear();
			
			TextView tv = (TextView) findViewById(R.id.search_text);
			tv.setText(query);
			
			// Each search gets its own handler, which the cache calls back with the message codes
			// handled in ResultsHandler.
			mHandler = new ResultsHandler();
			ItemsDataCache.getInstance().requestSearch(mHandler, query);
		}
	}

	class ResultsAdapter extends BaseItemsAdapter {
		ResultsComparator mComparator = new ResultsComparator();
		
		public ResultsAdapter() {
			// The adapter is keyed to the id of the cache's search bookmark.
			super(ItemsDataCache.getInstance().getBookmarkForSearch().Id, null, 0);
		}
		
		public void clear() {
	    	super.clear();
	    	notifyDataSetChanged();
	    }
	    
		public void updateResults(SearchResult sResult) {
			mItems.add(sResult);
			// mNow is refreshed on each added result, so every row measures its age from the same
			// instant.
			mNow = new Date().getTime();
			notifyDataSetChanged();
		}
		
	    public void Sort() {
	    	// A list of zero or one result needs no sort and no redraw.
	    	if (mItems.size() > 1) {
				Collections.sort(mItems, mComparator);
				notifyDataSetChanged();
			}
	    }

		@Override
		public String getItemsOrder() {
			StringBuilder sbOrder = new StringBuilder();
			
			// Joins the story ids with commas in display order; for example ids 12, 7 and 30 give
			// "12,7,30", and an empty list gives "".
			for (Object item : mItems) {
				SearchResult sResult = (SearchResult) item;
	    		if (sbOrder.length() > 0)
	    			sbOrder.append(",");
	    		sbOrder.append(sResult.mStory.getId());
	    	}
			
			return sbOrder.toString();
		}
		
		@Override
		public boolean usesCustomSort() {
			return true;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
    		Context context = parent.getContext();

    		SearchResult item = (SearchResult) getItem(position);
    		View newView = null;
    		// A recycled view is reused only if its id is headline_layout; any other view is
    		// replaced by a freshly inflated row.
    		if (convertView != null && convertView.getId() == R.id.headline_layout) {
    			newView = convertView;
    		}
    		else {
    	        LayoutInflater layout = LayoutInflater.from(context);
    	        newView = layout.inflate(R.layout.search_result_item, null);
    		}
    		    		
    		// set the story title
    		BaseItem nItem = item.mStory;
    		TextView tView = (TextView) newView.findViewById(R.id.headline_title);
    		// Read stories use the regular typeface and unread ones use bold.
    		if (nItem.isStoryRead())
    			tView.setTypeface(Typeface.DEFAULT);
    		else
    			tView.setTypeface(Typeface.DEFAULT_BOLD);
    		
    		// set the story timestamp
    		tView = (TextView) newView.findViewById(R.id.headline_timestamp);
    		tView.setText(Utils.formatTimeSince(context, mNow, nItem.getTimestampLong()));
    		
    		ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    		iView.setThumbnail(ResultsAdapter.this, nItem, 0);
    		
    		// Type 0 highlights matches in the title; type 1 keeps a plain title and highlights
    		// matches in the story text shown in extra.
    		if (item.mResultType == 0) {
    			// only show the highlight text for the title
        		StringBuilder htmlText = new StringBuilder();
        		htmlText.append(nItem.getTitle());
        		// Offsets are applied from last to first, so tags inserted later in the string
        		// never shift the earlier offsets still to be used. With "red fox" and matches at
        		// 0 and 4, "<a href=>" (9 chars) goes in at 4 and "</a>" at 4 + 9 + 3 = 16, then
        		// the pair for "red" goes in at 0 and 12.
        		for (int i = item.mOffsets.size() - 1; i >= 0; i--) {
        			SearchOffset oItem = item.mOffsets.get(i);
        			String word = oItem.word;
        			int offset = oItem.offset;
        			htmlText.insert(offset, "<a href=>");
        			htmlText.insert(offset + 9 + word.length(), "</a>");
        		}
        		    		
        		tView = (TextView) newView.findViewById(R.id.headline_title);
        		tView.setText(Html.fromHtml(htmlText.toString()));
        		tView.setAutoLinkMask(Linkify.WEB_URLS);
        		tView.setLinksClickable(false);
        		// A title match needs no second line, so extra is hidden; a recycled row may have
        		// left it visible.
        		newView.findViewById(R.id.extra).setVisibility(View.GONE);
    		}
    		else if (item.mResultType == 1) {
        		// show the line containing the highlight text
        		tView = (TextView) newView.findViewById(R.id.headline_title);
        		tView.setText(nItem.getTitle());
        		
        		StringBuilder htmlText = new StringBuilder();
        		htmlText.append(nItem.getStoryText());
        		for (int i = item.mOffsets.size() - 1; i >= 0; i--) {
        			SearchOffset oItem = item.mOffsets.get(i);
        			String word = oItem.word;
        			int offset = oItem.offset;
        			htmlText.insert(offset, "<a href=>");
        			htmlText.insert(offset + 9 + word.length(), "</a>");
        		}
        		
        		String text = htmlText.toString();
        		// The first offset is a position in the original text, and tags are only inserted
        		// at or after it, so the prefix is unchanged and cutting 20 characters before it
        		// stays valid. A first match at 150 shows "..." followed by the text from 130 on;
        		// a first match at 100 or less shows the whole text.
        		if (item.mOffsets.get(0).offset > 100) {
        			text = "..." + text.substring(item.mOffsets.get(0).offset - 20);
        		}
        		
        		tView = (TextView) newView.findViewById(R.id.extra);
        		tView.setVisibility(View.VISIBLE);
        		tView.setText(Html.fromHtml(text));
        		tView.setAutoLinkMask(Linkify.WEB_URLS);
        		tView.setLinksClickable(false);
    		}
    				
    		return newView;
		}
		
		class ResultsComparator implements Comparator<Object> {
			@Override
			public int compare(Object object1, Object object2) {
				SearchResult result1 = (SearchResult) object1;
				SearchResult result2 = (SearchResult) object2;

				// Sorts newest first: a story with timestamp 2000 compares as -1 against one with
				// 1000, so it sorts ahead, and equal timestamps give 0.
				return ((result1.mStory.getTimestampLong() < result2.mStory.getTimestampLong())
						? 1
						: ((result1.mStory.getTimestampLong() > result2.mStory.getTimestampLong())
								? -1
								: 0));
			}
		}
	}

	class ResultsHandler extends Handler {
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
				// Message codes from the cache: 0 starts a search, 1 carries one SearchResult and
				// 3 carries the finished SearchContext; any other code is ignored.
				case 0:
					Diagnostics.d(TAG, "NewsItemsCache.srch_initialize");
					setTitleText(R.string.search_label);
					((TextView)findViewById(R.id.matches)).setVisibility(View.GONE);
					mAdapter.clear();
					showProgress();
					break;
					
				case 1:
					Diagnostics.d(TAG, "NewsItemsCache.srch_newresult");
					SearchResult r = (SearchResult) msg.obj;
					mAdapter.updateResults(r);
					break;
					
				case 3:
					Diagnostics.d(TAG, "NewsItemsCache.srch_complete");
					hideProgress();
					SearchContext ctx = (SearchContext) msg.obj;
					// The count comes from the SearchContext results, not from the rows in the
					// adapter.
					int size = ctx.mResults.size();
					if (size > 0) {
						setTitleText(Integer.toString(size) + " matches for '" + ctx.mQuery + "'");
						// Sorting waits until every result is in, so rows show in arrival order
						// while the search runs.
						mAdapter.Sort();
					}
					else {
						TextView tv = (TextView) findViewById(R.id.matches);
						tv.setText("No matches found for '" + ctx.mQuery + "'");
						tv.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	}
}
