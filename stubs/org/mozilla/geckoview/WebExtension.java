/*
 * Stand-in for GeckoView (not served here; the browser engine is not rebuilt): an installed
 * add-on, its native-messaging ports and the session's message delegates. The caller doing the
 * engine's part makes the ports, as the add-on's content script would.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final String location;
    public final MetaData metaData;

    public WebExtension(String location, String id, MetaData metaData) {
        this.location = location;
        this.id = id;
        this.metaData = metaData;
    }

    public static class MetaData {
        public final boolean enabled;
        public final String downloadUrl;
        /** moz-extension:// address of the add-on's pages once its background has started. */
        public final String baseUrl;

        public MetaData(boolean enabled, String downloadUrl, String baseUrl) {
            this.enabled = enabled;
            this.downloadUrl = downloadUrl;
            this.baseUrl = baseUrl;
        }
    }

    /** Answer to an install prompt. */
    public static class PermissionPromptResponse {
        public final boolean isPermissionsGranted;

        /** Private-mode and data grants are taken; the stand-in has no use for them. */
        public PermissionPromptResponse(boolean isPermissionsGranted, boolean isPrivateModeGranted,
                boolean isTechnicalAndInteractionDataGranted) {
            this.isPermissionsGranted = isPermissionsGranted;
        }
    }

    /** Where a port was opened: the session, the frame's address, and whether it is the top frame. */
    public static class MessageSender {
        public final GeckoSession session;
        public final String url;
        private final boolean topLevel;

        public MessageSender(GeckoSession session, String url, boolean topLevel) {
            this.session = session;
            this.url = url;
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    /**
     * A connection opened by the add-on's content script. It keeps the app's delegate, the
     * messages that the app posted and whether the app disconnected it, for the caller doing the
     * add-on's part.
     */
    public static class Port {
        public final MessageSender sender;
        private final List<JSONObject> posted = new ArrayList<>();
        private PortDelegate delegate;
        private boolean connected = true;

        public Port(MessageSender sender) {
            this.sender = sender;
        }

        public void postMessage(JSONObject message) {
            posted.add(message);
        }

        public void setDelegate(PortDelegate value) {
            delegate = value;
        }

        public void disconnect() {
            // Only marks the port closed for the caller to read; in GeckoView disconnecting also
            // tells the add-on's end of the port.
            connected = false;
        }

        public PortDelegate getDelegate() {
            return delegate;
        }

        public List<JSONObject> getPostedMessages() {
            return Collections.unmodifiableList(posted);
        }

        public boolean isConnected() {
            return connected;
        }
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /** The message delegates that a session holds per add-on and native app. */
    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate,
                String nativeApp) {
            String key = extension.id + "\n" + nativeApp;
            if (delegate == null) delegates.remove(key);
            else delegates.put(key, delegate);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return delegates.get(extension.id + "\n" + nativeApp);
        }
    }
}
