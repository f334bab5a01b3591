package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String SERIES = "{\"players\":{\"401\":["
            + "{\"type\":\"Veoveo\",\"season\":1,\"episode\":1,\"mediaUrl\":\"https://cdn.example.org/401/1-1.mp4\"},"
            + "{\"type\":\"Veoveo\",\"season\":1,\"episode\":2,\"mediaUrl\":\"https://cdn.example.org/401/1-2.mp4\"},"
            + "{\"type\":\"Embf\",\"iframeUrl\":\"https://api.embf.net/embed/movie/401\"}]}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void reset() throws Exception {
        Harness.resetProcessState();
    }

    @Test
    public void nativePlaybackSavesProgress() throws Exception {
        Harness.media("https://cdn.example.org/401/1-1.mp4", 600_000);
        try (ApiServer server = Harness.server(folder, SERIES)) {
            ActivityController<PlayerActivity> controller = Robolectric.buildActivity(
                    PlayerActivity.class, Harness.playerIntent(401, "Тихая гавань", "series")).setup();
            Activity player = controller.get();
            Harness.waitFor(() -> !Harness.screen(player).contains("Поиск"));
            System.out.println(Harness.screen(player));
        }
    }
}
