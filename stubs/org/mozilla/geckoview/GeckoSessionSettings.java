/* Stand-in for GeckoView (not served here; the browser engine is not rebuilt): session settings. */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    private GeckoSessionSettings() {
    }

    /** Takes the options that the app sets; the stand-in has no engine to apply them to. */
    public static final class Builder {
        public Builder suspendMediaWhenInactive(boolean suspend) {
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings();
        }
    }
}
