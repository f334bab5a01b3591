package com.prinero.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import apiserver.ApiServer;

/** Shared steps of the tests: the API replacement with test data, and waiting on the app. */
final class Harness {
    private Harness() {
    }

    /** Starts the API replacement on 127.0.0.1:443 with the given data. */
    static ApiServer server(TemporaryFolder folder, String json) throws Exception {
        File data = folder.newFile();
        write(data, json);
        return ApiServer.start(data.toPath(), 443);
    }

    /** Replaces the server's data; it is read again for every request. */
    static void write(File data, String json) throws IOException {
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds; background work gets 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out");
            Thread.sleep(20);
        }
    }

    static String waitForScript(WebView view, String marker) throws InterruptedException {
        waitFor(() -> {
            String script = shadowOf(view).getLastEvaluatedJavascript();
            return script != null && script.contains(marker);
        });
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    static WebView catalogView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clears the app's process-wide state that a test leaves behind (cooldown, Gecko runtime). */
    static void resetProcessState() throws ReflectiveOperationException {
        setStatic(PlaybackSources.class, "nextPlayerRequestAt", 0L);
        for (String name : new String[] {"runtime", "extensionPreparation", "extensionDownload"}) {
            setStatic(PlayerActivity.class, name, null);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value)
            throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The player's intent as the catalogue builds it. */
    static Intent playerIntent(int movieId, String title, String kind) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("movieId", movieId).putExtra("title", title).putExtra("kind", kind)
                .putExtra("mirror", "https://mirror.example.org");
    }

    /** Registers a direct stream that starts rendering at once and lasts durationMs. */
    static ShadowMediaPlayer.MediaInfo media(String url, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        info.scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), info);
        return info;
    }

    /** The visible text of the activity: every shown TextView and Button, one per line. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView label) text.append(label.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), text);
            }
        }
    }

    static Button button(Activity activity, String prefix) {
        return findButton(activity.getWindow().getDecorView(), prefix);
    }

    private static Button findButton(View view, String prefix) {
        if (view instanceof Button button && button.getText().toString().startsWith(prefix)) {
            return button;
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                Button found = findButton(group.getChildAt(index), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
