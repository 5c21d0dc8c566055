/*
 * Collects a link, title, tags, note and a share flag from a form and submits them as a
 * DeliciousItem through MppDelicious on a new thread. The URL and title fields are prefilled from
 * the launching intent's EXTRA_TEXT and EXTRA_TITLE. Progress is reported through onStartProgress
 * and onFinishedProgress, which post their toasts to the UI thread; on success the screen closes,
 * on error the response text is shown and the form stays for another try. The options menu opens
 * LoginActivity to edit the account used.
 */
package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.LoginActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.DeliciousItem;
import com.calvetro.mpp.data.ShareItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppDelicious;
import com.calvetro.mpp.server.MppServerBase;
import com.quamelix.NWFDailyNews.R;

public class Delicious extends BaseActivityController {

    private static final String TAG = "Delicious";
    
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        findViewById(R.id.send_btn).setOnClickListener(sendListener);

        // The URL arrives as EXTRA_TEXT; when absent, the field keeps its layout default and
        // whatever it holds is what gets sent.
        String strUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        if (strUrl != null) {
            TextView tv = (TextView)findViewById(R.id.url);
            tv.setText(strUrl);
        }

        String strTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);

        if (strTitle != null) {
            TextView tv = (TextView)findViewById(R.id.story_title);
            tv.setText(strTitle);
        }        
    }
    
    View.OnClickListener sendListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
            // The checkbox becomes the integer share flag: checked is 1, unchecked is 0.
            int share = ((CheckBox)findViewById(R.id.share)).isChecked() ? 1 : 0;
            String title = ((TextView)findViewById(R.id.story_title)).getText().toString();
            // All values are read from the views at tap time, so user edits to the prefilled URL
            // and title are what is submitted.
            String url = ((TextView)findViewById(R.id.url)).getText().toString();
            String tag = ((TextView)findViewById(R.id.tag)).getText().toString();
            String note = ((TextView)findViewById(R.id.note)).getText().toString();
            
            DeliciousItem item = new DeliciousItem(title, url, "", tag, note, share);
            
            MppDelicious ps = new MppDelicious(Delicious.this, item);
            // Each tap starts a new thread, so repeated taps start separate submissions.
            Thread thread = new Thread(ps);
            thread.start();            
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
            // The action extra tells LoginActivity which sharing account to edit; request code 1
            // is used for the result.
            i.putExtra("action", ShareItem.DeliciousAction);
            getActivity().startActivityForResult(i, 1);    
            
            break; 
        }
        // Every item, edit_login included, is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFinishedProgress(MppServerBase ps, int completionCode) {
        // Only call id 309 is acted on; any other id is ignored.
        int id = ps.getCallId();
        switch (id) {
        case 309:
            
            final String response = ps.getResponseString();
            // The raw response is logged before the success or error branch is taken.
            Diagnostics.d(TAG, response);
            
            if (ps.isResponseError()) {
                // Error path: the response text itself is the toast, and the screen is not
                // finished.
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
                                getResources().getText(R.string.share_d_sent), Toast.LENGTH_SHORT)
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
        // Posted to the UI thread for the same reason as the finish callbacks.
        getActivity().runOnUiThread(new Runnable() {
    
            @Override
            public void run() {
                Toast.makeText(getContext(), getResources().getText(R.string.share_d_sending),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

}
