/*
 * Stand-in for androidx.media3's PlayerView (not served here): a FrameLayout that shows the
 * player's video on a SurfaceView and holds a DefaultTimeBar with the id exo_progress. The
 * controller options are kept; the stand-in draws no controller of its own.
 */
package androidx.media3.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;

    private final SurfaceView surface;
    private Player player;

    public PlayerView(Context context) {
        super(context);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        DefaultTimeBar timeBar = new DefaultTimeBar(context);
        timeBar.setId(R.id.exo_progress);
        addView(timeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void setPlayer(Player player) {
        if (this.player == player) return;
        this.player = player;
        if (player != null) player.setVideoSurfaceView(surface);
    }

    /**
     * This and the next three setters do nothing here; media3's PlayerView uses them for its
     * buffering spinner and its controller.
     */
    public void setShowBuffering(int showBuffering) {
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }

    public void setShowNextButton(boolean showNextButton) {
    }

    public void setShowPreviousButton(boolean showPreviousButton) {
    }
}
