/*
 * Listens on the service's local broadcast channel. It splits each intent into an event type and a
 * Bundle for the listener given at construction.
 */
package com.veltaria.services.podcastplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Hands the local broadcasts of PodcastPlayerService to its listener; EVENT_PARAMS may be absent.
 */
public class PodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    private final IPodcastPlayerServiceListener listener;
    private final ReactApplicationContext context;

    public PodcastPlayerBroadcastReceiver(IPodcastPlayerServiceListener listener, ReactApplicationContext context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Nothing arrives before this call. The filter admits only the podcast service's channel,
     * within this process.
     */
    public void register() {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this, new IntentFilter(PodcastPlayerService.BROADCAST_EVENT_CHANNEL));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The type comes back as the serialized enum, and a missing params extra reaches the
        // listener as null.
        listener.onPodcastPlayerServiceEvent(
                (PodcastPlayerService.EventType) intent.getSerializableExtra(PodcastPlayerService.EVENT_TYPE),
                intent.getBundleExtra(PodcastPlayerService.EVENT_PARAMS));
    }
}
