/* Stand-in for androidx.media3 (not served here): ExoPlayer and its Builder; the player that it
 * builds hands playback to android.media.MediaPlayer. */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;

public interface ExoPlayer extends Player {
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Builds a new player on every call; media3's Builder throws when build is called a second
         * time.
         */
        public ExoPlayer build() {
            return new MediaPlayerExoPlayer(context);
        }
    }
}
