/* Stand-in for ExoPlayer 2, which is not served in the version the services call (see README). */
package com.google.android.exoplayer2;

public final class C {
    /**
     * Long.MIN_VALUE here; ExoPlayer's C.TIME_UNSET is Long.MIN_VALUE + 1.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE;
    public static final int CONTENT_TYPE_MUSIC = 2;
    public static final int USAGE_MEDIA = 1;

    private C() {
    }
}
