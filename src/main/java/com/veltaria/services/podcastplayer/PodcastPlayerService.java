/*
 * Plays one track at a time with an ExoPlayer built in onCreate and released in onDestroy. Clients
 * in the same process bind to it and call its public methods directly. The notification buttons
 * reach it as start intents whose actions map to play, pause and destroy. Each player state change
 * is mapped to a PlaybackState, sent as a local broadcast on BROADCAST_EVENT_CHANNEL and mirrored
 * in the notification. Times cross the public methods in whole seconds and are converted to and
 * from the player's milliseconds.
 */
package com.veltaria.services.podcastplayer;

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

public class PodcastPlayerService extends Service implements Player.EventListener {
    private static final String TAG = "PodcastPlayerService";
    /**
     * One binder serves all clients, and its getService returns this instance.
     */
    private final IBinder binder = new Binder();
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String BROADCAST_EVENT_CHANNEL = "PODCASTPLAYER_EVENT_CHANNEL";
    public static final String EVENT_PARAMS = "EVENT_PARAMS";
    private SimpleExoPlayer player;
    /**
     * The module reads this field directly. It is null until setTrack and again after onDestroy.
     */
    public Track currentTrack;
    private PodcastNotification notification;


    public class Binder extends android.os.Binder {
        PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        player = ExoPlayerFactory.newSimpleInstance(
              this,
              new DefaultRenderersFactory(this),
              new DefaultTrackSelector(),
              new DefaultLoadControl()
        );
        player.setAudioAttributes(new AudioAttributes.Builder()
              .setContentType(C.CONTENT_TYPE_MUSIC)
              .setUsage(C.USAGE_MEDIA).build());
        player.addListener(this);
        // The notification is shown only from onPlayerStateChanged, so the service is not in the
        // foreground until the player first changes state.
        notification = new PodcastNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The plain start from the module carries no action and only starts the service; actions
        // come from the notification buttons.
        if (intent != null && intent.getAction() != null) {
            Log.i(TAG, intent.getAction());
            switch (intent.getAction()) {
                case PodcastNotification.ACTION_PLAY:
                    play();
                    break;
                case PodcastNotification.ACTION_PAUSE:
                    pause();
                    break;
                case PodcastNotification.ACTION_STOP:
                    destroy();
                    break;
            }
        }
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }


    public enum PlaybackState {
        LOADING,
        PLAYING,
        ERROR,
        PAUSED,
        READY,
        UNKNOWN
    }

    public enum EventType {
        PLAYBACK_STATE_CHANGED,
        WANT_TO_DIE
    }


    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Bundle bundle = new Bundle();
        bundle.putString("status", PlaybackState.ERROR.name());
        emit(EventType.PLAYBACK_STATE_CHANGED, bundle);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Bundle bundle = new Bundle();
        PlaybackState state = getPlaybackState();
        bundle.putString("status", state.name());
        emit(EventType.PLAYBACK_STATE_CHANGED, bundle);
        notification.show(currentTrack, (state == PlaybackState.PLAYING || state == PlaybackState.LOADING));
    }

    @Override
    public void onDestroy() {
        // pause() must run before release because it uses the player. Afterwards the player is
        // null, and only getDuration and getCurrentTime check for that.
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        pause();
        player.removeListener(this);
        player.release();
        player = null;
        currentTrack = null;
        notification.release();
        notification = null;
    }

    public void seekTo(int seconds) {
        // The multiplication is done in int before widening, so 90 seconds seeks to 90000 ms but
        // values above 2147483 seconds overflow.
        player.seekTo(seconds * 1000);
    }

    public void destroy() {
        // The broadcast goes out before stopSelf so bound clients can unbind. Because the service
        // is also bound, stopSelf only ends it once no client remains bound.
        emit(EventType.WANT_TO_DIE, null);
        stopSelf();
    }

    /**
     * The enum travels as a Serializable extra. params is attached only when given, so WANT_TO_DIE
     * carries none.
     */
    public void emit(EventType eventType, Bundle params) {
        Intent intent = new Intent(BROADCAST_EVENT_CHANNEL);
        intent.putExtra(EVENT_TYPE, eventType);
        if (params != null) {
            intent.putExtra(EVENT_PARAMS, params);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void play() {
        // Already playing means READY with playWhenReady set. While buffering or paused, this sets
        // playWhenReady again.
        if (isPlaying()) return;
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void setTrack(Track track) {
        // A track with the same id as the current one is a no-op, even if its url differs. When
        // playback was requested, pause() makes isPlaying() false, so play() then sets
        // playWhenReady back to true.
        if (currentTrack != null && currentTrack.id == track.id) return;
        currentTrack = track;
        setupPlayer();
        if (player.getPlayWhenReady()) {
            pause();
            play();
        }
    }

    private void setupPlayer() {
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(
              new DefaultHttpDataSourceFactory("exampleapp-podcastplayer"))
              .createMediaSource(Uri.parse(currentTrack.audioUrl));

        // resetPosition true starts the new source from zero, and the seek to initialTime follows.
        player.prepare(mediaSource, true, false);
        seekTo(currentTrack.initialTime);
    }

    public boolean isPlaying() {
        // True only when the player is READY with playWhenReady set; buffering counts as not
        // playing here.
        return getPlaybackState().equals(PlaybackState.PLAYING);
    }

    public long getDuration() {
        if (player == null) {
            return C.TIME_UNSET;
        }
        // Integer division truncates, so 90500 ms gives 90. An unset duration gives C.TIME_UNSET /
        // 1000, which the module also checks for.
        return player.getDuration() / 1000;
    }

    public long getCurrentTime() {
        if (player == null) {
            return C.TIME_UNSET;
        }
        return player.getCurrentPosition() / 1000;
    }

    public PlaybackState getPlaybackState() {
        PlaybackState state;
        // ENDED and IDLE both read as PAUSED, so a finished track looks paused to callers.
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = PlaybackState.LOADING;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackState.PLAYING : PlaybackState.PAUSED;
                break;
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
                state = PlaybackState.PAUSED;
                break;
            default:
                state = PlaybackState.UNKNOWN;
        }
        return state;
    }
}
