/*
 * Runs the podcast player, the second radio player and the first radio player one after another in
 * one JsHost, each from setup or play through to destroy or stop. Each step waits for the event
 * JavaScript would see before making the next call. If an event doesn't arrive, the run fails
 * after ten seconds and lists the events so far.
 */
package com.veltaria;

import com.veltaria.services.podcastplayer.PodcastPlayerModule;
import com.veltaria.services.radioplayer.RadioPlayerModule;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start here, in place of React Native: calls each module as JavaScript would, against the
 * stubs/ media server, and prints every event JavaScript gets (README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        try (JsHost js = new JsHost()) {
            PodcastPlayerModule podcast = js.module("PodcastPlayer");
            podcast.setup();
            // setTrack and play come only after this, the module's signal that its service is
            // ready.
            js.awaitEvent("PODCASTPLAYER_EVENT {data=ready, type=SETUP_EVENT}");
            // initialTime is in seconds, so the episode starts one second in. The stub server
            // serves both the audio and the artwork.
            podcast.setTrack(JsHost.args("id", 1, "audioUrl", js.server.url("/podcast.wav"), "title", "Episodio 1",
                    "subtitle", "Veltaria", "artworkUrl", js.server.url("/artwork.png"), "initialTime", 1), js.promise("setTrack"));
            podcast.play();
            js.awaitEvent("PODCASTPLAYER_EVENT {data=PLAYING, type=PLAYBACK_STATE_CHANGED}");
            // These promises are not awaited; their outcomes show in the printout only if they
            // arrive before it.
            podcast.getDuration(js.promise("getDuration"));
            podcast.getCurrentTrack(js.promise("getCurrentTrack"));
            podcast.destroy();
            // Waits until the podcast service reports it is ending before the radio modules start.
            js.awaitEvent("PODCASTPLAYER_EVENT {type=WANT_TO_DIE}");

            RadioPlayerV2Module radioV2 = js.module("RadioPlayerV2");
            radioV2.setup();
            js.awaitEvent("RADIOPLAYERV2_EVENT {data=ready, type=SETUP_EVENT}");
            radioV2.setupPlayer(JsHost.args("audioStreamingUrl", js.server.url("/radio")), js.promise("setupPlayer"));
            radioV2.setNowPlayingInfo(JsHost.args("title", "Radio", "subtitle", "En vivo",
                    "artworkUrl", js.server.url("/artwork.png")), js.promise("setNowPlayingInfo"));
            radioV2.play();
            js.awaitEvent("RADIOPLAYERV2_EVENT {data=PLAYING, type=PLAYBACK_STATE_CHANGED}");
            radioV2.destroy();
            js.awaitEvent("RADIOPLAYERV2_EVENT {type=WANT_TO_DIE}");

            // Android's MediaPlayer is Robolectric's here: it is told the stream plays.
            String stream = js.server.url("/radio");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(-1, 0));
            RadioPlayerModule radio = js.module("RadioPlayer");
            radio.play(stream, "Radio", "En vivo");
            // Robolectric only queues startService calls; this hands the queued play intent to
            // PlayService.
            js.deliverStartedServices();
            // Needs the metadata reader to have parsed a StreamTitle from the stub server's /radio
            // stream.
            js.awaitEvent("RadioPlayerMetadataEvent {event=METADATA_UPDATE, title=Cancion 2}");
            radio.stop();
            // The stop intent goes through the same queue.
            js.deliverStartedServices();
            js.awaitEvent("RadioPlayerStatusEvent {status=STOPPED}");

            // Prints every recorded event in the order it arrived, promise outcomes included.
            js.events.forEach(System.out::println);
        }
    }
}
