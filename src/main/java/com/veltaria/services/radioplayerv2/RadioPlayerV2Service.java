/*
 * Hosts an ExoPlayer that streams audio from one URL, hands bound clients the service instance
 * through a Binder, and reports player state as local broadcasts on one channel. onCreate builds
 * the player and the notification. A client then calls setupPlayer once with the stream URL and
 * play to start sound. Notification intents also start playback or stop the service. Player errors
 * and stop requests broadcast WANT_TO_DIE before stopSelf, and onDestroy releases the player and
 * the notification.
 */
package com.veltaria.services.radioplayerv2;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class RadioPlayerV2Service extends Service implements Player.EventListener {

    /**
     * Action of every broadcast; EVENT_TYPE carries an EventType value and EVENT_PARAMS an
     * optional Bundle.
     */
    public static final String BROADCAST_EVENT_CHANNEL = "RADIOPLAYERV2_EVENT_CHANNEL";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String EVENT_PARAMS = "EVENT_PARAMS";

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public enum PlaybackState { LOADING, PLAYING, STOPPED, UNKNOWN }

    public enum EventType { PLAYBACK_STATE_CHANGED, WANT_TO_DIE, ERROR }

    private static final String TAG = "RadioPlayerV2Service";

    private RadioPlayerV2Notification notification;
    private SimpleExoPlayer player;
    /**
     * Returned from onBind; getService hands the running instance to clients bound in the same
     * process.
     */
    private final IBinder binder = new Binder();
    /**
     * Set on the first setupPlayer call and never cleared, so the stream is prepared at most once
     * per service instance and later URLs are ignored.
     */
    private boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this),
                new DefaultTrackSelector(), new DefaultLoadControl());
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA).build());
        player.addListener(this);

        notification = new RadioPlayerV2Notification(this);
    }

    public class Binder extends android.os.Binder {
        RadioPlayerV2Service getService() {
            return RadioPlayerV2Service.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Intents without an action, or with an unknown one, change nothing.
        if (intent != null && intent.getAction() != null) {
            Log.i(TAG, intent.getAction());
            switch (intent.getAction()) {
                case RadioPlayerV2Notification.ACTION_PLAY:
                    play();
                    break;
                case RadioPlayerV2Notification.ACTION_STOP:
                    destroy();
                    break;
                default:
                    break;
            }
        }

        // The system will not recreate this service with a fresh intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Bundle params = new Bundle();
        params.putString("details", error.toString());
        emit(EventType.ERROR, params);
        // An error therefore sends two broadcasts: ERROR with details, then WANT_TO_DIE.
        destroy();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Bundle params = new Bundle();
        // Recomputed from the player rather than taken from the raw arguments, so READY with
        // playWhenReady false is reported as STOPPED.
        params.putString("status", getPlaybackState().name());
        emit(EventType.PLAYBACK_STATE_CHANGED, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Detached before release so no further player callbacks reach this service while it is
        // torn down.
        player.removeListener(this);
        player.release();
        player = null;
        notification.release();
        notification = null;
    }

    public void destroy() {
        // Receivers hear WANT_TO_DIE before stopSelf; a bound service is only destroyed once its
        // clients unbind.
        emit(EventType.WANT_TO_DIE, null);
        stopSelf();
    }

    public void emit(EventType eventType, Bundle data) {
        Intent i = new Intent(BROADCAST_EVENT_CHANNEL);
        i.putExtra(EVENT_TYPE, eventType);
        // Events without data, such as WANT_TO_DIE, carry no EVENT_PARAMS extra, so receivers must
        // allow for it being absent.
        if (data != null) {
            i.putExtra(EVENT_PARAMS, data);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    public void play() {
        // PLAYING means READY with playWhenReady already true; in LOADING or STOPPED the flag is
        // set again, which is harmless.
        if (isPlaying()) {
            return;
        }

        player.setPlayWhenReady(true);
    }

    public void setNowPlayingInfo(NowPlayingInfo nowPlayingInfo) {
        notification.show(nowPlayingInfo);
    }

    public void setupPlayer(String url) {
        if (initialized) {
            return;
        }
        initialized = true;

        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(
                new DefaultHttpDataSourceFactory("streamapp-radioplayerv2")).createMediaSource(Uri.parse(url));
        // The second argument resets the position; the third keeps existing player state.
        player.prepare(mediaSource, true, false);
    }

    public boolean isPlaying() {
        return getPlaybackState().equals(PlaybackState.PLAYING);
    }

    public PlaybackState getPlaybackState() {
        PlaybackState state;

        // For example, BUFFERING maps to LOADING, and IDLE or ENDED map to STOPPED.
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = PlaybackState.LOADING;
                break;
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
                state = PlaybackState.STOPPED;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackState.PLAYING : PlaybackState.STOPPED;
                break;
            default:
                state = PlaybackState.UNKNOWN;
        }

        return state;
    }

}
