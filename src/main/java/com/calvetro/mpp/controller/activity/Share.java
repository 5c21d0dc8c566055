/*
 * Builds a list of share targets and fills the chosen target's intent with the story, app or story
 * list passed in the launching intent's extras. onCreate reads those extras, picks a mode (share
 * the app, share all, or one story) and binds a ShareAdapter to the list. A tap then does one of
 * three things: it opens the system chooser, asks the target to configure credentials, or shortens
 * the URL on a background thread before sharing. setIntent reads the shared fields mUrl, mTitle
 * and the mode flags each time it runs, so it must be called after mUrl holds its final value.
 */
package com.calvetro.mpp.controller.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.common.ISupportShare;
import com.calvetro.mpp.common.ShortenUrl;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.ShareItem;
import com.calvetro.mpp.data.ShareManager;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;
import com.calvetro.mpp.widget.BaseCustomListAdapter;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;

/**
 * The share controller manages and controls the behaviors of a share action.
 */
public class Share extends BaseActivityController implements ShortenUrl.ShortenUrlListener {
	private static final String TAG = "Share";
	
	/** Adapter for association with a displayed ListView */
	private ShareAdapter mAdapter = null;
	
	private String mTitle = "";
	private String mUrl = "";
	private String mThumbUrl = "";
	private String mAction = "";
	private String mBody = "";
	private String mBodyShort = "";
	/**
	 * Used only when logging the share event after a tap.
	 */
	private String mBookmarkId = "";
	private String mItemId = "";
	/**
	 * Mode flags set once in onCreate; setIntent reads them to choose the subject, the body and
	 * which items exist.
	 */
	private boolean mShareApp = false;
	private boolean mShareAll = false;
	/**
	 * True only when the StoryUrl extra was non-empty. It is decided before share_app replaces
	 * mUrl, so sharing the app never shortens a URL.
	 */
	private boolean haveUrl = false;
	/**
	 * The item last tapped, read again when a shortened URL arrives or an activity result returns.
	 */
	private ISupportShare mSelectedItem = null;

	/**
	 * Parallel arrays: the email body pairs element i of each, so the URL array must be at least
	 * as long as the title array.
	 */
	private String[] mTitleArray = null;
	private String[] mUrlArray = null;
	
	/* (non-Javadoc)
	 * @see com.calvetro.mpp.controller.BaseActivityController#onCreate(com.calvetro.mpp.BaseActivity, android.os.Bundle)
	 */
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		
		mAction = getIntent().getStringExtra("ShareAction");
		mTitle = getIntent().getStringExtra("StoryTitle");
		// The body and short body may stay null; setIntent tests them for null to pick fallbacks.
		mBody = getIntent().getStringExtra("StoryBody");
		mBodyShort = getIntent().getStringExtra("StoryBodyShort");
		mThumbUrl = getIntent().getStringExtra("StoryThumbUrl");
		mTitleArray = getIntent().getStringArrayExtra("StoryTitle_array");
		mUrlArray = getIntent().getStringArrayExtra("StoryUrl_array");
		
		mBookmarkId = getIntent().getStringExtra("BookmarkId");
		mItemId = getIntent().getStringExtra("ItemId");
		mUrl = getIntent().getStringExtra("StoryUrl");
		// A missing title or URL extra is taken as empty, as the share items read both.
		if (mTitle == null) {
			mTitle = "";
		}
		if (mUrl == null) {
			mUrl = "";
		}
		
		// Checked here, before the share_app branch overwrites mUrl with the app's own URL.
		if (mUrl != null && !mUrl.equals("")) {
			haveUrl = true;
		}
		
		TextView tView = (TextView) findViewById(R.id.dialog_title);
		if (mAction.equals("share_app")) {
			tView.setText(R.string.share_app);
			// The app's configured URL is what gets shared, in place of any story URL.
			mUrl = getContext().getString(R.string.share_this_app_url);
			mShareApp = true;
		} 
		else if (mAction.equals("share_all")) {
			// Share-all takes effect only when both arrays are present. Otherwise the dialog title
			// text is left unchanged and the story path is used.
			if ((mTitleArray != null) && (mUrlArray != null)) {
				tView.setText(R.string.share_all);
				mShareAll = true;
			}
		}
		else {
			tView.setText(R.string.share_this_story);
		}
		
