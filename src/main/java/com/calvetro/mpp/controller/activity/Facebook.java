/*
 * Shares a story to Facebook by one of three routes chosen by the configuration property
 * share_facebook_method. With "oauth", a scribe-signed POST carrying the story URL is sent on a
 * background thread; with "web", a configured share URL is opened in another activity and this
 * screen closes. Any other value hands message, URL, title and thumbnail to MppFacebook on a new
 * thread. onCreate copies the story fields from the launching intent into the fields these routes
 * read. Results arrive as toasts posted to the UI thread, and a reported send or server reply of
 * either kind closes the screen except for MppFacebook errors.
 */
package com.calvetro.mpp.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.LoginActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ShareItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppFacebook;
import com.calvetro.mpp.server.MppServerBase;
import com.quamelix.NWFDailyNews.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.FacebookApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class Facebook extends BaseActivityController {

    private static final String TAG = "Facebook";

    /**
     * Story URL from EXTRA_TEXT; used by all three send routes.
     */
    private String mUrl;
    /**
     * Optional subject from EXTRA_SUBJECT; appended to the header and passed to MppFacebook.
     */
    private String mMsg = null;
    private String mStoryThumb;
    private String mStoryTitle;
    
    public void onCreate(BaseActivity activity,Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        findViewById(R.id.send_btn).setOnClickListener(sendListener);

        mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // The thumbnail comes from the custom extra key "EXTRA_THUMB" and is used only by the
        // MppFacebook route.
        mStoryThumb = getIntent().getStringExtra("EXTRA_THUMB");
        mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // The header is the title, then a newline and the subject when present: title "Budget
        // vote" with subject "Read this" shows "Budget vote\nRead this".
        String header = mStoryTitle;
        mMsg = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        if(mMsg != null) {
        	header = header + "\n" +mMsg;
        }

        TextView tv = (TextView)findViewById(R.id.story_title);
        tv.setText(header);
        
        TextView tv1 = (TextView)findViewById(R.id.story_url);
        tv1.setText(mUrl);

    }
    
    View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            
            // The property is compared with "oauth" and "web"; null or any other value falls
            // through to MppFacebook.
            String method = Configuration.getProperty("share_facebook_method", "G000");
            
            if (method != null && method.equals("oauth")) {
                Thread thread = new Thread(mOAuthSubmit);
                thread.start();
            } else if (method != null && method.equals("web")) {
                String url = Configuration.getProperty("share_facebook_web", "G000");
                // String.replace substitutes every literal ${url} in the configured template with
                // the story URL before it is parsed into the view intent.
                url = url.replace("${url}", mUrl);
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity out of the back stack once
                // the user leaves it.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                getActivity().startActivity(i);   
                // This screen closes right after the hand-off, so nothing reports whether the
                // share was completed.
                getActivity().finish();
            } else {                
                // This controller is passed in first; the second and third arguments are passed as
                // zeros as they stand.
                MppFacebook ps = new MppFacebook(Facebook.this, 0, 0, mMsg, mUrl, mStoryTitle, mStoryThumb);
                Thread thread = new Thread(ps);
                thread.start();
            }         
            
        }
    };
    
    /**
     * Runs on the thread started in sendListener, so the blocking network send stays off the UI
     * thread; UI work is posted back.
     */
    private final Runnable mOAuthSubmit = new Runnable() {
        @Override
        public void run() {
            try{
                String key = Configuration.getProperty(
                        "share_facebook_oauth_key", "G000");           
                String secret = Configuration.getProperty(
                        "share_facebook_oauth_secret", "G000");
                
                // The stored token and secret are read at send time, so a login changed through
                // the menu applies on the next tap.
                String token = AppSettings.getInstance().getFBOAuthToken();
                String tokenSecret = AppSettings.getInstance().getFBOAuthSecret();
    
                String postUrl = "https://graph.facebook.com/me/feed";
               
                // The service is built only to sign the request, using the configured key and
                // secret.
                final OAuthService service = new ServiceBuilder()
                        .provider(FacebookApi.class)
                        .apiKey(key)
                        .apiSecret(secret)
                        .callback("http://app-callback.example/")
                        .build();
    
                                
                // The stored token and secret are wrapped as the access token that signRequest
                // attaches to the request.
                Token at = new Token(token, tokenSecret);               
                
                OAuthRequest request = new OAuthRequest(Verb.POST, postUrl);
                
                // Only the story URL is posted as the message; title, subject and thumbnail are
                // not sent on this route.
                request.addBodyParameter("message", mUrl);
                
                service.signRequest(at, request);
             
                // send blocks until the server replies; transport failures surface as exceptions
                // handled by the catch below.
                final Response response = request.send();
                
                // Success and non-success replies both close the screen after their toast; only an
                // exception leaves it open.
                if ( response.isSuccessful() ) {
                    ((Activity) Configuration.getActivityContext()).runOnUiThread(new Runnable() {
                    
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),
                                    getResources().getText(R.string.share_facebook_sent), Toast.LENGTH_SHORT)
                                    .show();
                            getActivity().finish();
                        }
                    });
                }
                else {
                    ((Activity) Configuration.getActivityContext()).runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),
                                    getResources().getText(R.string.share_facebook_failed), Toast.LENGTH_SHORT)
                                    .show();
                            getActivity().finish();
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception is logged and shown as a failure; the screen stays open.
                Diagnostics.e("OAuthActivity", e);
                getActivity().runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                getResources().getText(R.string.share_facebook_failed), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.sharelogin_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.edit_login: 
            Intent i = new Intent(getContext(), LoginActivity.class);
            // Asks LoginActivity for the Facebook account; request code 1 is used for the result.
            i.putExtra("action", ShareItem.FaceBookAction);
            getActivity().startActivityForResult(i, 1);    
            
            break;
        }
        // Every item, edit_login included, is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishedProgress(MppServerBase ps, int completionCode) {
        // Only call id 308 is acted on; any other id is ignored.
        int id = ps.getCallId();
        switch (id) {
        case 308:
            final String response = ps.getResponseString();
            Diagnostics.d(TAG, response);
            
            // Error path: the response text is the toast and the screen stays open for another
            // try.
            if (ps.isResponseError()) {
                getActivity().runOnUiThread(new Runnable() {
            
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                    }
                });  
            } else {
    
                // Toast and finish are posted with runOnUiThread, so they run on the UI thread
                // whichever thread calls this method.
                getActivity().runOnUiThread(new Runnable() {
            
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                getResources().getText(R.string.share_facebook_sent), Toast.LENGTH_SHORT)
                                .show();
                        getActivity().finish();
                    }
                });
            }
            break;
        default:
            break;
        }        
    }

    @Override
    public void onStartProgress(MppServerBase ps) {
        // The sending toast is posted to the UI thread like the result toasts.
        getActivity().runOnUiThread(new Runnable() {
    
            @Override
            public void run() {
                Toast.makeText(getContext(), getResources().getText(R.string.share_facebook_sending),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
