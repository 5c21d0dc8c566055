/*
 * Lets the user edit a message prefilled with the shared title and post it to Twitter along with
 * the shared link. The "share_twitter_method" setting picks one of three routes: a signed OAuth
 * POST on a background thread, a URL template opened in a browser, or an MppTwitter server call
 * that reports back through onStartProgress and onFinishedProgress. onCreate starts a background
 * fetch that may rewrite the static link-length limits. Those limits drive both the title
 * truncation and the remaining-characters counter, which the text watcher refreshes on every edit.
 */
package com.calvetro.mpp.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.LoginActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ShareItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.server.MppTwitter;
import com.quamelix.NWFDailyNews.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Activity for posting a link to twitter with an optional message.
 */
public class Twitter extends BaseActivityController 
{
	/**
	 * Characters reserved for the link in a tweet. It starts at 21 and is replaced by the value
	 * mTwitterHelpConfig fetches; because it is static, a fetched value carries over to later
	 * instances.
	 */
	private static int TWEET_URI_LENGTH = 21;
	/**
	 * Room left for the message text, 140 - 21 = 119 by default, and recomputed whenever
	 * TWEET_URI_LENGTH changes.
	 */
	private static int MAX_TWEET_LENGTH = (140 - TWEET_URI_LENGTH);
	/**
	 * The edit box accepts up to 400 characters, more than MAX_TWEET_LENGTH, so the user can
	 * overshoot and see a negative red counter instead of being cut off silently.
	 */
	private static final int MAX_TWEET_INPUT_LENGTH = 400;
	/**
	 * The link to share, read from EXTRA_TEXT; it is appended to the message by every route.
	 */
	private String mUrl;
	private String mTitle;

