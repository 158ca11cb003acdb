/*
 * Events PlayService broadcasts: four playback states and two metadata outcomes.
 */
package com.veltaria.services.radioplayer;

public enum RadioPlayerEvent {
    PLAYING,
    STOPPED,
    LOADING,
    ERROR,
    METADATA_UPDATE,
    METADATA_ERROR
}
