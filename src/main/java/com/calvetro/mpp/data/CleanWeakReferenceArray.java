/*
 * Keeps weak references to its items, so the list never stops them from being garbage-collected.
 * getItems returns the items still alive and removes the cleared references as it copies. Callers
 * must hold their own strong reference to keep an item listed.
 */
package com.calvetro.mpp.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that does not keep its items alive. Items that were garbage-collected are dropped.
 */
public class CleanWeakReferenceArray<T> {
	private final ArrayList<WeakReference<T>> mItems = new ArrayList<WeakReference<T>>();
	
	public synchronized void add(T item) {
		mItems.add(new WeakReference<T>(item));
	}
	
	/**
	 * The items still alive, in the order they were added.
	 */
	public synchronized List<T> getItems() {
		ArrayList<T> result = new ArrayList<T>();
		Iterator<WeakReference<T>> itr = mItems.iterator();
		while(itr.hasNext()){
			T item = itr.next().get();
			if(item == null)
				itr.remove();
			else
				result.add(item);
		}
		return result;
	}
}
