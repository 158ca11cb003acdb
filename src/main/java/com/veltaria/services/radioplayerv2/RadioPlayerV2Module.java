/*
 * Exposes the bound RadioPlayerV2Service to JavaScript as RadioPlayerV2, sending every notice
 * under one event name with a "type" field and usually a "data" field. setup starts and binds the
 * service. When the connection arrives, the service reference is kept and a SETUP_EVENT with
 * "ready" is emitted. JavaScript must wait for that event, because every other command checks
 * isServiceBound first and, while unbound, rejects, resolves UNKNOWN or only logs. Service
 * broadcasts reach onRadioPlayerV2ServiceEvent through a receiver registered in initialize, and a
 * WANT_TO_DIE request unbinds the service and forwards the request.
 */
package com.veltaria.services.radioplayerv2;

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
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

public class RadioPlayerV2Module extends ReactContextBaseJavaModule implements IRadioPlayerV2ServiceListener {

    private static final String TAG = RadioPlayerV2Module.class.getSimpleName();
    private static final String RADIOPLAYERV2_EVENT = "RADIOPLAYERV2_EVENT";
    private static final String SETUP_EVENT = "SETUP_EVENT";

    /**
     * Set on connection and kept after disconnection; isServiceBound, not this reference, decides
     * whether calls go through.
     */
    private RadioPlayerV2Service service;
    private ReactApplicationContext context;
    private RadioPlayerV2BroadcastReceiver eventsReceiver;
    /**
     * Becomes true only in onServiceConnected, and false on disconnection or after unbinding for
     * WANT_TO_DIE.
     */
    private boolean isServiceBound = false;

    public RadioPlayerV2Module(@Nonnull ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return "RadioPlayerV2";
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected");
            // The binder is cast to the service's own Binder type, so this connection suits only a
            // binder of that type.
            RadioPlayerV2Service.Binder b = (RadioPlayerV2Service.Binder) binder;
            service = b.getService();
            isServiceBound = true;

            // Emitted only after the service reference is stored, so a command sent in response
            // finds the service ready.
            notifyServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // Commands treat the service as unbound until onServiceConnected runs again.
            isServiceBound = false;
        }
    };

    private void notifyServiceReady() {
        WritableMap params = Arguments.createMap();
        params.putString("type",SETUP_EVENT);
        params.putString("data", "ready");
        sendEvent(params);
    }

    @Override
    public void initialize() {
        super.initialize();

        eventsReceiver = new RadioPlayerV2BroadcastReceiver(this, context);
        eventsReceiver.register();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventsReceiver);
    }

    @Override
    public void onRadioPlayerV2ServiceEvent(RadioPlayerV2Service.EventType eventType, Bundle data) {
        Log.i(TAG+"onEv", eventType.name());

        WritableMap params = Arguments.createMap();

        switch (eventType) {
            // Unbinds only once: a second WANT_TO_DIE after isServiceBound turns false sends
            // nothing to JavaScript.
            case WANT_TO_DIE:
                // El servicio solicita el apagado.

                // Se debe de desvincular el servicio.
                if (isServiceBound) {
                    // Desvincular el servicio
                    context.unbindService(connection);
                    isServiceBound = false;
                    // avisar evento
                    params.putString("type", eventType.name());
                    sendEvent(params);
                }
                break;
            case ERROR:
                // Error del servicio
                // Informar el detalle del error
                params.putString("type", eventType.name());
                // The bundle must be present, since getString on a null data throws here.
                params.putString("data", data.getString("details"));
                sendEvent(params);
                break;
            case PLAYBACK_STATE_CHANGED:
                // El estado del servicio ha cambiado
                params.putString("type", eventType.name());
                params.putString("data", data.getString("status"));
                sendEvent(params);
                break;
        }
    }

    private void sendEvent(@Nullable WritableMap params) {
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(RADIOPLAYERV2_EVENT, params);
    }

    @ReactMethod
    public void setup() {
        // Starting before binding keeps the service running on its own after it is unbound; a
        // repeat setup while bound only re-sends the ready event.
        if (!isServiceBound) {
            Log.i(TAG, "binding service");
            Intent i = new Intent(getReactApplicationContext(), RadioPlayerV2Service.class);
            context.startService(i);
            context.bindService(i, connection, Context.BIND_AUTO_CREATE);
        } else {
            // Service already bound
            Log.i(TAG, "service already bound");
            notifyServiceReady();
        }
    }

    @ReactMethod
    public void setNowPlayingInfo(ReadableMap data, Promise promise) {
        if (!isServiceBound) {
            // While unbound, the promise is rejected with the class name as its error code.
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }

        try {
            // Any exception from reading the map or from the service rejects the promise instead
            // of leaving it unsettled.
            service.setNowPlayingInfo(
                    new NowPlayingInfo(
                            data.getString("title"),
                            data.getString("subtitle"),
                            data.getString("artworkUrl")
                    )
            );
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setupPlayer(ReadableMap data, Promise promise) {
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }

        try {
            service.setupPlayer(data.getString("audioStreamingUrl"));
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void play() {
        // play and destroy return nothing, so an unbound call is only logged and JavaScript gets
        // no signal.
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        service.play();
    }

    @ReactMethod
    public void destroy() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        Log.i(TAG, "trying to stop service from module");
        service.destroy();
    }

    @ReactMethod
    public void getPlaybackState(Promise promise) {
        if (!isServiceBound) {
            // Unbound reads resolve rather than reject, with UNKNOWN as the state name.
            promise.resolve(RadioPlayerV2Service.PlaybackState.UNKNOWN.name());
            Log.w(TAG, "service not bounded");
            return;
        }
        // The state travels as the name of its enum constant.
        promise.resolve(service.getPlaybackState().name());
    }
}
