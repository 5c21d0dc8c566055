/*
 * Each WebView page gets one instance: the story constructor serves getField, and the folder
 * constructor serves getFolders and openFolder. Scripts can call only the methods marked
 * @JavascriptInterface. These run on a WebView background thread, not the UI thread, and read
 * GroupDataCache and the story directly.
 */
package com.calvetro.mpp.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * The "Android" object of the app's HTML pages: what their scripts read from the app. The story
 * page (res/raw/template_article) fills its ${name} fields with getField(name); the HTML navigator
 * (res/raw/template_global) lists getFolders() and opens one with openFolder(id).
 */
public class JavaScriptInterface {
	private final Context mContext;
	private final BaseItem mStory;
	private final String mFolderId;

	/**
	 * For the story page of this story.
	 */
	public JavaScriptInterface(Context context, BaseItem story) {
		mContext = context;
		mStory = story;
		// With this constructor getFolders would list the top folders, because the folder id is
		// empty.
		mFolderId = "";
	}

	/**
	 * For the HTML navigator: its page lists the folders in folder folderId, "" for the top folders.
	 */
	public JavaScriptInterface(Context context, String folderId) {
		mContext = context;
		// With no story, every getField returns "".
		mStory = null;
		mFolderId = folderId;
	}

	/**
	 * The folders of the page, as a JSON array of {"id", "label"}.
	 */
	@JavascriptInterface
	public String getFolders() {
		// An empty id lists the children of "G000". JSONObject.quote escapes each id and label, so
		// quotes in a label cannot break the array: one folder gives [{"id":"A1","label":"News"}],
		// and none gives [].
		ArrayList<Bookmark> folders = GroupDataCache.getInstance().getChildBookmarks(mFolderId.length() == 0 ? "G000" : mFolderId);
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < folders.size(); i++) {
			if (i > 0)
				json.append(',');
			json.append("{\"id\":").append(JSONObject.quote(folders.get(i).Id)).append(",\"label\":").append(JSONObject.quote(folders.get(i).Label)).append('}');
		}
		return json.append(']').toString();
	}

	/**
	 * Opens the folder bookmarkId in a screen of its own.
	 */
	@JavascriptInterface
	public void openFolder(String bookmarkId) {
		// The page passes only an id, which is looked up here; viewFolder then reads the found
		// bookmark's id and navigator layout.
		ContentUtils.viewFolder(mContext, GroupDataCache.getInstance().getBookmarkById(bookmarkId));
	}

	/**
	 * A field of the story: title, updated (its date and time; "" if undated), author, content
	 * (HTML) or imageURL (the article image; "" if none). "" for any other name or without a story.
	 */
	@JavascriptInterface
	public String getField(String name) {
		if (mStory == null)
			return "";
		if (name.equals("title"))
			return mStory.getTitle();
		if (name.equals("author"))
			return mStory.getAuthor();
		if (name.equals("content"))
			return mStory.getAbstractText();
		if (name.equals("updated")) {
			// A timestamp of 0 also counts as undated, so a missing time is never shown as the
			// epoch.
			if (mStory.isUndated() || mStory.getTimestampLong() == 0)
				return "";
			Date date = new Date(mStory.getTimestampLong());
			// The long date, then the time, both formatted for this context and joined by one
			// space.
			return Utils.formatDateLong(mContext, date, true) + " " + Utils.formatTime(mContext, date);
		}
		if (name.equals("imageURL")) {
			Enclosure image = mStory.getArticleImage();
			// Without an article image the page gets "", so its image field stays empty.
			return (image != null) ? image.getUrl() : "";
		}
		return "";
	}
}
