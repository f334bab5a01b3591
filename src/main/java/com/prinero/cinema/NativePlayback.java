/*
 * Wraps a Media3 ExoPlayer and its PlayerView into one playback unit that reports progress to a
 * Listener. The player's events drive the callbacks. The first rendered frame after each play call
 * fires onStarted once, and while playing a main-looper handler posts positionTick about every
 * second. Pausing or ending sends one final position. Position and end reports are held back until
 * the current item has rendered a frame, and after release no listener callback is delivered.
 */
package com.prinero.cinema;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

final class NativePlayback {
    /**
     * Spacing between position reports while playing, in milliseconds.
     */
    private static final long POSITION_INTERVAL_MS = 1000;
    /**
     * Opaque ARGB colour used for the played part of the time bar and its scrubber.
     */
    private static final int ACCENT = 0xFFC5C6FF;

    interface Listener {
        void onStarted();
        void onPosition(long positionMs, long durationMs);
        void onEnded();
        void onError();
    }

    private final ExoPlayer player;
    private final PlayerView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTick = this::dispatchPosition;
    private final Listener listener;
    private boolean deliveredFirstFrame;
    private boolean released;

    NativePlayback(final Context context, final Listener listener) {
        this.listener = listener;
        player = new ExoPlayer.Builder(context).build();
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                true);

        view = new PlayerView(context);
        view.setPlayer(player);
        view.setKeepScreenOn(true);
        // The spinner shows only when buffering while playback is meant to be running, not while
        // paused.
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        view.setControllerShowTimeoutMs(3500);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        // The pattern match applies the colours only if the layout's progress view is a
        // DefaultTimeBar; otherwise the defaults stay.
        if (view.findViewById(androidx.media3.ui.R.id.exo_progress)
                instanceof DefaultTimeBar timeBar) {
            timeBar.setPlayedColor(ACCENT);
            timeBar.setScrubberColor(ACCENT);
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                // Fires once per play call, because play clears deliveredFirstFrame for each new
                // item.
                if (!released && !deliveredFirstFrame) {
                    deliveredFirstFrame = true;
                    listener.onStarted();
                }
            }

            @Override
            public void onIsPlayingChanged(final boolean isPlaying) {
                // Removing first ensures only one tick chain runs; without it each pause and
                // resume would add another repeating chain.
                handler.removeCallbacks(positionTick);
                if (isPlaying && !released) {
                    handler.post(positionTick);
                } else if (deliveredFirstFrame && !released) {
                    listener.onPosition(positionMs(), durationMs());
                }
            }

            @Override
            public void onPlaybackStateChanged(final int playbackState) {
                // The last position is reported before onEnded, so the listener sees the final
                // offset before the end.
                if (playbackState == Player.STATE_ENDED && !released && deliveredFirstFrame) {
                    listener.onPosition(positionMs(), durationMs());
                    listener.onEnded();
                }
            }

            @Override
            public void onPlayerError(final PlaybackException error) {
                if (!released) {
                    listener.onError();
                }
            }
        });
    }

    View view() {
        return view;
    }

    void play(final Uri uri, final String mimeType, final long startPositionMs) {
        // The reset makes onStarted fire again for the new item and holds back its position
        // reports until it renders.
        deliveredFirstFrame = false;
        player.setMediaItem(new MediaItem.Builder()
                .setUri(uri)
                .setMimeType(mimeType)
                .build(), Math.max(0, startPositionMs));
        player.prepare();
        player.play();
    }

    boolean isPlaying() {
        return !released && player.isPlaying();
    }

    long positionMs() {
        // Before the media is ready the player can report C.TIME_UNSET, which is negative; max
        // turns it into 0, and durationMs does the same.
        return Math.max(0, player.getCurrentPosition());
    }

    long durationMs() {
        return Math.max(0, player.getDuration());
    }

    void seekTo(final long positionMs) {
        player.seekTo(Math.max(0, positionMs));
    }

    void pause() {
        player.pause();
    }

    void resume() {
        player.play();
    }

    /**
     * Calling it twice is harmless. The pending tick is removed and the view detached before the
     * player itself is released.
     */
    void release() {
        if (released) {
            return;
        }
        released = true;
        handler.removeCallbacks(positionTick);
        view.setPlayer(null);
        player.release();
    }

    /**
     * Each run reschedules itself and stops once playback halts or release has run;
     * onIsPlayingChanged starts it again.
     */
    private void dispatchPosition() {
        if (released || !player.isPlaying()) {
            return;
        }
        if (deliveredFirstFrame) {
            listener.onPosition(positionMs(), durationMs());
        }
        handler.postDelayed(positionTick, POSITION_INTERVAL_MS);
    }
}
