/* Stand-in for androidx.media3 (not served here): the constants that the app uses. */
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;
    public static final int AUDIO_CONTENT_TYPE_MOVIE = android.media.AudioAttributes.CONTENT_TYPE_MOVIE;

    private C() {
    }
}
