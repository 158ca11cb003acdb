/* Stand-in for ExoPlayer 2, which is not served in the version the services call (see README). */
package com.google.android.exoplayer2.trackselection;

/**
 * No members here, unlike ExoPlayer's class.
 */
public class DefaultTrackSelector {
}
