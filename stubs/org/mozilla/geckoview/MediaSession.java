/*
 * Stand-in for GeckoView (not served here; the browser engine is not rebuilt): a page's media
 * session. The commands would go to the page's media; here they are kept, in order, for the caller
 * doing the engine's part.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaSession {
    private final List<String> commands = new ArrayList<>();

    public MediaSession() {
    }

    public void play() {
        commands.add("play");
    }

    public void pause() {
        commands.add("pause");
    }

    /**
     * The fast flag is dropped and only the time is recorded; in GeckoView it asks the page for a
     * fast, less precise seek.
     */
    public void seekTo(double time, boolean fast) {
        commands.add("seekTo " + time);
    }

    public void seekForward() {
        commands.add("seekForward");
    }

    public void seekBackward() {
        commands.add("seekBackward");
    }

    /** The commands given so far, such as "play" or "seekTo 120.0". */
    public List<String> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    public static final class Feature {
        public static final long SEEK_TO = 1L << 3;

        private Feature() {
        }
    }

    /** Position, duration (seconds) and rate reported by the page. */
    public static class PositionState {
        public final double duration;
        public final double position;
        public final double playbackRate;

        public PositionState(double duration, double position, double playbackRate) {
            this.duration = duration;
            this.position = position;
            this.playbackRate = playbackRate;
        }
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {
        }

        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {
        }

        default void onPlay(GeckoSession session, MediaSession mediaSession) {
        }

        default void onPause(GeckoSession session, MediaSession mediaSession) {
        }

        default void onStop(GeckoSession session, MediaSession mediaSession) {
        }

        default void onFeatures(GeckoSession session, MediaSession mediaSession, long features) {
        }

        default void onPositionState(
                GeckoSession session, MediaSession mediaSession, PositionState state) {
        }
    }
}
