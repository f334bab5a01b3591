/*
 * Stand-in for androidx.webkit.WebViewAssetLoader, which no registry reachable here serves: a small
 * working replacement with the members that the app calls. The loader answers for
 * https://appassets.androidplatform.net only; a path under a registered prefix goes to that
 * prefix's handler with the prefix cut off, and anything else gives null.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class WebViewAssetLoader {
    private static final String DOMAIN = "appassets.androidplatform.net";

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (url == null || !"https".equals(url.getScheme()) || !DOMAIN.equals(url.getAuthority())) {
            return null;
        }
        String path = url.getPath();
        if (path == null) return null;
        for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                // The first matching prefix decides even when its handler gives null;
                // androidx.webkit goes on to the next matching handler in that case.
                return entry.getValue().handle(path.substring(entry.getKey().length()));
            }
        }
        return null;
    }

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder addPathHandler(String path, PathHandler handler) {
            // Any prefix is accepted; androidx.webkit rejects a path that does not start and end
            // with a slash.
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(new LinkedHashMap<>(handlers));
        }
    }

    /** Opens the named app asset; null when it is missing. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                InputStream stream = context.getAssets().open(path);
                return new WebResourceResponse(mimeType(path), "UTF-8", stream);
            } catch (IOException missing) {
                return null;
            }
        }

        private static String mimeType(String path) {
            String name = path.toLowerCase(Locale.ROOT);
            String extension = name.substring(name.lastIndexOf('.') + 1);
            switch (extension) {
                case "html": case "htm": return "text/html";
                case "js": case "mjs": return "text/javascript";
                case "css": return "text/css";
                case "json": return "application/json";
                case "png": return "image/png";
                case "jpg": case "jpeg": return "image/jpeg";
                case "webp": return "image/webp";
                case "svg": return "image/svg+xml";
                case "woff2": return "font/woff2";
                default: return "application/octet-stream";
            }
        }
    }
}
