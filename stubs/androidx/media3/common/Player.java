/* Stand-in for androidx.media3 (not served here): the player interface that the app and the
 * PlayerView stand-in use. */
package androidx.media3.common;

import android.view.SurfaceView;

public interface Player {
    int STATE_ENDED = 4;

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void prepare();

    void play();

    void pause();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    void seekTo(long positionMs);

    void setVideoSurfaceView(SurfaceView surfaceView);

    void release();

    interface Listener {
        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onRenderedFirstFrame() {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }
}