	/**
	 * Fires after each edit, including the setText in onCreate, and keeps the counter and send
	 * button in step with the text.
	 */
	private TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable e) 
		{
			updateCharsRemain();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};

	/**
	 * Any method other than "oauth" or "web", null included, falls through to the MppTwitter
	 * server call.
	 */
	private View.OnClickListener sendTweetListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			EditText mTweet = (EditText)findViewById(R.id.message);
			String serviceMethod = Configuration.getProperty("share_twitter_method", "G000");
			if (serviceMethod != null && serviceMethod.equals("oauth"))
			{
				new Thread(mOAuthSubmit).start();
			}
			else if (serviceMethod != null && serviceMethod.equals("web"))
			{
				
				String webMethod = Configuration.getProperty("share_twitter_web", "G000");
				// The ${title} placeholder takes the edited message text, not the original title,
				// URL-encoded.
				webMethod = webMethod.replace("${title}", Uri.encode(mTweet.getText().toString()));
				// The link is inserted as given, not encoded, unlike the message text.
				webMethod = webMethod.replace("${url}", mUrl);
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(webMethod));
				// The browser page is kept out of the history, and this activity finishes right
				// away, so returning does not land back on the share screen.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				getActivity().startActivity(i);
				getActivity().finish();

			}
			else
			{
				// The message and link go in separately; progress comes back through
				// onStartProgress and onFinishedProgress.
				MppTwitter ps = new MppTwitter(Twitter.this, false, mTweet.getText().toString(), mUrl);
				new Thread(ps).start();
			}
		}
	};
	
	/**
	 * Sends an unsigned GET to the configuration endpoint and reads short_url_length_http. If that
	 * returns 23, the message limit becomes 140 - 23 = 117; any exception is printed and the
	 * current limits stay.
	 */
	private final Runnable mTwitterHelpConfig = new Runnable() 
	{
		@Override
		public void run() 
		{
			String configUrl = "http://api.twitter.com/1/help/configuration.json";
			OAuthRequest request = new OAuthRequest(Verb.GET, configUrl);
			try {
				Response response = request.send();
			    JSONObject jObj= new JSONObject(response.getBody());
			    TWEET_URI_LENGTH = jObj.getInt("short_url_length_http");
			    MAX_TWEET_LENGTH = (140 - TWEET_URI_LENGTH);
			} catch (Exception e) {
			    e.printStackTrace();
			} 
		}
	};

	private void getTwitterConfig()
	{
		new Thread(mTwitterHelpConfig).start();
	}	

		@Override
		public void onCreate(BaseActivity activity, Bundle savedInstanceState) 
		{
			super.onCreate(activity, savedInstanceState);
			// The fetch runs concurrently, so the truncation below uses whichever limit is set at
			// that moment.
			getTwitterConfig();
			
			EditText mTweet = (EditText)findViewById(R.id.message);
			mTweet.addTextChangedListener(mTextWatcher);
			mTweet.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_TWEET_INPUT_LENGTH) });
			findViewById(R.id.send_btn).setOnClickListener(sendTweetListener);
			mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
			// The intent must carry EXTRA_TITLE, because length() is called on it with no null
			// check.
			final int total_length = mTitle.length();
			
			// Truncate the title to leave room for the link.
			if (total_length > MAX_TWEET_LENGTH)
			{
				// Three characters are kept for the ellipsis. With the 119 limit, a 130-character
				// title becomes its first 116 characters plus "...", which is exactly 119.
				final int sLength = MAX_TWEET_LENGTH-3;
				mTitle = mTitle.substring(0, sLength) + "...";
			}
	
			mTweet.setText(mTitle);
			// Called directly as well, so the counter and button are set even if setText raised no
			// change event.
			updateCharsRemain();
		}
		
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			getActivity().getMenuInflater().inflate(R.menu.sharelogin_options_menu, menu);
			return true;
		}		
	


	    /**
	     * edit_login opens LoginActivity for the Twitter action with request code 1; every item is
	     * then also passed to the superclass.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {
	        switch (item.getItemId()) 
	        {
	            case R.id.edit_login:
	            {
	            	Intent intent = new Intent(getContext(), LoginActivity.class);
	            	intent.putExtra("action", ShareItem.TwitterAction);
	            	getActivity().startActivityForResult(intent, 1);
	            	break;
	            }
	        }
	        return super.onOptionsItemSelected(item);
	    }	

	private void updateCharsRemain()
	{
		EditText mTweet = (EditText)findViewById(R.id.message);
		// Example: 125 characters against a limit of 119 gives -6, shown in red with sending
		// disabled; exactly 0 still allows sending.
		int remain = MAX_TWEET_LENGTH - mTweet.length();
		TextView tv = (TextView)findViewById(R.id.count);
		tv.setText("" + (remain));
		if(remain >= 0)
		{
			tv.setTextColor(Color.DKGRAY);
			findViewById(R.id.send_btn).setEnabled(true);
		}
		else
		{
			tv.setTextColor(Color.RED);
			findViewById(R.id.send_btn).setEnabled(false);
		}
	}
	
	/**
	 * Posts status = message + " " + link, signed with the stored user token. On success or an
	 * HTTP failure it shows a toast and finishes the activity.
	 */
	private final Runnable mOAuthSubmit = new Runnable() 
	{
	
	    @Override
	    public void run() 
	    {
	    	try
	    	{
			  	// The app key and secret come from Configuration, and the user's token pair from
			  	// AppSettings.
			  	final String serviceKey = Configuration.getProperty("share_twitter_oauth_key", "G000");
			  	final String serviceSecret = Configuration.getProperty("share_twitter_oauth_secret", "G000");
			  	final String token = AppSettings.getInstance().getTwitterOAuthToken();
			  	final String secret = AppSettings.getInstance().getTwitterOAuthSecret(); 
		
				final String postUrl =
				    "https://api.twitter.com/1/statuses/update.xml";
	
	
			    // The service is used only to sign the request: an existing token is reused, so no
			    // authorization step runs.
			    OAuthService service = new ServiceBuilder()
			        .provider(TwitterApi.class)
			        .apiKey(serviceKey)
			        .apiSecret(serviceSecret)
			        .callback("oauth://callback.example/").build();
	
			    
			    Token accessToken = new Token(token, secret);
			    
			    OAuthRequest request = new OAuthRequest(Verb.POST, postUrl);
			    
			    EditText mTweet = (EditText)findViewById(R.id.message);
			    
			    request.addBodyParameter("status", 
			    	mTweet.getText().toString() + " " + mUrl);
			    
			    service.signRequest(accessToken, request);
			    Response response = request.send();
			    if (response.isSuccessful())
			    {
			    	((Activity)Configuration.getActivityContext()).runOnUiThread(new Runnable() 
			    	{
						@Override
						public void run() 
						{
							Toast.makeText(getContext(), getResources().getText(R.string.share_twitter_sent), Toast.LENGTH_SHORT).show();
					    	getActivity().finish();
						}
			    	});
			    }
			    else
			    {
			    	((Activity)Configuration.getActivityContext()).runOnUiThread(new Runnable() 
			    	{
						@Override
						public void run() 
						{
							Toast.makeText(getContext(), getResources().getText(R.string.share_twitter_failed), Toast.LENGTH_SHORT).show();
					    	getActivity().finish();
						}
			    	});
			    }
			}
			catch (Exception e)
			{
				// An exception is logged and shown as a failure; the activity stays open.
				Diagnostics.e("OAuthActivity", e);
				getActivity().runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(getContext(), getResources().getText(R.string.share_twitter_failed), Toast.LENGTH_SHORT).show();
					}
				});
			}
	    }
	};
	  	   	
	/**
	 * Can be called off the UI thread, so the "sending" toast is posted to it.
	 */
	@Override
	public void onStartProgress(MppServerBase ps)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getContext(), getResources().getText(R.string.share_twitter_sending), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
				// Only call id 307 is handled; other ids are ignored.
				int id = ps.getCallId();
				switch (id)
				{
					case 307 :
					{
						final String response = ps.getResponseString();
						// On error, the server's response text is shown and the activity stays
						// open for another try; on success it finishes.
						if (ps.isResponseError())
						{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
								}
							});
						}
						else
						{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									Toast.makeText(getContext(), getResources().getText(R.string.share_twitter_sent), Toast.LENGTH_SHORT).show();
									getActivity().finish();
								}
							});			
						}
					}
		   }		
		
	}

}
