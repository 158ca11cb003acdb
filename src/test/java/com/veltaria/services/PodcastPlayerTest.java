/*
 * Drives the PodcastPlayer native module through a JsHost and checks what reaches the JavaScript
 * side: emitted events and promise outcomes are gathered as strings in js.events, such as
 * "setTrack resolved null" or a PLAYBACK_STATE_CHANGED event. Most tests first call setup, wait
 * for READY, then call setTrack and wait for its promise, since setTrack, seekTo, getDuration and
 * getCurrentTime are rejected before setup. Notifications are read from the service's last
 * foreground notification through Robolectric shadows. Time moves either by idling the main looper
 * or by real sleeps where background threads fetch media or artwork.
 */
package com.veltaria.services;

import android.app.Notification;
import android.os.Looper;

import com.veltaria.JsHost;
import com.veltaria.services.podcastplayer.PodcastPlayerModule;
import com.veltaria.services.podcastplayer.PodcastPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import stubs.MediaServer;

import static com.veltaria.JsHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerTest {
    /**
     * Events are compared as whole strings, as the filter with READY::equals shows, so key order
     * and spacing must match exactly.
     */
    private static final String READY = "PODCASTPLAYER_EVENT {data=ready, type=SETUP_EVENT}";
    private static final String WANT_TO_DIE = "PODCASTPLAYER_EVENT {type=WANT_TO_DIE}";
    private JsHost js;
    private PodcastPlayerModule podcast;

    @Before
    public void setUp() throws Exception {
        js = new JsHost();
        podcast = js.module("PodcastPlayer");
    }

    @After
    public void tearDown() throws Exception {
        js.close();
    }

    /**
     * Builds the exact state event, e.g. state("PAUSED") gives "PODCASTPLAYER_EVENT {data=PAUSED,
     * type=PLAYBACK_STATE_CHANGED}".
     */
    private static String state(String state) {
        return "PODCASTPLAYER_EVENT {data=" + state + ", type=PLAYBACK_STATE_CHANGED}";
    }

    /**
     * Setup must send READY before setTrack is called. The setTrack promise is awaited before
     * returning the bound service, for shadow checks. The track always has id 7, title Episodio
     * and subtitle Veltaria, which theTrack and the notification assertions rely on.
     */
    private PodcastPlayerService setTrack(String path, int initialTime) throws Exception {
        podcast.setup();
        js.awaitEvent(READY);
        podcast.setTrack(args("id", 7, "audioUrl", js.server.url(path), "title", "Episodio", "subtitle", "Veltaria",
                "artworkUrl", js.server.url("/artwork.png"), "initialTime", initialTime), js.promise("setTrack"));
        js.awaitEvent("setTrack resolved null");
        return js.service(PodcastPlayerService.class);
    }

    /**
     * Waits until the artwork is fetched and shown; each notification shown before that fetches it on
     * a thread of its own, so this also gives those threads time to end.
     */
    private void awaitArtwork() throws Exception {
        js.await("the artwork", () -> notification() != null && notification().getLargeIcon() != null);
        Thread.sleep(300);
    }

    /** What getCurrentTrack resolves with after setTrack("/podcast.wav", ...). */
    private String theTrack() {
        // Only audioUrl, id, subtitle and title are expected, so getCurrentTrack gives back
        // neither artworkUrl nor initialTime.
        return "{audioUrl=" + js.server.url("/podcast.wav") + ", id=7, subtitle=Veltaria, title=Episodio}";
    }

    /**
     * Comparing this token before and after a pause checks that the rebuilt notification keeps the
     * same media session.
     */
    private static Object session(Notification notification) {
        return notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
    }

    private Notification notification() {
        return shadowOf(js.service(PodcastPlayerService.class)).getLastForegroundNotification();
    }

    @Test
    public void setupStartsAndBindsTheServiceAndSaysReadyEachTime() throws Exception {
        podcast.setup();
        js.awaitEvent(READY);
        // Setup both starts the service and binds it, with exactly one connection.
        assertEquals(PodcastPlayerService.class.getName(), shadowOf(js.app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(js.app).getBoundServiceConnections().size());
        podcast.setup();
        // A second setup on an already bound service still answers READY, so the count reaches
        // two.
        js.await("a second ready", () -> js.events.stream().filter(READY::equals).count() == 2);
    }

    @Test
    public void setTrackPreparesTheAudioAtItsInitialTime() throws Exception {
        setTrack("/podcast.wav", 2);
        js.awaitEvent(state("PAUSED"));
        podcast.getCurrentTime(js.promise("getCurrentTime"));
        // With initialTime 2, getCurrentTime resolves 2.0 once the track is PAUSED, before
        // anything plays. The check does not wait, so the promise must already be settled.
        assertTrue(js.events.contains("getCurrentTime resolved 2.0"));
    }

    @Test
    public void setTrackRejectsAMissingKeyAndIgnoresTheSameId() throws Exception {
        setTrack("/podcast.wav", 0);
        // A track without audioUrl is rejected with the missing key's name as the message.
        podcast.setTrack(args("id", 8, "title", "Sin audio"), js.promise("missing"));
        assertTrue(js.events.contains("missing rejected audioUrl"));
        // Id 7 again, with another URL and title: the module keeps the first track, so
        // getCurrentTrack still matches theTrack().
        podcast.setTrack(args("id", 7, "audioUrl", js.server.url("/otro.wav"), "title", "Otro", "subtitle", "",
                "artworkUrl", "", "initialTime", 0), js.promise("sameId"));
        podcast.getCurrentTrack(js.promise("track"));
        assertTrue(js.events.contains("track resolved " + theTrack()));
    }

    @Test
    public void playPauseAndToggleChangeStateAndTheNotification() throws Exception {
        setTrack("/podcast.wav", 0);
        js.awaitEvent(state("PAUSED"));
        // Waiting for the artwork first keeps a late artwork fetch from replacing the notification
        // during the checks below.
        awaitArtwork();
        // Only events after this point are counted: play, pause and the two toggles add one state
        // change each, four in all.
        int start = js.events.size();
        podcast.play();
        Notification playing = notification();
        assertTrue(playing.getLargeIcon() != null);
        assertEquals("Episodio", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Veltaria", playing.extras.getString(Notification.EXTRA_TEXT));
        // Action 0 is stop and action 1 is play/pause. The destroy test sends them by these
        // positions.
        assertEquals("Detener", playing.actions[0].title);
        assertEquals("Pausar", playing.actions[1].title);
        podcast.pause();
        // After pause, the second action switches to the play title.
        assertEquals("Reproducir", notification().actions[1].title);
        assertEquals(session(playing), session(notification()));
        podcast.togglePlay();
        podcast.togglePlay();
        js.await("four changes", () -> js.events.size() == start + 4);
        // The order proves togglePlay alternates, going PAUSED to PLAYING and back again.
        assertEquals(Arrays.asList(state("PLAYING"), state("PAUSED"), state("PLAYING"), state("PAUSED")), js.eventsSince(start));
    }

    @Test
    public void seekToMovesThePosition() throws Exception {
        setTrack("/podcast.wav", 0);
        // Seconds go in as a whole number and come back as a double: 3 gives 3.0.
        podcast.seekTo(args("seconds", 3), js.promise("seekTo"));
        podcast.getCurrentTime(js.promise("getCurrentTime"));
        assertTrue(js.events.containsAll(Arrays.asList("seekTo resolved null", "getCurrentTime resolved 3.0")));
    }

    @Test
    public void getCurrentTrackIsNullUntilATrackIsSet() throws Exception {
        podcast.setup();
        js.awaitEvent(READY);
        // Although the service is bound, the current track is null until setTrack.
        podcast.getCurrentTrack(js.promise("before"));
        setTrack("/podcast.wav", 0);
        podcast.getCurrentTrack(js.promise("after"));
        assertTrue(js.events.contains("before resolved null"));
        assertTrue(js.events.contains("after resolved " + theTrack()));
    }

    @Test
    public void durationAndTimeComeFromTheMediaInWholeSecondsAndCallsBeforeSetupAreRejected() throws Exception {
        // These four calls come before setup. Each is rejected with "service not bounded", giving
        // the count of 4 checked below.
        podcast.getDuration(js.promise("unbound"));
        podcast.getCurrentTime(js.promise("unbound"));
        podcast.setTrack(args("id", 7), js.promise("unbound"));
        podcast.seekTo(args("seconds", 3), js.promise("unbound"));
        setTrack("/podcast.wav", 0);
        podcast.play();
        js.awaitEvent(state("PLAYING"));
        // Advances the main looper clock by 2.5 s of playback. getCurrentTime then resolves 2.0,
        // so the fraction is dropped, and the served podcast.wav reports a duration of 5.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        podcast.getDuration(js.promise("getDuration"));
        podcast.getCurrentTime(js.promise("getCurrentTime"));
        assertEquals(4, js.events.stream().filter("unbound rejected service not bounded"::equals).count());
        assertTrue(js.events.containsAll(Arrays.asList("getDuration resolved 5.0", "getCurrentTime resolved 2.0")));
    }

    @Test
    public void aStreamHasNoDuration() throws Exception {
        setTrack("/radio", 0);
        js.awaitEvent(state("PAUSED"));
        podcast.getDuration(js.promise("getDuration"));
        // The /radio media yields no duration, so getDuration rejects with without_duration
        // instead of resolving a number.
        assertTrue(js.events.contains("getDuration rejected without_duration"));
    }

    @Test
    public void anArtworkThatComesAfterTheTrackChangedIsDropped() throws Exception {
        podcast.setup();
        js.awaitEvent(READY);
        // Track id 1 asks for an artwork whose response the later sleep of MediaServer.SLOW_MS
        // waits out. The setTrack for id 7 follows before it arrives.
        podcast.setTrack(args("id", 1, "audioUrl", js.server.url("/podcast.wav"), "title", "Antes", "subtitle", "",
                "artworkUrl", js.server.url("/artwork.png?lenta"), "initialTime", 0), js.promise("antes"));
        js.awaitEvent(state("PAUSED"));
        setTrack("/podcast.wav", 0);
        awaitArtwork();
        // Once the first track's artwork has had time to arrive, it must not replace the
        // notification of the current track, so the title is still Episodio.
        Thread.sleep(MediaServer.SLOW_MS);
        assertEquals("Episodio", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void getPlaybackStateIsUnknownBeforeSetupThenTheServiceState() throws Exception {
        // Before setup, getPlaybackState resolves UNKNOWN rather than being rejected like the
        // calls in the duration test.
        podcast.getPlaybackState(js.promise("before"));
        setTrack("/podcast.wav", 0);
        podcast.play();
        js.awaitEvent(state("PLAYING"));
        podcast.getPlaybackState(js.promise("after"));
        assertTrue(js.events.containsAll(Arrays.asList("before resolved UNKNOWN", "after resolved PLAYING")));
    }

    @Test
    public void destroyAndTheStopActionSayWantToDieOnceAndStopTheService() throws Exception {
        PodcastPlayerService service = setTrack("/podcast.wav", 0);
        js.awaitEvent(state("PAUSED"));
        awaitArtwork();
        podcast.play();
        js.awaitEvent(state("PLAYING"));
        // Sends the play/pause action. deliverStartedServices follows each send so the action's
        // intent reaches the service.
        notification().actions[1].actionIntent.send();
        js.deliverStartedServices();
        js.awaitEvent(state("PAUSED"));
        // Destroy and then the stop action both lead to shutdown. Even so, WANT_TO_DIE must be
        // sent once, the service unbound once and stopped by itself.
        podcast.destroy();
        notification().actions[0].actionIntent.send();
        js.deliverStartedServices();
        js.awaitEvent(WANT_TO_DIE);
        assertEquals(1, js.events.stream().filter(WANT_TO_DIE::equals).count());
        assertEquals(1, shadowOf(js.app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void audioThatCannotBeFetchedIsAnError() throws Exception {
        // An audio path the server cannot serve is reported as the ERROR playback state.
        setTrack("/no-existe.mp3", 0);
        js.awaitEvent(state("ERROR"));
    }
}
