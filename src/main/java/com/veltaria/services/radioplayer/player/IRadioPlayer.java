package com.veltaria.services.radioplayer.player;

import com.veltaria.services.radioplayer.FormatNotSupportedException;
import com.veltaria.services.radioplayer.IRadioPlayerListener;

/**
 * A stream player; it reports to its listener through the callbacks it shares with it.
 */
public interface IRadioPlayer extends IRadioPlayerListener {
    /**
     * For PlayService, setUrl then play; play is skipped once setUrl has reported onPlayerError.
     */
    void play();

    void stop();

    void destroy();

    void setUrl(String url) throws FormatNotSupportedException;

    boolean isPlaying();

    boolean isLoading();

    void setListener(IRadioPlayerListener listener);
}
