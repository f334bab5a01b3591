/* Stand-in for androidx.media3 (not served here): an error reported by the player. */
package androidx.media3.common;

public class PlaybackException extends Exception {
    /**
     * Takes only a message; media3's PlaybackException also takes a cause and an error code.
     */
    public PlaybackException(String message) {
        super(message);
    }
}
