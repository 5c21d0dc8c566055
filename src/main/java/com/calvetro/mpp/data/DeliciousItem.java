/*
 * An immutable value holder. Every field is final and is set once by the constructor, which takes
 * the values in field order and checks none of them.
 */
package com.calvetro.mpp.data;

/**
 * A bookmark to post to Delicious (MppDelicious): the page's title and link, a longer
 * description (the form leaves it empty), tags, a note and whether it is shared (1) or
 * private (0).
 */
public class DeliciousItem {
	public final String Title;
	public final String Url;
	public final String Description;
	public final String Tags;
	public final String Notes;
	public final int Shared;

	public DeliciousItem(String title, String url, String description, String tags, String notes, int shared) {
		Title = title;
		Url = url;
		Description = description;
		Tags = tags;
		Notes = notes;
		Shared = shared;
	}
}
