/* Stand-in for GeckoView (not served here; the browser engine is not rebuilt): runtime settings. */
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    private GeckoRuntimeSettings() {
    }

    /** Takes the options that the app sets; the stand-in has no engine to apply them to. */
    public static final class Builder {
        public Builder remoteDebuggingEnabled(boolean enabled) {
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
