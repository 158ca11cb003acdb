/*
 * Tests the RadioPlayer native module, whose playback runs in PlayService through a player that
 * Robolectric's ShadowMediaPlayer drives. That shadow plays no data, so each URL is first
 * registered with it as lasting a given time, as endless, or as throwing. Each play or command is
 * followed by deliverStartedServices so the started service receives it. Status and metadata
 * events are gathered as strings in js.events and checked in order, and media time moves by idling
 * the main looper.
 */
package com.veltaria.services;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.veltaria.JsHost;
import com.veltaria.MainActivity;
import com.veltaria.services.radioplayer.IRadioPlayerListener;
import com.veltaria.services.radioplayer.RadioPlayerModule;
import com.veltaria.services.radioplayer.player.RadioMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    private static final String LOADING = "RadioPlayerStatusEvent {status=LOADING}";
    private static final String PLAYING = "RadioPlayerStatusEvent {status=PLAYING}";
    private static final String STOPPED = "RadioPlayerStatusEvent {status=STOPPED}";
    private static final String ERROR = "RadioPlayerStatusEvent {status=ERROR}";
    private JsHost js;
    private RadioPlayerModule radio;

    @Before
    public void setUp() throws Exception {
        js = new JsHost();
        radio = js.module("RadioPlayer");
        // A call in the wrong state throws, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
    }

    @After
    public void tearDown() throws Exception {
        js.close();
    }

    /** Robolectric's MediaPlayer plays what it is told of: this media lasts durationMs, or is endless (-1). */
    private String media(String path, int durationMs) {
        String url = js.server.url(path);
        // The second MediaInfo value is Robolectric's preparation delay: 0 here, so preparing
        // completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(durationMs, 0));
        return url;
    }

    private void play(String url) throws Exception {
        radio.play(url, "Radio", "En vivo");
        js.deliverStartedServices();
    }

    private void command(Runnable call) throws Exception {
        call.run();
        js.deliverStartedServices();
    }

    private String status() {
        // getStatus answers through a callback: the first argument is null on success and the
        // second is a map holding status. The last event is returned, so the callback must have
        // run before getStatus returns.
        radio.getStatus(args -> js.events.add("getStatus " + args[0] + " " + ((com.facebook.react.bridge.ReadableMap) args[1]).getString("status")));
        return js.events.get(js.events.size() - 1);
    }

    @Test
    public void playStreamsInTheForegroundWithAStopAction() throws Exception {
        play(media("/radio", -1));
        js.awaitEvent(PLAYING);
        // The first two events are exactly LOADING then PLAYING, with no metadata event between
        // them.
        assertEquals(Arrays.asList(LOADING, PLAYING), js.events.subList(0, 2));
        Notification notification = shadowOf(js.service(PlayService.class)).getLastForegroundNotification();
        assertEquals("Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("En vivo", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Detener", notification.actions[0].title);
        // The stop action alone, without calling stop on the module, ends in STOPPED.
        notification.actions[0].actionIntent.send();
        js.deliverStartedServices();
        js.awaitEvent(STOPPED);
    }

    @Test
    public void stopStopsTheStreamAndGetStatusFollows() throws Exception {
        play(media("/radio", -1));
        js.awaitEvent(PLAYING);
        assertEquals("getStatus null PLAYING", status());
        command(radio::stop);
        js.awaitEvent(STOPPED);
        assertEquals("getStatus null STOPPED", status());
        // Stop also stops the foreground service itself, not just the stream.
        assertTrue(shadowOf(js.service(PlayService.class)).isStoppedBySelf());
    }

    @Test
    public void theAudioBeforePlaysFirstThenTheStream() throws Exception {
        // The audio before the stream lasts 1000 ms. After 900 ms nothing has been sent, not even
        // LOADING. The next 200 ms pass its end, and the stream's PLAYING follows.
        radio.setUrlAudioPrevio(media("/podcast.wav", 1000));
        play(media("/radio", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(0, js.events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        js.awaitEvent(PLAYING);
    }

    @Test
    public void eachNewStreamTitleIsSentOnce() throws Exception {
        play(media("/radio", -1));
        js.awaitEvent("RadioPlayerMetadataEvent {event=METADATA_UPDATE, title=Cancion 2}");
        // Title 1 must appear once, even though it stayed current until title 2 came.
        assertEquals(1, js.events.stream().filter(e -> e.endsWith("title=Cancion 1}")).count());
        command(radio::stop);
        js.awaitEvent(STOPPED);
        int after = js.events.size();
        // After stop, 800 ms of real time and an idle main looper add no events, so title reading
        // ends with the stream.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(after, js.events.size());
    }

    @Test
    public void aStreamWithoutMetadataIsAMetadataError() throws Exception {
        // The WAV served at this path carries no stream titles, which gives METADATA_ERROR even
        // though it plays.
        play(media("/podcast.wav", -1));
        js.awaitEvent("RadioPlayerMetadataEvent {event=METADATA_ERROR}");
    }

    @Test
    public void aPhoneCallStopsTheStreamAndItsEndPlaysItAgain() throws Exception {
        play(media("/radio", -1));
        js.awaitEvent(PLAYING);
        TelephonyManager telephony = (TelephonyManager) js.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops the stream. Going back to idle plays it again, so PLAYING appears
        // twice.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        js.awaitEvent(STOPPED);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        js.await("playing again", () -> js.events.stream().filter(PLAYING::equals).count() == 2);
        command(radio::stop);
        // getListenersForFlags is private in ShadowTelephonyManager, so reflection reads it. After
        // stop, no call-state listener may remain registered.
        Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        assertFalse(((Iterable<?>) listeners.invoke(shadowOf(telephony), PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext());
    }

    @Test
    public void playWithAnotherStationSwitchesToIt() throws Exception {
        play(media("/radio?estacion=1", -1));
        js.awaitEvent(PLAYING);
        int start = js.events.size();
        play(media("/radio?estacion=2", -1));
        js.await("the second station", () -> js.eventsSince(start).contains(PLAYING));
        // Playing a second station while one plays stops the first. Only status events are kept
        // here, and they must come as STOPPED, LOADING, PLAYING.
        assertEquals(Arrays.asList(STOPPED, LOADING, PLAYING), js.eventsSince(start).stream()
                .filter(event -> event.startsWith("RadioPlayerStatusEvent")).collect(Collectors.toList()));
    }

    @Test
    public void aStationThatCannotBeOpenedIsAnErrorWhetherPlayingOrNot() throws Exception {
        String unreadable = js.server.url("/radio?estacion=rota");
        // addException makes setting this data source throw IOException, so play ends in ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable), new IOException("rota"));
        play(unreadable);
        js.awaitEvent(ERROR);
        IRadioPlayerListener listener = mock(IRadioPlayerListener.class);
        // The player is then used directly, without the module or service, with a mocked listener.
        RadioMediaPlayer player = new RadioMediaPlayer();
        player.setListener(listener);
        player.setUrl(media("/radio", -1));
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        verify(listener).onPlayerPlaying();
        // Changing to an unopenable URL on a playing player reports onPlayerError at once, with no
        // looper idle in between.
        player.setUrl(unreadable);
        verify(listener).onPlayerError();
    }

    @Test
    public void aStreamThatFailsIsAnError() throws Exception {
        String url = js.server.url("/radio");
        MediaInfo failing = new MediaInfo(-1, 0);
        // The media fails 100 ms into playback with error codes 1 and 0. The 200 ms of looper time
        // after PLAYING passes that point.
        failing.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), failing);
        play(url);
        js.awaitEvent(PLAYING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        js.awaitEvent(ERROR);
    }
}
