/*
 * Runs the about screen: it shows the version, account, device and distribution details, and lets
 * a long press toggle the diagnostics mode. onCreate wires the content-license and terms buttons
 * from the settings, sets the long press on the splash view to open dialog 107, and then calls
 * updateUsageButtonState and updateText. Both methods read the diagnostics state each time they
 * run. The Yes handler in dialog 107 flips that state and calls both methods again, so the screen
 * matches the new state without being recreated. Channel 6 of Diagnostics controls the extra usage
 * button and the usage line, while the general flag controls the long property, behavior and theme
 * listing.
 */
package com.calvetro.mpp.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ThemeCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class About extends BaseActivityController 
{		// GenericActivity Specific Stuff

	@Override
	public void onCreate(final BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		// When the feature is off, both buttons are hidden. When it is on, each button is checked
		// on its own: a button whose link is empty is hidden and gets no listener, so it can never
		// open a web dialog with an empty URL.
		if (AppSettings.getInstance().getTermsConditionsAboutEnabled())
		{
			Button btn;
			btn = (Button) activity.findViewById(R.id.content_btn);
			if (Configuration.getContentLiscenseLink().length() == 0)
				btn.setVisibility(View.GONE);			
			else
				btn.setOnClickListener(mOnClickContent);
			btn = (Button) activity.findViewById(R.id.terms_btn);		
			if (AppSettings.getInstance().getTermsConditionsLink().length() == 0)
				btn.setVisibility(View.GONE);			
			else
				btn.setOnClickListener(mOnClickTerms);
			// termstext is made visible only in this branch; otherwise it keeps whatever
			// visibility the layout gives it.
			activity.findViewById(R.id.termstext).setVisibility(View.VISIBLE);
		}
		else
		{
			activity.findViewById(R.id.content_btn).setVisibility(View.GONE);
			activity.findViewById(R.id.terms_btn).setVisibility(View.GONE);
		}
		
		// The long press on the splash view is the only way this screen opens dialog 107.
		activity.findViewById(R.id.splash).setOnLongClickListener(mOnLongClick);
		updateUsageButtonState();
		updateText();
	}
	
    /**
     * Returning true consumes the long press, so no ordinary click is also delivered to the splash
     * view.
     */
    View.OnLongClickListener mOnLongClick = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v) 
        {						        	
        	getActivity().showDialog(107);
        	return true;
        }    	
    };
    
    /**
     * Both listeners launch GenericDialog hosting the Web controller, which is named by its fully
     * qualified class name as a string. They differ only in the title resource and in where the
     * URL is read from.
     */
    View.OnClickListener mOnClickContent = new View.OnClickListener()
    {
		@Override
		public void onClick(View arg0)
		{
			Intent  intent = new Intent(getContext(), GenericDialog.class);
			intent.putExtra("ACTIVITYCONTROLLER" , "com.calvetro.mpp.controller.activity.Web");	
			intent.putExtra("LAYOUT_ID" ,R.layout.webview_dialog);
			intent.putExtra("DialogTitleId", R.string.content_licenses);
			intent.putExtra("WebViewUrl",Configuration.getContentLiscenseLink());
			getActivity().startActivity(intent);		
		}       	
    };
    View.OnClickListener mOnClickTerms = new View.OnClickListener()
    {
		@Override
		public void onClick(View arg0)
		{
			Intent  intent = new Intent(getContext(), GenericDialog.class);
			intent.putExtra("ACTIVITYCONTROLLER" , "com.calvetro.mpp.controller.activity.Web");	
			intent.putExtra("LAYOUT_ID" ,R.layout.webview_dialog);
			intent.putExtra("DialogTitleId", R.string.terms_conditions);
			intent.putExtra("WebViewUrl",AppSettings.getInstance().getTermsConditionsLink());
			getActivity().startActivity(intent);		
		}       	
    };

	View.OnClickListener mOnClickUsage = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{				
			Utils.SendUsage(getContext());
		}
	};
	
	/**
	 * Scans button_bar for a child tagged "DATA", which is the usage button this method adds, so
	 * that repeated calls never add a second copy. After the break, btn still points at that
	 * tagged child, and the removal branch below relies on this.
	 */
	private void updateUsageButtonState()
	{
        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.button_bar);
        View btn = null;
        boolean bUsageButtonExists = false;
        int num = layout.getChildCount();
        for (int i=0; i<num; i++)
		{
        	btn = layout.getChildAt(i);
        	Object o = btn.getTag();
        	if (o != null && o.equals("DATA"))
        	{
        		bUsageButtonExists = true;
        		break;
        	}
		}
        if (Diagnostics.getInstance().isEnabled(6))
        {
        	if (!bUsageButtonExists)
        	{
                Button usageBtn = new Button(getContext());
                // A width of 0 with weight 1 makes the new button share the bar's width with the
                // other weighted children instead of taking its natural width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                layout.addView(usageBtn, params);                               
                usageBtn.setOnClickListener(mOnClickUsage);
                usageBtn.setText("Data Usage");
                // The tag is what the scan above looks for on later calls.
                usageBtn.setTag("DATA");
        	}
        }
        else
        {
        	// Reaching this with bUsageButtonExists true means the loop broke on the tagged child,
        	// so btn is exactly the view to remove.
        	if (bUsageButtonExists)
        		layout.removeView(btn);
        }
	}
	/**
	 * Rebuilds the info text and the aboutList rows from scratch. The list is cleared first so
	 * that calling this again after a diagnostics toggle does not duplicate rows.
	 */
	private void updateText()
    {
		String envir = Configuration.getEnvironment();
    	
    	StringBuilder info = new StringBuilder();
    	((LinearLayout)getActivity().findViewById(R.id.aboutList)).removeAllViews();
    	info.append(getContext().getString(R.string.version)).append(" ").append(Configuration.getVersionName());
    	// The environment name follows the version only when it is non-empty; otherwise the line
    	// ends right after the version name.
    	if (envir.length() != 0)
    		info.append(" ").append(envir);
    	info.append("\n");
		info.append(getContext().getString(R.string.account)).append(" ").append(AppSettings.getInstance().getUser()).append("\n");
		info.append(getContext().getString(R.string.device)).append(" ").append(android.os.Build.MODEL).append("\n");
		info.append("dist").append(" ").append(AppSettings.getInstance().getDistribution()).append("\n");
    	
		if (Diagnostics.getInstance().isEnabled(6))
		{
			info.append("\n").append("Data Used since launch ").append(MppServerBase.getSessionUsage());
		}
    	
		// The no-argument isEnabled is a separate check from channel 6, so the usage line and this
		// long listing can appear independently.
		if (Diagnostics.getInstance().isEnabled())
		{
			info.append("\n");
			info.append("Branch: " + Configuration.getShortBuildLocation());
			info.append("\n");
			info.append("Android properties.xml/client.config").append("\n");		
			
			LinearLayout layout = (LinearLayout)getActivity().findViewById(R.id.aboutList);
			// The property keys are copied into a list and sorted so that the rows appear in
			// alphabetical order instead of the set's iteration order.
			Iterator<String> itr = Configuration.getPropertySet().iterator();
			ArrayList<String> sortedKeys = new ArrayList<String>();
			while (itr.hasNext()) 
			{
				sortedKeys.add(itr.next());
			}
			Collections.sort(sortedKeys);
			itr = sortedKeys.iterator();
			
			// Sort them then add them to the layout.
			while (itr.hasNext()) 
			{
				String key = itr.next();
				String keyValue = Configuration.getProperty(key);
				// Keys whose value is null or empty get no row.
				if (keyValue != null && keyValue.length()>0)
				{
					TextView keylabel = new TextView(getContext());
					keylabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
					keylabel.setText(key+"="+keyValue);
					layout.addView(keylabel);		
				}
			}

			// get the behaviors for the device
	    	String[] behaviors = AppSettings.getInstance().getBehaviorsSupported();
	    	// The "Behaviors found:" heading is added even when no behavior below has a
	    	// controller.
	    	TextView keylabel = new TextView(getContext());
	    	keylabel.setText("Behaviors found:");
	    	keylabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
			layout.addView(keylabel);					    	
	    	for (String behavior : behaviors) 
	    	{
	    		String behaviorCtrl = AppSettings.getInstance().getBehavior(getContext(), behavior);
	    		// A behavior is listed only when getBehavior returns a non-empty controller for
	    		// it.
	    		if (behaviorCtrl != null && behaviorCtrl.length() > 0)
				{
					keylabel = new TextView(getContext());
					keylabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
					keylabel.setText(behavior+"="+behaviorCtrl);
					layout.addView(keylabel);
				}			
	    	}
			keylabel = new TextView(getContext());
			keylabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
			// Text sizes build a three-level listing: this heading at 18, each theme name at 16,
			// and each theme entry at the default size with 20 pixels of left padding.
			keylabel.setTextSize(18.0f);
			keylabel.setText("Theme res_config:");
			layout.addView(keylabel);	
			
			Iterator<String> themeIterator = ThemeCache.getInstance().getPropertySet().iterator();
			while (themeIterator.hasNext())
			{
				String themeName = themeIterator.next();
				HashMap<String,String> themeSet = ThemeCache.getInstance().getTheme(themeName);
				Iterator<Map.Entry<String, String>> themeItr = themeSet.entrySet().iterator();
			
				keylabel = new TextView(getContext());
				keylabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
				keylabel.setTextSize(16.0f);
				keylabel.setText(themeName);
		    	layout.addView(keylabel);
		    	while (themeItr.hasNext()) 
		    	{
		    		Map.Entry<String, String> keyPair = themeItr.next();
			    	keylabel = new TextView(getContext());
			    	keylabel.setPadding(20,0,0,0);
			    	keylabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
			    	keylabel.setText(keyPair.getKey()+"="+keyPair.getValue());
			    	layout.addView(keylabel);
					
				}
		    	
			}
		
			
		}			
		// The accumulated text is set only at the end, after all the rows have been added to
		// aboutList.
		TextView content = (TextView) getActivity().findViewById(R.id.account_info);
		content.setText(info.toString());
		
    }
	
	/**
	 * Only id 107 builds a dialog; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog=null;
		switch (id)
		{
		case 107:
		{
			LayoutInflater factory = LayoutInflater.from(getContext());
			View textEntryView = factory.inflate(R.layout.simple_white_text, null);
			TextView tView = (TextView) textEntryView.findViewById(R.id.simple_text);
			// The prompt text is fixed when the dialog is created, based on the current
			// diagnostics state.
			if (Diagnostics.getInstance().isEnabled())
				tView.setText("Disable application diagnostics?");
			else
				tView.setText("Enable application diagnostics?");
			
			dialog = new AlertDialog.Builder(getContext())
			.setTitle("Diagnostics")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(textEntryView)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Flips the current state; for example, enabled becomes disabled. The second
					// argument is passed through as true.
					Diagnostics.getInstance().setEnabled(!Diagnostics.getInstance().isEnabled(), true);
					// Refreshes the text and the usage button so they reflect the state that was
					// just set.
					updateText();
					updateUsageButtonState();
					dialog.dismiss();
					// removeDialog drops the managed dialog the Activity keeps cached, so the next
					// showDialog(107) builds it again with the opposite prompt. The No button
					// leaves the state unchanged, so the cached prompt stays correct there.
					getActivity().removeDialog(107);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			}).create();
			break;
		}
		}
		return (dialog);
	}	

}
