/*
 * Gives the Robolectric tests their shared setup. It clears the app's static state before each
 * test, runs a local API replacement fed from a temporary file, and pumps the main looper until a
 * condition holds. It also searches view trees and reads the visible screen text, drives shadowed
 * MediaPlayer and dialog events, and reaches the GeckoView runtime of the player. Tests extend it,
 * call server or write to set the data, and start activities with player or Robolectric.
 * Afterwards they drive the UI through button, pick, render and idle, and check results through
 * screen and waitForScript.
 */
package com.prinero.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import apiserver.ApiServer;

/** Shared steps of the tests: the API replacement with test data, and waiting on the app. */
public abstract class Harness {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so every server
     * data file is local to one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Context context = RuntimeEnvironment.getApplication();

    /** Clears the app's process-wide state that a test leaves behind (cooldown, Gecko runtime). */
    @Before
    public void resetProcessState() throws ReflectiveOperationException {
        setStatic(PlaybackSources.class, "nextPlayerRequestAt", 0L);
        for (String name : new String[] {"runtime", "extensionPreparation", "extensionDownload"}) {
            setStatic(PlayerActivity.class, name, null);
        }
    }

    /** Starts the API replacement on 127.0.0.1:443 with the given data. */
    ApiServer server(String json) throws Exception {
        File data = folder.newFile();
        write(data, json);
        // Port 443 is the port the app's https requests go to on the local host.
        return ApiServer.start(data.toPath(), 443);
    }

    /** Replaces the server's data; it is read again for every request. */
    static void write(File data, String json) throws IOException {
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds; background work gets 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of real time. Each loop runs the tasks posted to the main looper,
        // which is how results from background threads reach the UI, then sleeps 20 ms so those
        // threads can progress.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out");
            Thread.sleep(20);
        }
    }

    /**
     * If the last evaluated script already contains the marker, this returns at once without
     * waiting for a new one. The marker may be any substring, such as "\"live\")".
     */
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
        // Class.cast passes null through, so a missing view gives null rather than an exception.
        return type.cast(find(view, type::isInstance));
    }

    /** The first view of the tree, depth first, that matches. */
    private static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void setStatic(Class<?> owner, String name, Object value)
            throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null target is how Field.set writes a static field.
        field.set(null, value);
    }

    /** The player's intent as the catalogue builds it. */
    static Intent playerIntent(int movieId, String title, String kind) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("movieId", movieId).putExtra("title", title).putExtra("kind", kind)
                .putExtra("mirror", "https://mirror.example.org");
    }

    /** The MediaPlayer that the app made last. */
    static MediaPlayer mediaPlayer;

    /** Registers a direct stream that lasts durationMs. */
    static void media(String url, int durationMs) {
        // Registering a listener again only replaces the previous one, so calling media several
        // times is harmless.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        // The second MediaInfo argument is the preparation delay, so the stream prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The playing stream shows its first frame. */
    static void render() {
        // Pending main-looper work runs first so the player exists and has its listeners. The
        // rendering-start event is then what the app treats as the first frame, and the looper
        // runs again to apply its effects.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes a direct stream unreachable. */
    static void unreachable(String url) {
        // Robolectric throws this exception when the app sets this URL as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(url)), new IOException("unreachable"));
    }

    /** Starts the player with the intent and waits for its player list. */
    static ActivityController<PlayerActivity> player(Intent intent) throws InterruptedException {
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The search text disappears once the source list has loaded or failed, so this waits for
        // the list fetch on its background thread.
        waitFor(() -> !screen(controller.get()).contains("Поиск доступных плееров"));
        return controller;
    }

    static void idle(long milliseconds) {
        // Advances Robolectric's clock by the given time and runs the tasks that fall due, which
        // drives timeouts, progress saving and cooldowns without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Picks an item in the dialog shown last and returns that dialog's items. */
    static String pick(int item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String items = String.join("|", dialog.getItems());
        // A negative item only reads the items and leaves the dialog open.
        if (item >= 0) dialog.clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    /** The visible text of the activity: every shown TextView and Button, one per line. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // A Button is a TextView, so button labels are part of the screen text.
        if (view instanceof TextView label) text.append(label.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), text);
            }
        }
    }

    static Button button(Activity activity, String prefix) {
        return (Button) find(activity.getWindow().getDecorView(), view -> view instanceof Button button
                && button.getText().toString().startsWith(prefix));
    }

    static final String XPI = "https://addons.mozilla.org/firefox/downloads/file/5282683/ublock_origin-1.76.6.xpi";

    static WebExtensionController extensions() {
        return GeckoRuntime.getDefault(RuntimeEnvironment.getApplication()).getWebExtensionController();
    }

    /** The engine finishes downloading uBlock Origin, enabled or not. */
    static void downloadBlocker(boolean enabled) {
        // Reports a finished download of the blocker extension to the controller, with an enabled
        // flag in its metadata; idle(0) then runs the callbacks it posts.
        extensions().downloadFinished(new WebExtension(XPI, "uBlock0@raymondhill.net",
                new WebExtension.MetaData(enabled, XPI, "moz-extension://ublock/")));
        idle(0);
    }

    static GeckoSession session(PlayerActivity player) {
        return find(player.getWindow().getDecorView(), GeckoView.class).getSession();
    }

    static <T> T value(GeckoResult<T> result) {
        Object[] holder = new Object[1];
        // The callback runs on the main looper, so idle(0) is what fills the holder. A result not
        // completed by then gives null.
        result.accept(value -> holder[0] = value);
        idle(0);
        @SuppressWarnings("unchecked") T value = (T) holder[0];
        return value;
    }
}
