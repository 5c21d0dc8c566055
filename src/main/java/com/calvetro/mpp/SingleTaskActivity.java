package com.calvetro.mpp;

/**
 * GenericActivity declared with launchMode singleTask in the manifest.
 */
public class SingleTaskActivity extends GenericActivity {
}
