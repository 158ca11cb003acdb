/*
 * A play intent raises the notification and starts listening for phone calls. It then stops
 * whatever was playing and plays an optional intro clip on a plain MediaPlayer before the stream.
 * RadioMediaPlayer reports back through the IRadioPlayerListener callbacks, which set the static
 * playing flag, start or finish the metadata reader and forward each state as a local broadcast. A
 * ringing call stops the stream, and the idle state that follows plays the same URL again.
 */
package com.veltaria.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.veltaria.MainActivity;
import com.veltaria.R;
import com.veltaria.services.radioplayer.FormatNotSupportedException;
import com.veltaria.services.radioplayer.FriendlyPhoneStateListener;
import com.veltaria.services.radioplayer.IRadioPlayerListener;
import com.veltaria.services.radioplayer.RadioPlayerEvent;
import com.veltaria.services.radioplayer.metadata.IcyMetadataReader;
import com.veltaria.services.radioplayer.player.IRadioPlayerServiceListener;
import com.veltaria.services.radioplayer.player.RadioMediaPlayer;

import java.io.IOException;

/**
 * Streams a radio station through RadioMediaPlayer in the foreground. RadioPlayerModule starts it
 * with the action "play" (extras urlStreaming, titulo, subtitulo, urlAudioPrevio) or "stop"; its
 * events go back to the module as local broadcasts on BROADCAST_EVENT_CHANNEL.
 */
