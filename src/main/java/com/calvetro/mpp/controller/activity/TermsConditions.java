package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvetro.mpp.AccountSetup;
import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.AppSettings;
import com.quamelix.NWFDailyNews.R;

/**
 * The TermsConditions controller used to display the terms and conditions and allow the user to either accept or exit the application.
 */
public class TermsConditions extends BaseActivityController {
	private static final String DIALOGTITLEID = "DialogTitleId";
	private static final String WEBVIEWURL = "WebViewUrl";

	/* (non-Javadoc)
	 * @see com.calvetro.mpp.controller.BaseActivityController#onCreate(com.calvetro.mpp.BaseActivity, android.os.Bundle)
	 */
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		
		activity.findViewById(R.id.accept_btn).setOnClickListener(mOnClickAccept);
		activity.findViewById(R.id.exit_btn).setOnClickListener(mOnClickExit);

		View tcLink = activity.findViewById(R.id.tc_link);
		// With an empty link, the separator is removed from layout, while the link keeps its space
		// but is hidden and has no click listener.
		if (AppSettings.getInstance().getTermsConditionsLink().length() > 0) {
			tcLink.setOnClickListener(mOnClickTerms);
		}
		else {
			activity.findViewById(R.id.gradient_separater).setVisibility(View.GONE);
			tcLink.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Click listener for when users select the link to the terms and conditions.
	 */
	View.OnClickListener mOnClickTerms = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TermsConditions.this.getContext(), GenericDialog.class);
			intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
			intent.putExtra("LAYOUT_ID", R.layout.webview_dialog);
			intent.putExtra(DIALOGTITLEID, R.string.terms_conditions);
			// The link is passed as the WebViewUrl extra to GenericDialog, running the Web
			// controller with the webview_dialog layout.
			intent.putExtra(WEBVIEWURL, AppSettings.getInstance().getTermsConditionsLink());
			TermsConditions.this.getActivity().startActivity(intent);
		}
	};

	/**
	 * Click listener for when users select the option to accept the terms and conditions.
	 */
	View.OnClickListener mOnClickAccept = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acceptance is stored before account setup starts. This screen is then finished so
			// Back does not return to it.
			AppSettings.getInstance().setTermsConditionsAccepted();
			TermsConditions.this.getActivity().startActivity(new Intent(TermsConditions.this.getContext(), AccountSetup.class));
			TermsConditions.this.getActivity().finish();
		}
	};

	/**
	 * Click listener for when users select the option to not accept the terms and conditions.
	 */
	View.OnClickListener mOnClickExit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Declining only finishes this activity and stores nothing.
			TermsConditions.this.getActivity().finish();
		}
	};
}
