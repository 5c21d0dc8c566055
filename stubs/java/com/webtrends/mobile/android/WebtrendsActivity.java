// Stand-in for the Webtrends analytics SDK's activity base (the SDK is not available here).
package com.webtrends.mobile.android;

import android.app.Activity;

/**
 * Sends no lifecycle events, unlike the SDK's activity base.
 */
public class WebtrendsActivity extends Activity {
}
