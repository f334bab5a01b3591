/* Stand-in for GeckoView (not served here; the browser engine is not rebuilt): a load decision. */
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
