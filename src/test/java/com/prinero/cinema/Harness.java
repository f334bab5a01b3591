package com.prinero.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;

import apiserver.ApiServer;

/** Shared steps of the tests: the API replacement with test data, and waiting on the app. */
final class Harness {
    private Harness() {
    }

    /** Starts the API replacement on 127.0.0.1:443 with the given data. */
    static ApiServer server(TemporaryFolder folder, String json) throws Exception {
        File data = folder.newFile();
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return ApiServer.start(data.toPath(), 443);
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
}
