/*
 * Stand-in for GeckoView (not served here; the browser engine is not rebuilt). The session keeps
 * its delegates, its open and active state and the addresses it was asked to load, and hands them
 * out; it loads and shows nothing itself. The caller doing the engine's part (a test) fires the
 * page, navigation, media-session and extension-port events through the delegates.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeckoSession {
    private final List<String> loadedUris = new ArrayList<>();
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();
    private ContentDelegate contentDelegate;
    private NavigationDelegate navigationDelegate;
    private PermissionDelegate permissionDelegate;
    private ProgressDelegate progressDelegate;
    private MediaSession.Delegate mediaSessionDelegate;
    private GeckoRuntime runtime;
    private boolean active = true;

    /**
     * The settings are ignored here; GeckoView's session applies them to its engine.
     */
    public GeckoSession(GeckoSessionSettings settings) {
    }

    public void open(GeckoRuntime openingRuntime) {
        if (runtime != null) throw new IllegalStateException("Session is open");
        runtime = openingRuntime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
    }

    public void setActive(boolean value) {
        // Only records the flag; in GeckoView this also tells the engine whether the page is being
        // shown.
        active = value;
    }

    public boolean isActive() {
        return active;
    }

    public void loadUri(String uri) {
        if (runtime == null) throw new IllegalStateException("Session is closed");
        loadedUris.add(uri);
    }

    /** The addresses that loadUri was given, oldest first. */
    public List<String> getLoadedUris() {
        return Collections.unmodifiableList(loadedUris);
    }

    /** The engine leaves the page's fullscreen; the page reports it through onFullScreen. */
    public void exitFullScreen() {
    }

    public WebExtension.SessionController getWebExtensionController() {
        return extensions;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public MediaSession.Delegate getMediaSessionDelegate() {
        return mediaSessionDelegate;
    }

    public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
        mediaSessionDelegate = delegate;
    }

    public interface ContentDelegate {
        default void onFirstContentfulPaint(GeckoSession session) {
        }

        default void onFullScreen(GeckoSession session, boolean fullScreen) {
        }

        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }
    }

    public interface NavigationDelegate {
        int TARGET_WINDOW_NONE = 0;
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(
                GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<String> onLoadError(
                GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        /** A page's request to load an address in a window. */
        class LoadRequest {
            public final String uri;
            public final int target;

            public LoadRequest(String uri, int target) {
                this.uri = uri;
                this.target = target;
            }
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_DENY = 2;

        default GeckoResult<Integer> onContentPermissionRequest(
                GeckoSession session, ContentPermission permission) {
            return null;
        }

        /** A page's request for a content permission (camera, geolocation, autoplay...). */
        class ContentPermission {
            public final String uri;

            public ContentPermission(String uri) {
                this.uri = uri;
            }
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }
    }
}
