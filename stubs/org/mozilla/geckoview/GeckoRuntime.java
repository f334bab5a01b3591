/*
 * Stand-in for GeckoView (not served here; the browser engine is not rebuilt): the runtime holds
 * the extension controller; its settings are taken and not used. getDefault hands out the runtime
 * last created, so that the caller doing the engine's part reaches the same controller.
 */
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private static GeckoRuntime latest;

    private final WebExtensionController extensions = new WebExtensionController();

    private GeckoRuntime() {
    }

    public static synchronized GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        latest = new GeckoRuntime();
        return latest;
    }

    public static synchronized GeckoRuntime getDefault(Context context) {
        return latest == null ? create(context, new GeckoRuntimeSettings.Builder().build()) : latest;
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }
}
