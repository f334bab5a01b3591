package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensCatalogue() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prinero.cinema");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        WebView view = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
        assertEquals("https://appassets.androidplatform.net/assets/vitrine/index.html",
                shadowOf(view).getLastLoadedUrl());
    }
}
