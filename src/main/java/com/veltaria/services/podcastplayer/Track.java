/*
 * Every field is final and set at construction. Nothing is checked, so null URLs or texts pass
 * straight through to whoever reads the track.
 */
package com.veltaria.services.podcastplayer;

/**
 * The episode set from JavaScript; initialTime is in seconds.
 */
public class Track {
    public final int id;
    public final String audioUrl;
    public final String title;
    public final String subtitle;
    public final String artworkUrl;
    public final int initialTime;

    public Track(int id, String audioUrl, String title, String subtitle, String artworkUrl, int initialTime) {
        this.id = id;
        this.audioUrl = audioUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUrl = artworkUrl;
        this.initialTime = initialTime;
    }
}
