/*
 * A ListAdapter base with one view type, position ids and every row enabled. Subclasses own mItems
 * and must call onChanged after changing it, because the adapter keeps its own list of observers.
 */
package com.calvetro.mpp.widget;

import android.database.DataSetObserver;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over mItems that keeps its own observers. Subclasses fill mItems, make the rows
 * (getView) and call onChanged when the items change.
 */
public abstract class BaseCustomListAdapter implements ListAdapter {
	protected List<Object> mItems = new ArrayList<Object>();
	protected List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	/**
	 * Tells the observers (the lists showing this adapter) to show the items again.
	 */
	public void onChanged() {
		// Observers are told in the order they registered; an observer registered twice is told
		// twice.
		for (int i = 0; i < observers.size(); i++)
			observers.get(i).onChanged();
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so ids change when rows move, which is why hasStableIds returns
		// false.
		return position;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// List.remove drops only the first equal entry.
		observers.remove(observer);
	}
}
