/* Stand-in for ExoPlayer 2, which is not served in the version the services call (see README). */
package com.google.android.exoplayer2;

/**
 * The media could not be loaded; the cause tells why.
 */
public class ExoPlaybackException extends Exception {
    /**
     * Carries no type, unlike ExoPlayer's, which records the error's type.
     */
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
