/*
 * Stand-in for the media engine of androidx.media3 (not served here): plays through
 * android.media.MediaPlayer. setMediaItem/prepare/play prepare the MediaPlayer asynchronously
 * from the start position and start it; listeners hear onIsPlayingChanged, onRenderedFirstFrame
 * (MEDIA_INFO_VIDEO_RENDERING_START), STATE_ENDED on completion and onPlayerError on an error.
 * The MIME type is left to MediaPlayer, which finds the format itself.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class MediaPlayerExoPlayer implements ExoPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startPositionMs;
    private boolean hasSource;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean playing;
    private boolean released;

    MediaPlayerExoPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            if (startPositionMs > 0) player.seekTo((int) startPositionMs);
            if (playWhenReady) startPlayback();
        });
        mediaPlayer.setOnInfoListener((player, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                for (Listener listener : listeners) listener.onRenderedFirstFrame();
            }
            return false;
        });
        // Only the ended state is ever reported; ExoPlayer also reports idle, buffering and ready
        // through onPlaybackStateChanged.
        mediaPlayer.setOnCompletionListener(player -> {
            setPlaying(false);
            for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_ENDED);
        });
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            reportError("MediaPlayer error " + what + "/" + extra);
            return true;
        });
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        // The stand-in passes the attributes on; it does not manage audio focus.
        mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(audioAttributes.usage)
                .setContentType(audioAttributes.contentType)
                .build());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setPlaying(false);
        prepared = false;
        this.startPositionMs = startPositionMs;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(context, mediaItem.uri);
            hasSource = true;
        } catch (IOException | RuntimeException error) {
            hasSource = false;
            handler.post(() -> reportError(String.valueOf(error)));
        }
    }

    @Override
    public void prepare() {
        // A refused data source has been reported by setMediaItem.
        if (hasSource) mediaPlayer.prepareAsync();
    }

    @Override
    public void play() {
        playWhenReady = true;
        if (prepared) startPlayback();
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (prepared && playing) mediaPlayer.pause();
        setPlaying(false);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : startPositionMs;
    }

    @Override
    public long getDuration() {
        int duration = prepared ? mediaPlayer.getDuration() : -1;
        return duration < 0 ? C.TIME_UNSET : duration;
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            startPositionMs = positionMs;
        }
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // A surface that already exists when this is called reaches MediaPlayer only when it is
        // created again; ExoPlayer uses an already valid surface at once.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (!released) mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (!released) mediaPlayer.setDisplay(null);
            }
        });
    }

    @Override
    public void release() {
        released = true;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    private void startPlayback() {
        if (playing || released) return;
        mediaPlayer.start();
        setPlaying(true);
    }

    private void setPlaying(boolean value) {
        if (playing == value) return;
        playing = value;
        for (Listener listener : listeners) listener.onIsPlayingChanged(value);
    }

    private void reportError(String message) {
        setPlaying(false);
        PlaybackException error = new PlaybackException(message);
        for (Listener listener : listeners) listener.onPlayerError(error);
    }
}
