/* Stand-in for androidx.media3 (not served here): the address and type of one medium. */
package androidx.media3.common;

import android.net.Uri;

/**
 * uri and mimeType are direct fields here; media3 keeps them in localConfiguration.
 */
public final class MediaItem {
    public final Uri uri;
    public final String mimeType;

    private MediaItem(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, mimeType);
        }
    }
}
