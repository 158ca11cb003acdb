/*
 * Builds and posts the foreground media notification for the player service. It has a stop button
 * and a play-or-pause button whose intents go back to PodcastPlayerService, and tapping it opens
 * MainActivity. show() keeps the current track and its artwork between calls, creates one media
 * session on first use and posts at once. When no artwork is cached, show() fetches it on a
 * background thread and reposts if that show() is still the latest. show(), release() and the
 * fetch's update all lock this instance, so they never interleave; release() frees the session
 * without recreating it, so it belongs after the last show().
 */
package com.veltaria.services.podcastplayer;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;
import com.veltaria.MainActivity;
import com.veltaria.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PodcastNotification {

    /**
     * Every startForeground call passes this ID, so each post replaces the same notification.
     */
    public static final int ID = -2;

    /**
     * These are the intent actions sent by the notification buttons;
     * PodcastPlayerService.onStartCommand dispatches on them.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    private static final String TAG = "PodcastNotification";
    private Service context;
    private Track track;
    /**
     * Cached art for track; it is cleared when show() gets a different Track object and filled by
     * the background fetch.
     */
    private Bitmap artwork;
    private MediaSessionCompat session;
    // The builder of the latest show(); an artwork fetch started for an earlier one is dropped.
    private NotificationCompat.Builder lastBuilder;


    public PodcastNotification(Service context) {
        this.context = context;
    }

    /**
     * A track change is detected by reference, not by id, so a new Track object with the same
     * content drops the cached artwork and starts a new fetch. isPlaying picks the label, icon and
     * action of the second button.
     */
    public synchronized void show(final Track track, boolean isPlaying) {
        if(this.track != track){
            this.artwork = null;
            this.track = track;
        }
        // Both service intents use request code 0 but differ in action, so they stay distinct
        // PendingIntents. While playing, the second one carries ACTION_PAUSE, so the button always
        // does the opposite of the current state.
        PendingIntent actionStop = PendingIntent.getService(context, 0,
                new Intent(ACTION_STOP, null, context, PodcastPlayerService.class), 0);
        PendingIntent playAction = PendingIntent.getService(context, 0,
                new Intent((isPlaying) ? ACTION_PAUSE : ACTION_PLAY, null, context, PodcastPlayerService.class), 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        String channelId = "";
        // Notification channels exist only from Android O on, so createChannel() runs only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel();
        }

        String playBtnTitle = context.getString((isPlaying) ? R.string.reproductor_notificacion_btn_pausar : R.string.reproductor_notificacion_btn_reproducir );

        @DrawableRes
        int playButtonResId = (isPlaying) ? R.drawable.exo_notification_pause : R.drawable.exo_notification_play;

        // Create a new Notification
        long currentTime = System.currentTimeMillis();
        // One session serves every show() until release().
        if (session == null) session = new MediaSessionCompat(context, "PodcastPlayer");
        final MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        session.setActive(true);

        // The compact view indexes (0, 1) refer to actions in addAction order: stop is 0 and
        // play/pause is 1, so reordering the actions changes the compact buttons.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setWhen(currentTime)
                .setContentTitle(track.title)
                .setContentText(track.subtitle)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.exo_notification_stop, context.getString(R.string.reproductor_notificacion_btn_detener), actionStop)
                .addAction(playButtonResId, playBtnTitle, playAction)
                .setStyle(new MediaStyle()
                        .setShowActionsInCompactView(0, 1)
                        .setShowCancelButton(true)
                        .setMediaSession(session.getSessionToken()));
        lastBuilder = builder;

        // With cached artwork, the art goes into both the session metadata and the large icon
        // before posting.
        if (artwork != null) {
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
            session.setMetadata(metadata.build());
            builder.setLargeIcon(artwork);
            context.startForeground(ID, builder.build());
        } else {
                  // Without artwork, the network fetch runs off the calling thread. Meanwhile the
                  // startForeground call after this branch posts the notification without a large
                  // icon.
                  new Thread(new Runnable() {
                      @Override
                      public void run() {
                          // allowLocal is false, so artworkUrl is always opened as a URL. A null
                          // result (IOException or undecodable data) leaves artwork null, so the
                          // next show() fetches again.
                          Bitmap fetched = fetchArtwork(track.artworkUrl, false);
                          // Taking the instance lock keeps the staleness check and the update from
                          // interleaving with a show() on another thread.
                          synchronized (PodcastNotification.this) {
                              // A later show() has its own track and buttons, and its own fetch.
                              if (lastBuilder != builder) return;
                              artwork = fetched;
                              metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
                              session.setMetadata(metadata.build());
                              builder.setLargeIcon(artwork);
                              context.startForeground(ID, builder.build());
                          }
                      }
                  }).start();

        }

        // This runs on both branches, so the notification is up before show() returns, even while
        // artwork is still loading.
        context.startForeground(ID, builder.build());
    }

    public synchronized void release() {
        if (session != null) session.release();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("podcastPlayer", "podcastPlayer", importance);
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.BLUE);

        mNotificationManager.createNotificationChannel(mChannel);

        return "podcastPlayer";
    }

    /**
     * Returns null when loading throws an IOException, and BitmapFactory also gives null for data
     * it cannot decode. With allowLocal and a non-http url, the url is first looked up as a
     * drawable resource by name, then decoded as a file path if that yields no BitmapDrawable.
     */
    private Bitmap fetchArtwork(String url, boolean allowLocal) {
        Bitmap artwork = null;
        try {
            // The resource/file branch is used only when allowLocal is true and the url has no
            // "http" prefix.
            if (allowLocal && !url.startsWith("http")) {
                Drawable logoIcon = ResourceDrawableIdHelper.getInstance().getResourceDrawable(context, url);
                if (logoIcon instanceof BitmapDrawable) artwork = ((BitmapDrawable) logoIcon).getBitmap();
                else artwork = BitmapFactory.decodeFile(url);
            } else {
                URL imageURL = new URL(url);
                URLConnection conn = imageURL.openConnection();
                conn.connect();

                InputStream is = conn.getInputStream();
                artwork = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not load the artwork", e);
        }
        return artwork;
    }

    private Bitmap getAppIcon() throws PackageManager.NameNotFoundException {
        return getBitmapFromDrawable(context.getPackageManager().getApplicationIcon("com.emediapp.salvacionstereo"));
    }

    @NonNull
    private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        // Draws the drawable at its intrinsic size onto a new ARGB bitmap. A drawable with no
        // intrinsic size reports -1, which makes createBitmap throw.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

}
