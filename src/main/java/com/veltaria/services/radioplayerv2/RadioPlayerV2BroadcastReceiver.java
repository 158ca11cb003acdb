/*
 * Listens on the service's local channel. It splits each intent into the event type and its Bundle
 * before calling the listener given at construction.
 */
package com.veltaria.services.radioplayerv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Hands the local broadcasts of RadioPlayerV2Service to its listener; EVENT_PARAMS may be absent.
 */
public class RadioPlayerV2BroadcastReceiver extends BroadcastReceiver {
    private final IRadioPlayerV2ServiceListener listener;
    private final ReactApplicationContext context;

    public RadioPlayerV2BroadcastReceiver(IRadioPlayerV2ServiceListener listener, ReactApplicationContext context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Events sent before this call are not delivered. The filter takes only RadioPlayerV2Service's
     * channel.
     */
    public void register() {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this, new IntentFilter(RadioPlayerV2Service.BROADCAST_EVENT_CHANNEL));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The type is cast back from the serialized enum. With no params extra, the listener gets
        // null data.
        listener.onRadioPlayerV2ServiceEvent(
                (RadioPlayerV2Service.EventType) intent.getSerializableExtra(RadioPlayerV2Service.EVENT_TYPE),
                intent.getBundleExtra(RadioPlayerV2Service.EVENT_PARAMS));
    }
}
