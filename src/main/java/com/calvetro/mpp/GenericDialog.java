package com.calvetro.mpp;

import android.os.Bundle;
import android.view.Window;

/**
 * GenericActivity shown as a dialog (dialog theme in the manifest). The dialog layouts carry
 * their own dialog_title, so the window has no title.
 */
public class GenericDialog extends GenericActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
