package com.calvetro.mpp.util;

/**
 * Helpers that open an item's content: its story, its images, an ad's target.
 */
public class ContentUtils {
}
