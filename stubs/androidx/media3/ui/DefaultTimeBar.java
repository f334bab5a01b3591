/* Stand-in for androidx.media3's time bar (not served here): a seek bar in the given colours. */
package androidx.media3.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * A SeekBar in this stub; media3's DefaultTimeBar is a View that implements TimeBar.
 */
public class DefaultTimeBar extends SeekBar {
    public DefaultTimeBar(Context context) {
        super(context);
    }

    public void setPlayedColor(int playedColor) {
        setProgressTintList(ColorStateList.valueOf(playedColor));
    }

    public void setScrubberColor(int scrubberColor) {
        setThumbTintList(ColorStateList.valueOf(scrubberColor));
    }
}
