/*
 * Exposes the podcast player service to JavaScript as the React Native module named PodcastPlayer.
 * setup() starts and binds PodcastPlayerService. Once the connection arrives, the module holds the
 * service reference and emits a SETUP_EVENT ready message, and almost every other method checks
 * isServiceBound before touching the service. Service events arrive in onPodcastPlayerServiceEvent
 * through a broadcast receiver registered in initialize(). They are forwarded to JavaScript on the
 * single PODCASTPLAYER_EVENT channel as maps with type and data keys. A WANT_TO_DIE event unbinds,
 * so JavaScript must call setup() again before the other methods work.
 */
package com.veltaria.services.podcastplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.C;

import javax.annotation.Nonnull;

public class PodcastPlayerModule extends ReactContextBaseJavaModule implements IPodcastPlayerServiceListener {
    private static final String TAG = "PodcastPlayerModule";
    private PodcastPlayerBroadcastReceiver eventsReceiver;
    /**
     * Set only in onServiceConnected and never cleared; isServiceBound decides whether it may be
     * used.
     */
    private PodcastPlayerService service;
    private boolean isServiceBound = false;
    private ReactApplicationContext context;
    private static final String PLAYER_STATE_EVENT = "PODCAST_PLAYER_STATUS_EVENT";
    private static final String SETUP_EVENT = "SETUP_EVENT";
    /**
     * This is the only event name emitted to JavaScript, so listeners tell events apart by the
     * map's type key.
     */
    private static final String PODCASTPLAYER_EVENT = "PODCASTPLAYER_EVENT";

    public PodcastPlayerModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    /**
     * Callbacks run on the main thread. The binder cast works only because the service runs in
     * this process and hands back its own Binder.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            PodcastPlayerService.Binder binder = (PodcastPlayerService.Binder) service;
            PodcastPlayerModule.this.service = binder.getService();
            isServiceBound = true;
            notifyServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");
            isServiceBound = false;
        }
    };

    private void notifyServiceReady(){
        WritableMap map = Arguments.createMap();
        map.putString("type", SETUP_EVENT);
        map.putString("data", "ready");
        sendEvent(map);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The receiver is created here rather than in the constructor, so events are only received
        // after React Native initializes the module.
        eventsReceiver = new PodcastPlayerBroadcastReceiver(this, context);
        eventsReceiver.register();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventsReceiver);
    }

    @Override
    public void onPodcastPlayerServiceEvent(PodcastPlayerService.EventType eventType, Bundle params) {
        Log.i(TAG + "onEv",eventType.name());
        WritableMap map = Arguments.createMap();
        switch (eventType) {
            case PLAYBACK_STATE_CHANGED:
                map.putString("type", eventType.name());
                // The status extra holds a PlaybackState name set by the service.
                map.putString("data",params.getString("status"));
                sendEvent(map);
                break;
            case WANT_TO_DIE:
                if(isServiceBound){
                    context.unbindService(connection);
                    isServiceBound = false;
                    map.putString("type", eventType.name());
                    sendEvent(map);
                }
                break;
        }

    }

    /**
     * The map goes out unchanged, and a null map is passed on as null.
     */
    private void sendEvent(@Nullable WritableMap map){
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(PODCASTPLAYER_EVENT, map);
    }

    @ReactMethod
    public void setup() {
        // startService before bindService keeps the service alive after unbinding, until it stops
        // itself, while BIND_AUTO_CREATE creates it if needed. The ready event comes later from
        // onServiceConnected, or at once if already bound.
        if (!isServiceBound) {
            Log.i(TAG, "binding service");
            Intent intent = new Intent(getReactApplicationContext(), PodcastPlayerService.class);
            context.startService(intent);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }else{
            Log.i(TAG, "service already bound");
            notifyServiceReady();
        }
    }

    @ReactMethod
    public void setTrack(ReadableMap track, Promise promise) {
        // Rejects rather than throws when setup() has not finished binding.
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }

        // Map getters throw when a key is missing or has the wrong type, and that becomes a
        // rejection.
        try {
            // initialTime is in seconds, because the service passes it to seekTo(int seconds). The
            // service ignores a track whose id equals the current one.
            service.setTrack(new Track(track.getInt("id"),
                            track.getString("audioUrl"),
                            track.getString("title"),
                            track.getString("subtitle"),
                            track.getString("artworkUrl"),
                            track.getInt("initialTime")
                            ));
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void seekTo(ReadableMap seekConfig, Promise promise) {
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }

        try {
            // The service multiplies seconds by 1000; for example, 90 seeks to 90000 ms.
            service.seekTo(seekConfig.getInt("seconds"));
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getCurrentTrack(Promise promise) {
        // Resolves null instead of rejecting when unbound or when no track is set. The returned
        // map omits artworkUrl and initialTime.
        if (!isServiceBound) {
            promise.resolve(null);
            Log.w(TAG, "service not bounded");
            return;
        }
        // This reads the service's public field directly on the calling thread.
        Track track = service.currentTrack;
        if (track != null) {
            WritableMap map = new WritableNativeMap();
            map.putInt("id", track.id);
            map.putString("audioUrl", track.audioUrl);
            map.putString("title", track.title);
            map.putString("subtitle", track.subtitle);
            promise.resolve(map);
        } else {
            promise.resolve(null);
        }
    }

    /**
     * Methods without a Promise give JavaScript no feedback, so an unbound call is only logged.
     */
    @ReactMethod
    public void play() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        service.play();
    }


    @ReactMethod
    public void pause() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        service.pause();
    }

    @ReactMethod
    public void destroy() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        Log.i(TAG, "trying to stop service from module");
        // The service broadcasts WANT_TO_DIE and stops itself; unbinding happens when that event
        // comes back through the receiver.
        service.destroy();
    }

    @ReactMethod
    public void togglePlay() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        service.togglePlay();
    }

    @ReactMethod
    public void getDuration(Promise promise) {
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }
        long duration = service.getDuration();
        // The service divides the duration by 1000, so C.TIME_UNSET (Long.MIN_VALUE) comes back as
        // C.TIME_UNSET / 1000; both forms mean the duration is unknown.
        if (duration == C.TIME_UNSET || duration == C.TIME_UNSET / 1000) {
            promise.reject(TAG, "without_duration");
        } else {
            // Whole seconds, resolved as a double.
            promise.resolve((double) duration);
        }
    }


    @ReactMethod
    public void getCurrentTime(Promise promise) {
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }
        // The service returns C.TIME_UNSET only when its player is null; otherwise it returns the
        // position truncated to whole seconds.
        long seconds = service.getCurrentTime();
        if (seconds == C.TIME_UNSET) {
            promise.reject(TAG, "without_currentTime");
        } else {
            promise.resolve((double) seconds);
        }
    }

    @ReactMethod
    public void getPlaybackState(Promise promise) {
        if (!isServiceBound) {
            // Resolves UNKNOWN when unbound, so JavaScript always gets a state name.
            promise.resolve(PodcastPlayerService.PlaybackState.UNKNOWN.name());
            Log.w(TAG, "service not bounded");
            return;
        }
        promise.resolve(service.getPlaybackState().name());
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "PodcastPlayer";
    }
}
