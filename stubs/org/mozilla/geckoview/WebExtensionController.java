/*
 * Stand-in for GeckoView (not served here; the browser engine is not rebuilt): the runtime's
 * add-ons. It keeps the installed add-ons: ensureBuiltIn registers the built-in one, list and
 * enable work on that list. install waits for the caller doing the engine's part to hand it the
 * downloaded add-on (downloadFinished) or an error (downloadFailed); a downloaded add-on is put
 * to the prompt delegate and installed only when its permissions are granted.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class WebExtensionController {
    private final List<WebExtension> installed = new ArrayList<>();
    /**
     * Kept but never called here; GeckoView calls this delegate as add-ons change state, such as
     * onReady once an add-on has started.
     */
    private AddonManagerDelegate addonManagerDelegate;
    private PromptDelegate promptDelegate;
    private GeckoResult<WebExtension> download;

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension existing = find(id);
        if (existing != null) return GeckoResult.fromValue(existing);
        // Nothing is read from uri and baseUrl is built from the id; GeckoView loads the add-on
        // from uri, and its moz-extension address carries a generated UUID instead.
        WebExtension extension = new WebExtension(uri, id,
                new WebExtension.MetaData(true, null, "moz-extension://" + id + "/"));
        installed.add(extension);
        return GeckoResult.fromValue(extension);
    }

    public GeckoResult<List<WebExtension>> list() {
        return GeckoResult.fromValue(new ArrayList<>(installed));
    }

    public GeckoResult<WebExtension> enable(WebExtension extension, int source) {
        int index = installed.indexOf(find(extension.id));
        if (index < 0) {
            GeckoResult<WebExtension> missing = new GeckoResult<>();
            missing.completeExceptionally(new IllegalStateException("Not installed: " + extension.id));
            return missing;
        }
        WebExtension enabled = new WebExtension(extension.location, extension.id,
                new WebExtension.MetaData(true, extension.metaData.downloadUrl,
                        extension.metaData.baseUrl));
        installed.set(index, enabled);
        return GeckoResult.fromValue(enabled);
    }

    public GeckoResult<WebExtension> install(String uri) {
        download = new GeckoResult<>();
        return download;
    }

    /** The engine has downloaded the add-on that install asked for. */
    public void downloadFinished(WebExtension extension) {
        GeckoResult<WebExtension> pending = download;
        download = null;
        if (pending == null) return;
        // The prompt always gets empty permission and origin lists; GeckoView passes those the
        // add-on asks for.
        GeckoResult<WebExtension.PermissionPromptResponse> answer = promptDelegate == null
                ? GeckoResult.fromValue(null)
                : promptDelegate.onInstallPromptRequest(extension, new String[0], new String[0],
                        new String[0]);
        answer.accept(response -> {
            if (response != null && response.isPermissionsGranted) {
                installed.remove(find(extension.id));
                installed.add(extension);
                pending.complete(extension);
            } else {
                pending.completeExceptionally(new IllegalStateException("Install refused"));
            }
        }, pending::completeExceptionally);
    }

    /** The engine could not download the add-on that install asked for. */
    public void downloadFailed(Throwable error) {
        GeckoResult<WebExtension> pending = download;
        download = null;
        if (pending != null) pending.completeExceptionally(error);
    }

    public AddonManagerDelegate getAddonManagerDelegate() {
        return addonManagerDelegate;
    }

    public void setAddonManagerDelegate(AddonManagerDelegate delegate) {
        addonManagerDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    private WebExtension find(String id) {
        for (WebExtension extension : installed) {
            if (extension.id.equals(id)) return extension;
        }
        return null;
    }

    public static final class EnableSource {
        public static final int APP = 2;

        private EnableSource() {
        }
    }

    public interface AddonManagerDelegate {
        default void onReady(WebExtension extension) {
        }
    }

    public interface PromptDelegate {
        default GeckoResult<WebExtension.PermissionPromptResponse> onInstallPromptRequest(
                WebExtension extension, String[] permissions, String[] origins,
                String[] dataPermissions) {
            return null;
        }
    }
}
