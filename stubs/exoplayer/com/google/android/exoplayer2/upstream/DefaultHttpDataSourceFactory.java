/* Stand-in for ExoPlayer 2, which is not served in the version the services call (see README). */
package com.google.android.exoplayer2.upstream;

/**
 * Only stores the agent; ExoPlayer's factory also creates HTTP data sources.
 */
public class DefaultHttpDataSourceFactory {
    public final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }
}
