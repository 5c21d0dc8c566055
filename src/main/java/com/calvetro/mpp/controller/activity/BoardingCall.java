/*
 * Drives a screen that starts and stops a boarding-call run held by the shared ItemsDataCache
 * singleton and shows its progress. The controller hands one handler to the cache when started and
 * removes it when stopped, and the cache reports back through Message objects: the what code picks
 * the UI update and obj carries a BoardingCallState. The action button toggles between start and
 * stop, with bcRunning deciding which way the next tap goes. Messages 5 to 7 also set that flag
 * and the label, and they are what enable the button.
 */
package com.calvetro.mpp.controller.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.ItemsDataCache;
import com.quamelix.NWFDailyNews.R;

public class BoardingCall extends BaseActivityController {

    /**
     * The same handler instance is passed to every cache call, from the request in onStart to the
     * removal in onStop.
     */
    private final MyHandler mHandler = new MyHandler();
    private ProgressBar bar = null;   
    private Button actionButton = null;
    /**
     * True while the run is taken to be active; a tap stops when true and starts when false, and
     * messages 5 to 7 overwrite it.
     */
    private boolean bcRunning = false;
    
    View.OnClickListener mOnClickHide = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };
    
    
    View.OnClickListener mOnClickAction = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {

            // Stopping resets the label and flag at once, without waiting for a reply message.
            if(bcRunning){ // stop 
                ItemsDataCache.getInstance().stopBoardingCall( mHandler);

                actionButton.setText(R.string.start_action);
                bcRunning = false;
            }
            else { // start
                // The flag is raised before the cache is asked to start, and the label switches to
                // stop right after the call.
                bcRunning = true;
                ItemsDataCache.getInstance().startBoardingCall(mHandler);
                actionButton.setText(R.string.stop_action);
            }            
        }
    };
    
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        
        findViewById(R.id.hide_btn).setOnClickListener(mOnClickHide);
        actionButton = (Button)findViewById(R.id.action_btn);
        actionButton.setText(R.string.start_action);
        actionButton.setOnClickListener(mOnClickAction);
        actionButton.setEnabled(false); // until request returns
        
        bar = (ProgressBar) findViewById(R.id.progress);
        // The bar starts empty; its maximum is only set when a message 0 arrives.
        bar.setProgress(0);
    }
    
    public void onStart() {
        // Runs on every start, so a screen returning to the foreground asks for the current state
        // again; the replies enable the button.
        ItemsDataCache.getInstance().requestBoardingCall(mHandler);
        super.onStart();
    }
    
    public void onStop() {
    	// Unregistering here stops state messages from reaching this screen's views while it is
    	// not visible.
    	ItemsDataCache.getInstance().removeBoardingCallListener(mHandler);
    	super.onStop();
    }
    
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            // State stays null for a message without obj; cases 0, 1 and 2 read its fields.
            ItemsDataCache.BoardingCallState state = null;
            if(msg.obj != null) {
                state = (ItemsDataCache.BoardingCallState)msg.obj;
            }
            switch(msg.what) {
            // Full refresh: item label, percentage, count text, and both the bar's maximum and its
            // progress.
            case 0:
                
                TextView t = (TextView)findViewById(R.id.current_cat);
                if(state.bItem != null) {
                    t.setText(state.bItem.Label);
                }
                else {
                    // With no current item the label is cleared, unlike case 1, which leaves the
                    // old label.
                    t.setText("");
                }
                t = (TextView)findViewById(R.id.progress_number);
                int progress = 0;
                // The percentage uses integer division and is computed only for positive progress,
                // so zero shows "0%"; cur 3 of max 8 gives 300/8 = 37, shown as "37%".
                if(state.cur_progress > 0) {
                    progress = state.cur_progress*100/state.max_progress;
                }
                t.setText(progress + "%");
                
                t = (TextView)findViewById(R.id.progress_number1);
                // Raw count, for example "3/8".
                t.setText(state.cur_progress + "/" + state.max_progress);
                
                bar.setMax(state.max_progress);
                bar.setProgress(state.cur_progress);
                break;
            // Label-only update; a null item leaves the previous label in place.
            case 1:
                if (state.bItem != null) {
                    TextView currentCat = (TextView)findViewById(R.id.current_cat);
                    currentCat.setText(state.bItem.Label);
                }
                
                break;
            // Progress-only update; the bar keeps the maximum from the last message 0, and the
            // percentage is computed here without the positive check.
            case 2:
                t = (TextView)findViewById(R.id.progress_number);
                progress = state.cur_progress*100/state.max_progress;
                t.setText(progress + "%");               
                
                TextView t1 = (TextView)findViewById(R.id.progress_number1);
                t1.setText(state.cur_progress + "/" + state.max_progress);
                
                bar.setProgress(state.cur_progress);
                break;
            // Messages 3 and 4 both show the completion toast and close the screen.
            case 3:
                 Toast.makeText(getContext(), R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
                 getActivity().finish();
                 break;
            case 4:
                Toast.makeText(getContext(), R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
                getActivity().finish();
                break;
            // The cache reports a run in progress: the button becomes an enabled stop button.
            case 5:
        		bcRunning = true;
                if ( actionButton != null) {
                    actionButton.setText(R.string.stop_action);
                    actionButton.setEnabled(true);
            		bcRunning = true;
                }
            	break;
            // The cache reports no run: the button becomes an enabled start button, and the flag
            // is cleared only when the button exists.
            case 6:
            	if ( actionButton != null) {
            		actionButton.setText(R.string.start_action);
            		actionButton.setEnabled(true);
            		bcRunning = false;
            	}
            	break;
            // Network failure: the toast is shown, then the button returns to start as in case 6.
            case 7:
                Toast.makeText(getContext(), R.string.networkunavailable, Toast.LENGTH_LONG).show();
                if ( actionButton != null ) {
                    actionButton.setText(R.string.start_action);
                    actionButton.setEnabled(true);
            		bcRunning = false;
                }
                
                break;
            }
        }
    }
}
