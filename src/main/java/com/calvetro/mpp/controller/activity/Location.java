/*
 * Lets a calling screen obtain a location: the result starts as RESULT_CANCELED, a geolocation is
 * requested through LocationUtils when allowed, and the first onLocationChanged callback returns
 * the location as text under LOCATION_DESC with RESULT_OK and closes. When a request is not
 * allowed, the progress indicator is hidden and the cancel button becomes a close button.
 */
package com.calvetro.mpp.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.GeoLocation;
import com.calvetro.mpp.data.GeoLocationListener;
import com.calvetro.mpp.data.LocationUtils;
import com.quamelix.NWFDailyNews.R;

public class Location extends BaseActivityController implements GeoLocationListener {

    protected View.OnClickListener mOnClickCancel = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };
    
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        
        // Setting the cancelled result first means closing by button, back key or an unavailable
        // location reports cancel to the caller.
        getActivity().setResult(Activity.RESULT_CANCELED);
        
        findViewById(R.id.cancel_btn).setOnClickListener(mOnClickCancel);
        
        if (LocationUtils.canRequestLocation(getContext())) {            
            LocationUtils.requestGeoLocation(getContext(), this);
        } else {
            // INVISIBLE hides the progress indicator but keeps its layout space, so the button
            // does not move.
            findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.cancel_btn)).setText(R.string.close);
        }
    }

    @Override
    public void onLocationChanged(GeoLocation location) {
        Intent intent = new Intent();
        // The location is returned as its toString text.
        intent.putExtra("LOCATION_DESC", location.toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
