/* Stand-in for androidx.media3's UI resources (not served here): the time bar's view id. */
package androidx.media3.ui;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int exo_progress = 0x7f0e0001;

        private id() {
        }
    }
}
