/*
 * Reads the two extras with the same keys PlayService writes them with, so renaming a key on only
 * one side breaks every event.
 */
package com.veltaria.services.radioplayer.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.veltaria.services.PlayService;
import com.veltaria.services.radioplayer.RadioPlayerEvent;

/**
 * Hands the local broadcasts of PlayService to its listener.
 */
public class RadioPlayerBroadcastReceiver extends BroadcastReceiver {
    private final IRadioPlayerServiceListener listener;
    private final ReactApplicationContext context;

    public RadioPlayerBroadcastReceiver(IRadioPlayerServiceListener listener, ReactApplicationContext context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Events sent before this call are not delivered. The filter takes only PlayService's channel,
     * within this process.
     */
    public void register() {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this, new IntentFilter(PlayService.BROADCAST_EVENT_CHANNEL));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // PlayService's onEventoRecibido puts both extras, so the casts get an enum and an array,
        // for example METADATA_UPDATE with one metadata object.
        listener.onEventoRecibido(
                (RadioPlayerEvent) intent.getSerializableExtra(PlayService.EVENT_TYPE),
                (Object[]) intent.getSerializableExtra(PlayService.EVENT_PARAMS));
    }
}
