package com.calvetro.mpp.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Enclosure;

import java.util.Date;

/**
 * The "Android" object of the app's HTML pages: what their scripts read from the app. The story
 * page (res/raw/template_article) fills its ${name} fields with getField(name).
 */
public class JavaScriptInterface {
	private final Context mContext;
	private final BaseItem mStory;

	/**
	 * For the story page of this story.
	 */
	public JavaScriptInterface(Context context, BaseItem story) {
		mContext = context;
		mStory = story;
	}

	/**
	 * For a page that shows no story (the HTML navigator passes "").
	 */
	public JavaScriptInterface(Context context, String value) {
		this(context, (BaseItem) null);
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
			if (mStory.isUndated() || mStory.getTimestampLong() == 0)
				return "";
			Date date = new Date(mStory.getTimestampLong());
			return Utils.formatDateLong(mContext, date, true) + " " + Utils.formatTime(mContext, date);
		}
		if (name.equals("imageURL")) {
			Enclosure image = mStory.getArticleImage();
			return (image != null) ? image.getUrl() : "";
		}
		return "";
	}
}
