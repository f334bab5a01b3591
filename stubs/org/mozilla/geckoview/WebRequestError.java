/* Stand-in for GeckoView (not served here; the browser engine is not rebuilt): a load error. */
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    /**
     * Only a message here; GeckoView's error carries a code and category.
     */
    public WebRequestError(String message) {
        super(message);
    }
}
