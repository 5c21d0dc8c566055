/*
 * One-time screen that asks about push alerts. Both buttons share one listener, which records the
 * choice, marks the question as shown and closes the screen.
 */
package com.calvetro.mpp.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.AppSettings;
import com.quamelix.NWFDailyNews.R;

/**
 * Asks once whether to turn push alerts on. The answer and that the question was answered are
 * stored; AccountSetup, behind this screen, goes on when it resumes. Back asks again then.
 */
public class PushOptin extends BaseActivityController {

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		activity.findViewById(R.id.push_yes_btn).setOnClickListener(mOnClickAnswer);
		activity.findViewById(R.id.push_no_btn).setOnClickListener(mOnClickAnswer);
	}

	/**
	 * A field initializer, so the listener already exists when onCreate attaches it, even though
	 * it is declared below.
	 */
	View.OnClickListener mOnClickAnswer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppSettings settings = AppSettings.getInstance();
			// Yes is recognised by its view id; any other button counts as no.
			settings.setPushAlertsEnabled(v.getId() == R.id.push_yes_btn);
			// Set on either answer; leaving with Back skips both writes.
			settings.setPushOptinShown();
			getActivity().finish();
		}
	};
}
