/*
 * Callback for each event PodcastPlayerService broadcasts, with its optional parameters.
 */
package com.veltaria.services.podcastplayer;

import android.os.Bundle;

public interface IPodcastPlayerServiceListener {
    void onPodcastPlayerServiceEvent(PodcastPlayerService.EventType eventType, Bundle params);
}
