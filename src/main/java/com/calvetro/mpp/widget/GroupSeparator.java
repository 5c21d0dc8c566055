/*
 * Holds only the header's text, set once when the separator is built.
 */
package com.calvetro.mpp.widget;

/**
 * A header row between groups of list rows, such as the items of one day.
 */
public class GroupSeparator {
	public String Label;

	public GroupSeparator(String label) {
		Label = label;
	}
}
