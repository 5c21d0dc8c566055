// Stand-in for the Google Ads SDK's ad request (the SDK is not available here).
package com.google.ads;

/**
 * Takes no keywords or test devices, unlike the SDK's AdRequest.
 */
public class AdRequest {
}
