/*
 * Stand-in for GeckoView (not served here; the browser engine is not rebuilt): the view that shows
 * a session. It holds the session and a cover colour; it draws no page.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
        setFocusable(true);
    }

    public void setSession(GeckoSession value) {
        session = value;
    }

    public GeckoSession getSession() {
        return session;
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    public void setAutofillEnabled(boolean enabled) {
        setImportantForAutofill(enabled ? IMPORTANT_FOR_AUTOFILL_AUTO : IMPORTANT_FOR_AUTOFILL_NO);
    }

    public void coverUntilFirstPaint(int color) {
        // Sets the background for good; GeckoView removes its cover once the first paint arrives.
        setBackgroundColor(color);
    }
}