		ListView vList = (ListView) findViewById(R.id.content);
		// The adapter's constructor calls setIntent on some items, so mUrl and the mode flags must
		// already be set.
		mAdapter = new ShareAdapter(getContext());
		vList.setAdapter(mAdapter);
		
		vList.setOnItemClickListener(myOnItemClickListener);
		
		// In share-all mode the adapter holds only the email item, at index 0. It is prepared and
		// handed straight to the system chooser, without waiting for a tap.
		if (mShareAll) {
			mSelectedItem = (ISupportShare) mAdapter.getItem(0);
			setIntent(mSelectedItem, this.getContext());
			startSystemChooser(mSelectedItem.getIntent(this.getContext()));
		}

	}  

	/**
	 * Does nothing without a URL. Otherwise it shows dialog 1 and runs ShortenUrl on a new thread,
	 * and the result comes back through onUrlReady or onUrlFailed.
	 */
	protected void trimUrl() {
		if (haveUrl) {
			Diagnostics.d(TAG, "trimUrl" + mUrl);
			getActivity().showDialog(1);
			ShortenUrl urlRequest = new ShortenUrl(mUrl);
			urlRequest.setUrlListener(this);
			Thread tUrl = new Thread(urlRequest);
			tUrl.start();
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// The id is ignored: every dialog id gets the same cancelable, indeterminate progress
		// dialog.
		ProgressDialog dialog = new ProgressDialog(getContext());		
		dialog.setMessage(this.getResources().getString(R.string.share_shorten_url));            
		dialog.setIndeterminate(true);            
		dialog.setCancelable(true);            
		return dialog;                        
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result replays the tap path for an item with credentials: shorten first if the
		// item wants it and a URL exists, otherwise share directly.
		if (resultCode == Activity.RESULT_OK && mSelectedItem != null) {
			if (mSelectedItem.shortenUrl() && haveUrl) {
				trimUrl();
			}
			else {
				setIntent(mSelectedItem, this.getContext());
				startShareAction(mSelectedItem.getIntent(this.getContext()));
			}
		}
	}
	
	@Override
	public void onUrlReady(final String url) {
		// Posted to the UI thread, where the share starts and its failure toast needs a looper.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// mUrl must be replaced before setIntent runs, because the extras are built from
				// it.
				mUrl = url;

				setIntent(mSelectedItem, getContext());
						
				getActivity().dismissDialog(1);
				startShareAction(mSelectedItem.getIntent(getContext()));
			}
		});
	}
	
	@Override
	public void onUrlFailed() {
		// The share is not attempted with the long URL; only the network-unavailable toast is
		// posted to the UI thread.
		getActivity().dismissDialog(1);			
		getActivity().runOnUiThread(Utils.getNetworkUnavailableToast(this.getContext()));					 
	}
	/**
	 * Send the Intent using System picker Activity.
	 * @param intent - The Intent to send
	 */
	private void startSystemChooser(Intent intent) {
		try {
			// The screen finishes only when the chooser starts. If no activity is found, a toast
			// is shown and the list stays open.
			getActivity().startActivity(Intent.createChooser(intent, getContext().getText(R.string.share_this_story)));
			getActivity().finish();
		} catch (android.content.ActivityNotFoundException ex) {
			 Toast.makeText(getContext(), getContext().getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Start an Activity with the provided Intent.
     * @param intent - The Intent to send
     */
	private void startShareAction(Intent intent) {
		try {
			// As with the chooser, the screen finishes only after a successful start.
			getActivity().startActivity(intent);
			getActivity().finish();
		} catch (android.content.ActivityNotFoundException ex) {
			 Toast.makeText(getContext(), getContext().getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
		}
	}
    
	/**
	 * Add any provided Intent Extras to the item's Intent.
	 * @param item - The share item whose Intent receives the Extras
	 * @param ctx - A Context to write and additional data needed (like strings)
	 */
	private void setIntent(ISupportShare item, Context ctx) {
		
		// The subject goes by precedence: the app subject, then the share-all subject, then the
		// story title.
		String Title;	
		
		if (mShareApp) {
			Title = ctx.getString(R.string.share_this_app_email_subj);
		}
		else {
			if (mShareAll) {
				Title = ctx.getString(R.string.share_all_email_subj);
			}
			else {
				Title = mTitle;
			}				
		}
		
		// Extras are put on the intent returned here. Callers call getIntent again afterwards to
		// launch it.
		Intent intent = item.getIntent(ctx);

		if (intent != null) {
			
			// A local name/value pair, so each case only gathers extras and one loop after the
			// switch applies them.
			class Extra {
				public String name;
				public String value;
				
				public Extra(String name, String value) {
					this.name = name;
					this.value = value;
				}
			}
			
			ArrayList<Extra> extras = new ArrayList<Extra>();
			
			switch (item.getAction()) {		
				case ShareItem.SMSAction: {	// send to a phone
					if (mBodyShort != null) {
						String smsBody = mBodyShort;
						// 157 characters is the budget for body plus URL. With a 20-character URL
						// the limit is 137: a 100-character short body becomes 100 + 3 + 20 = 123
						// characters, while a 140-character one is sent without the URL.
						if (smsBody.length() < 157 - mUrl.length()) {
							smsBody = smsBody + " - " + mUrl;
						}
						extras.add(new Extra("sms_body", smsBody));
					}
					else {
						// Without a short body, the title is cut to fit and the URL is always
						// appended. A 200-character title with a 20-character URL gives 137 + 3 +
						// 20 = 160 characters.
						int len = 157 - mUrl.length();
						String smsBody = Title.length() < len
								? Title
								: Title.substring(0, len);
						smsBody = smsBody + " - " + mUrl;
						extras.add(new Extra("sms_body", smsBody));
					}
					break;
				}

				// Tweet-style targets prefer the short body as title and carry the URL alone as
				// text.
				case ShareItem.TwitterAction:		// tweet
				case ShareItem.DeliciousAction:
				case ShareItem.TwitterWebAction:
				case ShareItem.TwitterOAuthAction:
					if (mBodyShort != null) {
						extras.add(new Extra(Intent.EXTRA_TITLE, mBodyShort));
					}
					else {
						extras.add(new Extra(Intent.EXTRA_TITLE, Title));
					}
					extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
					break;

				// The thumbnail URL is always added; the full body becomes the subject only when
				// present.
				case ShareItem.FaceBookAction:		// facebook
				case ShareItem.FaceBookOAuthAction:
					extras.add(new Extra("EXTRA_THUMB", mThumbUrl));
					if (mBody != null) {
						extras.add(new Extra(Intent.EXTRA_SUBJECT, mBody));
					}
					extras.add(new Extra(Intent.EXTRA_TITLE, Title));
					extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
					break;
	
				// The system chooser gets the title and URL joined by a space as text.
				case ShareItem.SystemAction:
					extras.add(new Extra(Intent.EXTRA_TEXT, Title + " " + mUrl)); 	
					extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
					extras.add(new Extra(Intent.EXTRA_TITLE, Title));
					break;

				case ShareItem.WebAction:	// web service
					// The item's URL template; when it is null, no extras are added for this item.
					String serviceUrl = item.getWebAction();
					if (serviceUrl != null) {
						// The template placeholders take the story title, not Title, so the app
						// and share-all subjects never appear in a web-service URL. The title
						// goes in URL-encoded.
						serviceUrl = serviceUrl.replace("${title}", Uri.encode(mTitle));
						// Unlike the title, the URL is inserted without encoding.
						serviceUrl = serviceUrl.replace("${url}", mUrl);
						extras.add(new Extra("WebViewUrl", serviceUrl));
					}
					break;
					
				// Email and any action not listed above share this branch.
				case ShareItem.EmailAction: 	// SendTo email
				default:
					int shareTag;
					String emailTagLine;
					if (mShareApp) {
						shareTag = R.string.share_this_app_email_tagline;
					}
					else {
						shareTag = R.string.share_this_story_email_tagline;
					}
					
					emailTagLine = ctx.getString(shareTag);
					
					// Sharing the app sends only the tagline as body.
					if (mShareApp) {
						extras.add(new Extra(Intent.EXTRA_TEXT, emailTagLine));
					}
					else {
						String NEW_LINE = System.getProperty("line.separator");
						StringBuilder body = new StringBuilder();
						
						extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));

						// A full story body replaces both the prefix and the title/URL lines.
						if (mBody != null) {
							body.append(mBody);
						}
						else {
							body.append(ctx.getString(R.string.share_this_story_prefix)).append(NEW_LINE).append(NEW_LINE);
							if (mShareAll) {
								// Each title/URL pair is followed by a blank line.
								for (int i=0; i<mTitleArray.length; i++ ) {									 
									body.append(mTitleArray[i]).append(NEW_LINE).append(mUrlArray[i]).append(NEW_LINE).append(NEW_LINE);
								}
							}
							else {
								body.append(Title).append(NEW_LINE).append(NEW_LINE).append(mUrl);
							}
						}
						// The tagline closes every story or share-all email body.
						body.append(NEW_LINE).append(NEW_LINE).append(emailTagLine);
						extras.add(new Extra(Intent.EXTRA_TEXT, body.toString()));
					}
	
					// This reads the intent before this call's extras are applied, so it sees only
					// a subject set earlier. For app shares it is the only subject added; for
					// story shares it adds the same Title again.
					if (intent.getStringExtra(Intent.EXTRA_SUBJECT) == null) {
						extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
					}
					break;

			}
			
			// putExtra overwrites values of the same name, so later entries win and repeated calls
			// refresh the extras.
			for (Extra extra : extras) {
				intent.putExtra(extra.name, extra.value);
			}
		}
	}
	
    AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	mSelectedItem = (ISupportShare) mAdapter.getItem(position);
        	if (mSelectedItem != null) {
        		// The system chooser skips both the credential check and URL shortening.
        		if (mSelectedItem.getAction() == ShareItem.SystemAction) {
        			setIntent(mSelectedItem, Share.this.getContext());
        			startSystemChooser(mSelectedItem.getIntent(Share.this.getContext()));
        		}
        		else {
            		if (mSelectedItem.credentialsSet()) {
        	        	if (mSelectedItem.shortenUrl() && haveUrl) {
        	    			trimUrl();
        	    		}
        	    		else {
        	    			setIntent(mSelectedItem, Share.this.getContext());
        	    			startShareAction(mSelectedItem.getIntent(Share.this.getContext()));
        	    		}
            		}
            		else {
            			// Without credentials nothing is shared yet; onActivityResult resumes with
            			// mSelectedItem.
            			mSelectedItem.configureCredentials(Share.this.getActivity());
            		}
        		}
	        	// Logged for every non-null selection, including ones still waiting on
	        	// credentials.
	        	EventLog.trackEvent(mAction, mBookmarkId, mItemId, mSelectedItem.getLabel());        		
        	}
        	else {
                // A null item closes the screen.
                Share.this.getActivity().finish();
        	}
    	}
    };
	
	/**
	 * Builds its items once, in the constructor, into the base class's mItems, and loads icons for
	 * configured web services.
	 */
	class ShareAdapter extends BaseCustomListAdapter implements Enclosure.ImageReadyListener {
		private final Context mContext;

		/**
		 * Constructor
		 * @param ctx
		 */
		public ShareAdapter(Context ctx) {
			mContext = ctx;
			  
			updateAvailableItems();
		}
		
		private void updateAvailableItems() {
			ShareItem item;
			
			// List order: configured services, email, messaging, share-manager items, then the
			// system chooser, which is gated on the email setting.
			if (!mShareAll) {
				String serviceKey = Configuration.getProperty("share_services", "G000");
				// Comma-separated service keys. Each key's name, icon, method and web properties
				// are read with the same default argument.
				String[] services = serviceKey.split(",");
				for (String socialService : services) {
					String shareName = Configuration.getProperty("share_" + socialService + "_name", "G000");
					String shareIcon = Configuration.getProperty("share_" + socialService + "_icon", "G000");
					String shareMethod = Configuration.getProperty("share_" + socialService + "_method", "G000");
					String shareActionUrl = Configuration.getProperty("share_" + socialService + "_web", "G000");
					if (shareMethod.equals("web")) {
						Enclosure serviceImageEnclosure = new Enclosure("image/", shareIcon, "", "", "G000");
						// This looks up app_icon in the activity's layout, not in a list row.
						ImageView socialServiceIcon = (ImageView) Share.this.findViewById(R.id.app_icon);
						Bitmap headerImage = serviceImageEnclosure.getBitmap();
						if (headerImage == null) {
							serviceImageEnclosure.setImageReadyListener(this, socialServiceIcon);
						}
						else if (socialServiceIcon != null) {
							socialServiceIcon.setImageBitmap(headerImage);
						}
						
						item = new ShareItem(serviceImageEnclosure, shareActionUrl, shareIcon, shareName, ShareItem.WebAction, false);
						// Web and Facebook items get their extras at build time, from mUrl as it
						// is then.
						Share.this.setIntent(item, mContext);
						mItems.add(item);
					}
					else if (shareName.equals(mContext.getText(R.string.share_facebook).toString())) {
						item = new ShareItem(R.drawable.facebook, mContext.getText(R.string.share_facebook).toString(), ShareItem.FaceBookAction, false);
						Share.this.setIntent(item, mContext);
						mItems.add(item);
					}
					else if (shareName.equals(mContext.getText(R.string.share_twitter).toString())) {
						item = new ShareItem(R.drawable.twitter, mContext.getText(R.string.share_twitter).toString(), ShareItem.TwitterAction, false);
						mItems.add(item);
					}								
				}

				if (AppSettings.emailEnabled()) {
					item = new ShareItem(R.drawable.mail, mContext.getText(R.string.share_email).toString(), ShareItem.EmailAction, false);
					mItems.add(item);
				}
					
				if (AppSettings.messagingEnabled()) {
					PackageManager pm = Share.this.getContext().getPackageManager();
					if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						// Application can use the Messaging features
						item = new ShareItem(R.drawable.messages, mContext.getText(R.string.share_mms).toString(), ShareItem.SMSAction, !mShareApp);
						mItems.add(item);
					}
				}
				
				// Share-manager items are appended in index order.
				int count = ShareManager.getInstance().getShareItemsCount();
				
				for (int i = 0; i < count; i++) {
					mItems.add(ShareManager.getInstance().getShareItemByIndex(i));
				}
				
				if (AppSettings.emailEnabled()) {
					item = new ShareItem(R.drawable.other, mContext.getText(R.string.share_other).toString(), ShareItem.SystemAction, false);
					mItems.add(item);
				}	
			}
			else {
				// Share-all offers email alone, which onCreate then opens directly.
				item = new ShareItem(R.drawable.mail, mContext.getText(R.string.share_email).toString(), ShareItem.EmailAction, false);
				mItems.add(item);				
			}
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ISupportShare item = (ISupportShare) getItem(position);
			View newView;
			
		    // Reuses the recycled row when the list supplies one.
		    if (convertView != null) {
		    	newView = convertView;
		      } else {
		    	newView = LayoutInflater.from(mContext).inflate(R.layout.share_item, null);
		      }
			
			// Set the application image
			ImageView iv = (ImageView)newView.findViewById(R.id.app_icon);
			// Icon sources are applied in order resource, drawable, bitmap. Each non-null later
			// one overwrites the earlier, so a bitmap wins.
			if (item.getIconResourceId() > 0) {
				iv.setImageResource(item.getIconResourceId());
			}
			Drawable d = item.getIconDrawable();
			if (d != null) {
				iv.setImageDrawable(d);
			}
			Bitmap b = item.getIconBitmap();
			if (b != null) {
				iv.setImageBitmap(b);
			}
	
			// Set the application name in the simple TextView
			TextView tv = (TextView)newView.findViewById(R.id.app_title);
			tv.setText(item.getLabel());
	
			return newView;
		}
		
		@Override
		public void onImageReady(Enclosure item) {
			// Posted through the activity's handler so the view update runs on that handler's
			// thread.
			Share.this.mHandler.post(new setThumbnail(item));
		}
	    
	    /**
	     * A failed icon load is ignored; the row keeps whatever image it has.
	     */
	    @Override
		public void onImageError(Enclosure item, int errorcode) {
		}	    
	    
	    class setThumbnail implements Runnable {
	    	Enclosure mEnclosure = null;
	
			setThumbnail(Enclosure item) {
			    mEnclosure = item;
			}
	
		    public void run() {
		        // With a bound view the bitmap is set directly. Otherwise the list is redrawn so
		        // getView picks up the item's bitmap.
		        if (mEnclosure != null) {
		        	ImageView imageView = (ImageView) mEnclosure.getView();
		        	if (imageView != null) {
		        		Bitmap bitmap = mEnclosure.getBitmap();
					    if (bitmap != null) {
					    	imageView.setImageBitmap(bitmap);
					    }						
		        	}
		        	else {
						ListView vList = (ListView) Share.this.findViewById(R.id.content);
		        		vList.invalidateViews();
		        	}
		        }
		    }
	    }
	}
}
