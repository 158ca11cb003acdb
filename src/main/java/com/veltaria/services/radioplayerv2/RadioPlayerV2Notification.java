/*
 * Builds the ongoing media-style notification for RadioPlayerV2Service and keeps the service in
 * the foreground under ID. show fills the title and subtitle from the NowPlayingInfo, adds a stop
 * action that sends ACTION_STOP back to the service and links one MediaSessionCompat. If artwork
 * for the same info is cached it is added at once; otherwise a background thread downloads it and
 * posts the notification again. show, release, channel creation and the thread's update all lock
 * this object, and lastBuilder lets only the fetch for the newest show apply its result. release
 * ends the media session.
 */
package com.veltaria.services.radioplayerv2;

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
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;
import com.veltaria.MainActivity;
import com.veltaria.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class RadioPlayerV2Notification {

    private static final String TAG = RadioPlayerV2Notification.class.getSimpleName();
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_STOP = "ACTION_STOP";

    /**
     * Shared by every startForeground call, so each post replaces the single foreground
     * notification.
     */
    public static final int ID = -3;

    private Service context;
    private NowPlayingInfo info;
    private Bitmap artwork;
    private MediaSessionCompat mediaSession;
    // The builder of the latest show(); an artwork fetch started for an earlier one is dropped.
    private NotificationCompat.Builder lastBuilder;

    public RadioPlayerV2Notification(Service context) {
        this.context = context;
    }

    public synchronized void show(NowPlayingInfo info) {
        // Compared by reference: only a different NowPlayingInfo object clears the cached artwork,
        // even if its fields match.
        if (this.info != info) {
            artwork = null;
            this.info = info;
        }

        // Tapping the notification opens MainActivity; the stop button's intent reaches the
        // service with ACTION_STOP as its action.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);

        PendingIntent stopPlayIntent = PendingIntent.getService(this.context, 0,
                new Intent(RadioPlayerV2Notification.ACTION_STOP, null, this.context, RadioPlayerV2Service.class), 0);

        // Before Android O there are no channels and the empty id goes unused; from O on, every
        // show calls createChannel.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createChannel() : "";

        long when = System.currentTimeMillis();
        // One media session serves every show call until release().
        if (mediaSession == null) mediaSession = new MediaSessionCompat(context, TAG);
        final MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
        // The MediaStyle below points to this session's token.
        mediaSession.setActive(true);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setWhen(when)
            .setContentTitle(this.info.title)
            .setContentText(this.info.subtitle)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .addAction(
                R.drawable.exo_notification_stop,
                context.getString(R.string.reproductor_notificacion_btn_detener),
                stopPlayIntent
            )
            .setStyle(
                new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0)
                    .setShowCancelButton(true)
                    .setMediaSession(mediaSession.getSessionToken()));
        // Recorded under the lock so that a fetch begun by an earlier show can tell it has been
        // replaced.
        lastBuilder = builder;

        if (this.artwork != null) {
            metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, this.artwork);
            mediaSession.setMetadata(metaData.build());
            builder.setLargeIcon(this.artwork);

            context.startForeground(ID, builder.build());
        } else {
            // sino, carga de forma asincrona
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The download runs outside the lock, so show and release are not blocked
                    // while it waits on the network.
                    Bitmap fetched = fetchArtwork(info.artworkUrl, false);
                    synchronized (RadioPlayerV2Notification.this) {
                        // A later show has its own info and its own fetch.
                        if (lastBuilder != builder) return;
                        // A failed download stores null, so the next show with the same info
                        // fetches again.
                        artwork = fetched;

                        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
                        mediaSession.setMetadata(metaData.build());
                        builder.setLargeIcon(artwork);

                        context.startForeground(ID, builder.build());
                    }
                }
            }).start();
        }

        // Posts at once, without artwork while a fetch is pending; the thread may post again under
        // the same ID with the bitmap.
        context.startForeground(ID, builder.build());
    }

    public synchronized void release() {
        // Only the media session ends here; nothing removes the notification or takes the service
        // out of the foreground.
        if (mediaSession != null) mediaSession.release();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Low importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;

        // TAG serves as both channel id and channel name, and the id returned here is the one show
        // uses.
        NotificationChannel mChannel = new NotificationChannel(TAG, TAG, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);

        return TAG;
    }

    private Bitmap fetchArtwork(String url, boolean allowLocal) {
        Bitmap artwork = null;
        try {
            // The local lookup runs only when allowLocal is set and the text does not start with
            // "http"; show passes false, so artwork is always read from the URL.
            if (allowLocal && !url.startsWith("http")) {
                Drawable drawable = ResourceDrawableIdHelper.getInstance().getResourceDrawable(context, url);

                if (drawable instanceof BitmapDrawable) {
                    artwork = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    // A name that does not resolve to a bitmap drawable is tried as a file path.
                    artwork = BitmapFactory.decodeFile(url);
                }
            } else {
                // si no existe el recurso, cargo el servidor
                URL artworkUrl = new URL(url);
                URLConnection urlConnection = artworkUrl.openConnection();

                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                // decodeStream yields null for data that is not an image, so the caller gets null
                // just as for a failed connection.
                artwork = BitmapFactory.decodeStream(inputStream);

                inputStream.close();
            }
        } catch (IOException e) {
            // Only IOException is caught, and in that case the result stays null.
            Log.w(TAG, "Could not load the artwork", e);
        }

        return artwork;
    }

    /**
     * Loads the icon of a fixed package name and renders it into a bitmap.
     */
    private Bitmap getAppIcon() throws PackageManager.NameNotFoundException {
        Drawable drawable = context.getPackageManager().getApplicationIcon("com.emediapp.salvacionstereo");

        return getBitmapFromDrawable(drawable);
    }

    @NonNull
    private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size and the drawable is stretched to fill it;
        // for example, a 48 by 48 icon becomes a 48 by 48 ARGB bitmap.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }
}
