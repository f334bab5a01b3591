/*
 * It runs as a Robolectric test only to host the app; it asserts nothing, and its result is what
 * it prints.
 */
package com.prinero.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/**
 * Starts the app in its host, Robolectric (README: the start command): the API replacement with
 * the sample data, then MainActivity from the launcher intent. It does the page's part on load
 * (Native.refreshCatalog) and prints the page that the WebView loaded and the catalogue that the
 * app delivered to it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Harness {
    @Test
    public void start() throws Exception {
        // The replacement answers on port 443 from the sample file and closes when the test ends.
        try (ApiServer server = ApiServer.start(Paths.get("stubs/sample-data.json"), 443)) {
            Intent launch = context.getPackageManager()
                    .getLaunchIntentForPackage("com.prinero.cinema");
            WebView page = catalogView(
                    Robolectric.buildActivity(MainActivity.class, launch).setup().get());
            System.out.println("Page: " + shadowOf(page).getLastLoadedUrl());
            ((MainActivity.CatalogBridge) shadowOf(page).getJavascriptInterface("Native"))
                    .refreshCatalog();
            String script = waitForScript(page, "receiveCatalog(");
            // 15 is the length of "receiveCatalog(", and length-1 drops the closing parenthesis,
            // so "receiveCatalog([...],x)" leaves "[...],x".
            String arguments = script.substring(script.indexOf("receiveCatalog(") + 15,
                    script.length() - 1);
            // The split is at the last comma because the movies array may hold commas and the
            // second argument is taken to hold none. Wrapping that argument in brackets lets
            // JSONArray parse it as a string.
            int split = arguments.lastIndexOf(',');
            JSONArray movies = new JSONArray(arguments.substring(0, split));
            System.out.println("Catalogue (" + new JSONArray("[" + arguments.substring(split + 1)
                    + "]").getString(0) + "), " + movies.length() + " titles:");
            for (int index = 0; index < movies.length(); index++) {
                JSONObject movie = movies.getJSONObject(index);
                System.out.println("  " + movie.getString("title") + " (" + movie.getInt("year")
                        + ", " + movie.getString("kind") + ", " + movie.get("rating") + ")");
            }
            // Runs pending main-looper work before the server closes.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
