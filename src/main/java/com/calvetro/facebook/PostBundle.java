package com.calvetro.facebook;

import android.os.Bundle;

/**
 * The parameters of a post in Facebook's feed dialog.
 */
public class PostBundle {
	private final Bundle mBundle = new Bundle();

	public void setTitle(String title) {
		mBundle.putString("name", title);
	}

	/** The text under the title. */
	public void setMessage(String message) {
		mBundle.putString("description", message);
	}

	public void setLink(String url) {
		mBundle.putString("link", url);
	}

	public void setThumbImage(String url) {
		mBundle.putString("picture", url);
	}

	public Bundle getBundle() {
		return mBundle;
	}
}
