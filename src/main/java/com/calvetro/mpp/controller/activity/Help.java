/*
 * Drives the help screen: it sets the title, loads the configured help page into the screen's web
 * view, and offers the FAQ button only when a FAQ address is configured.
 */
package com.calvetro.mpp.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.Configuration;
import com.quamelix.NWFDailyNews.R;

/**
 * Controller for the help screen (Utils.showHelp, layout help). It shows the help page in its web
 * view, and a FAQ button that opens the FAQ page there when one is set.
 */
public class Help extends BaseActivityController
{
	/**
	 * Created with the controller but used only after onCreate, when findViewById has a host; it
	 * replaces the help page in the same web view.
	 */
	View.OnClickListener mOnClickFaq = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			((WebView)findViewById(R.id.web_view)).loadUrl(Configuration.help_faq_url());
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		((TextView)findViewById(R.id.dialog_title)).setText(R.string.help);
		// With an empty FAQ address, the button keeps the visibility the layout gives it and gets
		// no listener.
		if (Configuration.help_faq_url().length() > 0)
		{
			findViewById(R.id.faq_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.faq_btn).setOnClickListener(mOnClickFaq);
		}
		WebView web = (WebView)findViewById(R.id.web_view);
		// Links of the help pages open in the view itself.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(Configuration.help_url());
	}
}
