/*
 * Wraps an Android MediaPlayer that plays on the music stream and reports loading, playing,
 * stopped and error to one IRadioPlayerListener. play sets playWhenReady and, only while estado is
 * -1, starts asynchronous preparation and reports loading. When preparation finishes, onPrepared
 * reuses the buffering-end path, which starts playback and reports playing if playWhenReady is
 * still set. setUrl stops any running playback, resets the player onto the new source and resumes
 * if it was playing. stop and destroy return estado to -1, so the next play prepares again.
 */
package com.veltaria.services.radioplayer.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.veltaria.services.radioplayer.FormatNotSupportedException;
import com.veltaria.services.radioplayer.IRadioPlayerListener;

import java.io.IOException;

public class RadioMediaPlayer
    implements IRadioPlayer, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    private static final String TAG = "RadioMediaPlayer";

    private IRadioPlayerListener listener;

    private MediaPlayer player;
    /**
     * True between play and stop; buffering-end starts the player only while it is set.
     */
    private boolean playWhenReady;
    /**
     * estado is -1 when idle, 0 while preparing and 1 once prepared; isLoading also accepts 2.
     */
    private int estado;

    public RadioMediaPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        playWhenReady = false;
        estado = -1;
    }

    @Override
    public void play() {
        Log.i("player", "play");
        playWhenReady = true;
        prepare();
    }

    @Override
    public void stop() {
        Log.i("player", "stop");
        playWhenReady = false;
        player.stop();
        estado = -1;

        onPlayerStopped();
    }

    @Override
    public void destroy() {
        Log.i("player", "destroy");
        if (player != null) {
            stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void setUrl(String url) throws FormatNotSupportedException {
        // The flag is copied before stop clears it, so it still records whether playback should
        // resume after the switch.
        boolean playWhenReady = this.playWhenReady;

        if (playWhenReady) { // me paro
            stop();
        }

        // Checked before the player is reset, so a rejected format leaves the current data source
        // unchanged.
        if (!isFormatSupported()) {
            throw new FormatNotSupportedException("Formato no soportado");
        }

        try {
            // setDataSource needs the player in its idle state, so it is reset first.
            player.reset();
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            onPlayerError();
            // Without a source there is nothing to prepare, so playback is not resumed.
            return;
        }

        if (playWhenReady) {
            play();
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public boolean isLoading() {
        return estado == 2 || estado == 0;
    }

    @Override
    public void onPlayerLoading() {
        if (listener != null) {
            listener.onPlayerLoading();
        }
    }

    @Override
    public void onPlayerPlaying() {
        if (listener != null) {
            listener.onPlayerPlaying();
        }
    }

    @Override
    public void onPlayerError() {
        if (listener != null) {
            listener.onPlayerError();
        }
    }

    @Override
    public void onPlayerStopped() {
        if (listener != null) {
            listener.onPlayerStopped();
        }
    }

    @Override
    public void setListener(IRadioPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlayerError();
        // Returning false means the error is not handled, so MediaPlayer goes on to its completion
        // listener; none is set here.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                onPlayerLoading();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (playWhenReady) {
                    // Buffering-end marks both the end of a network stall and, through onPrepared,
                    // the end of the first preparation; in both cases playback starts only if it
                    // is still wanted.
                    player.start();
                    onPlayerPlaying();
                }
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.i(TAG, "preparado");
        estado = 1;
        // Reusing the buffering-end branch gives the first start and recovery from a stall one
        // shared path.
        onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    private void prepare() {
        // A repeated play while estado is 0 or 1 does nothing here, so prepareAsync runs once per
        // idle period.
        if (estado == -1) {
            estado = 0;
            player.prepareAsync();
            // Loading is reported right away, before any buffering event comes from the network.
            onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        }
    }

    private boolean isFormatSupported() {
        return true;
    }
}
