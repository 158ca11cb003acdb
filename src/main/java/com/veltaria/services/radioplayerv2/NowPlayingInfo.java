/*
 * Title, subtitle and artwork URL, fixed at construction and unchecked, so any of them may be
 * null.
 */
package com.veltaria.services.radioplayerv2;

/**
 * What the notification shows for the stream.
 */
public class NowPlayingInfo {
    public final String title;
    public final String subtitle;
    public final String artworkUrl;

    public NowPlayingInfo(String title, String subtitle, String artworkUrl) {
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUrl = artworkUrl;
    }
}
