/* Stand-in for ExoPlayer 2, which is not served in the version the services call (see README). */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays no sound: prepare fetches the media (BUFFERING, then READY, or onPlayerError), and while
 * READY with playWhenReady the position moves with the clock until the media's end (ENDED).
 * Listeners hear each change on the main thread.
 */
public class SimpleExoPlayer implements Player {
    /**
     * Listeners always run on the main looper here, whereas ExoPlayer calls them on the looper of
     * the thread that created the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setState(playWhenReady, STATE_ENDED);
        }
    };
    private AudioAttributes audioAttributes;
    private int state = STATE_IDLE;
    private boolean playWhenReady = false;
    private long durationMs = C.TIME_UNSET;
    private long positionMs = 0;
    private long positionSetAt = SystemClock.elapsedRealtime();
    // Counts prepare and release calls, so the result of an older fetch is dropped.
    private int preparation = 0;

    SimpleExoPlayer() {
    }

    /**
     * The attributes are only stored. Unlike ExoPlayer, which applies them to audio output and
     * focus, this stub has nothing for them to change.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final ExtractorMediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int current = ++preparation;
        if (resetPosition) {
            seekTo(0);
        }
        durationMs = C.TIME_UNSET;
        setState(playWhenReady, STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long duration = mediaSource.readDurationMs();
                    post(current, new Runnable() {
                        @Override
                        public void run() {
                            durationMs = duration;
                            setState(playWhenReady, STATE_READY);
                        }
                    });
                } catch (final IOException e) {
                    post(current, new Runnable() {
                        @Override
                        public void run() {
                            setState(playWhenReady, STATE_IDLE);
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void post(final int preparation, final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (preparation == SimpleExoPlayer.this.preparation) {
                    runnable.run();
                }
            }
        });
    }

    public void release() {
        preparation++;
        handler.removeCallbacks(end);
        listeners.clear();
        state = STATE_IDLE;
    }

    public void seekTo(long positionMs) {
        this.positionMs = durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs);
        positionSetAt = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(playWhenReady, STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (!isMoving()) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - positionSetAt;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    private boolean isMoving() {
        return state == STATE_READY && playWhenReady;
    }

    private void setState(boolean playWhenReady, int state) {
        if (playWhenReady == this.playWhenReady && state == this.state) {
            return;
        }
        positionMs = getCurrentPosition();
        positionSetAt = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        this.state = state;
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (isMoving() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(end, durationMs - positionMs);
        }
    }
}
