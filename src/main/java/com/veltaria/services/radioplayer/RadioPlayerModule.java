/*
 * Bridges the radio player to JavaScript as the module named RadioPlayer. Commands from JavaScript
 * go out as intents to PlayService: play carries the stream URL, title, subtitle and the URL last
 * stored by setUrlAudioPrevio, and stop sends only an action. Service events come back through a
 * RadioPlayerBroadcastReceiver registered in initialize and unregistered when the React instance
 * is destroyed. onEventoRecibido maps each event to a status or metadata event emitted to
 * JavaScript. getStatus answers from PlayService.isPlaying, so it reports only PLAYING or STOPPED,
 * never LOADING or ERROR.
 */
package com.veltaria.services.radioplayer;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.veltaria.MainApplication;
import com.veltaria.services.PlayService;
import com.veltaria.services.radioplayer.metadata.ICurrentMetadata;
import com.veltaria.services.radioplayer.player.IRadioPlayerServiceListener;
import com.veltaria.services.radioplayer.player.RadioPlayerBroadcastReceiver;

public class RadioPlayerModule extends ReactContextBaseJavaModule implements IRadioPlayerServiceListener {

    private static final String TAG = RadioPlayerModule.class.getSimpleName();
    /**
     * Status changes are emitted under this name with a single "status" field; metadata changes go
     * under the next name with an "event" field.
     */
    private static final String RADIOPLAYER_STATE_EVENT = "RadioPlayerStatusEvent";
    private static final String RADIOPLAYER_METADATA_EVENT = "RadioPlayerMetadataEvent";

    private ReactApplicationContext reactContext;
    private RadioPlayerBroadcastReceiver serviceEventsReceiver;

    /**
     * Holds the value from setUrlAudioPrevio; it is attached to every later play intent and is
     * null until JavaScript sets it.
     */
    private String urlAudioPrevio;

    public RadioPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    @Override
    public void initialize() {
        super.initialize();

        // The receiver hands service broadcasts to onEventoRecibido on this module.
        serviceEventsReceiver = new RadioPlayerBroadcastReceiver(this, reactContext);
        serviceEventsReceiver.register();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // After this, service broadcasts no longer reach the module, so nothing is emitted into
        // the destroyed React context.
        LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(serviceEventsReceiver);
    }

    @Override
    public String getName() {
        return "RadioPlayer";
    }

    @Override
    public void onEventoRecibido(RadioPlayerEvent evento, Object[] parametros) {
        Log.i("RadioPlayerModule_onEv", evento+"");

        WritableMap params = Arguments.createMap();

        // The four playback states become the same status event carrying the state name as text;
        // metadata updates and metadata errors use the metadata event instead.
        switch (evento) {
            case PLAYING:
                params.putString("status", "PLAYING");
                sendEvent(RADIOPLAYER_STATE_EVENT, params);
                break;
            case STOPPED:
                params.putString("status", "STOPPED");
                sendEvent(RADIOPLAYER_STATE_EVENT, params);
                break;
            case LOADING:
                params.putString("status", "LOADING");
                sendEvent(RADIOPLAYER_STATE_EVENT, params);
                break;
            case ERROR:
                params.putString("status", "ERROR");
                sendEvent(RADIOPLAYER_STATE_EVENT, params);
                break;
            case METADATA_UPDATE:
                // A metadata update carries its ICurrentMetadata as the first parameter, and only
                // its title is sent to JavaScript.
                ICurrentMetadata metaData = (ICurrentMetadata) parametros[0];
                params.putString("event", "METADATA_UPDATE");
                params.putString("title", metaData.getTitle());
                sendEvent(RADIOPLAYER_METADATA_EVENT, params);
                break;
            case METADATA_ERROR:
                params.putString("event", "METADATA_ERROR");
                sendEvent(RADIOPLAYER_METADATA_EVENT, params);
                break;
        }
    }

    @ReactMethod
    public void setUrlAudioPrevio(String url) {
        urlAudioPrevio = url;
    }

    @ReactMethod
    public void play(String url, String title, String subtitle) {
        // Play is an intent with action "play" sent through startService; these four extras are
        // the only data passed with it.
        Intent i = new Intent(MainApplication.getInstance(), PlayService.class);
        i.putExtra("urlStreaming", url);
        i.putExtra("titulo", title);
        i.putExtra("subtitulo", subtitle);
        i.putExtra("urlAudioPrevio", urlAudioPrevio);
        MainApplication.getInstance().startService(i.setAction("play"));
    }

    @ReactMethod
    public void stop() {
        MainApplication.getInstance().startService(new Intent(MainApplication.getInstance(), PlayService.class)
                .setAction("stop"));
    }

    @ReactMethod
    public void getStatus(final Callback callback) {
        WritableMap params = Arguments.createMap();
        params.putString("status",
                PlayService.isPlaying() ? "PLAYING" : "STOPPED");

        // The first argument is null and the second is the status map.
        callback.invoke(null, params);
    }

    public void sendEvent(String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
