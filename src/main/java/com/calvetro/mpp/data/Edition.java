/*
 * A plain holder for an edition value and its display name; toString shows both.
 */
package com.calvetro.mpp.data;

/**
 * One entry of the edition choice: locale is the edition value (e.g. "en-US", or a region such
 * as "us"), Label its display name.
 */
public class Edition {
	public String locale;
	public String Label;
	
	@Override
	public String toString() {
		return Label + " (" + locale + ")";
	}
}
