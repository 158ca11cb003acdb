package com.veltaria.services;

import android.app.Notification;

import com.veltaria.JsHost;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Module;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.veltaria.JsHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerV2Test {
    private static final String READY = "RADIOPLAYERV2_EVENT {data=ready, type=SETUP_EVENT}";
    private static final String WANT_TO_DIE = "RADIOPLAYERV2_EVENT {type=WANT_TO_DIE}";
    private JsHost js;
    private RadioPlayerV2Module radio;

    @Before
    public void setUp() throws Exception {
        js = new JsHost();
        radio = js.module("RadioPlayerV2");
    }

    @After
    public void tearDown() throws Exception {
        js.close();
    }

    private static String state(String state) {
        return "RADIOPLAYERV2_EVENT {data=" + state + ", type=PLAYBACK_STATE_CHANGED}";
    }

    /**
     * Setup must send READY before setupPlayer. The returned service is the bound one, used for
     * its foreground notification and stop checks.
     */
    private RadioPlayerV2Service setupPlayer(String path) throws Exception {
        radio.setup();
        js.awaitEvent(READY);
        radio.setupPlayer(args("audioStreamingUrl", js.server.url(path)), js.promise("setupPlayer"));
        js.awaitEvent("setupPlayer resolved null");
        return js.service(RadioPlayerV2Service.class);
    }

    private Notification notification() {
        return shadowOf(js.service(RadioPlayerV2Service.class)).getLastForegroundNotification();
    }

    @Test
    public void setupStartsAndBindsTheServiceAndSaysReadyEachTime() throws Exception {
        radio.setup();
        js.awaitEvent(READY);
        assertEquals(RadioPlayerV2Service.class.getName(), shadowOf(js.app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(js.app).getBoundServiceConnections().size());
        radio.setup();
        js.await("a second ready", () -> js.events.stream().filter(READY::equals).count() == 2);
    }

    @Test
    public void setupPlayerPreparesTheStreamOnlyOnce() throws Exception {
        setupPlayer("/radio");
        js.awaitEvent(state("STOPPED"));
        // A second setupPlayer with an unreachable URL still resolves but is ignored. Play then
        // reaches PLAYING and no ERROR appears.
        radio.setupPlayer(args("audioStreamingUrl", js.server.url("/no-existe")), js.promise("again"));
        radio.play();
        js.awaitEvent(state("PLAYING"));
        assertTrue(js.events.contains("again resolved null"));
        assertFalse(js.events.toString().contains("ERROR"));
    }

    @Test
    public void playIsLoadingThenPlaying() throws Exception {
        setupPlayer("/radio");
        // Play comes while the stream is still being prepared, so no STOPPED is sent between the
        // LOADING events and PLAYING. eventsSince(2) skips READY and the setupPlayer result.
        radio.play();
        js.awaitEvent(state("PLAYING"));
        // The stream's preparation and play() each report LOADING.
        assertEquals(Arrays.asList(state("LOADING"), state("LOADING"), state("PLAYING")), js.eventsSince(2));
    }

    @Test
    public void setNowPlayingInfoShowsTheNotification() throws Exception {
        setupPlayer("/radio");
        // The artwork is fetched after the promise resolves, hence the wait for a large icon
        // before checking the text.
        radio.setNowPlayingInfo(args("title", "Radio", "subtitle", "En vivo", "artworkUrl", js.server.url("/artwork.png")),
                js.promise("info"));
        js.awaitEvent("info resolved null");
        js.await("artwork", () -> notification().getLargeIcon() != null);
        assertEquals("Radio", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("En vivo", notification().extras.getString(Notification.EXTRA_TEXT));
        // This notification has only the stop action.
        assertEquals(1, notification().actions.length);
        assertEquals("Detener", notification().actions[0].title);
        // A missing subtitle is rejected with the key's name.
        radio.setNowPlayingInfo(args("title", "Radio"), js.promise("missing"));
        assertTrue(js.events.contains("missing rejected subtitle"));
    }

    @Test
    public void getPlaybackStateFollowsThePlayer() throws Exception {
        radio.getPlaybackState(js.promise("unbound"));
        setupPlayer("/radio");
        radio.getPlaybackState(js.promise("buffering"));
        js.awaitEvent(state("STOPPED"));
        radio.getPlaybackState(js.promise("ready"));
        radio.play();
        js.awaitEvent(state("PLAYING"));
        radio.getPlaybackState(js.promise("playing"));
        // The player's state maps to these answers: UNKNOWN while unbound, LOADING right after
        // setupPlayer while buffering, STOPPED once ready but not playing, and PLAYING after play.
        assertTrue(js.events.containsAll(Arrays.asList("unbound resolved UNKNOWN", "buffering resolved LOADING",
                "ready resolved STOPPED", "playing resolved PLAYING")));
    }

    @Test
    public void destroyAndTheStopActionSayWantToDieOnceAndStopTheService() throws Exception {
        RadioPlayerV2Service service = setupPlayer("/radio");
        // Setting now-playing info creates the notification whose stop action is sent after
        // destroy.
        radio.setNowPlayingInfo(args("title", "Radio", "subtitle", "En vivo", "artworkUrl", ""), js.promise("info"));
        radio.destroy();
        notification().actions[0].actionIntent.send();
        js.deliverStartedServices();
        js.awaitEvent(WANT_TO_DIE);
        assertEquals(1, js.events.stream().filter(WANT_TO_DIE::equals).count());
        assertEquals(1, shadowOf(js.app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aStreamThatCannotBeFetchedIsAnErrorThenWantToDie() throws Exception {
        setupPlayer("/no-existe");
        js.awaitEvent(WANT_TO_DIE);
        // A 404 stream sends an ERROR event just before WANT_TO_DIE. Its data holds the stub media
        // source's "HTTP 404" message.
        assertTrue(js.eventsSince(js.events.size() - 2).get(0).matches(
                "RADIOPLAYERV2_EVENT \\{data=.*ExoPlaybackException.*HTTP 404.*, type=ERROR}"));
    }
}
