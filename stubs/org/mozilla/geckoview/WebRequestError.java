/* Stand-in for GeckoView (not served here; the browser engine is not rebuilt): a load error. */
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        super("Web request error " + code);
        this.code = code;
        this.category = category;
    }
}
