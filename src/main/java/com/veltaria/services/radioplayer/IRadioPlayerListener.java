/*
 * Player state callbacks: loading, playing, error and stopped.
 */
package com.veltaria.services.radioplayer;

public interface IRadioPlayerListener {
    void onPlayerLoading();

    void onPlayerPlaying();

    void onPlayerError();

    void onPlayerStopped();
}