public class PlayService extends Service implements IRadioPlayerListener, IRadioPlayerServiceListener,
        FriendlyPhoneStateListener.IListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String BROADCAST_EVENT_CHANNEL = "RADIOPLAYER_EVENT_CHANNEL";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String EVENT_PARAMS = "EVENT_PARAMS";
    private static final String TAG = "PlayService";
    /**
     * startForeground needs a non-zero id, and each play reuses this one, so a later notification
     * replaces the earlier one.
     */
    private static final int ID = -1;

    /**
     * Static, so isPlaying answers without a reference to the service. Only the player callbacks
     * change it, so it stays false while the stream is still loading.
     */
    private static boolean playing = false;

    private RadioMediaPlayer player;
    private FriendlyPhoneStateListener phoneStateListener;
    private IcyMetadataReader metadataReader;
    /**
     * Non-null only while an intro clip is preparing or playing; onCompletion and stopStream
     * release it and clear it.
     */
    private MediaPlayer audioPrevio;
    /**
     * Kept for replays after a call and for each new metadata reader.
     */
    private String urlStreaming;
    // Set when a phone call stopped the stream, so it plays again once the call ends.
    private boolean stoppedByCall = false;
    // Set by onPlayerError, which setUrl calls when it cannot open the stream.
    private boolean streamFailed = false;

    public static boolean isPlaying() {
        return playing;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new RadioMediaPlayer();
        player.setListener(this);
        phoneStateListener = new FriendlyPhoneStateListener();
        phoneStateListener.setListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action other than play and stop, does nothing.
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, action + "");
        if ("play".equals(action)) {
            showNotification(intent.getStringExtra("titulo"), intent.getStringExtra("subtitulo"));
            phoneStateListener.startListening();
            // Stops the earlier stream or intro clip before the new URL is read, so a second play
            // doesn't overlap the first.
            stopStream();
            urlStreaming = intent.getStringExtra("urlStreaming");
            String urlAudioPrevio = intent.getStringExtra("urlAudioPrevio");
            // With an intro clip the stream starts from onCompletion; without one it starts at
            // once.
            if (urlAudioPrevio != null) {
                playAudioPrevio(urlAudioPrevio);
            } else {
                playStream();
            }
        } else if ("stop".equals(action)) {
            // Listening ends first, so a call that ends later can't restart the stream.
            phoneStateListener.stopListening();
            stopStream();
            stopForeground(true);
            stopSelf();
        }
        // If the system kills the process, the service is not recreated and the stream stays off.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared first, so phone state changes after this don't reach a destroyed
        // service.
        phoneStateListener.setListener(null);
        player.destroy();
    }

    private void playStream() {
        try {
            // setUrl may report onPlayerError itself. The flag is cleared here and set there,
            // which keeps play from running on a stream that failed to open.
            streamFailed = false;
            player.setUrl(urlStreaming);
            if (!streamFailed) player.play();
        } catch (FormatNotSupportedException e) {
            Log.w(TAG, e);
            onPlayerError();
        }
    }

    private void stopStream() {
        if (audioPrevio != null) {
            audioPrevio.release();
            audioPrevio = null;
        }
        // player.stop runs only while the player is playing or loading, so stopping an idle player
        // is skipped.
        if (playing || player.isLoading()) {
            player.stop();
        }
    }

    /**
     * Plays the audio that goes before the stream; the stream starts when it completes, or when it
     * fails, since MediaPlayer then completes too.
     */
    private void playAudioPrevio(String url) {
        audioPrevio = new MediaPlayer();
        audioPrevio.setOnPreparedListener(this);
        audioPrevio.setOnCompletionListener(this);
        try {
            audioPrevio.setDataSource(url);
            audioPrevio.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, e);
            // A clip that can't be set counts as finished: it is released and the stream starts.
            onCompletion(audioPrevio);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        audioPrevio = null;
        playStream();
    }

    private void showNotification(String titulo, String subtitulo) {
        String channelId = "";
        // Before Android O there are no channels and the builder's channel id goes unused.
        // Creating an existing channel again leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "radioPlayer";
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity. Its stop button sends this service the same
        // stop intent that RadioPlayerModule sends.
        startForeground(ID, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(titulo)
                .setContentText(subtitulo)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                .addAction(R.drawable.exo_notification_stop, getString(R.string.reproductor_notificacion_btn_detener),
                        PendingIntent.getService(this, 0, new Intent(this, PlayService.class).setAction("stop"), 0))
                .build());
    }

    /**
     * Only signals the reader. Its thread may still be waiting on the stream, but it reports
     * nothing more.
     */
    private void finishMetadata() {
        if (metadataReader != null) {
            metadataReader.finish();
            metadataReader = null;
        }
    }

    @Override
    public void onPlayerLoading() {
        onEventoRecibido(RadioPlayerEvent.LOADING, new Object[0]);
    }

    @Override
    public void onPlayerPlaying() {
        playing = true;
        // Each start of playback, including a replay after a call, gets a new reader on a new
        // connection.
        finishMetadata();
        metadataReader = new IcyMetadataReader(urlStreaming, this);
        metadataReader.start();
        onEventoRecibido(RadioPlayerEvent.PLAYING, new Object[0]);
    }

    @Override
    public void onPlayerError() {
        playing = false;
        streamFailed = true;
        finishMetadata();
        onEventoRecibido(RadioPlayerEvent.ERROR, new Object[0]);
    }

    @Override
    public void onPlayerStopped() {
        playing = false;
        finishMetadata();
        onEventoRecibido(RadioPlayerEvent.STOPPED, new Object[0]);
    }

    /**
     * Sends an event to RadioPlayerModule; the metadata reader calls it from its own thread.
     */
    @Override
    public void onEventoRecibido(RadioPlayerEvent evento, Object[] parametros) {
        // LocalBroadcastManager runs receivers on the main thread, so events sent from the reader
        // thread reach RadioPlayerBroadcastReceiver there.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_EVENT_CHANNEL)
                .putExtra(EVENT_TYPE, evento)
                .putExtra(EVENT_PARAMS, parametros));
    }

    @Override
    public void onPhoneCallRinging() {
        // Only a playing or loading stream is stopped and marked, so a call that comes while idle
        // won't start playback when it ends.
        if (playing || player.isLoading()) {
            stoppedByCall = true;
            stopStream();
        }
    }

    @Override
    public void onPhoneCallIdle() {
        if (stoppedByCall) {
            // Cleared before the replay, so a second idle state doesn't play again. The replay
            // skips the intro clip.
            stoppedByCall = false;
            playStream();
        }
    }
}
